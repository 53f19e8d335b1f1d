/*
 * Runs the recovery fallback that the debug message calls the empty-arguments case: it logs, then
 * passes the captured arguments and stored ship state straight to recoverShipsForReal.
 */
package fleet.dock.desktop

import fleet.dock.api.LocalStorage
import fleet.dock.api.RecentShips
import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipScope
import fleet.dock.api.ShipType
import fleet.dock.connectors.LocalSettings

import kotlinx.coroutines.CoroutineScope

internal class ShipsRecoveryMaybeRecoverShipsFallbackClosure(
  private val args: Array<String>,
  private val defaultShipDescriptor: ShipDescriptor,
  private val supervisorShipType: ShipType,
  private val localStorage: LocalStorage,
  private val localSettings: LocalSettings,
  private val recentShips: RecentShips,
  private val shipScope: ShipScope,
) : suspend (CoroutineScope) -> Unit {

  override suspend fun invoke(scope: CoroutineScope) {
    ShipsRecovery.logger.debug { "Falling into `empty args fallback`" }
    // The array becomes a list for the call; the scope parameter handed to invoke is not used.
    recoverShipsForReal(
      defaultShipDescriptor,
      supervisorShipType,
      localStorage,
      args.toList(),
      localSettings,
      recentShips,
      shipScope,
    )
  }
}
