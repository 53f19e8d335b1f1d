/*
 * Times a block or a coroutine scope and logs its name and elapsed milliseconds at debug level.
 */
package fleet.reporting.shared.tracing

import fleet.util.logging.KLoggers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

private object Tracing

private val logger = KLoggers.logger(Tracing::class)

fun <T> span(name: String, body: () -> T): T {
  val start = System.currentTimeMillis()
  try {
    return body()
  }
  finally {
    // Logged from finally, so a failing body still reports its time.
    logger.debug { "span $name: ${System.currentTimeMillis() - start}ms" }
  }
}

suspend fun <T> spannedScope(name: String, block: suspend CoroutineScope.() -> T): T {
  val start = System.currentTimeMillis()
  try {
    // The time includes waiting for children launched in the block.
    return coroutineScope(block)
  }
  finally {
    logger.debug { "span $name: ${System.currentTimeMillis() - start}ms" }
  }
}
