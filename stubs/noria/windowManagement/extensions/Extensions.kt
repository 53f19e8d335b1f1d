// Stand-in for noria's window-management extensions (event types, event dispatch, the event loop):
// only what the dock calls, doing the work for the stand-in window managers.
package noria.windowManagement.extensions

import java.util.Optional
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import noria.windowManagement.api.Event
import noria.windowManagement.api.EventHandlerRegistration
import noria.windowManagement.api.EventHandlerResult
import noria.windowManagement.api.EventType
import noria.windowManagement.api.Window
import noria.windowManagement.api.WindowManager
import noria.windowManagement.api.WindowPropertyKey

object Quit : EventType<Quit>

class OpenFilesRequest(val files: List<String>) {
  companion object : EventType<OpenFilesRequest>
}

class OpenUrlsRequest(val urls: List<String>) {
  companion object : EventType<OpenUrlsRequest>
}

val Event<OpenFilesRequest>.files: List<String> get() = payload.files

val Event<OpenUrlsRequest>.urls: List<String> get() = payload.urls

object WindowPropertyKeys {
  val ownerId: WindowPropertyKey<Optional<String>> = WindowPropertyKey("ownerId")
  val focusTimestamp: WindowPropertyKey<Long> = WindowPropertyKey("focusTimestamp")
}

fun <T : Any> Optional<T>.getOrNull(): T? = orElse(null)

val WindowManager.windows: List<Window> get() = openWindows()

fun WindowManager.setDockIconPath(path: String) = setDockIcon(path)

/** Runs the registered handlers in order until one handles the event. */
class EventHandlerRegistryImpl : AbstractCoroutineContextElement(EventHandlerRegistryImpl) {
  private val handlers = CopyOnWriteArrayList<(Event<*>) -> EventHandlerResult>()

  fun registerHandler(handler: (Event<*>) -> EventHandlerResult): EventHandlerRegistration {
    handlers.add(handler)
    return object : EventHandlerRegistration {
      override fun cancel() {
        handlers.remove(handler)
      }
    }
  }

  fun runHandlers(event: Event<*>): EventHandlerResult =
    handlers.firstOrNull { it(event) == EventHandlerResult.Handled }?.let { EventHandlerResult.Handled } ?: EventHandlerResult.Unhandled

  companion object Key : CoroutineContext.Key<EventHandlerRegistryImpl>
}

/** The main-thread event loop: the window manager delivers events to the loop's handler until the loop exits. */
class EventLoop {
  @Volatile
  var exited: Boolean = false
    private set

  fun exit() {
    exited = true
  }
}

suspend fun <T> eventLoop(context: CoroutineContext, body: suspend CoroutineScope.(EventLoop) -> T): T {
  val loop = EventLoop()
  try {
    return withContext(context) { body(loop) }
  }
  finally {
    loop.exit()
  }
}
