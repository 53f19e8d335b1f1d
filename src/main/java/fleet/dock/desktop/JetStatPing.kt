package fleet.dock.desktop

import fleet.dock.api.ShipScope
import fleet.net.HttpClientApi
import fleet.reporting.jetstat.schedulePingJetStat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

internal class DesktopDockMainExitCodeClosure1x1x6x1x1x2x1x2x2x2x2x2x3x2x2x2x3x2x1x1x2x2x2x4x1x1x1x2x2x2x2x1x2x2x1(
  private val httpClientApi: Deferred<HttpClientApi>,
  private val reportingEnabled: Boolean,
  private val anonymizedMachineIdGenerator: (String, String) -> String,
  private val regionUrlMapper: suspend (String) -> String,
  private val shipScope: ShipScope,
  private val dockVersion: String,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    val api = httpClientApi.await()
    val jetstatReporter =
      DesktopDockMainExitCodeClosure1x1x6x1x1x2x1x2x2x2x2x2x3x2x2x2x3x2x1x1x2x2x2x4x1x1x1x2x2x2x2x1x2x2x1x1(shipScope, dockVersion)
    schedulePingJetStat(
      api,
      reportingEnabled,
      anonymizedMachineIdGenerator,
      regionUrlMapper,
      jetstatReporter
    )
  }
}
