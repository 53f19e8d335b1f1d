/*
 * Runs a main-thread body without an event loop. It calls the given function with the scope as
 * receiver and a continuation whose proceed installs the event handler and runs the body, and
 * whose graceful exit does nothing.
 */
package fleet.dock.desktop

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import noria.windowManagement.api.Event
import noria.windowManagement.api.EventHandlerResult
import noria.windowManagement.api.WindowManager

internal class MainThreadCompanionEventLoopLessRunMainThreadClosure<T>(
  private val f: suspend CoroutineScope.(MainThread.MainThreadContinuation) -> T,
) : suspend (CoroutineScope) -> T {
  override suspend fun invoke(scope: CoroutineScope): T = f(scope, object : MainThread.MainThreadContinuation {
    override suspend fun proceed(
      windowManager: WindowManager?,
      eventHandler: ((Event<*>) -> EventHandlerResult)?,
      body: suspend CoroutineScope.() -> Unit,
    ) {
      // The handler, null included, is passed straight through, and nothing is installed when
      // there is no window manager.
      windowManager?.setEventHandler(eventHandler)
      // coroutineScope returns only after body and every coroutine it launched have finished, and
      // rethrows their failure.
      coroutineScope(body)
    }

    override suspend fun exitGracefully() {
      // without an event loop there is nothing to end
    }
  })
}
