// Stand-in for noria's headless window manager: no windows, the icon is ignored.
package noria.windowManagement.impl

import fleet.util.logging.KLoggers
import noria.windowManagement.api.Event
import noria.windowManagement.api.EventHandlerResult
import noria.windowManagement.api.Window
import noria.windowManagement.api.WindowManager

object FakeWindowManager : WindowManager {
  private val logger = KLoggers.logger(FakeWindowManager::class)

  fun init(libraryPath: String) {
    logger.debug { "Headless window manager, native libraries not loaded from $libraryPath" }
  }

  override fun openWindows(): List<Window> = emptyList()

  override fun setDockIcon(path: String) {
    logger.debug { "Headless window manager ignores the dock icon $path" }
  }

  override fun setEventHandler(handler: ((Event<*>) -> EventHandlerResult)?) {
    logger.debug { "Headless window manager delivers no events" }
  }
}
