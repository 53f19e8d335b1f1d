/*
 * Keeps the recent ships in local storage as one encoded line each, and launches ship programs.
 * ShipScopeImpl checks a descriptor against the dock's api version, expiry date and origin. It
 * then loads the entry class from a module layer, starts it in the supervisor scope and tracks
 * running ships in a state flow. withDockApi captures the caller's coroutine context, so the
 * handler elements placed there are what mayLaunch consults.
 */
package fleet.dock.impl

import fleet.dock.api.DockPaths
import fleet.dock.api.LocalStorage
import fleet.dock.api.LocalStorageKey
import fleet.dock.api.RecentShipInfo
import fleet.dock.api.RecentShips
import fleet.dock.api.Ship
import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipHandle
import fleet.dock.api.ShipId
import fleet.dock.api.ShipInfo
import fleet.dock.api.ShipLayerSelector
import fleet.dock.api.ShipScope
import fleet.dock.api.ShipType
import fleet.dock.api.TransientShipParameters
import fleet.dock.connectors.LocalShipDescriptor
import fleet.dock.connectors.supervisorShipId
import fleet.modules.api.FleetModuleLayerLoader
import fleet.modules.jvm.JvmFleetModuleLayer
import fleet.net.HttpClientApi
import fleet.util.async.withSupervisor
import fleet.util.logging.KLoggers
import java.net.URLDecoder
import java.time.LocalDate
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.coroutines.launch

private val logger = KLoggers.logger(ShipScope::class)

/** A kept ship as one line: its type, then `&name=value` for each parameter. */
fun RecentShipInfo.encode(): String =
  shipType.type.urlEncode() + parameters.entries.joinToString("") { "&${it.key.urlEncode()}=${it.value.urlEncode()}" }

fun decodeRecentShipInfo(line: String): RecentShipInfo {
  fun decode(part: String) = URLDecoder.decode(part, Charsets.UTF_8)
  val parts = line.split('&')
  // The first part is the type; each later part splits at its first =.
  return RecentShipInfo(ShipType(decode(parts.first())), parts.drop(1).associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=')) })
}

/** The recently opened workspaces, newest first, kept in local storage. */
class RecentShipsImpl(private val localStorage: LocalStorage) : RecentShips {
  /**
   * Blank lines are skipped; nothing stored gives an empty list.
   */
  private val state = MutableStateFlow(localStorage.read(KEY)?.lines()?.filter { it.isNotEmpty() }?.map(::decodeRecentShipInfo) ?: emptyList())

  override fun add(info: RecentShipInfo) {
    // Moves info to the front, dropping one earlier equal entry, and keeps the newest 20; e.g. [A,
    // B, C] plus B gives [B, A, C].
    val updated = state.updateAndGet { (listOf(info) + (it - info)).take(MAX) }
    // The whole list is written back on every add.
    localStorage.write(KEY, updated.joinToString("\n") { it.encode() })
  }

  private companion object {
    val KEY = LocalStorageKey("recent-ships", "0")
    const val MAX = 20
  }
}

private class ShipInfoImpl(
  override val handle: ShipHandle,
  override val shipType: ShipType,
  override val parameters: TransientShipParameters,
  override val program: Ship,
  descriptor: ShipDescriptor,
) : ShipInfo {
  override val shipBundleDescriptor = descriptor.bundle
}

/** Starts ship programs in [shipsScope]; the launch checks are the handlers of [handlers]. */
private class ShipScopeImpl(
  private val shipsScope: CoroutineScope,
  private val uiContextPart: CoroutineContext,
  private val moduleLayerLoader: FleetModuleLayerLoader,
  private val jvmModuleLayer: JvmFleetModuleLayer,
  private val apiVersion: String,
  private val handlers: CoroutineContext,
) : ShipScope {
  private val state = MutableStateFlow<Map<ShipId, ShipInfo>>(emptyMap())
  override val ships: StateFlow<Map<ShipId, ShipInfo>> = state.asStateFlow()

  /**
   * Checks run in order and the first failing one decides: api version, then expiry, then origin;
   * an expired ship with a wrong api version is reported only as incompatible.
   */
  private suspend fun mayLaunch(shipId: ShipId, descriptor: ShipDescriptor): Boolean = when {
    descriptor.apiVersion != apiVersion -> {
      logger.warn { "Ship ${shipId.id} has api version ${descriptor.apiVersion}, the dock $apiVersion" }
      handlers[ShipCompatibilityHandler]?.handleIncompatibleShipDescriptor(shipId, descriptor, apiVersion)
      false
    }
    // An expiry date of today still passes; only earlier dates fail, and no date means no expiry.
    descriptor.expiryDate?.isBefore(LocalDate.now()) == true -> {
      logger.warn { "Ship ${shipId.id} expired on ${descriptor.expiryDate}" }
      handlers[ExpiredShipHandler]?.handleExpiredShipDescriptor(shipId, descriptor)
      false
    }
    !descriptor.fromDistribution -> {
      (handlers[UnverifiedShipHandler]?.processUnverifiedShipDescriptor(shipId, descriptor) == true).also { allowed ->
        logger.warn { "Ship ${shipId.id} comes from an unverified bundle, launch allowed: $allowed" }
      }
    }
    else -> true
  }

  override suspend fun launchShip(shipId: ShipId, shipType: ShipType, descriptor: ShipDescriptor, parameters: TransientShipParameters): ShipInfo? {
    // the supervisor ship is the one that shows launch problems
    if (shipId != supervisorShipId && !mayLaunch(shipId, descriptor)) return null
    val layer = moduleLayerLoader.load(jvmModuleLayer, descriptor.modules)
    // The entry class needs an accessible no-argument constructor and must implement Ship,
    // otherwise this throws.
    val program = layer.loadClass(descriptor.entryClass).getDeclaredConstructor().newInstance() as Ship
    // Started lazily so that the map entry and the completion handler exist before the program
    // runs; a program that ends at once is still removed.
    val job = shipsScope.launch(uiContextPart + CoroutineName("ship ${shipId.id}"), start = CoroutineStart.LAZY) {
      program.run(shipId, shipType, parameters)
    }
    val info = ShipInfoImpl(object : ShipHandle {
      override suspend fun shutdown() = job.cancelAndJoin()
    }, shipType, parameters, program, descriptor)
    // A later launch with the same id replaces the entry.
    state.update { it + (shipId to info) }
    job.invokeOnCompletion { cause ->
      // ships ended by the dock's shutdown stay listed, for the recovery to keep them
      if (shipsScope.isActive) state.update { if (it[shipId] === info) it - shipId else it }
      logger.info { "Ship ${shipId.id} ended${cause?.let { ": $it" } ?: ""}" }
    }
    logger.info { "Ship ${shipId.id} of type ${shipType.type} launched with ${parameters.parameters}" }
    job.start()
    return info
  }
}

/** Creates the ship scope and the recent ships, then runs [apiBlock]; ships run in a supervisor scope ended with it. */
suspend fun withDockApi(
  localShipDescriptor: LocalShipDescriptor,
  jvmModuleLayer: JvmFleetModuleLayer,
  fullPaths: DockPaths,
  httpApi: HttpClientApi,
  apiStrictLocalStorage: LocalStorage,
  dockVersion: String,
  apiVersion: String,
  machineId: Deferred<String>,
  extraLayersAuthorizations: Set<ShipLayerSelector>,
  supervisorShipType: ShipType,
  moduleLayerLoader: FleetModuleLayerLoader,
  uiContextPart: CoroutineContext,
  apiBlock: suspend (CoroutineScope, ShipScope, RecentShips) -> Unit,
) {
  // The caller's context, where handler elements such as ExpiredShipHandler are looked up.
  val handlers = coroutineContext
  withSupervisor { supervisor ->
    val shipScope = ShipScopeImpl(supervisor, uiContextPart, moduleLayerLoader, jvmModuleLayer, apiVersion, handlers)
    apiBlock(this, shipScope, RecentShipsImpl(apiStrictLocalStorage))
  }
}
