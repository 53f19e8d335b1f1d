/*
 * Runs the license gate and then the rest of desktop startup. The license answer settles the
 * shipScope and recentShips deferreds that the URL and file-open handlers await. On refusal both
 * are cancelled and the dock quits with code 1. On acceptance both are completed and startup
 * continues in the supervisor closure.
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
import fleet.net.HttpClientApi
import fleet.util.async.withSupervisor
import fleet.util.logging.KLogger

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.cancel

import noria.windowManagement.api.WindowManager

/**
 * localStorage and the storage inside localStorageCreationResult are separate values. The license
 * check uses the created one, while the supervisor closure receives localStorage.
 */
internal class DesktopDockMainExitCodeApiBlockClosure(
  private val localShipDescriptor: LocalShipDescriptor,
  private val localStorageCreationResult: Deferred<LocalStorageCreationResult>,
  private val windowManager: Deferred<WindowManager?>,
  private val logger: KLogger,
  private val shipScopeDeferred: CompletableDeferred<ShipScope>,
  private val recentShipsDeferred: CompletableDeferred<RecentShips>,
  private val shutdown: DockExit,
  private val httpClientApi: Deferred<HttpClientApi>,
  private val reportingEnabled: Boolean,
  private val anonymizedMachineIdGenerator: (String, String) -> String,
  private val regionUrlMapper: suspend (String) -> String,
  private val dockVersion: String,
  private val dockPaths: Deferred<DockPaths>,
  private val localSettings: Deferred<LocalSettings>,
  private val args: Array<String>,
  private val normalizedArgs: Deferred<Array<String>>,
  private val runMode: RunMode,
  private val workspaceOnly: Boolean,
  private val supervisorShipType: ShipType,
  private val filesToOpenDeferred: CompletableDeferred<List<String>>,
  private val protocolHandler: Deferred<FleetProtocolHandlerImpl>,
  private val defaultShipType: ShipType,
  private val localStorage: LocalStorage,
  private val httpClient: HttpClientApi,
) : suspend (CoroutineScope, ShipScope, RecentShips) -> Unit {

  override suspend fun invoke(scope: CoroutineScope, shipScope: ShipScope, recentShips: RecentShips) {
    val defaultShipDescriptor = localShipDescriptor.getDefaultShipDescriptor()
    val createdStorage = localStorageCreationResult.await().localStorage
    // The window manager may be null; it is passed to the license check unchanged.
    val manager = windowManager.await()

    val licenseAccepted = acceptLicenseAgreement(shipScope, defaultShipDescriptor, createdStorage, manager)

    if (!licenseAccepted) {
      logger.warn { "Licence agreement wasn't accepted. Closing Fleet." }
      // Cancelling makes anything awaiting these deferreds throw CancellationException instead of
      // staying suspended forever.
      shipScopeDeferred.cancel("License agreement wasn't accepted")
      recentShipsDeferred.cancel("License agreement wasn't accepted")
      shutdown.quit(1)
    }
    else {
      // These are completed before withSupervisor, so requests already waiting on the ship scope
      // or recent ships can resume without waiting for the supervisor closure.
      shipScopeDeferred.complete(shipScope)
      recentShipsDeferred.complete(recentShips)

      withSupervisor(
        DesktopDockMainExitCodeWithSupervisorClosure(
          httpClientApi,
          reportingEnabled,
          anonymizedMachineIdGenerator,
          regionUrlMapper,
          shipScope,
          dockVersion,
          dockPaths,
          localSettings,
          localShipDescriptor,
          args,
          normalizedArgs,
          runMode,
          workspaceOnly,
          supervisorShipType,
          filesToOpenDeferred,
          protocolHandler,
          defaultShipType,
          recentShips,
          localStorage,
          httpClient,
          shutdown
        )
      )
    }
  }
}
