/*
 * Waits for local storage to be created, then runs a caller's consumer on the trusted-plugins
 * state that withState reads from that storage, and returns the consumer's Consumed result.
 */
package fleet.dock.desktop

import fleet.dock.api.LocalStorageState
import fleet.dock.connectors.trustedPluginsStateKey
import fleet.dock.connectors.withState
import fleet.util.async.Consumed
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

internal class DesktopDockMainExitCodeTrustedPluginsStateClosure(
  private val localStorageCreationResult: Deferred<LocalStorageCreationResult>,
) : suspend (CoroutineScope, suspend (LocalStorageState) -> Consumed) -> Consumed {
  override suspend fun invoke(scope: CoroutineScope, fn: suspend (LocalStorageState) -> Consumed): Consumed {
    val localStorageCreationResult = localStorageCreationResult.await()
    // The consumer is wrapped to fit withState's callback, which also receives a coroutine scope.
    return withState(
      localStorageCreationResult.localStorage,
      trustedPluginsStateKey,
      DesktopDockMainExitCodeTrustedPluginsStateConsumerClosure(fn),
    )
  }
}
