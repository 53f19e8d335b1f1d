package fleet.dock.desktop

import fleet.dock.impl.ShellEnv
import fleet.net.HttpProxyConfiguration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

internal class DesktopDockMainExitCodeClosure1x1x6x1x1x2x1x2x2x2x2x2x1(
  private val shellEnv: Deferred<ShellEnv>
) : suspend (CoroutineScope) -> HttpProxyConfiguration {
  override suspend fun invoke(scope: CoroutineScope): HttpProxyConfiguration =
    HttpProxyConfiguration.readFromSettings(shellEnv.await().proxy ?: emptyMap())
}
