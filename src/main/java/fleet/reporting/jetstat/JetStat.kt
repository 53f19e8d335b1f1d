/*
 * Sends a ping with product, version and anonymized machine id to the configured server, repeating
 * daily until cancelled.
 */
package fleet.reporting.jetstat

import fleet.dock.impl.fus.loadMachineId
import fleet.net.HttpClientApi
import fleet.util.logging.KLoggers
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.http.isSuccess
import kotlin.time.Duration.Companion.days
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

private object JetStat

/** Pings JetStat at once and then once a day, when reporting is enabled and `fleet.jetstat.url` names the server. */
suspend fun schedulePingJetStat(
  httpClientApi: HttpClientApi,
  reportingEnabled: Boolean,
  anonymizedMachineIdGenerator: (String, String) -> String,
  regionUrlMapper: suspend (String) -> String,
  version: suspend () -> String,
) {
  // Without fleet.jetstat.url, or with reporting disabled, the function returns at once and never
  // loops.
  val url = System.getProperty("fleet.jetstat.url") ?: return
  if (!reportingEnabled) return
  while (true) {
    try {
      val response = httpClientApi.httpClient().get(regionUrlMapper(url)) {
        parameter("product", "Fleet")
        // Version and machine id are fetched anew for each ping.
        parameter("version", version())
        parameter("machineId", anonymizedMachineIdGenerator(loadMachineId(), "jetstat"))
      }
      check(response.status.isSuccess()) { "the server answered ${response.status}" }
    }
    catch (e: CancellationException) {
      throw e
    }
    catch (e: Exception) {
      // Failures are logged and retried after the next day's delay; cancellation is rethrown
      // above, so the loop ends.
      KLoggers.logger(JetStat::class).warn(e) { "JetStat ping failed" }
    }
    delay(1.days)
  }
}
