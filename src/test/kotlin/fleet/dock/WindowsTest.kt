/*
 * Tests the dock's desktop side: a real dock process under an X display, the app event handler
 * that turns Quit, open-file and open-URL events into an exit code and ship launches, and the
 * licence-agreement prompt. The display test drives windows from outside through X11 calls made
 * with JNA. withWindow connects to the display, lists the top-level windows under the root and
 * picks one by title. acceptLicence and closeWindow use it to press a key in the licence dialog or
 * to send a window a close request. The other tests use Ships, which records each launch's
 * parameters and answers the licence question with a fixed choice, counting how often it was
 * asked.
 */
package fleet.dock

import com.sun.jna.NativeLong
import com.sun.jna.platform.unix.X11
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference
import fleet.bundles.BundleDescriptor
import fleet.bundles.BundleVersion
import fleet.dock.api.DockContextElement
import fleet.dock.api.DockExit
import fleet.dock.api.DockPaths
import fleet.dock.api.LocalStorageKey
import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipHandle
import fleet.dock.api.ShipId
import fleet.dock.api.ShipInfo
import fleet.dock.api.ShipScope
import fleet.dock.api.ShipType
import fleet.dock.api.SupervisorShip
import fleet.dock.api.TransientShipParameters
import fleet.dock.connectors.CommonDockPathKeys
import fleet.dock.connectors.LocalShipDescriptor
import fleet.dock.connectors.supervisorShipTypeKey
import fleet.dock.desktop.DesktopDockMainExitCodeAppEventHandlerClosure
import fleet.dock.desktop.acceptLicenseAgreement
import fleet.dock.desktop.createLocalStorage
import fleet.dock.impl.FleetProtocolHandlerImpl
import fleet.dock.impl.RecentShipsImpl
import fleet.net.HttpClientApi
import java.awt.GraphicsEnvironment
import java.awt.Robot
import java.awt.event.KeyEvent
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.runBlocking
import noria.windowManagement.api.Event
import noria.windowManagement.api.EventHandlerResult
import noria.windowManagement.api.EventType
import noria.windowManagement.extensions.EventHandlerRegistryImpl
import noria.windowManagement.extensions.OpenFilesRequest
import noria.windowManagement.extensions.OpenUrlsRequest
import noria.windowManagement.extensions.Quit
import noria.windowManagement.impl.FakeWindowManager
import noria.windowManagement.impl.skiko.AwtSkikoWindowManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assumptions.assumeFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class WindowsTest {
  @TempDir
  lateinit var home: Path

  /**
   * One descriptor for every launch; these tests assert nothing about its fields.
   */
  private val descriptor = ShipDescriptor(BundleDescriptor(BundleVersion("1")), "1", "Ship", emptySet(), null, true)
  /**
   * These ship types are handed to the event handler and the protocol handler; the supervisor type
   * is also put in the coroutine context for the licence test.
   */
  private val workspace = ShipType("workspace")
  private val supervisor = ShipType("supervisor")

  @Test
  fun `closing the workspace window under a display ends the dock with 0`() {
    // The test is skipped where Java reports no display, since the dock must show real windows for
    // it.
    assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display")
    val folder = Files.createDirectories(home.resolve("project"))
    // renderMode "skiko" makes the dock open real windows, which the X11 helpers below can find by
    // title.
    val dock = DockProcess(home, listOf(folder.toString()), renderMode = "skiko")
    // The licence dialog comes before the workspace opens. The loop retries every 100 ms for up to
    // 30 s, and on timeout it fails with the dock's log so far.
    var deadline = System.currentTimeMillis() + 30_000
    while (!acceptLicence()) {
      check(System.currentTimeMillis() < deadline) { "no licence agreement:\n${dock.log}" }
      Thread.sleep(100)
    }
    dock.awaitLog("opened [$folder]")
    // Next, the workspace window, titled with the folder path, has 10 s to appear before it is
    // sent a close request.
    deadline = System.currentTimeMillis() + 10_000
    while (!closeWindow(folder.toString())) {
      check(System.currentTimeMillis() < deadline) { "no window titled $folder:\n${dock.log}" }
      Thread.sleep(100)
    }
    // 0 is expected once the only workspace window has been closed.
    assertEquals(0, dock.exitCode())
  }

  @Test
  fun `the dock's event handler quits on Quit and opens the files and links it is sent`() = runBlocking {
    val ships = Ships(accept = true)
    // Every quit code is collected, so the test can see that Quit leads to exactly one quit(0).
    val exitCodes = mutableListOf<Int>()
    val exit = object : DockExit {
      override fun quit(exitCode: Int) { exitCodes += exitCode }
      override suspend fun join() = Unit
    }
    // The handler completes this with the files of the first open request; later requests launch
    // ships instead.
    val initialFiles = CompletableDeferred<List<String>>()
    val paths = paths(home)
    // Any HTTP use would throw, so the events below must be handled without it.
    val httpClientApi = object : HttpClientApi { override fun httpClient() = error("no HTTP here") }
    val shipDescriptor = object : LocalShipDescriptor { override suspend fun getDefaultShipDescriptor() = descriptor }
    val registry = EventHandlerRegistryImpl()
    // coroutineScope waits for whatever the handler launches in this scope, so the ship launches
    // for /b and /c have finished before the assertions after it.
    coroutineScope {
      registry.registerHandler(DesktopDockMainExitCodeAppEventHandlerClosure(
        exit, initialFiles, this, CompletableDeferred(ships), CompletableDeferred(RecentShipsImpl(createLocalStorage(paths).localStorage)),
        shipDescriptor, CompletableDeferred(paths), workspace, supervisor, AwtSkikoWindowManager, CompletableDeferred(httpClientApi),
        CompletableDeferred(FleetProtocolHandlerImpl(workspace, supervisor, paths, "fleet"))))
      // Quit is reported Handled and leads to quit(0).
      assertEquals(EventHandlerResult.Handled, registry.runHandlers(Event(Quit, Quit)))
      // /a is the first request, so it only completes initialFiles; /b, sent after it, launches a
      // ship.
      registry.runHandlers(Event(OpenFilesRequest, OpenFilesRequest(listOf("/a"))))
      registry.runHandlers(Event(OpenFilesRequest, OpenFilesRequest(listOf("/b"))))
      // The URL's path parameter is percent-encoded, and %2F decodes to /, so the launched ship
      // gets files=/c.
      registry.runHandlers(Event(OpenUrlsRequest, OpenUrlsRequest(listOf("fleet://open?path=%2Fc"))))
      // An event type no handler knows is reported Unhandled rather than failing.
      assertEquals(EventHandlerResult.Unhandled, registry.runHandlers(Event(Other, Other)))
    }
    assertEquals(listOf(0), exitCodes)
    assertEquals(listOf("/a"), initialFiles.await())
    // Launches follow the order of the events: /b, then /c.
    assertEquals(listOf("/b", "/c"), ships.launched.map { it.parameters["files"] })
  }

  @Test
  fun `the licence agreement is asked until accepted, and never without windows`() = runBlocking(DockContextElement(supervisorShipTypeKey, supervisor.type)) {
    // Each answer gets its own storage folder, so the first run's stored answer can't carry over
    // into the second.
    for (accept in listOf(true, false)) {
      val storage = createLocalStorage(paths(home.resolve("$accept"))).localStorage
      val ships = Ships(accept)
      // The agreement is asked for twice in a row.
      assertEquals(accept, acceptLicenseAgreement(ships, descriptor, storage, AwtSkikoWindowManager))
      assertEquals(accept, acceptLicenseAgreement(ships, descriptor, storage, AwtSkikoWindowManager))
      // An accepted licence is remembered, so the supervisor is asked once. A declined one is
      // asked again, which gives 2.
      assertEquals(if (accept) 1 else 2, ships.asked)
      // Only acceptance writes the license-agreement-submission entry; a decline leaves it unset.
      assertEquals(accept, storage.read(LocalStorageKey("license-agreement-submission", "0")) != null)
    }
    val headless = Ships(accept = false)
    // With FakeWindowManager the agreement counts as accepted and the supervisor is never asked,
    // even though this Ships would decline.
    assertTrue(acceptLicenseAgreement(headless, descriptor, createLocalStorage(paths(home.resolve("headless"))).localStorage, FakeWindowManager))
    assertEquals(0, headless.asked)
  }

  /**
   * An event type that no registered handler recognises.
   */
  private object Other : EventType<Other>

  /**
   * Answers only configPath, so local storage lives in config; any other key gives null.
   */
  private fun paths(config: Path) = object : DockPaths {
    override fun getPath(key: String): String? = if (key == CommonDockPathKeys.configPath) config.toString() else null
  }

  /** Ships that only record their launch; the supervisor answers the licence agreement with [accept]. */
  private class Ships(val accept: Boolean) : ShipScope {
    /**
     * Ships are added here but never removed, since their shutdown does nothing.
     */
    override val ships = MutableStateFlow<Map<ShipId, ShipInfo>>(emptyMap())
    /**
     * The parameters of each launch, in order, read by the event-handler test.
     */
    val launched = mutableListOf<TransientShipParameters>()
    /**
     * Raised on each showLicenseAgreement call, whichever launched ship receives it.
     */
    var asked = 0

    override suspend fun launchShip(shipId: ShipId, shipType: ShipType, descriptor: ShipDescriptor, parameters: TransientShipParameters): ShipInfo {
      launched += parameters
      val ship = object : SupervisorShip {
        override suspend fun run(shipId: ShipId, shipType: ShipType, parameters: TransientShipParameters) = Unit
        override fun focus() = Unit
        override fun showWelcomeScreen() = Unit
        // A launch problem is answered at once with null.
        override fun handleLaunchShipProblem(problem: String, shipId: ShipId, descriptor: ShipDescriptor, params: Map<String, String>) = CompletableDeferred<Any?>(null)
        // The answer is already complete when it is returned, so whoever awaits it goes on without
        // a dialog.
        override fun showLicenseAgreement() = CompletableDeferred(accept).also { asked++ }
      }
      val info = object : ShipInfo {
        override val handle = object : ShipHandle { override suspend fun shutdown() = Unit }
        override val shipBundleDescriptor = descriptor.bundle
        override val shipType = shipType
        override val parameters = parameters
        override val program = ship
      }
      ships.update { it + (shipId to info) }
      return info
    }
  }

  /** Asks the top-level window titled [title] to close, as a window manager does; false while there is none. */
  /** Runs [action] on the top-level window titled [title], if there is one. */
  private fun withWindow(title: String, action: (X11, X11.Display, X11.Window) -> Unit): Boolean {
    val x11 = X11.INSTANCE
    // XOpenDisplay(null) connects to the display named by the DISPLAY environment variable. The
    // finally block closes the connection whether or not a window is found.
    val display = x11.XOpenDisplay(null)
    try {
      val children = PointerByReference()
      val count = IntByReference()
      // XQueryTree fills children with a pointer to count window ids. The root and parent outputs
      // are not needed.
      x11.XQueryTree(display, x11.XDefaultRootWindow(display), X11.WindowByReference(), X11.WindowByReference(), children, count)
      // The ids are read as longs from the returned array; a null pointer, meaning no children,
      // gives an empty list.
      val windows = children.value?.getLongArray(0, count.value)?.map { X11.Window(it) }.orEmpty()
      // The array is allocated by Xlib, so it is freed right after the ids are copied.
      children.value?.let { x11.XFree(it) }
      val window = windows.firstOrNull { window ->
        val name = PointerByReference()
        // XFetchName returns 0 for a window without a name, and such windows are skipped.
        x11.XFetchName(display, window, name) != 0 && name.value.getString(0) == title
      } ?: return false
      action(x11, display, window)
      return true
    }
    finally {
      x11.XCloseDisplay(display)
    }
  }

  /** Presses the licence dialog's first button, Accept, from the keyboard. */
  private fun acceptLicence(): Boolean = withWindow("License Agreement") { x11, display, window ->
    val attributes = X11.XWindowAttributes()
    // The dialog's position and size from these attributes are used to aim at its centre.
    x11.XGetWindowAttributes(display, window, attributes)
    Robot().apply {
      // For example, a 400×200 dialog at (100, 50) gets the pointer at (300, 150); space is
      // pressed 300 ms later.
      mouseMove(attributes.x + attributes.width / 2, attributes.y + attributes.height / 2)
      delay(300)
      keyPress(KeyEvent.VK_SPACE)
      keyRelease(KeyEvent.VK_SPACE)
    }
  }

  /** Asks the window titled [title] to close, as a window manager does. */
  private fun closeWindow(title: String): Boolean = withWindow(title) { x11, display, window ->
    val event = X11.XEvent()
    // This is the ICCCM delete request: a ClientMessage of type WM_PROTOCOLS whose first 32-bit
    // data item is the WM_DELETE_WINDOW atom.
    event.setType("xclient")
    event.xclient.type = X11.ClientMessage
    event.xclient.window = window
    event.xclient.message_type = x11.XInternAtom(display, "WM_PROTOCOLS", false)
    event.xclient.format = 32
    event.xclient.data.setType("l")
    // All five long slots are zeroed before the atom is put in the first one.
    event.xclient.data.l = Array(5) { NativeLong(0) }
    event.xclient.data.l[0] = x11.XInternAtom(display, "WM_DELETE_WINDOW", false)
    // With event mask 0 the event goes to the client that created the window. XFlush sends it now,
    // before the display is closed.
    x11.XSendEvent(display, window, 0, NativeLong(0), event)
    x11.XFlush(display)
  }
}
