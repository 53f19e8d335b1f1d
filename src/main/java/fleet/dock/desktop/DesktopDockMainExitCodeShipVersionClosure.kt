/*
 * Reports the highest version among the current ships, or the dock version when there are none.
 */
package fleet.dock.desktop

import fleet.bundles.PluginVersion
import fleet.dock.api.ShipScope

internal class DesktopDockMainExitCodeShipVersionClosure(
  private val shipScope: ShipScope,
  private val dockVersion: String,
) : suspend () -> String {
  override suspend fun invoke(): String {
    // Versions are ranked by their PluginVersion.fromString form rather than as raw text. With no
    // ships, maxByOrNull gives null and dockVersion is returned.
    return shipScope.ships.value.values.map { it.shipBundleDescriptor.version.version }.maxByOrNull(PluginVersion::fromString) ?: dockVersion
  }
}
