/*
 * Builds the usage-statistics resource: recordEvent appends one line per event to a log file, and
 * a background coroutine uploads the whole log when consent is given, then removes what the server
 * accepted. A shared counter links the two and wakes the sender after each record. Both sides lock
 * on the FusApi object, so appends never interleave with reading or trimming the log. The sender
 * is cancelled once the consumer returns.
 */
package fleet.dock.impl

import fleet.dock.impl.fus.loadMachineId
import fleet.net.HttpClientApi
import fleet.reporting.fus.api.FusApi
import fleet.util.async.Resource
import fleet.util.async.resource
import fleet.util.logging.KLoggers
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.isSuccess
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.time.Instant
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Usage statistics: with reporting enabled, each event is a line of `<caches>/fus/events.log`.
 * With the main FUS consent and `fleet.fus.url` set, the lines are sent there and leave the log once the server took them.
 */
fun dockFus(
  reportingEnabled: Boolean,
  cachesDir: Path,
  httpClientApi: HttpClientApi,
  regionSpecificBasePathResolver: suspend (String) -> String,
  dockVersion: String,
  mainFusConsentFlow: MutableStateFlow<Boolean>,
  anonymizedMachineIdGenerator: (String, String) -> String,
): Resource<FusApi> = resource { cc ->
  val eventsLog = cachesDir.resolve("fus").resolve("events.log")
  // Counts recorded events; each increment makes the combine below emit.
  val recorded = MutableStateFlow(0)
  val fusApi = object : FusApi {
    override fun recordEvent(event: String, data: Map<String, String>) {
      if (!reportingEnabled) return
      // Event "open" with data {a=1} gives "<instant> open a=1"; values pass through urlEncode.
      val line = "${Instant.now()} $event ${data.entries.joinToString(" ") { "${it.key}=${it.value.urlEncode()}" }}\n"
      // Here this is the FusApi object, the same lock the sender takes.
      synchronized(this) {
        Files.createDirectories(eventsLog.parent)
        Files.writeString(eventsLog, line, StandardOpenOption.CREATE, StandardOpenOption.APPEND)
      }
      recorded.update { it + 1 }
    }
  }
  val fusUrl = System.getProperty("fleet.fus.url")
  val sender = launch {
    if (!reportingEnabled || fusUrl == null) return@launch
    // Emits on a consent change or a new record, and conflate merges a burst of records into one
    // upload. Without consent nothing is sent and the log keeps growing.
    combine(mainFusConsentFlow, recorded) { consent, _ -> consent }.conflate().collect { consent ->
      if (!consent) return@collect
      val lines = synchronized(fusApi) { if (Files.exists(eventsLog)) Files.readAllLines(eventsLog) else emptyList() }
      if (lines.isEmpty()) return@collect
      try {
        val response = httpClientApi.httpClient().post(regionSpecificBasePathResolver(fusUrl)) {
          parameter("machineId", anonymizedMachineIdGenerator(loadMachineId(), "fus"))
          parameter("version", dockVersion)
          setBody(lines.joinToString("\n"))
        }
        check(response.status.isSuccess()) { "the server answered ${response.status}" }
        // Drops only the sent count from the current file: if 5 lines were sent and 2 were
        // appended meanwhile, those 2 remain.
        synchronized(fusApi) { Files.write(eventsLog, Files.readAllLines(eventsLog).drop(lines.size)) }
      }
      catch (e: CancellationException) {
        // Rethrown so that cancellation stops the sender instead of being logged as a failed
        // upload.
        throw e
      }
      catch (e: Exception) {
        // A failed request or a non-success status leaves the log untouched until the next
        // trigger.
        KLoggers.logger(FusApi::class).warn(e) { "Usage statistics not sent, kept for later" }
      }
    }
  }
  try {
    cc(fusApi)
  }
  finally {
    sender.cancel()
  }
}
