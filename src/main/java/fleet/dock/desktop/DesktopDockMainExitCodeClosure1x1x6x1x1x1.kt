package fleet.dock.desktop

import fleet.util.logging.KLogger

internal class DesktopDockMainExitCodeClosure1x1x6x1x1x1(
  private val logger: KLogger,
) : (Throwable) -> Unit {
  override fun invoke(throwable: Throwable) {
    logger.error(throwable) { "Uncaught exception" }
  }
}
