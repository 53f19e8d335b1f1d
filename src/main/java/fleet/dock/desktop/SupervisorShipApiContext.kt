/*
 * Builds a coroutine context that holds three launch-problem handlers, for unverified, expired and
 * incompatible ship descriptors, joined with plus inside a tracing span. Each handler waits for
 * the shared deferred ship scope and gets the supervisor ship for the local default descriptor. It
 * then passes that ship the problem kind, ship id and descriptor, and awaits the reply. Only the
 * expired handler can shut a ship down afterwards.
 */
package fleet.dock.desktop

import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipId
import fleet.dock.api.ShipScope
import fleet.dock.api.SupervisorShip
import fleet.dock.connectors.LaunchShipProblems
import fleet.dock.connectors.LocalShipDescriptor
import fleet.dock.connectors.supervisorShip
import fleet.dock.connectors.supervisorShipId
import fleet.dock.impl.ExpiredShipHandler
import fleet.dock.impl.ShipCompatibilityHandler
import fleet.dock.impl.UnverifiedShipHandler
import fleet.reporting.shared.tracing.span
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Deferred

/**
 * Handlers suspend until shipScopeDeferred completes, so a scope that never arrives stalls every
 * problem report.
 */
fun supervisorShipApiContext(localShipDescriptor : LocalShipDescriptor, shipScopeDeferred : Deferred<ShipScope>) : CoroutineContext =
  span("supervisorShipApiContext") {
    object : UnverifiedShipHandler() {
      override suspend fun processUnverifiedShipDescriptor(shipId : ShipId, shipDescriptor : ShipDescriptor) : Boolean {
        // do not auto shutdown this ship
        val localDescriptor = localShipDescriptor.getDefaultShipDescriptor()
        val supervisorShip: SupervisorShip = shipScopeDeferred.await()
          .supervisorShip(localDescriptor, false)
        // The reply is untyped, so anything other than a Boolean, including null, counts as false.
        return supervisorShip
          .handleLaunchShipProblem(LaunchShipProblems.unverified, shipId, shipDescriptor).await() as? Boolean ?: false
      }
    }.plus(
      object : ExpiredShipHandler() {
        override suspend fun handleExpiredShipDescriptor(shipId : ShipId, shipDescriptor : ShipDescriptor) {
          val localDescriptor = localShipDescriptor.getDefaultShipDescriptor()
          // The scope is obtained before the try so the finally block can inspect its ships even
          // if the supervisor call throws.
          val shipScope: ShipScope = shipScopeDeferred.await()
          try {
            val supervisorShip: SupervisorShip = shipScope.supervisorShip(localDescriptor, false)
            supervisorShip
              .handleLaunchShipProblem(LaunchShipProblems.expired, shipId, shipDescriptor).await()
          }
          finally {
            // When exactly one ship remains and it is found under supervisorShipId, that ship is
            // shut down; with two or more ships nothing is shut down.
            if (shipScope.ships.value.size == 1) {
              shipScope.ships.value[supervisorShipId]?.handle?.shutdown()
            }
          }
        }
      }
    ).plus(
      object : ShipCompatibilityHandler() {
        override suspend fun handleIncompatibleShipDescriptor(shipId : ShipId, shipDescriptor : ShipDescriptor, currentApiVersion : String) {
          // do not auto shutdown this ship
          val localDescriptor = localShipDescriptor.getDefaultShipDescriptor()
          val supervisorShip: SupervisorShip = shipScopeDeferred.await()
            .supervisorShip(localDescriptor, false)
          // This is the only handler that sends extra parameters, here the current API version
          // under its key.
          supervisorShip.handleLaunchShipProblem(LaunchShipProblems.incompatible, shipId, shipDescriptor,
                                                 mapOf("currentApiVersion" to currentApiVersion)
          ).await()
        }
      }
    )
  }
