/*
 * Suspends until the window manager deferred completes. A null manager means no icon is set, with
 * no error, and the scope argument is unused.
 */
package fleet.dock.desktop

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import noria.windowManagement.api.WindowManager

// Sets the application dock icon once the window manager is available.
internal class DesktopDockMainExitCodeAppDockIconClosure(
    private val windowManager: Deferred<WindowManager?>,
    private val dock: DesktopDock,
    private val dockResources: DesktopDockResources,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    windowManager.await()?.let {
      dock.setAppDockIcon(it, dockResources)
    }
  }
}
