// Stand-in for noria's Skiko window manager: plain AWT windows, no renderer.
package noria.windowManagement.impl.skiko

import fleet.util.logging.KLoggers
import java.awt.Desktop
import java.awt.EventQueue
import java.awt.GraphicsEnvironment
import java.awt.Image
import java.awt.Taskbar
import java.awt.Toolkit
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.nio.file.Path
import java.util.Optional
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import javax.swing.UIManager
import noria.windowManagement.api.Event
import noria.windowManagement.api.EventHandlerResult
import noria.windowManagement.api.FileManager
import noria.windowManagement.api.Window
import noria.windowManagement.api.WindowManager
import noria.windowManagement.extensions.OpenFilesRequest
import noria.windowManagement.extensions.OpenUrlsRequest
import noria.windowManagement.extensions.Quit
import noria.windowManagement.extensions.WindowPropertyKeys

class AwtFileManager(val userHome: Path) : FileManager

fun createFileManager(userHome: Path): FileManager = AwtFileManager(userHome)

object AwtSkikoWindowManager : WindowManager {
  private val logger = KLoggers.logger(AwtSkikoWindowManager::class)
  private val windows = CopyOnWriteArrayList<AwtWindow>()

  @Volatile
  private var eventHandler: ((Event<*>) -> EventHandlerResult)? = null

  @Volatile
  private var icon: Image? = null

  private var desktopHandlersSet = false

  /** Whether the dock set this window manager up: without it (headless, workspace-only) ships open no windows. */
  @Volatile
  var initialized: Boolean = false
    private set

  /** An open ship window: its owner is the ship id, its focus timestamp the last time it gained focus. */
  private class AwtWindow(val window: java.awt.Window, ownerId: String) : Window {
    private val ownerId = Optional.of(ownerId)

    @Volatile
    var focusTimestamp: Long = System.currentTimeMillis()

    @Suppress("UNCHECKED_CAST")
    override fun <T> get(key: Window.PropertyKey<T>): T? = when (key.id) {
      WindowPropertyKeys.ownerId -> ownerId as T
      WindowPropertyKeys.focusTimestamp -> focusTimestamp as T
      else -> null
    }
  }

  fun init(libraryPath: String) {
    check(!GraphicsEnvironment.isHeadless()) { "noria.render.mode=skiko needs a display (or use noria.render.mode=headless)" }
    Toolkit.getDefaultToolkit()
    initialized = true
    logger.debug { "AWT window manager, no native libraries loaded from $libraryPath" }
  }

  fun warmup() {
    EventQueue.invokeAndWait { UIManager.getLookAndFeelDefaults() }
  }

  /** Lists [window] as a window of ship [ownerId] until it is closed. */
  fun register(window: java.awt.Window, ownerId: String) {
    val awtWindow = AwtWindow(window, ownerId)
    icon?.let { window.iconImages = listOf(it) }
    window.addWindowFocusListener(object : WindowAdapter() {
      override fun windowGainedFocus(e: WindowEvent) {
        awtWindow.focusTimestamp = System.currentTimeMillis()
      }
    })
    window.addWindowListener(object : WindowAdapter() {
      override fun windowClosed(e: WindowEvent) {
        windows.remove(awtWindow)
      }
    })
    windows.add(awtWindow)
  }

  override fun openWindows(): List<Window> = windows.toList()

  override fun setDockIcon(path: String) {
    val image = ImageIO.read(Path.of(path).toFile()) ?: return logger.warn { "Dock icon $path is not an image" }
    icon = image
    EventQueue.invokeLater { windows.forEach { it.window.iconImages = listOf(image) } }
    if (Taskbar.isTaskbarSupported() && Taskbar.getTaskbar().isSupported(Taskbar.Feature.ICON_IMAGE)) {
      Taskbar.getTaskbar().iconImage = image
    }
  }

  override fun setEventHandler(handler: ((Event<*>) -> EventHandlerResult)?) {
    eventHandler = handler
    // set once a handler is there: the JDK keeps the OS events that come before
    if (handler != null && !desktopHandlersSet && Desktop.isDesktopSupported()) {
      desktopHandlersSet = true
      val desktop = Desktop.getDesktop()
      if (desktop.isSupported(Desktop.Action.APP_OPEN_FILE)) {
        desktop.setOpenFileHandler { e -> deliver(Event(OpenFilesRequest, OpenFilesRequest(e.files.map { it.path }))) }
      }
      if (desktop.isSupported(Desktop.Action.APP_OPEN_URI)) {
        desktop.setOpenURIHandler { e -> deliver(Event(OpenUrlsRequest, OpenUrlsRequest(listOf(e.uri.toString())))) }
      }
      if (desktop.isSupported(Desktop.Action.APP_QUIT_HANDLER)) {
        // a handled quit ends the dock its own way
        desktop.setQuitHandler { _, response ->
          if (deliver(Event(Quit, Quit)) == EventHandlerResult.Handled) response.cancelQuit() else response.performQuit()
        }
      }
    }
  }

  private fun deliver(event: Event<*>): EventHandlerResult =
    (eventHandler?.invoke(event) ?: EventHandlerResult.Unhandled).also { result ->
      logger.debug { "${event.payload?.javaClass?.simpleName} event: $result" }
    }
}
