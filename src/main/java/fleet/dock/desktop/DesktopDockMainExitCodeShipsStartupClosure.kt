/*
 * Starts ships after launch. It waits for the dock paths and local settings, reads the default
 * ship descriptor, and passes these along with the arguments, pending files and protocol handler
 * to maybeRecoverShips. It then runs a ship tracker that lasts until the dock shuts down, and
 * saves recent-ship state on the way out. Recovery, the tracker and the saved state all work on
 * the same shipScope.
 */
package fleet.dock.desktop

import fleet.dock.api.DockExit
import fleet.dock.api.DockPaths
import fleet.dock.api.LocalStorage
import fleet.dock.api.RecentShips
import fleet.dock.api.ShipScope
import fleet.dock.api.ShipType
import fleet.dock.connectors.LocalSettings
import fleet.dock.connectors.LocalShipDescriptor
import fleet.dock.impl.FleetProtocolHandlerImpl
import fleet.dock.impl.RunMode
import fleet.dock.impl.withShipTracker
import fleet.net.HttpClientApi
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job

internal class DesktopDockMainExitCodeShipsStartupClosure(
  private val dockPaths: Deferred<DockPaths>,
  private val localSettings: Deferred<LocalSettings>,
  private val localShipDescriptor: LocalShipDescriptor,
  private val args: Array<String>,
  private val normalizedArgs: Deferred<Array<String>>,
  private val runMode: RunMode,
  private val workspaceOnly: Boolean,
  private val supervisorShipType: ShipType,
  private val filesToOpenDeferred: CompletableDeferred<List<String>>,
  private val protocolHandler: Deferred<FleetProtocolHandlerImpl>,
  private val defaultShipType: ShipType,
  private val shipScope: ShipScope,
  private val recentShips: RecentShips,
  private val localStorage: LocalStorage,
  private val httpClient: HttpClientApi,
  private val shutdown: DockExit,
) : suspend (CoroutineScope, Job) -> Unit {
  /**
   * The job argument is not used.
   */
  override suspend fun invoke(scope: CoroutineScope, job: Job) {
    val paths = dockPaths.await()
    val settings = localSettings.await()
    val defaultShipDescriptor = localShipDescriptor.getDefaultShipDescriptor()

    // Gets the pending deferreds for normalized args, files and the protocol handler rather than
    // awaited values.
    maybeRecoverShips(
      args,
      normalizedArgs,
      runMode,
      workspaceOnly,
      paths,
      supervisorShipType,
      filesToOpenDeferred,
      protocolHandler,
      defaultShipType,
      shipScope,
      recentShips,
      localStorage,
      settings,
      httpClient,
      defaultShipDescriptor,
    )
    // Built from the same runMode, shipScope and localStorage that recovery used.
    val recentShipsHelper = shipsRecovery(runMode, shipScope, localStorage)
    // without a default workspace the tracker waits up to a minute before giving up
    val shipsTrackerDelayMs = if ("--noDefaultWorkspace" in args) 60_000L else 0L
    withShipTracker(shipScope, shutdown, timeout = shipsTrackerDelayMs) {
      try {
        // join suspends until shutdown completes, so the tracker block lasts for the dock's whole
        // run.
        shutdown.join()
      } finally {
        // The finally block runs the save even when the wait is cancelled or fails.
        recentShipsHelper.saveState()
      }
    }
  }
}
