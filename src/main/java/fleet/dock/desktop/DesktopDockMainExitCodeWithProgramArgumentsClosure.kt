/*
 * Starts building local storage from the dock paths as an async job labelled "localStorage" and
 * passes that job, through use, to the next startup stage together with every other startup input.
 * The class is itself a suspend function value taking a scope and the normalized program
 * arguments. It forwards its fields by name and adds only normalizedArgs, which arrives at call
 * time rather than at construction.
 */
package fleet.dock.desktop

import fleet.dock.api.DockExit
import fleet.dock.api.DockPaths
import fleet.dock.api.KeychainApi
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
import fleet.net.HttpClientApi
import fleet.util.logging.KLogger
import java.nio.file.Path
import javax.net.ssl.TrustManager
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import fleet.util.async.track
import fleet.util.async.use
import kotlinx.coroutines.async

// Creates the local storage as a tracked async job and continues with the keychain while it is alive.
internal class DesktopDockMainExitCodeWithProgramArgumentsClosure(
  private val dockPaths: Deferred<DockPaths>,
  private val runMode: RunMode,
  private val httpClientApi: Deferred<HttpClientApi>,
  private val reportingEnabled: Boolean,
  private val dockVersion: String,
  private val mainThread: MainThread,
  private val dockResources: DesktopDockResources,
  private val logsDirectoryPath: Path,
  private val productInfo: DockProductInfo,
  private val userHome: Path,
  private val args: Array<String>,
  private val shipScopeDeferred: CompletableDeferred<ShipScope>,
  private val recentShipsDeferred: CompletableDeferred<RecentShips>,
  private val shutdown: DockExit,
  private val dockMetadata: Deferred<DockMetadata>,
  private val desktopDock: DesktopDock,
  private val mainThreadContinuation: MainThread.MainThreadContinuation,
  private val startupStatistics: DockStartupStatistics,
  private val shellEnv: Deferred<ShellEnv>,
  private val dockModuleLayersStorage: DockModuleLayersStorage,
  private val runtimeInfo: Map<String, String>,
  private val distributionLayout: FleetDistributionLayout,
  private val trustManagerDeferred: Deferred<TrustManager>,
  private val apiModuleLayer: ModuleLayer,
  private val machineId: Deferred<String>,
  private val logger: KLogger,
  private val localSettings: Deferred<LocalSettings>,
  private val workspaceOnly: Boolean,
) : suspend (CoroutineScope, Deferred<Array<String>>) -> Unit {
  /**
   * normalizedArgs is a Deferred and is not awaited here but forwarded as is. This stage therefore
   * never waits for argument normalization, and a failure there surfaces only where a later stage
   * awaits it.
   */
  override suspend fun invoke(scope: CoroutineScope, normalizedArgs: Deferred<Array<String>>) {
    // The async uses the default start, so storage creation begins at once in scope and runs while
    // the next stage is being set up. dockPaths goes both to the storage job and to the next
    // stage, so both read the same deferred. Named arguments below keep the forwarding independent
    // of the constructor's parameter order.
    scope.async(block = DesktopDockMainExitCodeLocalStorageClosure(dockPaths)).track("localStorage").use(
      DesktopDockMainExitCodeWithLocalStorageClosure(
        httpClientApi = httpClientApi,
        dockPaths = dockPaths,
        reportingEnabled = reportingEnabled,
        dockVersion = dockVersion,
        mainThread = mainThread,
        dockResources = dockResources,
        logsDirectoryPath = logsDirectoryPath,
        productInfo = productInfo,
        userHome = userHome,
        args = args,
        normalizedArgs = normalizedArgs,
        shipScopeDeferred = shipScopeDeferred,
        recentShipsDeferred = recentShipsDeferred,
        shutdown = shutdown,
        runMode = runMode,
        dockMetadata = dockMetadata,
        desktopDock = desktopDock,
        mainThreadContinuation = mainThreadContinuation,
        startupStatistics = startupStatistics,
        shellEnv = shellEnv,
        dockModuleLayersStorage = dockModuleLayersStorage,
        runtimeInfo = runtimeInfo,
        distributionLayout = distributionLayout,
        trustManagerDeferred = trustManagerDeferred,
        apiModuleLayer = apiModuleLayer,
        machineId = machineId,
        logger = logger,
        localSettings = localSettings,
        workspaceOnly = workspaceOnly,
      )
    )
  }
}
