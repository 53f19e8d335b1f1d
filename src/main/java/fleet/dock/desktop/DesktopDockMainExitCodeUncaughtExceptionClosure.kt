/*
 * Logs each throwable it receives at error level with the message "Uncaught exception".
 */
package fleet.dock.desktop

import fleet.util.logging.KLogger

internal class DesktopDockMainExitCodeUncaughtExceptionClosure(
  private val logger: KLogger,
) : (Throwable) -> Unit {
  override fun invoke(throwable: Throwable) {
    logger.error(throwable) { "Uncaught exception" }
  }
}
