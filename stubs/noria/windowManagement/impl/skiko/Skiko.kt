// Stand-in for noria's Skiko window manager: plain AWT windows, no renderer.
package noria.windowManagement.impl.skiko

import java.nio.file.Path
import noria.windowManagement.api.Event
import noria.windowManagement.api.EventHandlerResult
import noria.windowManagement.api.FileManager
import noria.windowManagement.api.Window
import noria.windowManagement.api.WindowManager

class AwtFileManager(val userHome: Path) : FileManager

fun createFileManager(userHome: Path): FileManager = AwtFileManager(userHome)

object AwtSkikoWindowManager : WindowManager {
  fun init(libraryPath: String) {
    TODO("[UI]")
  }

  fun warmup() {
    TODO("[UI]")
  }

  override fun openWindows(): List<Window> = TODO("[UI]")

  override fun setDockIcon(path: String) {
    TODO("[UI]")
  }

  override fun setEventHandler(handler: ((Event<*>) -> EventHandlerResult)?) {
    TODO("[UI]")
  }
}
