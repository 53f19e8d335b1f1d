/*
 * Makes one dock per user the receiver of launch arguments. The first dock holds a file lock, runs
 * a loopback HTTP server guarded by a random token, and opens each received argument list with
 * openArguments. Later starts post their arguments to that dock and report whether this worked.
 * openArguments handles protocol links one by one and opens the remaining arguments together as
 * one local workspace.
 */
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
import fleet.util.Os
import fleet.util.logging.KLoggers
import com.sun.net.httpserver.HttpServer
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.FileAttribute
import java.nio.file.attribute.PosixFilePermissions
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

private object Exclusivity

private val logger = KLoggers.logger(Exclusivity::class)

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
      defaultShipDescriptor = defaultShipDescriptor,
      shipFocusTimestamps = getFocusTimestampMap(),
      shipType = defaultShipType,
      supervisorShipType = supervisorShipType,
    )
  }

  open fun getFocusTimestampMap(): Map<ShipId, Long> = emptyMap()
}

/**
 * Opens the links among the non-option [args] through [handler] and the other ones (paths, file:// URLs) with
 * [moreFiles] as one local workspace; false when there was nothing to open.
 */
suspend fun openArguments(
  args: List<String>,
  handler: FleetProtocolHandlerImpl,
  dockPaths: DockPaths,
  defaultShipType: ShipType,
  supervisorShipType: ShipType,
  shipScope: ShipScope,
  recentShips: RecentShips,
  httpClient: HttpClientApi,
  defaultShipDescriptor: ShipDescriptor,
  moreFiles: suspend () -> List<String> = { emptyList() },
): Boolean {
  val arguments = args.filterNot { it.startsWith("-") }
  val links = arguments.filter { handler.accepts(it) }
  for (link in links) {
    // Each link is handled on its own; a failure is logged and the remaining links and files are
    // still processed.
    runCatching { handler.handle(link, shipScope, recentShips, httpClient, defaultShipDescriptor) }
      .onFailure { logger.warn(it) { "Failed to handle link: $link" } }
  }
  val files = (arguments - links.toSet()).map { if (it.startsWith("file://")) Path.of(URI(it)).toString() else it } + moreFiles()
  if (files.isNotEmpty()) {
    processOpenLocalWorkspaceRequest(
      shipScope = shipScope,
      recentShips = recentShips,
      dockPaths = dockPaths,
      workspaceParams = LocalWorkspaceParams(files = files),
      transientParameters = TransientShipParameters.empty().withStartReason(LocalWorkspaceParams.ShipStartReason.OpenFiles),
      defaultShipDescriptor = defaultShipDescriptor,
      shipFocusTimestamps = handler.getFocusTimestampMap(),
      shipType = defaultShipType,
      supervisorShipType = supervisorShipType,
    )
  }
  // True when at least one link was found, even if handling it failed, or when any file was handed
  // on.
  return links.isNotEmpty() || files.isNotEmpty()
}

/**
 * The first dock of a user holds `dock.lock` in [cachesPath] and serves the arguments of later starts on 127.0.0.1
 * (port and a token in `dock.port`, readable by the user only); a later start sends its arguments there with the
 * token. Run modes other than Default skip both.
 */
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
  if (runMode != RunMode.Default) {
    action(this, ExclusivityResult.SUCCESS)
    return@coroutineScope
  }
  val portFile = cachesPath.resolve("dock.port")
  // The caches folder is created first so the lock file can be opened; the lock lasts as long as
  // this channel stays open.
  val lockFile = FileChannel.open(Files.createDirectories(cachesPath).resolve("dock.lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE)
  // tryLock returns null when another process holds the lock, which makes this start a client of
  // that dock.
  if (lockFile.tryLock() == null) {
    lockFile.close()
    // the first dock runs in another folder: relative paths go as absolute ones
    val arguments = normalizedArgs.await().map { if (it.startsWith("-") || "://" in it) it else Path.of(it).toAbsolutePath().toString() }
    val result = runCatching {
      // The port file holds the port on its first line and the token on its second; a missing file
      // or fewer than two lines throws, and getOrElse turns that into FAILED, like a 10 second
      // timeout or a non-200 answer.
      val (portLine, token) = Files.readAllLines(portFile)
      val port = portLine.trim().toInt()
      val response = withTimeout(10_000) {
        dockHttpClient.httpClient().post("http://127.0.0.1:$port/open") {
          header(HttpHeaders.Authorization, "Bearer $token")
          setBody(arguments.joinToString("\n"))
        }
      }
      check(response.status == HttpStatusCode.OK) { "answered ${response.status}" }
      logger.info { "Handed $arguments to the dock on port $port" }
      ExclusivityResult.REQUEST_SENT
    }.getOrElse {
      logger.error(it) { "Another dock holds the lock in $cachesPath but did not take the arguments" }
      ExclusivityResult.FAILED
    }
    action(this, result)
    return@coroutineScope
  }
  // Unlimited capacity, so trySend from the server thread never waits for the opening coroutine.
  val requests = Channel<List<String>>(Channel.UNLIMITED)
  val token = UUID.randomUUID().toString()
  // Port 0 lets the system pick a free port, which is then written to the port file; only loopback
  // connections reach it.
  val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
  server.createContext("/open") { exchange ->
    exchange.use {
      if (it.requestHeaders.getFirst("Authorization") != "Bearer $token") return@use it.sendResponseHeaders(403, -1)
      requests.trySend(it.requestBody.reader(Charsets.UTF_8).readText().lines().filter { line -> line.isNotEmpty() })
      it.sendResponseHeaders(200, -1)
    }
  }
  server.start()
  // createFile fails on an existing file, so the old one is removed first; the server has already
  // started, so a reader of the new file finds it listening.
  Files.deleteIfExists(portFile)
  // On systems other than Windows the file is created readable and writable by its owner only; on
  // Windows no attribute is set.
  val userOnly = if (Os.INSTANCE.isWindows) emptyArray<FileAttribute<*>>() else arrayOf(PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")))
  Files.writeString(Files.createFile(portFile, *userOnly), "${server.address.port}\n$token")
  logger.info { "Serving the arguments of later starts on ${server.address}" }
  // the ship scope is there once the licence is accepted; the requests wait for it in turn
  val serving = launch {
    for (request in requests) {
      runCatching {
        val handler = protocolHandler.await()
        openArguments(
          request, handler, dockPaths, handler.defaultShipType, handler.supervisorShipType, defaultScopeDeferred.await(),
          recentShips.await(), dockHttpClient, localShipDescriptor.getDefaultShipDescriptor(),
        )
      }.onFailure { logger.warn(it) { "Failed to open $request" } }
    }
  }
  try {
    action(this, ExclusivityResult.SUCCESS)
  }
  finally {
    // Runs however action ends: the opener stops, the server stops without delay, and closing the
    // channel releases the lock for the next start.
    serving.cancel()
    server.stop(0)
    lockFile.close()
  }
}
