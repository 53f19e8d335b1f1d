/*
 * Requests carry a key and a signal through a channel, and one worker coroutine serves them in
 * arrival order against a backend created on first use. Each served request updates a shared cache
 * before its signal completes. The backend closure records the backend's meta, and the channel
 * closure cancels the signals of requests that were never delivered.
 */
package fleet.dock.desktop.os

import com.jetbrains.keychain.KeychainBackend
import fleet.dock.api.KeychainApi
import fleet.dock.api.KeychainKey
import fleet.util.async.Consumed
import fleet.util.async.Resource
import fleet.util.async.resource
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

internal sealed class PasswordRequest {
  abstract val key: KeychainKey
  /**
   * The worker completes it when the request is done, or completes it exceptionally with the
   * backend's error; the caller suspends on it.
   */
  abstract val signal: CompletableDeferred<Unit>

  class GetRequest(override val key: KeychainKey, override val signal: CompletableDeferred<Unit>) : PasswordRequest()
  class SetRequest(override val key: KeychainKey, val password: String, override val signal: CompletableDeferred<Unit>) : PasswordRequest()
}

object Keychain {
  /** The keychain: a worker serves password requests through the backend and fills the cache. */
  fun keychain(backendFn: () -> KeychainBackend): Resource<KeychainApi> = resource { cc ->
    KeychainKeychainClosure(backendFn, cc).invoke(this)
  }
}

/** Serves the password requests one at a time. */
internal class KeychainKeychainWorkerClosure(
  private val passwordChannel: Channel<PasswordRequest>,
  private val keychainCache: MutableStateFlow<Map<KeychainKey, String>>,
  private val backend: Lazy<KeychainBackend>,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // The loop ends only when the channel is closed or the coroutine is cancelled; requests are
    // served one at a time, so backend calls never overlap here.
    for (request in passwordChannel) {
      runCatching {
        when (request) {
          is PasswordRequest.GetRequest ->
            backend.value.getPassword(request.key.service, request.key.account)?.let { password -> keychainCache.update { it + (request.key to password) } }
          is PasswordRequest.SetRequest -> {
            // The cache is updated only after the backend write has returned, so a failed write
            // keeps the old cached value.
            backend.value.setPassword(request.key.service, request.key.account, request.password)
            keychainCache.update { it + (request.key to request.password) }
          }
        }
      }.onSuccess { request.signal.complete(Unit) }.onFailure { request.signal.completeExceptionally(it) }
    }
  }
}

internal class KeychainKeychainWithWorkerClosure(
  private val cc: suspend (KeychainApi) -> Consumed,
  private val keychain: KeychainApi,
) : suspend (CoroutineScope, Job) -> Consumed {
  override suspend fun invoke(scope: CoroutineScope, worker: Job): Consumed = cc(keychain)
}

/** Creates the backend on first use and records its description. */
internal class KeychainKeychainBackendClosure(
  private val backendFn: () -> KeychainBackend,
  private val passwordMeta: MutableMap<String, String>,
) : () -> KeychainBackend {
  override fun invoke(): KeychainBackend = backendFn().also { backend ->
    synchronized(passwordMeta) { passwordMeta.putAll(backend.meta) }
  }
}

/** A request the worker never took releases its caller. */
internal object KeychainKeychainChannelClosure : (PasswordRequest) -> Unit {
  override fun invoke(request: PasswordRequest) {
    request.signal.cancel()
  }
}
