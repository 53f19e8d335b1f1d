/*
 * Waits for the dock paths, then reads the local settings through readLocalSettings on them; a
 * failed paths deferred rethrows here.
 */
package fleet.dock.desktop

import fleet.dock.api.DockPaths
import fleet.dock.connectors.LocalSettings
import fleet.dock.connectors.readLocalSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

internal class DesktopDockMainExitCodeLocalSettingsClosure(
  private val dockPaths: Deferred<DockPaths>
) : suspend (CoroutineScope) -> LocalSettings {
  override suspend fun invoke(scope: CoroutineScope): LocalSettings =
    dockPaths.await().readLocalSettings()
}
