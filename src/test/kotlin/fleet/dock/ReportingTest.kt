/*
 * Checks usage reporting against a local HTTP server. The server queues each request's path,
 * decoded query and body, and answers with the current status. Two tests run the dock as a child
 * process with its ping and event URLs pointed at that server. Another runs the event sender in
 * process behind a consent flow, and the last checks the anonymized id function. JUnit builds a
 * new instance for each test, so each test gets a fresh server, which is stopped afterwards.
 */
package fleet.dock

import com.sun.net.httpserver.HttpServer
import fleet.dock.desktop.DesktopDockMainExitCodeAnonymizedMachineIdGeneratorClosure as AnonymizedId
import fleet.dock.impl.dockFus
import fleet.dock.impl.fus.loadMachineId
import fleet.net.HttpClientApi
import fleet.util.async.use
import io.ktor.client.HttpClient
import io.ktor.client.engine.java.Java
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ReportingTest {
  @TempDir
  lateinit var home: Path

  private class Request(val path: String, val query: Map<String, String>, val body: String)

  private val requests = LinkedBlockingQueue<Request>()
  @Volatile private var status = 200
  /**
   * Port 0 lets the system pick a free port, which url reads back.
   */
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    createContext("/") { exchange ->
      val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }
      // The status is read once, so a request is answered with the status in force when it
      // arrived.
      val answer = status
      requests += Request(exchange.requestURI.path, query, exchange.requestBody.readAllBytes().decodeToString())
      // A length of -1 means the response has no body.
      exchange.sendResponseHeaders(answer, -1)
      exchange.close()
    }
    start()
  }
  private val url = "http://127.0.0.1:${server.address.port}"

  @AfterEach
  fun stop() = server.stop(0)

  private fun eventsLog() = home.resolve(".fleet/caches/fus/events.log")

  @Test
  fun `a run pings JetStat with the ship version and records its start and stop`() {
    val folder = Files.createDirectories(home.resolve("project"))
    val dock = DockProcess(home, listOf(folder.toString()), mapOf("fleet.jetstat.url" to "$url/ping"))
    // Waits up to 30 s for the first request.
    val ping = requireNotNull(requests.poll(30, TimeUnit.SECONDS)) { "no ping:\n${dock.log}" }
    assertEquals("/ping", ping.path)
    assertEquals("Fleet" to "1.0.0", ping.query["product"] to ping.query["version"])
    val machineId = Files.readString(home.resolve(".fleet/machine-id")).trim()
    // The id sent is 64 characters long and does not contain the raw id from the machine-id file.
    assertEquals(64, ping.query.getValue("machineId").length)
    assertFalse(machineId in ping.query.getValue("machineId"))
    dock.awaitLog("opened [$folder]")
    assertEquals(0, dock.terminate())
    // The second space-separated field of each events.log line is the event name.
    val events = Files.readAllLines(eventsLog()).map { it.split(' ')[1] }
    assertEquals(listOf("app.start", "app.stop"), events)
  }

  @Test
  fun `a test-mode run records and sends nothing`() {
    val folder = Files.createDirectories(home.resolve("project"))
    val dock = DockProcess(home, listOf(folder.toString()), mapOf("fleet.jetstat.url" to "$url/ping", "fleet.fus.url" to "$url/fus", "fleet.test.mode" to "true"))
    dock.awaitLog("opened [$folder]")
    // No request may arrive within 2 s.
    assertNull(requests.poll(2, TimeUnit.SECONDS))
    assertEquals(0, dock.terminate())
    assertFalse(Files.exists(eventsLog()))
  }

  @Test
  fun `recorded events are sent only with consent and kept until the server takes them`() = runBlocking(Dispatchers.IO) {
    // Points user.home at the temp home for code in this JVM. The original value is restored in
    // finally.
    val userHome = System.getProperty("user.home")
    System.setProperty("user.home", home.toString())
    // With the "$it/eu" mapper below, event requests go to /fus/eu.
    System.setProperty("fleet.fus.url", "$url/fus")
    val client = HttpClient(Java)
    try {
      val consent = MutableStateFlow(false)
      val api = object : HttpClientApi { override fun httpClient() = client }
      val anonymizedId = AnonymizedId("user")
      dockFus(true, home.resolve(".fleet/caches"), api, { "$it/eu" }, "1.0.0", consent, anonymizedId).use { fus ->
        fus.recordEvent("first", mapOf("k" to "a b"))
        // While consent is false, no request may reach the server within 500 ms.
        delay(500)
        assertTrue(requests.isEmpty())
        // The server answers 500, so the first send fails even though the request is received.
        status = 500
        consent.value = true
        val failed = requireNotNull(requests.poll(10, TimeUnit.SECONDS))
        assertEquals("/fus/eu", failed.path)
        // The event's data is form-encoded, so the space in "a b" becomes "+".
        assertTrue(failed.body.endsWith(" first k=a+b"))
        // The machineId sent is the anonymized id of the stored machine id for the "fus" purpose.
        assertEquals(anonymizedId(loadMachineId(), "fus"), failed.query["machineId"])
        status = 200
        fus.recordEvent("second")
        val sent = requireNotNull(requests.poll(10, TimeUnit.SECONDS))
        // The event whose send failed was kept and goes out again before "second", in the same
        // request.
        assertEquals(listOf("first", "second"), sent.body.lines().map { it.split(' ')[1] })
        // Waits until the log is empty, which follows from the 200 answer.
        while (Files.size(eventsLog()) > 0) delay(50)
      }
    }
    finally {
      client.close()
      System.setProperty("user.home", userHome)
      System.clearProperty("fleet.fus.url")
    }
  }

  @Test
  fun `the anonymized id is the same for the same inputs and differs otherwise`() {
    // AnonymizedId("user") returns a function of the machine id and a purpose, and changing any of
    // the three inputs changes the result.
    val id = AnonymizedId("user")("machine", "fus")
    assertEquals(id, AnonymizedId("user")("machine", "fus"))
    assertNotEquals(id, AnonymizedId("other")("machine", "fus"))
    assertNotEquals(id, AnonymizedId("user")("machine", "jetstat"))
    assertNotEquals(id, AnonymizedId("user")("other", "fus"))
  }
}
