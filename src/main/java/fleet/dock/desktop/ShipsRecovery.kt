/*
 * Saves the open ships at exit and restores them at the next start. On exit, saveState writes the
 * type and parameters of each open ship except the supervisor as one encoded line under a
 * local-storage key. On start, maybeRecoverShips first tries the arguments and any files handed
 * over shortly after launch. It starts a fallback coroutine only when nothing was opened and
 * no-default-workspace was not requested. recoverShipsForReal decodes the saved lines and launches
 * one ship per entry, or the welcome screen when there are none. Saving and restoring both return
 * at once outside the default run mode.
 */
package fleet.dock.desktop

import fleet.dock.api.DockPaths
import fleet.dock.api.LocalStorage
import fleet.dock.api.LocalStorageKey
import fleet.dock.api.RecentShipInfo
import fleet.dock.api.RecentShips
import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipId
import fleet.dock.api.ShipScope
import fleet.dock.api.ShipType
import fleet.dock.connectors.LocalSettings
import fleet.dock.connectors.launchWelcomeScreen
import fleet.dock.connectors.supervisorShipId
import fleet.dock.impl.FleetProtocolHandlerImpl
import fleet.dock.impl.RunMode
import fleet.dock.impl.decodeRecentShipInfo
import fleet.dock.impl.encode
import fleet.dock.impl.openArguments
import fleet.net.HttpClientApi
import fleet.util.logging.KLoggers
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

interface ShipsRecovery {
  fun saveState(): Unit

  companion object {
    val logger = KLoggers.logger(ShipsRecovery::class)
  }
}

/**
 * saveState and recoverShipsForReal must agree on this key and on the newline-separated encoding.
 */
private val OPEN_SHIPS_KEY = LocalStorageKey("open-ships", "0")

/** Keeps the workspace ships still open at exit, to relaunch them on the next start without arguments. */
fun shipsRecovery(runMode: RunMode, shipScope: ShipScope, localStorage: LocalStorage): ShipsRecovery = object : ShipsRecovery {
  override fun saveState() {
    if (runMode != RunMode.Default) return
    // The supervisor is left out, so only other ships are stored.
    val openShips = shipScope.ships.value.filterKeys { it != supervisorShipId }.values
      .map { RecentShipInfo(it.shipType, it.parameters.parameters - "startReason" - "args") }
    // With no ships, no entries are written, so the next recovery shows the welcome screen.
    localStorage.write(OPEN_SHIPS_KEY, openShips.joinToString("\n") { it.encode() })
    ShipsRecovery.logger.info { "Saved ${openShips.size} ships to recover" }
  }
}

/** Opens the arguments and initial files, or falls back to the recovery when there are none. */
suspend fun maybeRecoverShips(
  args: Array<String>,
  normalizedArgs: Deferred<Array<String>>,
  runMode: RunMode,
  workspaceOnly: Boolean,
  dockPaths: DockPaths,
  supervisorShipType: ShipType,
  filesToOpen: Deferred<List<String>>,
  protocolHandler: Deferred<FleetProtocolHandlerImpl>,
  defaultShipType: ShipType,
  shipScope: ShipScope,
  recentShips: RecentShips,
  localStorage: LocalStorage,
  localSettings: LocalSettings,
  httpClient: HttpClientApi,
  defaultShipDescriptor: ShipDescriptor,
): Unit = coroutineScope {
  if (runMode != RunMode.Default) return@coroutineScope
  // Waiting for the files starts now, in parallel with awaiting the arguments; openArguments waits
  // on it for at most three seconds.
  val initialFilesToOpen = async(block = ShipsRecoveryMaybeRecoverShipsInitialFilesToOpenClosure(filesToOpen))
  // macOS hands the files the app was opened with as an event; it comes right after the start or not at all
  val opened = openArguments(
    normalizedArgs.await().toList(), protocolHandler.await(), dockPaths, defaultShipType, supervisorShipType,
    shipScope, recentShips, httpClient, defaultShipDescriptor,
  ) { withTimeoutOrNull(3_000) { initialFilesToOpen.await() } ?: emptyList() }
  if (!opened && "--noDefaultWorkspace" !in args) {
    launch(block = ShipsRecoveryMaybeRecoverShipsFallbackClosure(args, defaultShipDescriptor, supervisorShipType, localStorage, localSettings, recentShips, shipScope))
  }
  // Cancelling the unawaited or timed-out wait lets coroutineScope finish without it.
  initialFilesToOpen.cancel()
}

/** Relaunches the ships kept at the last exit; with none, the welcome screen. */
suspend fun recoverShipsForReal(
  defaultShipDescriptor: ShipDescriptor,
  supervisorShipType: ShipType,
  localStorage: LocalStorage,
  args: List<String>,
  localSettings: LocalSettings,
  recentShips: RecentShips,
  shipScope: ShipScope,
): Unit = coroutineScope {
  // Blank lines are skipped, and a missing key counts as no ships.
  val keptShips = localStorage.read(OPEN_SHIPS_KEY)?.lines()?.filter { it.isNotEmpty() }?.map(::decodeRecentShipInfo) ?: emptyList()
  if (keptShips.isEmpty()) {
    shipScope.launchWelcomeScreen(defaultShipDescriptor)
    return@coroutineScope
  }
  for (shipInfo in keptShips) {
    // Each ship gets a fresh random id and runs concurrently; the scope returns once every launch
    // completes.
    launch(block = ShipsRecoveryRecoverShipsForRealClosure(args, shipScope, ShipId(UUID.randomUUID().toString()), shipInfo, supervisorShipType, defaultShipDescriptor))
  }
}
