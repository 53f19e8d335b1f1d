/*
 * Reads ship.properties files into ShipDescriptors, picks the default one, and starts or reuses
 * ships through a ShipScope. The ShipScope helpers check a one-time snapshot of ships.value before
 * calling launchShip, so a matching running ship is reused or focused instead of launched.
 * withState mirrors one storage key into a StateFlow while a body runs and writes every later
 * value back.
 */
package fleet.dock.connectors

import fleet.bundles.BundleDescriptor
import fleet.bundles.BundleVersion
import fleet.bundles.PluginVersion
import fleet.dock.api.DockPaths
import fleet.dock.api.LocalStorage
import fleet.dock.api.LocalStorageKey
import fleet.dock.api.LocalStorageState
import fleet.dock.api.RecentShipInfo
import fleet.dock.api.RecentShips
import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipId
import fleet.dock.api.ShipInfo
import fleet.dock.api.ShipScope
import fleet.dock.api.ShipType
import fleet.dock.api.SupervisorShip
import fleet.dock.api.TransientShipParameters
import fleet.modules.api.FleetModuleInfo
import fleet.util.async.Consumed
import fleet.util.logging.KLoggers
import java.nio.file.Files
import java.nio.file.Path
import java.time.LocalDate
import java.util.Properties
import java.util.UUID
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.cancel
import kotlinx.coroutines.completeWith
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

/**
 * Only names the file-level logger.
 */
private object Ships

private val logger = KLoggers.logger(Ships::class)

interface LocalShipDescriptor {
  suspend fun getDefaultShipDescriptor(): ShipDescriptor
}

/**
 * Module names are resolved next to this file after blanks are dropped and names trimmed:
 * modules="a.jar, b.jar," yields <dir>/a.jar and <dir>/b.jar. A blank or missing expiryDate
 * becomes null, and any other value must be an ISO date or LocalDate.parse throws.
 */
private fun readShipDescriptor(file: Path, fromDistribution: Boolean): ShipDescriptor {
  val properties = Properties().apply { Files.newBufferedReader(file).use { load(it) } }
  return ShipDescriptor(
    bundle = BundleDescriptor(BundleVersion(properties.getProperty("version"))),
    apiVersion = properties.getProperty("apiVersion"),
    entryClass = properties.getProperty("entryClass"),
    modules = properties.getProperty("modules", "").split(',').filter { it.isNotBlank() }
      .map { FleetModuleInfo(file.resolveSibling(it.trim())) }.toSet(),
    expiryDate = properties.getProperty("expiryDate")?.takeIf { it.isNotBlank() }?.let(LocalDate::parse),
    fromDistribution = fromDistribution,
  )
}

/** The bundled ship; with auto-update, the newest of it and the updated bundles of [apiVersion] under `<caches>/ships`. */
fun getDefaultShipDescriptor(localStorage: LocalStorage, apiVersion: String?, dockPaths: DockPaths, shipAutoUpdateEnabled: Boolean): ShipDescriptor {
  // Throws IllegalArgumentException when the distribution path key is unset.
  val bundled = readShipDescriptor(Path.of(requireNotNull(dockPaths.getPath(CommonDockPathKeys.distributionPath))).resolve("ship/ship.properties"), true)
  if (!shipAutoUpdateEnabled) return bundled
  val updatesDirectory = Path.of(requireNotNull(dockPaths.getPath(CommonDockPathKeys.cachesPath))).resolve("ships")
  // No caches/ships directory means no updates. Subdirectories without a ship.properties are
  // skipped, and so are plain files.
  val updates = if (Files.isDirectory(updatesDirectory)) {
    Files.list(updatesDirectory).use { dirs ->
      dirs.map { it.resolve("ship.properties") }.filter { Files.exists(it) }.map { readShipDescriptor(it, false) }.filter { it.apiVersion == apiVersion }.toList()
    }
  }
  else emptyList()
  // The bundled entry keeps the list non-empty. maxBy keeps the first maximum, so an update beats
  // bundled on a tie: bundled 1.2.0 with updates 1.3.0 and 1.1.0 yields 1.3.0.
  return (updates + bundled).maxBy { PluginVersion.fromString(it.bundle.version.version) }
}

/** A [LocalStorageState] backed by [key], saved whenever it changes. */
suspend fun withState(localStorage: LocalStorage, key: LocalStorageKey, body: suspend CoroutineScope.(LocalStorageState) -> Consumed): Consumed =
  coroutineScope {
    val state = LocalStorageState(key, MutableStateFlow(localStorage.read(key)))
    // drop(1) skips the value just read, so it is not written straight back; StateFlow conflation
    // may skip intermediate values.
    val saver = launch { state.state.drop(1).collect { localStorage.write(key, it) } }
    try {
      body(state)
    }
    finally {
      // The saver collects a StateFlow that never completes, so without the cancel coroutineScope
      // would never return. The final write keeps the last value even if the body threw.
      saver.cancel()
      localStorage.write(key, state.state.value)
    }
  }

/** The running supervisor ship, started when absent. */
suspend fun ShipScope.supervisorShip(descriptor: ShipDescriptor, autoShutdown: Boolean): SupervisorShip {
  // A running supervisor is reused, so autoShutdown only applies to a fresh launch. The cast
  // throws if that ship's program is not a SupervisorShip.
  ships.value[supervisorShipId]?.let { return it.program as SupervisorShip }
  // The type comes from the caller's coroutine context; when it is absent, this throws
  // IllegalArgumentException.
  val supervisorShipType = ShipType(requireNotNull(coroutineContext[supervisorShipTypeKey]?.value) { "supervisor ship type is not set" })
  val parameters = TransientShipParameters(mapOf("autoShutdown" to autoShutdown.toString()))
  val info = requireNotNull(launchShip(supervisorShipId, supervisorShipType, descriptor, parameters)) { "supervisor ship was not launched" }
  return info.program as SupervisorShip
}

suspend fun ShipScope.launchWelcomeScreen(descriptor: ShipDescriptor) {
  supervisorShip(descriptor, true).showWelcomeScreen()
}

/** Relaunches a ship from what was kept of it. */
suspend fun ShipScope.recoverShip(
  shipId: ShipId,
  info: RecentShipInfo,
  params: TransientShipParameters,
  supervisorShipType: ShipType,
  descriptor: ShipDescriptor,
): Deferred<ShipInfo> {
  logger.info { "Recovering ship ${shipId.id} of type ${info.shipType.type}" }
  val result = runCatching {
    // New parameters override saved ones on a shared key: {files=a} plus {files=b, x=1} gives
    // {files=b, x=1}. Exceptions, including the null-launch one, are caught, not thrown.
    requireNotNull(launchShip(shipId, info.shipType, descriptor, TransientShipParameters(info.parameters + params.parameters))) {
      "ship ${shipId.id} was not launched"
    }
  }
  // The deferred is already complete: await yields the ShipInfo or rethrows the caught exception.
  return CompletableDeferred<ShipInfo>().apply { completeWith(result) }
}

/**
 * "a\n\nb" gives [a, b], and no files key gives an empty list.
 */
val TransientShipParameters.files: List<String>
  get() = parameters["files"]?.split('\n')?.filter { it.isNotEmpty() } ?: emptyList()

/** Focuses the ship that already has these files open, else launches a ship of [shipType] with them. */
suspend fun processOpenLocalWorkspaceRequest(
  shipScope: ShipScope,
  recentShips: RecentShips,
  dockPaths: DockPaths,
  workspaceParams: LocalWorkspaceParams,
  transientParameters: TransientShipParameters,
  defaultShipDescriptor: ShipDescriptor,
  shipFocusTimestamps: Map<ShipId, Long>,
  shipType: ShipType,
  supervisorShipType: ShipType,
) {
  // Absolute normalized paths let "./x/../y" match "<cwd>/y". Matching is list equality, so order
  // and duplicates count.
  val files = workspaceParams.files.map { Path.of(it).toAbsolutePath().normalize().toString() }
  // Picks the most recently focused exact match; ships never focused count as 0.
  val existing = shipScope.ships.value.entries
    .filter { (_, info) -> info.shipType == shipType && info.parameters.files == files }
    .maxByOrNull { (shipId, _) -> shipFocusTimestamps[shipId] ?: 0L }
  if (existing != null) {
    logger.info { "Focusing ship ${existing.key.id} with $files" }
    existing.value.program.focus()
    return
  }
  val parameters = transientParameters.copy(parameters = transientParameters.parameters + ("files" to files.joinToString("\n")))
  logger.info { "Launching ship of type ${shipType.type} with $files" }
  // Each launch gets a fresh random id. The ship is recorded as recent only when launchShip
  // returns non-null.
  shipScope.launchShip(ShipId(UUID.randomUUID().toString()), shipType, defaultShipDescriptor, parameters)
    ?.let { recentShips.add(RecentShipInfo(shipType, parameters.parameters)) }
}
