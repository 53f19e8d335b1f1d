// Stand-in for Fleet's ship programs (the frontend, workspace and supervisor ships are not rebuilt here):
// one program for every ship type, loaded by the dock from the bundle's entry class.
package fleet.ship

import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipId
import fleet.dock.api.ShipType
import fleet.dock.api.SupervisorShip
import fleet.dock.api.TransientShipParameters
import fleet.dock.connectors.LaunchShipProblems
import fleet.dock.connectors.files
import fleet.dock.connectors.supervisorShipId
import fleet.util.logging.KLoggers
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.awaitCancellation

class StandInShip : SupervisorShip {
  private val logger = KLoggers.logger(StandInShip::class)
  private var shipId: ShipId? = null
  private val headless: Boolean get() = System.getProperty("noria.render.mode") == "headless"

  override suspend fun run(shipId: ShipId, shipType: ShipType, parameters: TransientShipParameters) {
    this.shipId = shipId
    if (shipId == supervisorShipId) logger.info { "Supervisor ship ${shipId.id} started" }
    else logger.info { "Workspace ship ${shipId.id} of type ${shipType.type} opened ${parameters.files} (${parameters.parameters["startReason"] ?: "start"})" }
    if (!headless) TODO("[UI]")
    awaitCancellation()
  }

  override fun focus() {
    logger.info { "Ship ${shipId?.id} focused" }
  }

  override fun showWelcomeScreen() {
    logger.info { "Supervisor ship shows the welcome screen" }
  }

  override fun showLicenseAgreement(): Deferred<Boolean> = TODO("[UI]")

  override fun handleLaunchShipProblem(problem: String, shipId: ShipId, descriptor: ShipDescriptor, params: Map<String, String>): Deferred<Any?> {
    logger.warn { "Ship ${shipId.id} cannot launch: $problem (bundle ${descriptor.bundle.version.version}, api ${descriptor.apiVersion}) $params" }
    return CompletableDeferred(if (problem == LaunchShipProblems.unverified) false else null)
  }
}
