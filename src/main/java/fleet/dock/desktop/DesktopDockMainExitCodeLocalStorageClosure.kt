/*
 * Creates local storage once the dock paths are ready; MergedContext reads the result's
 * isLocalStorageCreated as the IsNewUser flag.
 */
package fleet.dock.desktop

import fleet.dock.api.DockPaths

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

internal class DesktopDockMainExitCodeLocalStorageClosure(
  private val dockPaths: Deferred<DockPaths>,
) : suspend (CoroutineScope) -> LocalStorageCreationResult {
  override suspend fun invoke(scope: CoroutineScope): LocalStorageCreationResult =
    createLocalStorage(dockPaths.await())
}
