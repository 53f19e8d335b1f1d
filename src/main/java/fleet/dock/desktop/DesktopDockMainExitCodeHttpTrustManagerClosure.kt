package fleet.dock.desktop

import javax.net.ssl.TrustManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

internal class DesktopDockMainExitCodeHttpTrustManagerClosure(
  private val trustManagerDeferred: Deferred<TrustManager>,
) : suspend (CoroutineScope) -> Any {
  override suspend fun invoke(scope: CoroutineScope): Any {
    return trustManagerDeferred.await()
  }
}
