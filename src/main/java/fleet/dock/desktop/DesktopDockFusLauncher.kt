/*
 * Starts the desktop dock's usage-statistics (FUS) reporting and then runs the rest of startup
 * inside it. The launcher is itself a suspend function taking a coroutine scope and a region path
 * resolver. Its invoke step waits for the dock paths and the HTTP client, then builds the reporter
 * with dockFus. It passes a startup closure to that reporter's use call, carrying every
 * constructor value along. The user name, the consent flow, the anonymized machine-id generator
 * and the resolver are each made or received once and handed to both the reporter and the closure,
 * so both sides share them.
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
import fleet.dock.connectors.CommonDockPathKeys
import fleet.dock.connectors.LocalSettings
import fleet.dock.connectors.region.RegionSettings
import fleet.dock.impl.RunMode
import fleet.dock.impl.ShellEnv
import fleet.dock.impl.dockFus
import fleet.dock.metadata.DockMetadata
import fleet.net.HttpClientApi
import fleet.util.logging.KLogger

import java.nio.file.Path
import java.nio.file.Paths

import javax.net.ssl.TrustManager

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.MutableStateFlow

// Opens the FUS reporting resource and continues the dock startup inside it.
internal class DesktopDockFusLauncher(
  private val dockPaths: Deferred<DockPaths>,
  private val httpClientApi: Deferred<HttpClientApi>,
  private val reportingEnabled: Boolean,
  private val dockVersion: String,
  private val mainThread: MainThread,
  private val dockResources: DesktopDockResources,
  private val logsDirectoryPath: Path,
  private val productInfo: DockProductInfo,
  private val userHome: Path,
  private val args: Array<String>,
  private val normalizedArgs: Deferred<Array<String>>,
  private val shipScopeDeferred: CompletableDeferred<ShipScope>,
  private val recentShipsDeferred: CompletableDeferred<RecentShips>,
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
  private val distributionLayout: FleetDistributionLayout,
  private val trustManagerDeferred: Deferred<TrustManager>,
  private val apiModuleLayer: ModuleLayer,
  private val regionSettings: RegionSettings,
  private val machineId: Deferred<String>,
  private val logger: KLogger,
  private val localSettings: Deferred<LocalSettings>,
  private val workspaceOnly: Boolean,
) : suspend (CoroutineScope, suspend (String) -> String) -> Unit {

  // Awaits only the dock paths and the HTTP client before reporting starts. The closure gets the
  // same deferreds unawaited, plus the other deferred inputs, so it resolves those later itself.
  override suspend fun invoke(scope: CoroutineScope, regionBasePathResolver: suspend (path: String) -> String) {
    // The user name is read once from the JVM system property. The same value feeds the machine-id
    // generator and the startup closure.
    val userName = System.getProperty("user.name")
    // One generator instance is shared by dockFus and the closure, so both work from the same user
    // name.
    val anonymizedMachineIdGenerator =
      DesktopDockMainExitCodeAnonymizedMachineIdGeneratorClosure(userName)
    // Main FUS consent starts as false, so the reporter sees no main consent until something
    // writes a new value. The same flow object goes to dockFus as mainFusConsentFlow and to the
    // closure as mainFusAllowedState, so both read and write one shared state.
    val mainFusAllowedState = MutableStateFlow<Boolean>(false)

    // The caches directory must be set in the dock paths. If getPath returns null, the !! throws
    // before dockFus runs and startup stops here. The closure given to use gets the
    // reportingEnabled flag and dockVersion again, as well as the region resolver passed into
    // invoke.
    dockFus(
      reportingEnabled = reportingEnabled,
      cachesDir = dockPaths.await().getPath(CommonDockPathKeys.cachesPath)!!.let { Paths.get(it) },
      httpClientApi = httpClientApi.await(),
      regionSpecificBasePathResolver = regionBasePathResolver,
      dockVersion = dockVersion,
      mainFusConsentFlow = mainFusAllowedState,
      anonymizedMachineIdGenerator = anonymizedMachineIdGenerator,
    ).use(
      DesktopDockMainExitCodeWithFusApiClosure(
        mainThread = mainThread,
        dockResources = dockResources,
        logsDirectoryPath = logsDirectoryPath,
        productInfo = productInfo,
        userHome = userHome,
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
        startupStatistics = startupStatistics,
        shellEnv = shellEnv,
        dockModuleLayersStorage = dockModuleLayersStorage,
        runtimeInfo = runtimeInfo,
        keychain = keychain,
        reportingEnabled = reportingEnabled,
        userName = userName,
        mainFusAllowedState = mainFusAllowedState,
        distributionLayout = distributionLayout,
        anonymizedMachineIdGenerator = anonymizedMachineIdGenerator,
        trustManagerDeferred = trustManagerDeferred,
        regionSpecificBasePathResolver = regionBasePathResolver,
        apiModuleLayer = apiModuleLayer,
        regionSettings = regionSettings,
        machineId = machineId,
        dockVersion = dockVersion,
        logger = logger,
        localSettings = localSettings,
        workspaceOnly = workspaceOnly,
      )
    )
  }
}
