package fleet.dock.desktop

import fleet.dock.api.DockPaths

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

internal class DesktopDockMainExitCodeClosure1x1x6x1x1x2x1x2x2x2x2x2x3x2x2x1(
  private val dockPaths: Deferred<DockPaths>,
) : suspend (CoroutineScope) -> LocalStorageCreationResult {
  override suspend fun invoke(scope: CoroutineScope): LocalStorageCreationResult =
    createLocalStorage(dockPaths.await())
}
