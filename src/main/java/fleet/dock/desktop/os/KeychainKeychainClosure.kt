/*
 * Builds the keychain API over a cache, a request channel and a lazily created backend, launches
 * the worker that serves the channel, and runs cc with the API while use holds the worker job.
 * Cached reads answer at once; cache misses and writes go through the worker and suspend until it
 * signals.
 */
package fleet.dock.desktop.os

import com.jetbrains.keychain.KeychainBackend
import fleet.dock.api.KeychainApi
import fleet.dock.api.KeychainKey
import fleet.util.async.Consumed
import fleet.util.async.use
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal class KeychainKeychainClosure(
  private val backendFn: () -> KeychainBackend,
  private val cc: suspend (KeychainApi) -> Consumed,
) : suspend (CoroutineScope) -> Consumed {
  override suspend fun invoke(scope: CoroutineScope): Consumed {
    val keychainCache = MutableStateFlow<Map<KeychainKey, String>>(emptyMap())

    val passwordMeta = mutableMapOf<String, String>()
    // backendFn runs at the first backend.value, which happens inside the worker when it serves
    // its first request.
    val backend = lazy(KeychainKeychainBackendClosure(backendFn, passwordMeta))
    // The default capacity is rendezvous, so send suspends until the worker takes the request.
    val passwordChannel = Channel<PasswordRequest>(onUndeliveredElement = KeychainKeychainChannelClosure)
    val keychain = object : KeychainApi {
      override val cacheState: StateFlow<Map<KeychainKey, String>>
        get() = keychainCache.asStateFlow()

      override suspend fun invalidate(key: KeychainKey) {
        // Only the cache entry is dropped; the next getPassword for this key asks the backend
        // again.
        keychainCache.update { it - key }
      }

      override val meta: Map<String, String>
        get() = run {
          synchronized(passwordMeta) {
            passwordMeta.toMap()
          }
        }

      override suspend fun getPassword(key: KeychainKey): Result<String?> {
        keychainCache.value[key]?.let { password ->
          return Result.success(password)
        }
        // not cached yet: ask the worker to load it from the keychain, then read the cache again
        updatePasswordFromKeychain(key)
        // Null when the backend had no password; if the backend call failed, the await above has
        // already thrown.
        return Result.success(keychainCache.value[key])
      }

      override suspend fun setPassword(key: KeychainKey, password: String) {
        val signal = CompletableDeferred<Unit>()
        passwordChannel.send(PasswordRequest.SetRequest(key, password, signal))
        signal.await()
      }

      private suspend fun updatePasswordFromKeychain(key: KeychainKey) {
        val signal = CompletableDeferred<Unit>()
        passwordChannel.send(PasswordRequest.GetRequest(key, signal))
        signal.await()
      }
    }
    return scope.launch(block = KeychainKeychainWorkerClosure(passwordChannel, keychainCache, backend))
      .use(KeychainKeychainWithWorkerClosure(cc, keychain))
  }
}
