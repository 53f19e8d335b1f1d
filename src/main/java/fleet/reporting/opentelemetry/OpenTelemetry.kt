/*
 * Logs the service description and each synthetic span's duration at debug level, then runs the
 * body in a coroutine scope that waits for its children.
 */
package fleet.reporting.opentelemetry

import fleet.util.logging.KLoggers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

data class SyntheticSpanInfo(val name: String, val startMs: Long, val endMs: Long)

private object OpenTelemetry

/** Logs the synthetic spans and runs the body; no exporter is configured. */
suspend fun <T> withOpenTelemetry(
  serviceName: String,
  fleetDesktopResourceAttributes: Map<String, String>,
  dockVersion: String,
  syntheticSpans: List<SyntheticSpanInfo>,
  body: suspend CoroutineScope.() -> T,
): T {
  val logger = KLoggers.logger(OpenTelemetry::class)
  logger.debug { "$serviceName $dockVersion $fleetDesktopResourceAttributes" }
  // Duration is endMs minus startMs, so a span from 100 to 350 logs 250ms.
  syntheticSpans.forEach { logger.debug { "span ${it.name}: ${it.endMs - it.startMs}ms" } }
  return coroutineScope(body)
}
