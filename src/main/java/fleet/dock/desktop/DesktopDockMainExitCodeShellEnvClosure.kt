/*
 * Loads the shell environment from the printenv file that the distribution layout points to. The
 * coroutine scope is ignored.
 */
package fleet.dock.desktop

import fleet.dock.bootstrap.FleetDistributionLayout
import fleet.dock.impl.ShellEnv
import fleet.dock.impl.loadShellEnvironment
import kotlinx.coroutines.CoroutineScope

internal class DesktopDockMainExitCodeShellEnvClosure(
  private val distributionLayout: FleetDistributionLayout
) : suspend (CoroutineScope) -> ShellEnv {
  override suspend fun invoke(scope: CoroutineScope): ShellEnv =
    loadShellEnvironment(distributionLayout.printenvFile())
}
