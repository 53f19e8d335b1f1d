/*
 * Exercises the dock's start-up pieces one at a time: a whole dock process opening a folder,
 * reading the shell environment and proxy settings, the exit and ship-tracking helpers, routing of
 * open-file requests, the choice of a ship bundle, local storage and the keychain. Each test gets
 * its own temporary home through the @TempDir field, so files written by one test are never seen
 * by another. Ships are replaced by FakeShipScope, which keeps launched ships in a state flow and
 * records focus calls in a list, so tests can assert on what the dock asked of them. paths() and
 * descriptor() build the small DockPaths and ShipDescriptor values the dock's functions take.
 */
package fleet.dock

import com.jetbrains.keychain.KeychainBackend
import fleet.bundles.BundleDescriptor
import fleet.bundles.BundleVersion
import fleet.dock.api.DockExit
import fleet.dock.api.DockPaths
import fleet.dock.api.KeychainKey
import fleet.dock.api.LocalStorageKey
import fleet.dock.api.RecentShipInfo
import fleet.dock.api.RecentShips
import fleet.dock.api.Ship
import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipHandle
import fleet.dock.api.ShipId
import fleet.dock.api.ShipInfo
import fleet.dock.api.ShipScope
import fleet.dock.api.ShipType
import fleet.dock.api.TransientShipParameters
import fleet.dock.connectors.CommonDockPathKeys
import fleet.dock.connectors.LocalWorkspaceParams
import fleet.dock.connectors.getDefaultShipDescriptor
import fleet.dock.connectors.processOpenLocalWorkspaceRequest
import fleet.dock.desktop.createLocalStorage
import fleet.dock.desktop.os.Keychain
import fleet.dock.impl.loadShellEnvironment
import fleet.dock.impl.withDockExit
import fleet.dock.impl.withShipTracker
import fleet.net.HttpProxyConfiguration
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class StartTest {
  /**
   * JUnit injects a fresh temporary directory before each test and deletes it afterwards; every
   * path below resolves against it.
   */
  @TempDir
  lateinit var home: Path

  @Test
  fun `the dock starts a workspace ship for a folder and ends with 0 on SIGTERM`() {
    val folder = Files.createDirectories(home.resolve("project"))
    // The test hands home and the folder to DockProcess, and the files checked at the end are
    // looked up under home/.fleet, so the dock must use home as its home folder.
    val dock = DockProcess(home, listOf(folder.toString()))
    // Both log lines must appear before terminate is called, so the exit code is checked on a dock
    // that has already opened the folder.
    dock.awaitLog("take off")
    dock.awaitLog("opened [$folder]")
    assertEquals(0, dock.terminate())
    // These files are only checked after the dock has ended, so the dock may write them at any
    // point of its run.
    assertTrue(Files.exists(home.resolve(".fleet/local-storage.properties")))
    assertTrue(Files.exists(home.resolve(".fleet/machine-id")))
  }

  @Test
  fun `the shell environment is read from printenv or else from the process`() = runBlocking {
    // a background process that keeps the output open does not hold the start up
    val background = Files.writeString(home.resolve("background"), "sleep 30 &\nprintf 'A=1\\0'")
    // The script's background sleep lasts 30 s. The 20 000 ms bound proves that
    // loadShellEnvironment returned without waiting for it, while still reading the A=1 printed
    // after the sleep was started.
    val started = System.currentTimeMillis()
    assertEquals("1", loadShellEnvironment(background).env["A"])
    assertTrue(System.currentTimeMillis() - started < 20_000)
    // Entries are separated by NUL bytes, so a value can hold a newline: B comes back as
    // "two\nlines". Proxy variables are also returned on their own in env.proxy, which here holds
    // only https_proxy.
    val printenv = Files.writeString(home.resolve("printenv"), "printf 'A=1\\0B=two\\nlines\\0https_proxy=http://proxy:3128\\0'")
    val env = loadShellEnvironment(printenv)
    assertEquals("1", env.env["A"])
    assertEquals("two\nlines", env.env["B"])
    assertEquals(mapOf("https_proxy" to "http://proxy:3128"), env.proxy)
    // A path with no script behind it falls back to the dock process's own environment, compared
    // as a whole map with System.getenv().
    assertEquals(System.getenv(), loadShellEnvironment(home.resolve("missing")).env)
  }

  @Test
  fun `proxy settings are read in either case`() {
    val proxy = HttpProxyConfiguration.readFromSettings(mapOf("HTTP_PROXY" to "proxy:8080", "https_proxy" to "https://secure:443", "no_proxy" to "localhost, .corp"))
    assertEquals(URI("http://proxy:8080"), proxy.httpProxy)
    assertEquals(URI("https://secure:443"), proxy.httpsProxy)
    assertEquals(listOf("localhost", ".corp"), proxy.noProxy)
    // With no settings the http proxy is null rather than some default.
    assertNull(HttpProxyConfiguration.readFromSettings(emptyMap()).httpProxy)
  }

  @Test
  fun `quit ends the body and gives the exit code`() = runBlocking {
    // This flag is set from the finally block of the child launched in the body's scope, so it
    // proves that quit cancels that child.
    var cancelled = false
    val code = withDockExit("test") { scope, exit ->
      scope.launch { try { awaitCancellation() } finally { cancelled = true } }
      // Only the first quit counts: the result is 3, so the later quit(4) does not replace the
      // first code.
      exit.quit(3)
      exit.quit(4)
    }
    assertEquals(3, code)
    assertTrue(cancelled)
    // A body that returns without calling quit gives 0.
    assertEquals(0, withDockExit("test") { _, _ -> })
  }

  @Test
  fun `the ship tracker quits only once no ship ran for the timeout`() = runBlocking {
    val ships = FakeShipScope()
    // Ship a runs from the start, so the tracker sees a live ship until the state is emptied by
    // hand.
    ships.launchShip(ShipId("a"), LocalWorkspaceParams.type, descriptor(), TransientShipParameters(emptyMap()))
    val quit = CompletableDeferred<Int>()
    val exit = object : DockExit {
      override fun quit(exitCode: Int) { quit.complete(exitCode) }
      override suspend fun join() { quit.join() }
    }
    // With a 200 ms timeout, there is no quit after 400 ms because ship a is still running. Once
    // the map is emptied, there is still none 100 ms later, which is under the timeout, and
    // quit(0) must then follow. So the timeout counts from the moment the last ship is gone, not
    // from the start.
    withShipTracker(ships, exit, timeout = 200) {
      delay(400)
      assertFalse(quit.isCompleted)
      // Setting the flow directly removes every ship without calling its shutdown.
      ships.state.value = emptyMap()
      delay(100)
      assertFalse(quit.isCompleted)
      assertEquals(0, quit.await())
    }
  }

  @Test
  fun `opening files focuses the ship that has them, else launches one`() = runBlocking {
    val ships = FakeShipScope()
    // Records every RecentShipInfo the open request adds, so the test can check what is remembered
    // for a newly launched ship.
    val recent = object : RecentShips {
      val recent = MutableStateFlow(emptyList<RecentShipInfo>())
      override fun add(info: RecentShipInfo) = recent.update { it + info }
    }
    // Both existing ships are launched with files=/p, so either could serve a request for /p.
    val files = TransientShipParameters(mapOf("files" to "/p"))
    ships.launchShip(ShipId("old"), LocalWorkspaceParams.type, descriptor(), files)
    ships.launchShip(ShipId("recent"), LocalWorkspaceParams.type, descriptor(), files)
    // The map gives old the value 1 and recent the value 2. With /p open in both, the test expects
    // the one with 2, recent, to be focused.
    suspend fun open(path: String) = processOpenLocalWorkspaceRequest(
      ships, recent, paths(emptyMap()), LocalWorkspaceParams(listOf(path)), TransientShipParameters(emptyMap()), descriptor(),
      mapOf(ShipId("old") to 1L, ShipId("recent") to 2L), LocalWorkspaceParams.type, ShipType("supervisor"))
    // Opening /p focuses a ship and launches nothing, so the map stays at 2 ships.
    open("/p")
    assertEquals(listOf("recent"), ships.focused)
    assertEquals(2, ships.state.value.size)
    // No ship has /q open, so a third ship is launched, and it is the only entry added to the
    // recent list, with files=/q.
    open("/q")
    assertEquals(3, ships.state.value.size)
    assertEquals("/q", recent.recent.value.single().parameters["files"])
  }

  @Test
  fun `the newest ship bundle of the dock's api version is chosen only with auto-update`() {
    // Three ship.properties files are set up: the distribution's 1.0.0, a cached 1.10.0 with
    // apiVersion 1, and a cached 3.0.0 with apiVersion 2. The cached folder named 2.0.0 holds
    // version 1.10.0, so the version checked below comes from the properties inside, not from the
    // folder name.
    val dist = Files.createDirectories(home.resolve("dist/ship"))
    Files.writeString(dist.resolve("ship.properties"), "version=1.0.0\napiVersion=1\nentryClass=Ship\n")
    val update = Files.createDirectories(home.resolve("caches/ships/2.0.0"))
    Files.writeString(update.resolve("ship.properties"), "version=1.10.0\napiVersion=1\nentryClass=Ship\nexpiryDate=2030-01-01\n")
    val incompatible = Files.createDirectories(home.resolve("caches/ships/3.0.0"))
    Files.writeString(incompatible.resolve("ship.properties"), "version=3.0.0\napiVersion=2\nentryClass=Ship\n")
    val paths = paths(mapOf(CommonDockPathKeys.distributionPath to home.resolve("dist").toString(), CommonDockPathKeys.cachesPath to home.resolve("caches").toString()))
    // Local storage sits under home through configPath; the bundle lookup uses the other paths
    // object, which has no configPath.
    val storage = createLocalStorage(paths(mapOf(CommonDockPathKeys.configPath to home.toString()))).localStorage
    // With auto-update off (false), the distribution's bundle is taken even though a newer one is
    // cached, and fromDistribution is true.
    val bundled = getDefaultShipDescriptor(storage, "1", paths, false)
    assertEquals("1.0.0" to true, bundled.bundle.version.version to bundled.fromDistribution)
    // With auto-update on, the cached 1.10.0 wins over 1.0.0, while 3.0.0 is skipped because its
    // apiVersion 2 differs from the requested "1".
    val updated = getDefaultShipDescriptor(storage, "1", paths, true)
    assertEquals("1.10.0" to false, updated.bundle.version.version to updated.fromDistribution)
  }

  @Test
  fun `local storage values survive a reload`() {
    val paths = paths(mapOf(CommonDockPathKeys.configPath to home.resolve("config").toString()))
    // The first call finds no storage under config and creates it, which isLocalStorageCreated
    // reports.
    val first = createLocalStorage(paths)
    assertTrue(first.isLocalStorageCreated)
    first.localStorage.write(LocalStorageKey("k", "1"), "value")
    // A second call on the same paths reads what the first wrote, so write must reach the disk
    // without any save or close call.
    val second = createLocalStorage(paths)
    assertFalse(second.isLocalStorageCreated)
    assertEquals("value", second.localStorage.read(LocalStorageKey("k", "1")))
  }

  @Test
  fun `the keychain answers a password set through the backend`() = runBlocking {
    val file = home.resolve("keychain.properties")
    // The password is written through a separate backend on the same file, so the keychain's
    // backend must read its state from the file, not from memory.
    KeychainBackend(file).setPassword("service", "account", "secret")
    Keychain.keychain { KeychainBackend(file) }.use { keychain ->
      assertEquals("secret", keychain.getPassword(KeychainKey("service", "account")).getOrThrow())
      // An unknown account gives a successful null, not a failure, so getOrThrow returns null.
      assertNull(keychain.getPassword(KeychainKey("service", "other")).getOrThrow())
      keychain.setPassword(KeychainKey("service", "other"), "new")
    }
    // After use has closed the keychain, a fresh backend reads the password the keychain set.
    assertEquals("new", KeychainBackend(file).getPassword("service", "other"))
  }

  /**
   * Answers only the keys in the given map; any other key gives null.
   */
  private fun paths(paths: Map<String, String>) = object : DockPaths {
    override fun getPath(key: String): String? = paths[key]
  }

  /**
   * One descriptor shared by every launch; these tests assert nothing about its fields.
   */
  private fun descriptor() = ShipDescriptor(BundleDescriptor(BundleVersion("1")), "1", "Ship", emptySet(), null, true)

  /**
   * Launched ships live in state, which is also the ships flow the dock reads. A ship's shutdown
   * removes it from that flow, and its focus appends its id to focused.
   */
  class FakeShipScope : ShipScope {
    val state = MutableStateFlow<Map<ShipId, ShipInfo>>(emptyMap())
    val focused = mutableListOf<String>()
    override val ships = state

    override suspend fun launchShip(shipId: ShipId, shipType: ShipType, descriptor: ShipDescriptor, parameters: TransientShipParameters): ShipInfo {
      val info = object : ShipInfo {
        override val handle = object : ShipHandle { override suspend fun shutdown() { state.update { it - shipId } } }
        override val shipBundleDescriptor = descriptor.bundle
        override val shipType = shipType
        override val parameters = parameters
        override val program = object : Ship {
          override suspend fun run(shipId: ShipId, shipType: ShipType, parameters: TransientShipParameters) = Unit
          override fun focus() { focused += shipId.id }
        }
      }
      // Launching an id already in the map replaces that id's entry.
      state.update { it + (shipId to info) }
      return info
    }
  }
}
