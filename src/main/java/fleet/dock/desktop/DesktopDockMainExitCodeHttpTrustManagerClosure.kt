/*
 * Fits a TrustManager deferred to the scope-taking closure shape. It suspends until completion and
 * rethrows the deferred's failure.
 */
package fleet.dock.desktop

import javax.net.ssl.TrustManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

internal class DesktopDockMainExitCodeHttpTrustManagerClosure(
  private val trustManagerDeferred: Deferred<TrustManager>,
) : suspend (CoroutineScope) -> TrustManager {
  override suspend fun invoke(scope: CoroutineScope): TrustManager {
    return trustManagerDeferred.await()
  }
}
