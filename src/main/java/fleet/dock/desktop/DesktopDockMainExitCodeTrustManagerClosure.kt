/*
 * Supplies the JVM's default X509 trust manager through a suspending closure that takes a
 * coroutine scope.
 */
package fleet.dock.desktop

import java.security.KeyStore
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.CoroutineScope

internal class DesktopDockMainExitCodeTrustManagerClosure : suspend (CoroutineScope) -> TrustManager {
  override suspend fun invoke(scope: CoroutineScope): TrustManager {
    val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
    // A null key store makes the factory use the JVM's default trust store.
    factory.init(null as KeyStore?)
    return factory.trustManagers.filterIsInstance<X509TrustManager>().first()
  }
}
