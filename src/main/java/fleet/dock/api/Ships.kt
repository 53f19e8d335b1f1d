package fleet.dock.api

import fleet.bundles.BundleDescriptor
import fleet.modules.api.FleetModuleInfo
import java.time.LocalDate
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.StateFlow

data class ShipId(val id: String)

data class ShipType(val type: String)

/** A ship bundle: what a ship program is made of and where it may run. */
data class ShipDescriptor(
  val bundle: BundleDescriptor,
  val apiVersion: String,
  val entryClass: String,
  val modules: Set<FleetModuleInfo>,
  val expiryDate: LocalDate?,
  val fromDistribution: Boolean,
)

data class TransientShipParameters(val parameters: Map<String, String>) {
  companion object
}

/** What relaunches a ship. */
data class RecentShipInfo(val shipType: ShipType, val parameters: Map<String, String>)

interface RecentShips {
  fun add(info: RecentShipInfo)
}

interface ShipHandle {
  suspend fun shutdown()
}

interface ShipInfo {
  val handle: ShipHandle
  val shipBundleDescriptor: BundleDescriptor
  val shipType: ShipType
  val parameters: TransientShipParameters
  val program: Ship
}

interface ShipScope {
  val ships: StateFlow<Map<ShipId, ShipInfo>>

  /** Launches a ship program; null when a launch check stopped it. */
  suspend fun launchShip(shipId: ShipId, shipType: ShipType, descriptor: ShipDescriptor, parameters: TransientShipParameters): ShipInfo?
}

/** A ship program, loaded from its bundle's entry class. */
interface Ship {
  suspend fun run(shipId: ShipId, shipType: ShipType, parameters: TransientShipParameters)
  fun focus()
}

interface SupervisorShip : Ship {
  fun handleLaunchShipProblem(problem: String, shipId: ShipId, descriptor: ShipDescriptor, params: Map<String, String> = emptyMap()): Deferred<Any?>
  fun showLicenseAgreement(): Deferred<Boolean>
  fun showWelcomeScreen()
}

data class ShipLayerSelector(val layer: String)
