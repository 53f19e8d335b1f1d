/*
 * Adapts a state consumer to a callback that also takes a coroutine scope, ignoring the scope and
 * forwarding only the state.
 */
package fleet.dock.desktop

import fleet.dock.api.LocalStorageState
import fleet.util.async.Consumed
import kotlinx.coroutines.CoroutineScope

internal class DesktopDockMainExitCodeTrustedPluginsStateConsumerClosure(private val cc: suspend (LocalStorageState) -> Consumed) : suspend (CoroutineScope, LocalStorageState) -> Consumed {
  override suspend fun invoke(scope: CoroutineScope, localStorageState: LocalStorageState): Consumed =
    cc(localStorageState)
}
