package fleet.dock.desktop

import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers

private object OpenRequestHandlers {
  val logger: KLogger = KLoggers.logger(OpenRequestHandlers::class)
}
