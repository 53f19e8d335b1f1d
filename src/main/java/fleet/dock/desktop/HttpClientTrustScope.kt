/*
 * Builds the HTTP client stage of desktop dock startup. invoke turns the shell environment into a
 * proxy configuration and the deferred trust manager into the client's trust settings, then starts
 * httpClientApi asynchronously under the tracking label "httpClientApi". It hands the result to
 * DesktopDockMainExitCodeWithHttpClientApiClosure. Every constructor value is forwarded unchanged
 * to that next closure, together with the trust manager deferred received at call time, so the
 * class only carries values from one startup stage to the next.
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
import fleet.net.httpClientApi
import fleet.util.async.async
import fleet.util.async.track
import fleet.util.logging.KLogger

import java.nio.file.Path

import javax.net.ssl.TrustManager

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

/**
 * Implements the suspend function type that the trust manager stage gives to use, so an instance
 * can be passed there directly. The Deferred<TrustManager> is the one input not fixed at
 * construction.
 */
internal class HttpClientTrustScope(
  private val shellEnv: Deferred<ShellEnv>,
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
) : suspend (CoroutineScope, Deferred<TrustManager>) -> Unit {
  override suspend fun invoke(scope: CoroutineScope, trustManagerDeferred: Deferred<TrustManager>) {
    // shellEnv and trustManagerDeferred each reach two places: the client configuration closures
    // and the next closure. Both therefore read the same deferred values, and neither is computed
    // twice.
    httpClientApi(
        DesktopDockMainExitCodeProxyConfigurationClosure(shellEnv),
        DesktopDockMainExitCodeHttpTrustManagerClosure(trustManagerDeferred)
      ).async().track(
      "httpClientApi"
    ).use(
      DesktopDockMainExitCodeWithHttpClientApiClosure(
        args,
        dockPaths,
        runMode,
        reportingEnabled,
        dockVersion,
        mainThread,
        dockResources,
        logsDirectoryPath,
        productInfo,
        userHome,
        shipScopeDeferred,
        recentShipsDeferred,
        shutdown,
        dockMetadata,
        desktopDock,
        mainThreadContinuation,
        startupStatistics,
        shellEnv,
        dockModuleLayersStorage,
        runtimeInfo,
        distributionLayout,
        trustManagerDeferred,
        apiModuleLayer,
        logger,
        localSettings,
        workspaceOnly
      )
    )
  }
}
