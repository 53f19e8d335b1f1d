/*
 * Exposes the environment variable map of the shell environment, suspending until that environment
 * has loaded.
 */
package fleet.dock.desktop

import fleet.dock.impl.ShellEnv
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

internal class DesktopDockMainExitCodeShellEnvVariablesClosure(
  private val shellEnv: Deferred<ShellEnv>,
) : suspend (CoroutineScope) -> Map<String, String> {
  override suspend fun invoke(scope: CoroutineScope): Map<String, String> {
    return shellEnv.await().env
  }
}
