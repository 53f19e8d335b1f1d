/*
 * Initializes the window manager with the library directory as a string, then records a
 * windowManager.init event through fusApi carrying the elapsed wall-clock milliseconds as text.
 */
package fleet.dock.desktop

import fleet.reporting.fus.api.FusApi
import java.nio.file.Path
import noria.windowManagement.impl.skiko.AwtSkikoWindowManager

internal class MainThreadCompanionEventLoopWindowManagerClosure(
  private val skikoLibraryDirectory: Path,
  private val windowManager: AwtSkikoWindowManager,
  private val fusApi: FusApi,
) : () -> Unit {
  override fun invoke() {
    val startMs = System.currentTimeMillis()
    windowManager.init(skikoLibraryDirectory.toString())
    fusApi.recordEvent("windowManager.init", mapOf("durationMs" to (System.currentTimeMillis() - startMs).toString()))
  }
}
