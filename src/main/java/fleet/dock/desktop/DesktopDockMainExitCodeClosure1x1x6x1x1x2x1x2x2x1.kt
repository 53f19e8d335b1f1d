package fleet.dock.desktop

import fleet.dock.api.DockPaths
import fleet.dock.connectors.LocalSettings
import fleet.dock.connectors.readLocalSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

internal class DesktopDockMainExitCodeClosure1x1x6x1x1x2x1x2x2x1(
  private val dockPaths: Deferred<DockPaths>
) : suspend (CoroutineScope) -> LocalSettings {
  override suspend fun invoke(scope: CoroutineScope): LocalSettings =
    dockPaths.await().readLocalSettings()
}
