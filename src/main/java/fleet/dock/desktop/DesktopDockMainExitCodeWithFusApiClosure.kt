/*
 * Given a FusApi, asks the main thread for a window manager built with the FusApi, the skiko
 * library directory and the logs directory. It runs that request as an async job tracked as
 * "windowManager", and inside use invokes DesktopDockMainExitCodeWithWindowManagerClosure with the
 * block's scope and the value use yields. That next stage receives the FusApi again, all startup
 * inputs held here, and a supervisor ship type built from supervisorShipId. Two inputs are renamed
 * on the way: regionSpecificBasePathResolver becomes regionUrlMapper and mainFusAllowedState
 * becomes mainFusAllowedStateFlow. Nothing is awaited here; the Deferred inputs are passed on as
 * they are.
 */
package fleet.dock.desktop

import fleet.dock.api.DockExit
import fleet.dock.api.DockPaths
import fleet.dock.api.KeychainApi
import fleet.dock.api.RecentShips
import fleet.dock.api.ShipScope
import fleet.dock.api.ShipType
import fleet.dock.bootstrap.DockModuleLayersStorage
import fleet.dock.bootstrap.DockProductInfo
import fleet.dock.bootstrap.DockStartupStatistics
import fleet.dock.bootstrap.FleetDistributionLayout
import fleet.dock.connectors.LocalSettings
import fleet.dock.connectors.region.RegionSettings
import fleet.dock.connectors.supervisorShipId
import fleet.dock.impl.RunMode
import fleet.dock.impl.ShellEnv
import fleet.dock.metadata.DockMetadata
import fleet.net.HttpClientApi
import fleet.reporting.fus.api.FusApi
import fleet.util.async.async
import fleet.util.async.track
import fleet.util.logging.KLogger
import java.nio.file.Path
import javax.net.ssl.TrustManager
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.MutableStateFlow

// Opens the window manager of the main thread and runs the protocol handler session with it.
internal class DesktopDockMainExitCodeWithFusApiClosure(
  private val mainThread: MainThread,
  private val dockResources: DesktopDockResources,
  private val logsDirectoryPath: Path,
  private val productInfo: DockProductInfo,
  private val userHome: Path,
  private val dockPaths: Deferred<DockPaths>,
  private val args: Array<String>,
  private val normalizedArgs: Deferred<Array<String>>,
  private val shipScopeDeferred: CompletableDeferred<ShipScope>,
  private val recentShipsDeferred: CompletableDeferred<RecentShips>,
  private val httpClientApi: Deferred<HttpClientApi>,
  private val localStorageCreationResult: Deferred<LocalStorageCreationResult>,
  private val shutdown: DockExit,
  private val runMode: RunMode,
  private val dockMetadata: Deferred<DockMetadata>,
  private val desktopDock: DesktopDock,
  private val mainThreadContinuation: MainThread.MainThreadContinuation,
  private val startupStatistics: DockStartupStatistics,
  private val shellEnv: Deferred<ShellEnv>,
  private val dockModuleLayersStorage: DockModuleLayersStorage,
  private val runtimeInfo: Map<String, String>,
  private val keychain: Deferred<KeychainApi>,
  private val reportingEnabled: Boolean,
  private val userName: String,
  private val mainFusAllowedState: MutableStateFlow<Boolean>,
  private val distributionLayout: FleetDistributionLayout,
  private val anonymizedMachineIdGenerator: (String, String) -> String,
  private val trustManagerDeferred: Deferred<TrustManager>,
  private val regionSpecificBasePathResolver: suspend (String) -> String,
  private val apiModuleLayer: ModuleLayer,
  private val regionSettings: RegionSettings,
  private val machineId: Deferred<String>,
  private val dockVersion: String,
  private val logger: KLogger,
  private val localSettings: Deferred<LocalSettings>,
  private val workspaceOnly: Boolean,
) : suspend (CoroutineScope, FusApi) -> Unit {
  // fusApi arrives as a ready value, unlike httpClientApi and keychain, which arrive as Deferreds.
  // It is needed twice: by the main thread's window manager factory and again by the next stage.
  override suspend fun invoke(scope: CoroutineScope, fusApi: FusApi) {
    // The next stage is built fresh on each invoke and called directly inside the use block, so
    // its scope is the block's receiver and the window manager is its second argument.
    // supervisorShipType is derived here as ShipType(supervisorShipId.id) rather than passed in.
    // Both args and normalizedArgs are forwarded: the raw array and its Deferred normalized form.
    mainThread.windowManager(fusApi, dockResources.skikoLibraryDirectory, logsDirectoryPath).async().track("windowManager").use { windowManager ->
      // without an event loop there is no window manager: its users take null for it
      DesktopDockMainExitCodeWithWindowManagerClosure(
        productInfo = productInfo,
        userHome = userHome,
        supervisorShipType = ShipType(supervisorShipId.id),
        dockPaths = dockPaths,
        args = args,
        normalizedArgs = normalizedArgs,
        shipScopeDeferred = shipScopeDeferred,
        recentShipsDeferred = recentShipsDeferred,
        httpClientApi = httpClientApi,
        localStorageCreationResult = localStorageCreationResult,
        shutdown = shutdown,
        runMode = runMode,
        dockMetadata = dockMetadata,
        desktopDock = desktopDock,
        mainThreadContinuation = mainThreadContinuation,
        dockResources = dockResources,
        fusApi = fusApi,
        startupStatistics = startupStatistics,
        shellEnv = shellEnv,
        dockModuleLayersStorage = dockModuleLayersStorage,
        runtimeInfo = runtimeInfo,
        keychain = keychain,
        reportingEnabled = reportingEnabled,
        userName = userName,
        mainFusAllowedStateFlow = mainFusAllowedState,
        distributionLayout = distributionLayout,
        anonymizedMachineIdGenerator = anonymizedMachineIdGenerator,
        trustManagerDeferred = trustManagerDeferred,
        regionUrlMapper = regionSpecificBasePathResolver,
        apiModuleLayer = apiModuleLayer,
        regionSettings = regionSettings,
        machineId = machineId,
        dockVersion = dockVersion,
        logger = logger,
        localSettings = localSettings,
        workspaceOnly = workspaceOnly,
      ).invoke(this, windowManager)
    }
  }
}
