package fleet.dock.desktop

import fleet.dock.api.LocalStorageState
import fleet.dock.connectors.trustedPluginsStateKey
import fleet.dock.connectors.withState
import fleet.util.async.Consumed
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

internal class DesktopDockMainExitCodeClosure1x1x6x1x1x2x1x2x2x2x2x2x3x2x2x2x3x2x1x1x2x2x2x4x1x1x1x1(
  private val localStorageCreationResult: Deferred<LocalStorageCreationResult>,
) : suspend (CoroutineScope, suspend (LocalStorageState) -> Consumed) -> Consumed {
  override suspend fun invoke(scope: CoroutineScope, fn: suspend (LocalStorageState) -> Consumed): Consumed {
    val localStorageCreationResult = localStorageCreationResult.await()
    return withState(
      localStorageCreationResult.localStorage,
      trustedPluginsStateKey,
      DesktopDockMainExitCodeClosure1x1x6x1x1x2x1x2x2x2x2x2x3x2x2x2x3x2x1x1x2x2x2x4x1x1x1x1x1(fn),
    )
  }
}
