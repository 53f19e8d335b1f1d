// Stand-in for the noria window manager API (Fleet's renderer and window system are not rebuilt here):
// only the types and members the dock calls.
package noria.windowManagement.api

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

interface WindowManager {
  fun openWindows(): List<Window>
  fun setDockIcon(path: String)
  fun setEventHandler(handler: ((Event<*>) -> EventHandlerResult)?)
}

class WindowPropertyKey<T>(val name: String)

interface Window {
  fun <T> get(key: PropertyKey<T>): T?

  abstract class PropertyKey<T>(val id: WindowPropertyKey<T>)
  class WritablePropertyKey<T>(id: WindowPropertyKey<T>) : PropertyKey<T>(id)
  class ReadonlyPropertyKey<T>(id: WindowPropertyKey<T>) : PropertyKey<T>(id)
}

interface EventType<T>

class Event<T>(val type: EventType<T>, val payload: T)

enum class EventHandlerResult { Handled, Unhandled }

interface EventHandlerRegistration {
  fun cancel()
}

@Suppress("UNCHECKED_CAST")
fun <T, R> letIfIs(event: Event<*>, type: EventType<T>, f: (Event<T>) -> R): R? =
  if (event.type == type) f(event as Event<T>) else null

interface FileManager

class FileManagerCoroutineContextElement(val fileManager: FileManager) : AbstractCoroutineContextElement(FileManagerCoroutineContextElement) {
  companion object Key : CoroutineContext.Key<FileManagerCoroutineContextElement>
}
