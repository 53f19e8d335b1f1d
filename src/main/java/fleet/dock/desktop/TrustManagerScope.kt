/*
 * Starts the trust manager stage of desktop dock startup. Given a scope and the deferred shell
 * environment, invoke creates a lazily started deferred trust manager from
 * DesktopDockMainExitCodeTrustManagerClosure, labels it "trust manager" for tracking, and passes
 * it to use with a HttpClientTrustScope. That next stage receives every constructor value
 * unchanged, plus the shell environment. The trust manager deferred must exist before the HTTP
 * client stage is built, because that stage feeds it into the client's trust settings.
 */
package fleet.dock.desktop

import fleet.dock.api.DockExit
import fleet.dock.api.DockPaths
import fleet.dock.api.RecentShips
import fleet.dock.api.ShipScope
import fleet.dock.bootstrap.DockModuleLayersStorage
import fleet.dock.bootstrap.DockProductInfo
import fleet.dock.bootstrap.DockStartupStatistics
import fleet.dock.bootstrap.FleetDistributionLayout
import fleet.dock.connectors.LocalSettings
import fleet.dock.impl.RunMode
import fleet.dock.impl.ShellEnv
import fleet.dock.metadata.DockMetadata
import fleet.util.async.track
import fleet.util.async.use
import fleet.util.logging.KLogger

import java.nio.file.Path

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

/**
 * Its constructor matches HttpClientTrustScope's except for shellEnv, which arrives as the invoke
 * argument rather than at construction.
 */
internal class TrustManagerScope(
  private val args: Array<String>,
  private val dockPaths: Deferred<DockPaths>,
  private val runMode: RunMode,
  private val reportingEnabled: Boolean,
  private val dockVersion: String,
  private val mainThread: MainThread,
  private val dockResources: DesktopDockResources,
  private val logsDirectoryPath: Path,
  private val productInfo: DockProductInfo,
  private val userHome: Path,
  private val shipScopeDeferred: CompletableDeferred<ShipScope>,
  private val recentShipsDeferred: CompletableDeferred<RecentShips>,
  private val shutdown: DockExit,
  private val dockMetadata: Deferred<DockMetadata>,
  private val desktopDock: DesktopDock,
  private val mainThreadContinuation: MainThread.MainThreadContinuation,
  private val startupStatistics: DockStartupStatistics,
  private val dockModuleLayersStorage: DockModuleLayersStorage,
  private val runtimeInfo: Map<String, String>,
  private val distributionLayout: FleetDistributionLayout,
  private val apiModuleLayer: ModuleLayer,
  private val logger: KLogger,
  private val localSettings: Deferred<LocalSettings>,
  private val workspaceOnly: Boolean,
) : suspend (CoroutineScope, Deferred<ShellEnv>) -> Unit {
  /**
   * The deferred is created in the caller's scope, so it is a child of that scope and is cancelled
   * with it. With CoroutineStart.LAZY, a start, join or await begins the work. Because
   * HttpClientTrustScope forwards this same deferred to both the client trust settings and the
   * next closure, the closure runs at most once.
   */
  override suspend fun invoke(scope: CoroutineScope, shellEnv: Deferred<ShellEnv>) {
    // The trust manager is only computed once something awaits it.
    scope.async(start = CoroutineStart.LAZY, block = DesktopDockMainExitCodeTrustManagerClosure()).track(
      "trust manager"
    ).use(
      HttpClientTrustScope(
        shellEnv = shellEnv,
        args = args,
        dockPaths = dockPaths,
        runMode = runMode,
        reportingEnabled = reportingEnabled,
        dockVersion = dockVersion,
        mainThread = mainThread,
        dockResources = dockResources,
        logsDirectoryPath = logsDirectoryPath,
        productInfo = productInfo,
        userHome = userHome,
        shipScopeDeferred = shipScopeDeferred,
        recentShipsDeferred = recentShipsDeferred,
        shutdown = shutdown,
        dockMetadata = dockMetadata,
        desktopDock = desktopDock,
        mainThreadContinuation = mainThreadContinuation,
        startupStatistics = startupStatistics,
        dockModuleLayersStorage = dockModuleLayersStorage,
        runtimeInfo = runtimeInfo,
        distributionLayout = distributionLayout,
        apiModuleLayer = apiModuleLayer,
        localSettings = localSettings,
        logger = logger,
        workspaceOnly = workspaceOnly,
      )
    )
  }
}
