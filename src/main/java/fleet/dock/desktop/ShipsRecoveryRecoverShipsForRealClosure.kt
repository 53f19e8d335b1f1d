/*
 * Restores one recent ship with start reason Restore and the current arguments, and falls back to
 * the welcome screen with the default descriptor when recovery fails for any reason other than
 * cancellation of the enclosing scope.
 */
package fleet.dock.desktop

import fleet.dock.api.RecentShipInfo
import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipId
import fleet.dock.api.ShipScope
import fleet.dock.api.ShipType
import fleet.dock.api.TransientShipParameters
import fleet.dock.connectors.LocalWorkspaceParams
import fleet.dock.connectors.empty
import fleet.dock.connectors.launchWelcomeScreen
import fleet.dock.connectors.recoverShip
import fleet.dock.connectors.withArgs
import fleet.dock.connectors.withStartReason

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

internal class ShipsRecoveryRecoverShipsForRealClosure(
  private val currentArgs: List<String>,
  private val shipScope: ShipScope,
  private val shipId: ShipId,
  private val shipInfo: RecentShipInfo,
  private val supervisorShipType: ShipType,
  private val defaultShipDescriptor: ShipDescriptor,
) : suspend (CoroutineScope) -> Unit {

  override suspend fun invoke(scope: CoroutineScope) {
    // runCatching also catches CancellationException, so cancellation has to be told apart from a
    // real failure below.
    runCatching {
      val arguments = TransientShipParameters.empty()
          .withStartReason(LocalWorkspaceParams.ShipStartReason.Restore)
          .withArgs(currentArgs)
      shipScope.recoverShip(
        shipId,
        shipInfo,
        arguments,
        supervisorShipType,
        defaultShipDescriptor,
      ).await()
    }
      .onFailure { exception ->
        // Propagate cancellation of the enclosing scope instead of falling back
        if (exception is CancellationException) {
          // Throws when the enclosing scope is cancelled, which ends invoke; a
          // CancellationException from elsewhere while the scope is still active goes on to the
          // error log and the welcome screen.
          scope.coroutineContext.ensureActive()
        }
        ShipsRecovery.logger.error(exception) {
          "Failed to recover ship"
        }
        shipScope.launchWelcomeScreen(defaultShipDescriptor)
      }
  }
}
