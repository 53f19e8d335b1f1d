package fleet.dock.desktop

import fleet.dock.api.DockPaths
import fleet.dock.api.ShipId
import fleet.dock.api.ShipType
import fleet.dock.impl.FleetProtocolHandlerImpl

import noria.windowManagement.api.WindowManager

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
