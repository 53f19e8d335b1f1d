/*
 * Given the local storage creation deferred, awaits the dock paths and reads the config path from
 * them. It starts a keychain, backed by keychain.properties in that directory, as an async job
 * tracked as "keychain". use hands that job to DesktopDockMainExitCodeWithKeychainClosure, which
 * also receives the local storage deferred and every field held here. Unlike the stages that only
 * pass Deferreds on, this one suspends on dockPaths before the keychain is built.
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
import com.jetbrains.keychain.KeychainBackend
import fleet.dock.connectors.CommonDockPathKeys
import fleet.dock.desktop.os.Keychain
import fleet.util.async.async
import fleet.util.async.track

// Opens the keychain, backed by a file in the config folder, and continues with the region and FUS setup.
internal class DesktopDockMainExitCodeWithLocalStorageClosure(
  private val httpClientApi: Deferred<HttpClientApi>,
  private val dockPaths: Deferred<DockPaths>,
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
  private val runMode: RunMode,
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
  private val normalizedArgs: Deferred<Array<String>>,
) : suspend (CoroutineScope, Deferred<LocalStorageCreationResult>) -> Unit {
  // localStorageCreationResult is forwarded to the keychain stage as a Deferred, unawaited.
  override suspend fun invoke(scope: CoroutineScope, localStorageCreationResult: Deferred<LocalStorageCreationResult>) {
    // Suspends until the dock paths are ready. requireNotNull throws IllegalArgumentException when
    // the config path key gives null, and Path.of throws InvalidPathException for a string the
    // file system cannot parse; either way this happens before any keychain work.
    val configPath = Path.of(requireNotNull(dockPaths.await().getPath(CommonDockPathKeys.configPath)))
    // KeychainBackend is built inside the lambda given to Keychain.keychain, so that call decides
    // when it is created; resolve puts the file directly under the config directory, e.g. a config
    // path of /cfg gives /cfg/keychain.properties.
    Keychain.keychain { KeychainBackend(configPath.resolve("keychain.properties")) }.async().track("keychain").use(
      DesktopDockMainExitCodeWithKeychainClosure(
        localStorageCreationResult = localStorageCreationResult,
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
