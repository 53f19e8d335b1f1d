package fleet.dock.desktop

import fleet.dock.impl.ShellEnv
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

internal class DesktopDockMainExitCodeClosure1x1x6x1x1x2x1x2x2x2x2x2x3x2x2x2x3x2x1x1x2x2x2x4x1x1x1x2x2x1(
  private val shellEnv: Deferred<ShellEnv>,
) : suspend (CoroutineScope) -> Map<String, String> {
  override suspend fun invoke(scope: CoroutineScope): Map<String, String> {
    return shellEnv.await().env
  }
}
