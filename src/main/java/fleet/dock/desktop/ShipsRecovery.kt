package fleet.dock.desktop

import fleet.util.logging.KLoggers

interface ShipsRecovery {
  fun saveState(): Unit

  companion object {
    val logger = KLoggers.logger(ShipsRecovery::class)
  }
}
