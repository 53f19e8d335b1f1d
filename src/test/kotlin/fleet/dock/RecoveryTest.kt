/*
 * Checks how ships are restored and how launch problems reach the supervisor ship. The first test
 * runs two child docks on one home and expects the second, started without arguments, to reopen
 * the first one's folder. The other tests build the dock API in process through withShipScope.
 * Every ship descriptor there names TestSupervisor, and the tests compare the problem and
 * welcome-screen events that class records. Those events and its answer live in its companion
 * object, so withShipScope resets them before each use.
 */
package fleet.dock

import fleet.bundles.BundleDescriptor
import fleet.bundles.BundleVersion
import fleet.dock.api.DockContextElement
import fleet.dock.api.DockPaths
import fleet.dock.api.RecentShips
import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipId
import fleet.dock.api.ShipScope
import fleet.dock.api.ShipType
import fleet.dock.api.SupervisorShip
import fleet.dock.api.TransientShipParameters
import fleet.dock.connectors.LocalSettings
import fleet.dock.connectors.LocalShipDescriptor
import fleet.dock.connectors.supervisorShipTypeKey
import fleet.dock.desktop.createLocalStorage
import fleet.dock.desktop.recoverShipsForReal
import fleet.dock.desktop.shipsRecovery
import fleet.dock.desktop.supervisorShipApiContext
import fleet.dock.impl.RunMode
import fleet.dock.impl.withDockApi
import fleet.modules.jvm.JvmFleetModuleLayer
import fleet.modules.jvm.JvmFleetModuleLayerLoader
import fleet.net.HttpClientApi
import java.nio.file.Files
import java.nio.file.Path
import java.time.LocalDate
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class RecoveryTest {
  @TempDir
  lateinit var home: Path

  @Test
  fun `the workspace ship open at exit is restored by the next start without arguments`() {
    val folder = Files.createDirectories(home.resolve("project"))
    val first = DockProcess(home, listOf(folder.toString()))
    // The folder must be open before termination, so that the ship is part of the state restored
    // next time.
    first.awaitLog("opened [$folder]")
    assertEquals(0, first.terminate())
    val second = DockProcess(home, emptyList())
    // The "(Restore)" suffix tells a restored ship from one opened by argument.
    second.awaitLog("opened [$folder] (Restore)")
    assertEquals(0, second.terminate())
  }

  @Test
  fun `launch problems go to the supervisor and the ship does not launch`() = runBlocking {
    withShipScope { ships, _ ->
      assertNull(ships.launchShip(ShipId("a"), workspace, descriptor(apiVersion = "2"), noParameters))
      // An expiry date of yesterday makes the launch report "expired".
      assertNull(ships.launchShip(ShipId("b"), workspace, descriptor(expiryDate = LocalDate.now().minusDays(1)), noParameters))
      // the supervisor, the only ship left after an expired one, is shut down
      assertEquals(emptySet<ShipId>(), ships.ships.value.keys)
      // A ship not from the distribution is "unverified", and answer false makes the supervisor
      // refuse it.
      assertNull(ships.launchShip(ShipId("c"), workspace, descriptor(fromDistribution = false), noParameters))
      // With answer true the same problem is still reported, but the launch goes ahead.
      TestSupervisor.answer = true
      assertNotNull(ships.launchShip(ShipId("d"), workspace, descriptor(fromDistribution = false), noParameters))
    }
    // Events appear in launch order, with each parameter map in its toString form.
    assertEquals(listOf("incompatible a {currentApiVersion=1}", "expired b {}", "unverified c {}", "unverified d {}"), TestSupervisor.events)
  }

  @Test
  fun `a ship that fails to recover gives way to the welcome screen`() = runBlocking {
    withShipScope { ships, recent ->
      val kept = ships.launchShip(ShipId("w"), workspace, descriptor(), TransientShipParameters(mapOf("files" to "/p")))!!
      shipsRecovery(RunMode.Default, ships, storage).saveState()
      // The ship is shut down so that recovery has to start it again.
      kept.handle.shutdown()
      // Recovery uses a descriptor with API version "2", so restoring "w" fails as incompatible
      // and the supervisor then shows the welcome screen.
      recoverShipsForReal(descriptor(apiVersion = "2"), supervisor, storage, emptyList(), LocalSettings(emptyMap()), recent, ships)
    }
    // Only the first word of each event is compared, because the parameters of the incompatible
    // event depend on the stored state.
    assertEquals(listOf("incompatible", "welcome"), TestSupervisor.events.map { it.substringBefore(' ') })
  }

  private val workspace = ShipType("workspace")
  private val supervisor = ShipType("supervisor")
  private val noParameters = TransientShipParameters(emptyMap())

  private fun descriptor(apiVersion: String = "1", expiryDate: LocalDate? = null, fromDistribution: Boolean = true) =
    ShipDescriptor(BundleDescriptor(BundleVersion("1")), apiVersion, TestSupervisor::class.java.name, emptySet(), expiryDate, fromDistribution)

  /**
   * Lazy because home is injected after construction, and because paths is initialised after this
   * property.
   */
  private val storage by lazy { createLocalStorage(paths).localStorage }
  /**
   * Every path key resolves to the temp home.
   */
  private val paths = object : DockPaths { override fun getPath(key: String) = home.toString() }

  private suspend fun withShipScope(body: suspend (ShipScope, RecentShips) -> Unit) {
    TestSupervisor.events.clear()
    TestSupervisor.answer = false
    // Completed inside withDockApi once the ship scope exists, although the context built below
    // needs it from the start.
    val shipScope = CompletableDeferred<ShipScope>()
    val local = object : LocalShipDescriptor { override suspend fun getDefaultShipDescriptor() = descriptor() }
    // Any HTTP use fails the test.
    val http = object : HttpClientApi { override fun httpClient() = error("no HTTP here") }
    withContext(supervisorShipApiContext(local, shipScope) + DockContextElement(supervisorShipTypeKey, supervisor.type)) {
      withDockApi(local, JvmFleetModuleLayer(ModuleLayer.boot()), paths, http, storage, "1.0.0", "1", CompletableDeferred("id"), emptySet(),
                  supervisor, JvmFleetModuleLayerLoader.test, EmptyCoroutineContext) { _, ships, recent ->
        shipScope.complete(ships)
        body(ships, recent)
      }
    }
  }
}

/** The ship program of these tests: it records what the supervisor is asked and answers [answer]. */
class TestSupervisor : SupervisorShip {
  /**
   * Suspends until cancelled, so a launched ship stays alive until it is shut down.
   */
  override suspend fun run(shipId: ShipId, shipType: ShipType, parameters: TransientShipParameters) = awaitCancellation()
  override fun focus() = Unit
  /**
   * Recorded as "welcome screen", whose first word is what the recovery test matches.
   */
  override fun showWelcomeScreen() { events += "welcome screen" }
  /**
   * The licence agreement is always accepted.
   */
  override fun showLicenseAgreement(): Deferred<Boolean> = CompletableDeferred(true)

  override fun handleLaunchShipProblem(problem: String, shipId: ShipId, descriptor: ShipDescriptor, params: Map<String, String>): Deferred<Any?> {
    events += "$problem ${shipId.id} $params"
    // Reads answer when the call happens, so a test can change it between launches.
    return CompletableDeferred(answer)
  }

  companion object {
    /**
     * Shared by every instance and every test.
     */
    val events = mutableListOf<String>()
    var answer = false
  }
}
