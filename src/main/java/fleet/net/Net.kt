/*
 * Builds the dock's shared HTTP client. HttpProxyConfiguration reads proxy settings from a
 * name-to-value map, and its selector picks a proxy for each request URI. httpClientApi puts that
 * selector and a TLS context built on the given trust manager into a Java-engine ktor client. The
 * client is handed to the consumer as a CoroutineContext element and closed once the consumer
 * returns or throws.
 */
package fleet.net

import fleet.util.async.Resource
import fleet.util.async.resource
import io.ktor.client.HttpClient
import io.ktor.client.engine.java.Java
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope

interface HttpClientApi : CoroutineContext.Element {
  fun httpClient(): HttpClient

  /**
   * The companion object is the key, so `coroutineContext[HttpClientApi]` finds this element.
   */
  override val key: CoroutineContext.Key<*> get() = HttpClientApi

  companion object : CoroutineContext.Key<HttpClientApi>
}

/** The proxies of the shell environment: `http_proxy`, `https_proxy` and `no_proxy`, in either case. */
data class HttpProxyConfiguration(val httpProxy: URI?, val httpsProxy: URI?, val noProxy: List<String>) {
  fun proxySelector(): ProxySelector = object : ProxySelector() {
    override fun select(uri: URI): List<Proxy> {
      // A URI with no host gives an empty string, so the tests below still run.
      val host = uri.host ?: ""
      // https requests fall back to http_proxy when no https_proxy is set, while every other
      // scheme uses http_proxy alone.
      val proxy = if (uri.scheme == "https") httpsProxy ?: httpProxy else httpProxy
      // the dock's own servers on this machine are never reached through a proxy
      val local = host == "localhost" || host.startsWith("127.")
      // A no_proxy entry of "*" matches every host. "corp.local" or ".corp.local" matches
      // corp.local and a.corp.local but not xcorp.local.
      if (proxy == null || local || noProxy.any { it == "*" || host == it.removePrefix(".") || host.endsWith("." + it.removePrefix(".")) }) {
        return listOf(Proxy.NO_PROXY)
      }
      // A port of -1 means the proxy URI had none, so 80 is used. The proxy host name is not
      // resolved here.
      return listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(proxy.host, if (proxy.port == -1) 80 else proxy.port)))
    }

    override fun connectFailed(uri: URI, sa: SocketAddress, ioe: IOException) = Unit
  }

  companion object {
    fun readFromSettings(settings: Map<String, String>): HttpProxyConfiguration {
      // The upper-case name is looked up only when the lower-case key is missing, and a blank
      // value counts as unset.
      fun setting(name: String): String? = (settings[name] ?: settings[name.uppercase()])?.takeIf { it.isNotBlank() }
      fun proxyUri(value: String?): URI? = value?.let { URI(if ("://" in it) it else "http://$it") }
      return HttpProxyConfiguration(
        httpProxy = proxyUri(setting("http_proxy")),
        httpsProxy = proxyUri(setting("https_proxy")),
        noProxy = setting("no_proxy")?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList(),
      )
    }
  }
}

/** The dock's HTTP client: the Java engine with the proxy and the trust manager; closed when the resource ends. */
fun httpClientApi(
  proxyConfiguration: suspend (CoroutineScope) -> HttpProxyConfiguration,
  trustManager: suspend (CoroutineScope) -> TrustManager,
): Resource<HttpClientApi> = resource { cc ->
  val proxy = proxyConfiguration(this)
  // The given trust manager is the context's only one, and it is fetched with the resource's
  // scope.
  val sslContext = SSLContext.getInstance("TLS").apply { init(null, arrayOf(trustManager(this@resource)), null) }
  val client = HttpClient(Java) {
    engine {
      config {
        sslContext(sslContext)
        proxy(proxy.proxySelector())
      }
    }
  }
  // The finally closes the client even when the consumer throws, so nothing may keep the client
  // past the consumer.
  try {
    cc(object : HttpClientApi {
      override fun httpClient(): HttpClient = client
    })
  }
  finally {
    client.close()
  }
}
