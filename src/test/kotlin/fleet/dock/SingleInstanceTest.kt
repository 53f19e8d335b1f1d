/*
 * Checks single-instance behaviour. A running dock takes folders from later docks through a local
 * HTTP endpoint whose port is written to dock.port. A held dock.lock with no instance answering
 * makes a start fail. The protocol handler turns open links into one workspace ship. The first two
 * tests run child processes on one temp home, and the third calls FleetProtocolHandlerImpl
 * directly with a fake ship scope from StartTest.
 */
package fleet.dock

import fleet.bundles.BundleDescriptor
import fleet.bundles.BundleVersion
import fleet.dock.api.DockPaths
import fleet.dock.api.RecentShipInfo
import fleet.dock.api.RecentShips
import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipType
import fleet.dock.connectors.LocalWorkspaceParams
import fleet.dock.connectors.files
import fleet.dock.impl.FleetProtocolHandlerImpl
import fleet.net.HttpClientApi
import java.net.HttpURLConnection
import java.net.URI
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class SingleInstanceTest {
  @TempDir
  lateinit var home: Path

  @Test
  fun `a second dock hands its folder to the first and ends with 0`() {
    val a = Files.createDirectories(home.resolve("a"))
    val b = Files.createDirectories(home.resolve("b"))
    val c = Files.createDirectories(home.resolve("c"))
    val first = DockProcess(home, listOf(a.toString()))
    try {
      first.awaitLog("opened [$a]")
      // a request without the token in dock.port opens nothing
      val port = Files.readAllLines(home.resolve(".fleet/caches/dock.port")).first()
      val forged = URI("http://127.0.0.1:$port/open").toURL().openConnection() as HttpURLConnection
      forged.doOutput = true
      forged.outputStream.use { it.write(c.toString().toByteArray()) }
      assertEquals(403, forged.responseCode)
      // The relative "b" is resolved against the working directory home, which gives home/b. This
      // dock hands the folder over and ends with 0.
      assertEquals(0, DockProcess(home, listOf("b"), mapOf("fleet.home" to Path.of("dist").toAbsolutePath().toString()), directory = home).exitCode())
      first.awaitLog("opened [$b]")
      assertFalse("opened [$c]" in first.log)
      // The same folder again makes the first dock focus instead of opening b a second time.
      assertEquals(0, DockProcess(home, listOf(b.toString())).exitCode())
      first.awaitLog("focused")
      // Splitting on the text gives one more piece than there are occurrences.
      assertEquals(1, first.log.split("opened [$b]").size - 1)
    }
    finally {
      // Always terminated, so no child JVM outlives the test.
      first.terminate()
    }
  }

  @Test
  fun `a start fails with 1 when the lock is held and nobody answers, other run modes skip the lock`() {
    val caches = Files.createDirectories(home.resolve(".fleet/caches"))
    // The test JVM holds the lock and no dock answers, so the child cannot become the first
    // instance.
    FileChannel.open(caches.resolve("dock.lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE).use { lockFile ->
      lockFile.lock()
      assertEquals(1, DockProcess(home, listOf(home.toString())).exitCode())
      // Pre-uninstallation skips the lock and still ends with 0.
      assertEquals(0, DockProcess(home, listOf("--preUninstallation")).exitCode())
    }
  }

  @Test
  fun `open links open their paths as one workspace, other links fail`() = runBlocking {
    val ships = StartTest.FakeShipScope()
    val recent = object : RecentShips {
      override fun add(info: RecentShipInfo) = Unit
    }
    val paths = object : DockPaths {
      override fun getPath(key: String): String? = null
    }
    // Handles links of the "fleet" scheme.
    val handler = FleetProtocolHandlerImpl(LocalWorkspaceParams.type, ShipType("supervisor"), paths, "fleet")
    val descriptor = ShipDescriptor(BundleDescriptor(BundleVersion("1")), "1", "Ship", emptySet(), null, true)
    val http = object : HttpClientApi {
      override fun httpClient() = error("not used")
    }
    assertTrue(handler.accepts("fleet://open?path=%2Fa"))
    assertFalse(handler.accepts("file:///a"))
    assertFalse(handler.accepts("/a"))
    // Path values are percent-decoded, so "%2Fa%20b" becomes "/a b". Two path parameters give one
    // ship with both files, in order.
    handler.handle("fleet://open?path=%2Fa%20b&path=%2Fc", ships, recent, http, descriptor)
    assertEquals(listOf("/a b", "/c"), ships.state.value.values.single().parameters.files)
    // An unsupported action throws with the whole link in its message and launches nothing, so the
    // ship count stays at 1.
    val failure = assertThrows<IllegalArgumentException> { handler.handle("fleet://bogus?path=%2Fa", ships, recent, http, descriptor) }
    assertEquals("Unsupported link: fleet://bogus?path=%2Fa", failure.message)
    assertEquals(1, ships.state.value.size)
  }
}
