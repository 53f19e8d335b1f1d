/*
 * Builds the HTTP proxy configuration from the proxy settings in the loaded shell environment,
 * waiting for that environment first.
 */
package fleet.dock.desktop

import fleet.dock.impl.ShellEnv
import fleet.net.HttpProxyConfiguration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

internal class DesktopDockMainExitCodeProxyConfigurationClosure(
  private val shellEnv: Deferred<ShellEnv>
) : suspend (CoroutineScope) -> HttpProxyConfiguration {
  /**
   * A null proxy map becomes an empty map, so readFromSettings is always given a map.
   */
  override suspend fun invoke(scope: CoroutineScope): HttpProxyConfiguration =
    HttpProxyConfiguration.readFromSettings(shellEnv.await().proxy ?: emptyMap())
}
