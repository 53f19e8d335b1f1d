package fleet.reporting.jetstat

import fleet.net.HttpClientApi

/** Pings JetStat at once and then once a day, when reporting is enabled and `fleet.jetstat.url` names the server. */
suspend fun schedulePingJetStat(
  httpClientApi: HttpClientApi,
  reportingEnabled: Boolean,
  anonymizedMachineIdGenerator: (String, String) -> String,
  regionUrlMapper: suspend (String) -> String,
  version: suspend () -> String,
) {
  val url = System.getProperty("fleet.jetstat.url") ?: return
  if (!reportingEnabled) return
  TODO("[REPORTING]")
}
