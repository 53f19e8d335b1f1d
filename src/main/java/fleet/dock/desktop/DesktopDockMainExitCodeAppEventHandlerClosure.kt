/*
 * Dispatches one window-manager event. Quit and OpenFilesRequest go to their own closures,
 * OpenUrlsRequest is handled inline, and anything else returns Unhandled. Each letIfIs gives null
 * when the event is not of its type, so the ?: chain tries them in order and the first match
 * decides.
 */
package fleet.dock.desktop

import fleet.dock.api.DockExit
import fleet.dock.api.DockPaths
import fleet.dock.api.RecentShips
import fleet.dock.api.ShipScope
import fleet.dock.api.ShipType
import fleet.dock.connectors.LocalShipDescriptor
import fleet.dock.impl.FleetProtocolHandlerImpl
import fleet.net.HttpClientApi
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.launch
import noria.windowManagement.api.Event
import noria.windowManagement.api.EventHandlerResult
import noria.windowManagement.api.WindowManager
import noria.windowManagement.api.letIfIs
import noria.windowManagement.extensions.OpenFilesRequest
import noria.windowManagement.extensions.OpenUrlsRequest
import noria.windowManagement.extensions.Quit

/**
 * windowManager is a resolved value here, not a Deferred, and is passed straight to the URL
 * handler.
 */
internal class DesktopDockMainExitCodeAppEventHandlerClosure(private val shutdown: DockExit,
                                       private val filesToOpenDeferred: CompletableDeferred<List<String>>,
                                       private val httpApiScope: CoroutineScope,
                                       private val shipScopeDeferred: CompletableDeferred<ShipScope>,
                                       private val recentShipsDeferred: CompletableDeferred<RecentShips>,
                                       private val localShipDescriptor: LocalShipDescriptor,
                                       private val dockPaths: Deferred<DockPaths>,
                                       private val defaultShipType: ShipType,
                                       private val supervisorShipType: ShipType,
                                       private val windowManager: WindowManager,
                                       private val httpClientApi: Deferred<HttpClientApi>,
                                       private val protocolHandler: Deferred<FleetProtocolHandlerImpl>) : (Event<*>) -> EventHandlerResult {
  override fun invoke(event: Event<*>): EventHandlerResult =
    letIfIs(event, Quit, DesktopDockMainExitCodeQuitClosure(shutdown))
    ?: letIfIs(event, OpenFilesRequest, DesktopDockMainExitCodeOpenFilesRequestClosure(filesToOpenDeferred, httpApiScope, shipScopeDeferred, recentShipsDeferred, localShipDescriptor, dockPaths, defaultShipType, supervisorShipType, windowManager))
    ?: letIfIs(event, OpenUrlsRequest) {
      // Launching keeps the event callback from suspending. The request runs on httpApiScope, and
      // its failures surface there, not in this handler.
      httpApiScope.launch {
        val httpClient = httpClientApi.await()
        // Stays suspended until the license is accepted. If the license was refused, the deferred
        // is cancelled, await throws and the URL request is dropped.
        val shipScope = shipScopeDeferred.await()
        val recentShips = recentShipsDeferred.await()
        // The descriptor is fetched anew for each request, not captured once.
        val defaultShipDescriptor = localShipDescriptor.getDefaultShipDescriptor()
        val paths = dockPaths.await()
        handleOpenUrlsRequest(
          defaultShipType,
          supervisorShipType,
          shipScope,
          paths,
          recentShips,
          httpClient,
          it,
          defaultShipDescriptor,
          protocolHandler,
          windowManager
        )
      }
      // Returned right after the launch, before the URLs are processed.
      EventHandlerResult.Handled
    } ?: EventHandlerResult.Unhandled
}
