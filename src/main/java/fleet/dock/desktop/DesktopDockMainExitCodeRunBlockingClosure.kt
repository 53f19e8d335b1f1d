/*
 * Runs the body of the dock's blocking main and returns its exit code. It records timing spans for
 * the startup phases, wraps the work in blockShutdown with a one-minute timeout, and starts
 * OpenTelemetry with those spans. Inside that, it picks how the main thread runs and executes the
 * dock-exit block, whose integer result becomes this method's result. The nesting order decides
 * which spans exist: the run-blocking span closes on entry, and the dockExit span closes when
 * blockShutdown's block starts.
 */
package fleet.dock.desktop

import fleet.dock.api.RecentShips
import fleet.dock.api.ShipScope
import fleet.dock.bootstrap.DockModuleLayersStorage
import fleet.dock.bootstrap.DockProductInfo
import fleet.dock.bootstrap.DockStartupStatistics
import fleet.dock.bootstrap.FleetDistributionLayout
import fleet.dock.impl.RunMode
import fleet.dock.impl.blockShutdown
import fleet.dock.impl.coroutines.FleetDebugProbes
import fleet.dock.impl.withDockExit
import fleet.preferences.TracingConfigProperties
import fleet.preferences.isFleetTestMode
import fleet.reporting.opentelemetry.SyntheticSpanInfo
import fleet.reporting.opentelemetry.withOpenTelemetry
import fleet.util.async.logExceptions
import fleet.util.logging.KLogger
import java.nio.file.Path
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope

internal class DesktopDockMainExitCodeRunBlockingClosure(
  private val beforeRunBlockingMs: Long,
  private val logsDirectoryPath: Path,
  private val debugProbes: FleetDebugProbes,
  private val startupStatistics: DockStartupStatistics,
  private val setupDebugProbesSpan: SyntheticSpanInfo,
  private val setupLoggingSpan: SyntheticSpanInfo,
  private val runtimeInfo: Map<String, String>,
  private val dockVersion: String,
  private val args: Array<String>,
  private val logger: KLogger,
  private val runMode: RunMode,
  private val distributionLayout: FleetDistributionLayout,
  private val productInfo: DockProductInfo,
  private val dockResources: DesktopDockResources,
  private val userHome: Path,
  private val dock: DesktopDock,
  private val dockModuleLayersStorage: DockModuleLayersStorage,
  private val apiModuleLayer: ModuleLayer,
) : suspend (CoroutineScope) -> Int {
  override suspend fun invoke(scope: CoroutineScope): Int {
    // beforeRunBlockingMs comes from the caller, so this span covers the time from that point
    // until this closure began.
    val runBlockingSpan = SyntheticSpanInfo("runBlocking", beforeRunBlockingMs, System.currentTimeMillis())
    // Taken before blockShutdown, so the dockExit span includes blockShutdown's own setup time.
    val beforeDockExitMs = System.currentTimeMillis()

    // timeoutMs of 60_000 is one minute. The value blockShutdown returns is this method's Int
    // result.
    return blockShutdown(
      timeoutMs = 60_000,
      logsDirectoryPath = logsDirectoryPath,
      debugProbes
    ) {
      // Closes the dockExit span as soon as blockShutdown's block starts running.
      val blockShutdownSpan = SyntheticSpanInfo("dockExit", beforeDockExitMs, System.currentTimeMillis())
      // The six synthetic spans cover time that passed before telemetry was running: JVM start to
      // bootstrap start, bootstrap start to bootstrap end, debug probe setup, logging setup, the
      // run-blocking gap and the dockExit gap.
      withOpenTelemetry(
        serviceName = "Fleet Desktop",
        fleetDesktopResourceAttributes = runtimeInfo,
        dockVersion = dockVersion,
        syntheticSpans = listOf(SyntheticSpanInfo("JVM Bootstrap", startupStatistics.jvmStartTimeMs(), startupStatistics.bootstrapStartTimeMs()),
                                SyntheticSpanInfo("Fleet Bootstrap", startupStatistics.bootstrapStartTimeMs(), startupStatistics.bootstrapEndTimeMs()),
                                setupDebugProbesSpan,
                                setupLoggingSpan,
                                runBlockingSpan,
                                blockShutdownSpan)
      ) {
        // The flag counts only when it is an exact element of args. A form such as
        // --workspaceOnly=true does not match.
        val workspaceOnly = "--workspaceOnly" in args
        // A workspace-only run needs no UI event loop on the main thread
        val mainThread = when (workspaceOnly) {
          true -> MainThread.EventLoopLess
          false -> MainThread.EventLoop
        }
        // Exceptions in the main-thread coroutine go through logExceptions with the
        // uncaught-exception closure, and the coroutine is named runMainThread.
        mainThread.runMainThread(logExceptions(DesktopDockMainExitCodeUncaughtExceptionClosure(logger)) + CoroutineName("runMainThread")) { mainThreadContinuation ->
          val shipScopeDeferred = CompletableDeferred<ShipScope>()
          val recentShipsDeferred = CompletableDeferred<RecentShips>()
          // Reporting is on only when all four checks pass. It is off in test mode, for
          // post-installation and pre-uninstallation runs, and in schema generation mode.
          val reporting = !isFleetTestMode() && runMode !is RunMode.PostInstallation && runMode !is RunMode.PreUninstallation && !TracingConfigProperties.schemaGenerationMode
          // Runs the dock-exit closure under the name "Dock desktop shutdown". Its result is the
          // exit code.
          val exitCode = withDockExit(
            "Dock desktop shutdown",
            DesktopDockMainExitCodeWithDockExitClosure(
              distributionLayout,
              logsDirectoryPath,
              productInfo,
              args,
              runMode,
              reporting,
              dockVersion,
              mainThread,
              dockResources,
              userHome,
              shipScopeDeferred,
              recentShipsDeferred,
              dock,
              mainThreadContinuation,
              startupStatistics,
              dockModuleLayersStorage,
              runtimeInfo,
              apiModuleLayer,
              logger,
              workspaceOnly
            )
          )
          // The exit code is the result of the runMainThread block.
          exitCode
        }
      }
    }
  }
}
