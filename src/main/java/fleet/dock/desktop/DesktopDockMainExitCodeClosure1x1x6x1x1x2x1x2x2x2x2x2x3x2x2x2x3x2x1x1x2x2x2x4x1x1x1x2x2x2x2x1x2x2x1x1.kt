package fleet.dock.desktop

import fleet.bundles.PluginVersion
import fleet.dock.api.ShipScope

internal class DesktopDockMainExitCodeClosure1x1x6x1x1x2x1x2x2x2x2x2x3x2x2x2x3x2x1x1x2x2x2x4x1x1x1x2x2x2x2x1x2x2x1x1(
  private val shipScope: ShipScope,
  private val dockVersion: String,
) : suspend () -> String {
  override suspend fun invoke(): String {
    return shipScope.ships.value.values.map { it.shipBundleDescriptor.version.version }.maxByOrNull(PluginVersion::fromString) ?: dockVersion
  }
}
