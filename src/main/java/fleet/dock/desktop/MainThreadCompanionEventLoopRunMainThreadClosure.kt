/*
 * Runs a main-thread body against an event loop. proceed installs a guarded event handler for the
 * duration of the body and removes it afterwards, and exitGracefully asks the loop to exit.
 */
package fleet.dock.desktop

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import noria.windowManagement.api.Event
import noria.windowManagement.api.EventHandlerResult
import noria.windowManagement.api.WindowManager
import noria.windowManagement.extensions.EventLoop

internal class MainThreadCompanionEventLoopRunMainThreadClosure<T>(
  private val f: suspend CoroutineScope.(MainThread.MainThreadContinuation) -> T,
) : suspend (CoroutineScope, EventLoop) -> T {
  override suspend fun invoke(scope: CoroutineScope, eventLoop: EventLoop): T = f(scope, object : MainThread.MainThreadContinuation {
    override suspend fun proceed(
      windowManager: WindowManager?,
      eventHandler: ((Event<*>) -> EventHandlerResult)?,
      body: suspend CoroutineScope.() -> Unit,
    ) {
      // Events get Unhandled once eventLoop.exited is set, and also when no handler was given. A
      // given handler's own result is returned otherwise, because its result is non-null and the
      // elvis never replaces it.
      windowManager?.setEventHandler { event -> if (eventLoop.exited) EventHandlerResult.Unhandled else eventHandler?.invoke(event) ?: EventHandlerResult.Unhandled }
      try {
        coroutineScope(body)
      }
      finally {
        // Runs after body returns, fails or is cancelled, so the wrapper is cleared in every case.
        windowManager?.setEventHandler(null)
      }
    }

    override suspend fun exitGracefully() {
      // After this, the installed wrapper sees eventLoop.exited and stops passing events to the
      // handler.
      eventLoop.exit()
    }
  })
}
