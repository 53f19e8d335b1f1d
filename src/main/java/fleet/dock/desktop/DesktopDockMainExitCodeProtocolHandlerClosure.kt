/*
 * Builds the protocol handler. When a window manager exists, it returns a desktop variant bound to
 * that manager. Otherwise it returns the base FleetProtocolHandlerImpl with the same ship types,
 * dock paths and protocol name.
 */
package fleet.dock.desktop

import fleet.dock.api.DockPaths
import fleet.dock.api.ShipType
import fleet.dock.bootstrap.DockProductInfo
import fleet.dock.impl.FleetProtocolHandlerImpl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

import noria.windowManagement.api.WindowManager

internal class DesktopDockMainExitCodeProtocolHandlerClosure(
  private val windowManager: Deferred<WindowManager?>,
  private val defaultShipType: ShipType,
  private val supervisorShipType: ShipType,
  private val dockPaths: Deferred<DockPaths>,
  private val productInfo: DockProductInfo,
) : suspend (CoroutineScope) -> FleetProtocolHandlerImpl {
  /**
   * The window manager is awaited first and dockPaths is awaited in both branches. The handler is
   * therefore never returned before the paths are ready. Both branches use the same protocolName
   * from productInfo.
   */
  override suspend fun invoke(scope: CoroutineScope): FleetProtocolHandlerImpl {
    // Without a window manager fall back to the plain protocol handler
    return windowManager.await()
             ?.let { windowManager ->
               FleetProtocolHandlerDesktop(
                 windowManager = windowManager,
                 defaultShipType = defaultShipType,
                 dockPaths = dockPaths.await(),
                 supervisorShipType = supervisorShipType,
                 protocolName = productInfo.protocolName(),
               )
             } ?: FleetProtocolHandlerImpl(
      defaultShipType,
      supervisorShipType,
      dockPaths.await(),
      productInfo.protocolName(),
    )
  }
}
