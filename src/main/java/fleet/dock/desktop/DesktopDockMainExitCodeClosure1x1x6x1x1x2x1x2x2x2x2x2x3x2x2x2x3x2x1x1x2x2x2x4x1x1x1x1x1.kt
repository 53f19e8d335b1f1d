package fleet.dock.desktop

import fleet.dock.api.LocalStorageState
import fleet.util.async.Consumed
import kotlinx.coroutines.CoroutineScope

internal class DesktopDockMainExitCodeClosure1x1x6x1x1x2x1x2x2x2x2x2x3x2x2x2x3x2x1x1x2x2x2x4x1x1x1x1x1(private val cc: suspend (LocalStorageState) -> Consumed) : suspend (CoroutineScope, LocalStorageState) -> Consumed {
  override suspend fun invoke(scope: CoroutineScope, localStorageState: LocalStorageState): Consumed =
    cc(localStorageState)
}
