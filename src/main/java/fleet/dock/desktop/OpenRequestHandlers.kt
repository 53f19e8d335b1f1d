package fleet.dock.desktop

import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import fleet.dock.api.DockPaths
import fleet.dock.api.RecentShips
import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipScope
import fleet.dock.api.ShipType
import fleet.dock.api.TransientShipParameters
import fleet.dock.connectors.LocalWorkspaceParams
import fleet.dock.connectors.empty
import fleet.dock.connectors.processOpenLocalWorkspaceRequest
import fleet.dock.connectors.withStartReason
import fleet.dock.impl.FleetProtocolHandler
import fleet.net.HttpClientApi
import java.net.URI
import java.nio.file.Path
import kotlinx.coroutines.Deferred
import noria.windowManagement.api.Event
import noria.windowManagement.api.WindowManager
import noria.windowManagement.extensions.files
import noria.windowManagement.extensions.urls
import noria.windowManagement.extensions.OpenFilesRequest
import noria.windowManagement.extensions.OpenUrlsRequest

/**
 * Private holder so the logger is named after this object.
 */
private object OpenRequestHandlers {
  val logger: KLogger = KLoggers.logger(OpenRequestHandlers::class)
}

suspend fun handleOpenUrlsRequest(
  shipType: ShipType,
  supervisorShipType: ShipType,
  shipScope: ShipScope,
  dockPaths: DockPaths,
  recentShips: RecentShips,
  httpClientApi: HttpClientApi,
  openUrlsRequest: Event<OpenUrlsRequest>,
  defaultShipDescriptor: ShipDescriptor,
  protocolHandler: Deferred<FleetProtocolHandler>,
  windowManager: WindowManager,
) {
  val filesToOpen = mutableSetOf<String>()
  var atLeastOneUrlHandled = false
  for (urlString in openUrlsRequest.urls) {
    try {
      // Awaited per URL; if the deferred handler fails, the catch below logs each URL in turn
      // instead of aborting the loop.
      protocolHandler.await().let {
        if (it.accepts(urlString)) {
          it.handle(
            urlString = urlString,
            shipScope = shipScope,
            recentShips = recentShips,
            httpClientApi = httpClientApi,
            defaultShipDescriptor = defaultShipDescriptor,
          )
          atLeastOneUrlHandled = true
        }
        else {
          // file:// links the protocol handler rejects are opened as a local workspace below
          if (urlString.startsWith("file://")) {
            filesToOpen += Path.of(URI(urlString)).toString()
          }
          else {
            OpenRequestHandlers.logger.warn {
              "Failed to handle link: $urlString"
            }
          }
        }
      }
    }
    catch (t: Throwable) {
      // Any failure for one URL is logged and the loop continues with the next one.
      OpenRequestHandlers.logger.warn(t) { "Failed to handle link: $urlString" }
    }
  }
  // Returns only if some link was handled and no files were gathered; an empty URL list, or one
  // where every link failed, still opens a local workspace with an empty file list.
  if (filesToOpen.isEmpty() && atLeastOneUrlHandled) {
    return
  }
  else {
    val workspaceParams = LocalWorkspaceParams(files = filesToOpen.toList())
    processOpenLocalWorkspaceRequest(
      shipScope = shipScope,
      recentShips = recentShips,
      dockPaths = dockPaths,
      workspaceParams = workspaceParams,
      transientParameters = TransientShipParameters.empty().withStartReason(LocalWorkspaceParams.ShipStartReason.OpenUrl),
      defaultShipDescriptor = defaultShipDescriptor,
      shipFocusTimestamps = getShipFocusTimestamps(windowManager),
      shipType = shipType,
      supervisorShipType = supervisorShipType
    )
  }
}

suspend fun handleOpenFilesRequest(
  shipType: ShipType,
  supervisorShipType: ShipType,
  dockPaths: DockPaths,
  shipScope: ShipScope,
  recentShips: RecentShips,
  openFilesRequest: Event<OpenFilesRequest>,
  defaultShipDescriptor: ShipDescriptor,
  windowManager: WindowManager
) {
  // An empty file list does nothing here, unlike the URL handler, which still opens a workspace
  // when nothing was handled.
  openFilesRequest.files
    .takeIf { it.isNotEmpty() }
    ?.let { files ->
      processOpenLocalWorkspaceRequest(
        shipScope = shipScope,
        recentShips = recentShips,
        dockPaths = dockPaths,
        workspaceParams = LocalWorkspaceParams(files = files),
        transientParameters = TransientShipParameters.empty().withStartReason(LocalWorkspaceParams.ShipStartReason.OpenFiles),
        defaultShipDescriptor = defaultShipDescriptor,
        shipFocusTimestamps = getShipFocusTimestamps(windowManager),
        shipType = shipType,
        supervisorShipType = supervisorShipType
      )
    }
}
