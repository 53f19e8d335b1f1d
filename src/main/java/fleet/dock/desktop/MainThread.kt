/*
 * Supplies the two MainThread strategies a desktop launcher picks between for how code runs on the
 * main thread and where its WindowManager comes from. EventLoopLess runs the callback with
 * withContext and never builds a window manager, while EventLoop runs it through eventLoop and
 * builds a Skiko-backed or headless manager chosen by the noria.render.mode system property. In
 * both, runMainThread gives the callback a MainThreadContinuation, and windowManager returns a
 * Resource that a consumer receives through its continuation.
 */
package fleet.dock.desktop

import fleet.reporting.fus.api.FusApi
import fleet.reporting.shared.tracing.span
import fleet.reporting.shared.tracing.spannedScope
import fleet.util.async.Resource
import fleet.util.async.onContext
import fleet.util.async.resource
import fleet.util.async.resourceOf
import java.nio.file.Path
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import noria.windowManagement.api.Event
import noria.windowManagement.api.EventHandlerResult
import noria.windowManagement.api.WindowManager
import noria.windowManagement.extensions.eventLoop
import noria.windowManagement.impl.FakeWindowManager
import noria.windowManagement.impl.skiko.AwtSkikoWindowManager

interface MainThread {
  /**
   * Runs f under the given context and returns whatever f returns; f is handed a
   * MainThreadContinuation.
   */
  suspend fun <T> runMainThread(
    context: CoroutineContext,
    f: suspend CoroutineScope.(MainThreadContinuation) -> T,
  ): T

  /**
   * The resource's value is nullable, so a consumer must handle having no window manager at all.
   */
  suspend fun windowManager(
    fusApi: FusApi,
    skikoLibraryDirectory: Path,
    logsDirectory: Path,
  ): Resource<WindowManager?>

  interface MainThreadContinuation {
    suspend fun proceed(
      windowManager: WindowManager?,
      eventHandler: ((Event<*>) -> EventHandlerResult)?,
      body: suspend CoroutineScope.() -> Unit,
    )

    suspend fun exitGracefully()
  }

  companion object {
    /**
     * Variant with no event loop: its window manager resource always yields null, whatever
     * arguments are passed.
     */
    val EventLoopLess: MainThread = object : MainThread {
      override suspend fun <T> runMainThread(
        context: CoroutineContext,
        f: suspend CoroutineScope.(MainThreadContinuation) -> T,
      ): T = withContext(context, MainThreadCompanionEventLoopLessRunMainThreadClosure(f))

      override suspend fun windowManager(fusApi: FusApi, skikoLibraryDirectory: Path, logsDirectory: Path): Resource<WindowManager?> =
        resourceOf(null)
    }

    /**
     * Variant that drives the main thread through eventLoop and creates a real or fake window
     * manager.
     */
    val EventLoop: MainThread = object : MainThread {
      override suspend fun <T> runMainThread(
        context: CoroutineContext,
        f: suspend CoroutineScope.(MainThreadContinuation) -> T,
      ): T =
        eventLoop(context, MainThreadCompanionEventLoopRunMainThreadClosure(f))

      // Builds the manager inside a resource running under a coroutine named
      // EventLoop#windowManager, then passes the chosen manager to the consumer cc.
      override suspend fun windowManager(fusApi: FusApi, skikoLibraryDirectory: Path, logsDirectory: Path): Resource<WindowManager?> =
        resource { cc ->
          val renderMode = System.getProperty("noria.render.mode")
          when {
            renderMode == "skiko" -> {
              val windowManager = AwtSkikoWindowManager
              // Initialization runs inside the span and finishes before warmup is launched, so
              // warmup never starts on an uninitialized manager.
              span("windowManager.init", body = MainThreadCompanionEventLoopWindowManagerClosure(skikoLibraryDirectory, windowManager, fusApi))
              // Warmup runs in the background on the IO dispatcher
              launch(Dispatchers.IO) {
                spannedScope("windowManager.warmup") {
                  windowManager.warmup()
                }
              }
              // Returned without waiting for warmup, so the consumer may begin using the manager
              // while warmup is still running.
              windowManager
            }
            renderMode == "headless" -> {
              // Headless mode gets the library directory as a string and skips warmup.
              FakeWindowManager.init(skikoLibraryDirectory.toString())
              FakeWindowManager
            }
            else -> error("Unsupported noria.render.mode: \"$renderMode")
          }.let { windowManager ->
            cc(windowManager)
          }
        }.onContext(CoroutineName("EventLoop#windowManager"))
    }
  }
}
