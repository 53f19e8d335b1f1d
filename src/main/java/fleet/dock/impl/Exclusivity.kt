package fleet.dock.impl

import fleet.dock.api.DockExit
import fleet.dock.api.DockPaths
import fleet.dock.api.LocalStorage
import fleet.dock.api.RecentShips
import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipId
import fleet.dock.api.ShipScope
import fleet.dock.api.ShipType
import fleet.dock.api.TransientShipParameters
import fleet.dock.connectors.LocalShipDescriptor
import fleet.dock.connectors.LocalWorkspaceParams
import fleet.dock.connectors.empty
import fleet.dock.connectors.processOpenLocalWorkspaceRequest
import fleet.dock.connectors.withStartReason
import fleet.net.HttpClientApi
import java.net.URI
import java.net.URLDecoder
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.coroutineScope

interface FleetProtocolHandler {
  fun accepts(urlString: String): Boolean

  suspend fun handle(
    urlString: String,
    shipScope: ShipScope,
    recentShips: RecentShips,
    httpClientApi: HttpClientApi,
    defaultShipDescriptor: ShipDescriptor,
  )
}

/** Handles `<protocol>://open?path=<encoded path>` (the path may repeat): those paths open as one local workspace. */
open class FleetProtocolHandlerImpl(
  val defaultShipType: ShipType,
  val supervisorShipType: ShipType,
  val dockPaths: DockPaths,
  val protocolName: String,
) : FleetProtocolHandler {
  override fun accepts(urlString: String): Boolean =
    runCatching { URI(urlString).scheme.equals(protocolName, ignoreCase = true) }.getOrDefault(false)

  override suspend fun handle(
    urlString: String,
    shipScope: ShipScope,
    recentShips: RecentShips,
    httpClientApi: HttpClientApi,
    defaultShipDescriptor: ShipDescriptor,
  ) {
    val uri = URI(urlString)
    val paths = (uri.rawQuery ?: "").split('&')
      .filter { it.substringBefore('=') == "path" }
      .map { URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }
    require(uri.host == "open" && paths.isNotEmpty()) { "Unsupported link: $urlString" }
    processOpenLocalWorkspaceRequest(
      shipScope = shipScope,
      recentShips = recentShips,
      dockPaths = dockPaths,
      workspaceParams = LocalWorkspaceParams(files = paths),
      transientParameters = TransientShipParameters.empty().withStartReason(LocalWorkspaceParams.ShipStartReason.OpenUrl),
      defaultShipId = defaultShipDescriptor,
      shipFocusTimestamps = getFocusTimestampMap(),
      shipType = defaultShipType,
      supervisorShipType = supervisorShipType,
    )
  }

  open fun getFocusTimestampMap(): Map<ShipId, Long> = emptyMap()
}

suspend fun withHttpApiExclusively(
  args: Array<String>,
  normalizedArgs: Deferred<Array<String>>,
  defaultScopeDeferred: Deferred<ShipScope>,
  recentShips: Deferred<RecentShips>,
  cachesPath: Path,
  dockHttpClient: HttpClientApi,
  localStorage: LocalStorage,
  localShipDescriptor: LocalShipDescriptor,
  dockPaths: DockPaths,
  shutdown: DockExit,
  runMode: RunMode,
  protocolHandler: Deferred<FleetProtocolHandlerImpl>,
  action: suspend (CoroutineScope, ExclusivityResult) -> Unit,
) = coroutineScope {
  action(this, ExclusivityResult.SUCCESS)
}
