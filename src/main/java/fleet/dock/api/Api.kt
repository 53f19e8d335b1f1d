/*
 * Declares the dock's shared vocabulary: coroutine-context keys and elements that carry values by
 * name, the contracts for exit, paths, local storage and keychain, and a storage-backed state
 * element. Values reach code by being added to a CoroutineContext under a DockContextKey and
 * looked up with an equal key.
 */
package fleet.dock.api

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** A key of the dock's coroutine context; keys are equal by name. */
class DockContextKey<T>(val name: String) : CoroutineContext.Key<DockContextElement<T>> {
  /**
   * Equality by name lets a key built anywhere with the same name find an element added under
   * another instance; the type argument is not compared.
   */
  override fun equals(other: Any?): Boolean = other is DockContextKey<*> && other.name == name
  override fun hashCode(): Int = name.hashCode()
  override fun toString(): String = name
}

class DockContextElement<T>(override val key: DockContextKey<T>, val value: T?) : CoroutineContext.Element

/**
 * The key is the receiver's runtime Java class name, so a value of class a.B is found under
 * DockContextKey("a.B").
 */
inline fun <reified T : Any> T.asContextElement(): DockContextElement<T> = DockContextElement(DockContextKey(T::class.java.name), this)

interface DockExit {
  fun quit(exitCode: Int)
  suspend fun join()
}

interface DockPaths {
  fun getPath(key: String): String?
}

data class LocalStorageKey(val name: String, val version: String)

interface LocalStorage {
  fun read(key: LocalStorageKey): String?
  fun write(key: LocalStorageKey, value: String?)
}

/** A value kept in local storage under [storageKey]; changes of [state] are saved. */
class LocalStorageState(val storageKey: LocalStorageKey, val state: MutableStateFlow<String?>) : AbstractCoroutineContextElement(LocalStorageState) {
  /**
   * The companion serves as the context key, so a context holds at most one LocalStorageState.
   */
  companion object Key : CoroutineContext.Key<LocalStorageState>
}

class SelectedThemeState(val themeId: MutableStateFlow<String>)

data class KeychainKey(val service: String, val account: String)

interface KeychainApi {
  val cacheState: StateFlow<Map<KeychainKey, String>>
  suspend fun invalidate(key: KeychainKey)
  val meta: Map<String, String>
  suspend fun getPassword(key: KeychainKey): Result<String?>
  suspend fun setPassword(key: KeychainKey, password: String)
}
