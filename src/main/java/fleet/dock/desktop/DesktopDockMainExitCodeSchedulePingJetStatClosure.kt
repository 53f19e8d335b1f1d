/*
 * Schedules the JetStat ping once the HTTP client is ready. The version it reports is the highest
 * version among current ships, or the dock version when there are none.
 */
package fleet.dock.desktop

import fleet.dock.api.ShipScope
import fleet.net.HttpClientApi
import fleet.reporting.jetstat.schedulePingJetStat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

internal class DesktopDockMainExitCodeSchedulePingJetStatClosure(
  private val httpClientApi: Deferred<HttpClientApi>,
  private val reportingEnabled: Boolean,
  private val anonymizedMachineIdGenerator: (String, String) -> String,
  private val regionUrlMapper: suspend (String) -> String,
  private val shipScope: ShipScope,
  private val dockVersion: String,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Suspends until the HTTP client is available. Nothing is scheduled before then.
    val api = httpClientApi.await()
    // The version closure is passed without being called. Each call reads the ships present at
    // that moment, not the ones present when scheduling happened.
    val version =
      DesktopDockMainExitCodeShipVersionClosure(shipScope, dockVersion)
    schedulePingJetStat(
      api,
      reportingEnabled,
      anonymizedMachineIdGenerator,
      regionUrlMapper,
      version
    )
  }
}
