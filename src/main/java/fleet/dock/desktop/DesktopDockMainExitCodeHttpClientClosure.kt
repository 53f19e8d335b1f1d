/*
 * Suspends until the HTTP client API is ready, then returns its ktor HttpClient; a failed deferred
 * rethrows.
 */
package fleet.dock.desktop

import fleet.net.HttpClientApi

import io.ktor.client.HttpClient

import kotlinx.coroutines.Deferred

internal class DesktopDockMainExitCodeHttpClientClosure(
  private val httpClientApi: Deferred<HttpClientApi>,
) : suspend () -> HttpClient {
  override suspend fun invoke(): HttpClient =
    httpClientApi.await().httpClient()
}
