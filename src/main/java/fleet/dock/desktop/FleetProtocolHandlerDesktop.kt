/*
 * Supplies the protocol handler with the time each ship's windows were last focused, read from the
 * window manager. The class passes its constructor arguments through to FleetProtocolHandlerImpl
 * and answers getFocusTimestampMap by delegating to getShipFocusTimestamps.
 */
package fleet.dock.desktop

import fleet.dock.api.DockPaths
import fleet.dock.api.ShipId
import fleet.dock.api.ShipType
import fleet.dock.impl.FleetProtocolHandlerImpl

import noria.windowManagement.api.Window
import noria.windowManagement.api.WindowManager
import noria.windowManagement.extensions.getOrNull
import noria.windowManagement.extensions.windows
import noria.windowManagement.extensions.WindowPropertyKeys

class FleetProtocolHandlerDesktop(
  private val windowManager: WindowManager,
  defaultShipType: ShipType,
  dockPaths: DockPaths,
  supervisorShipType: ShipType,
  protocolName: String,
) : FleetProtocolHandlerImpl(
  defaultShipType = defaultShipType,
  supervisorShipType = supervisorShipType,
  dockPaths = dockPaths,
  protocolName = protocolName
) {

  override fun getFocusTimestampMap(): Map<ShipId, Long> {
    return getShipFocusTimestamps(windowManager)
  }

}

/**
 * Windows without an owner id are skipped, and a missing focus timestamp counts as 0. When several
 * windows share an owner, toMap keeps the one seen last: timestamps 5 then 9 for one ship give 9.
 */
fun getShipFocusTimestamps(windowManager: WindowManager): Map<ShipId, Long> {
  return windowManager.windows.mapNotNull { window ->
    val ownerId = window.get(Window.WritablePropertyKey(WindowPropertyKeys.ownerId))?.getOrNull() ?: return@mapNotNull null
    ShipId(ownerId) to (window.get(Window.ReadonlyPropertyKey(WindowPropertyKeys.focusTimestamp)) ?: 0L)
  }.toMap()
}
