/*
 * Launches the scheduled JetStat ping in the supervisor scope. Through use on that job, it then
 * starts the ships startup stage with the resolved ship scope, recent ships, local storage and
 * HTTP client. Both closures share shipScope. The ping closure gets the HTTP client as a Deferred,
 * while the ships startup receives an already resolved client.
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
import fleet.util.async.use

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.launch

/**
 * Unlike the earlier stages, shipScope, recentShips, localStorage and httpClient are plain values,
 * so this stage can only be built once they are available. httpClientApi is kept as a Deferred
 * alongside the resolved httpClient.
 */
internal class DesktopDockMainExitCodeWithSupervisorClosure(
  private val httpClientApi: Deferred<HttpClientApi>,
  private val reportingEnabled: Boolean,
  private val anonymizedMachineIdGenerator: (String, String) -> String,
  private val regionUrlMapper: suspend (String) -> String,
  private val shipScope: ShipScope,
  private val dockVersion: String,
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
  private val recentShips: RecentShips,
  private val localStorage: LocalStorage,
  private val httpClient: HttpClientApi,
  private val shutdown: DockExit,
) : suspend (CoroutineScope, CoroutineScope) -> Unit {

  override suspend fun invoke(scope: CoroutineScope, supervisor: CoroutineScope) {
    // The ping job is launched in supervisor, not in scope, so its parent is the supervisor's job.
    // It is named "schedulePingJetStat" for coroutine debugging. launch returns a Job, and use is
    // applied to that job rather than to a Deferred.
    supervisor.launch(
      CoroutineName("schedulePingJetStat"),
      block = DesktopDockMainExitCodeSchedulePingJetStatClosure(
        httpClientApi,
        reportingEnabled,
        anonymizedMachineIdGenerator,
        regionUrlMapper,
        shipScope,
        dockVersion
      )
    ).use(
      DesktopDockMainExitCodeShipsStartupClosure(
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
        shipScope,
        recentShips,
        localStorage,
        httpClient,
        shutdown
      )
    )
  }
}
