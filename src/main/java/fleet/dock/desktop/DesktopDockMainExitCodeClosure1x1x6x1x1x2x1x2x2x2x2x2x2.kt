package fleet.dock.desktop

import javax.net.ssl.TrustManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

internal class DesktopDockMainExitCodeClosure1x1x6x1x1x2x1x2x2x2x2x2x2(
  private val trustManagerDeferred: Deferred<TrustManager>,
) : suspend (CoroutineScope) -> Any {
  override suspend fun invoke(scope: CoroutineScope): Any {
    return trustManagerDeferred.await()
  }
}
