/*
 * Given the HTTP client deferred, starts two loads as async jobs. One is the machine id, which
 * takes no inputs and is tracked as "loadMachineId"; the other is the program arguments derived
 * from args, tracked as "getProgramArguments". Each use block passes its job on as a Deferred to
 * DesktopDockMainExitCodeWithProgramArgumentsClosure, together with the HTTP client deferred and
 * every field held here. The two jobs do not depend on each other, so they can run at the same
 * time, and since neither is awaited here, which one finishes first does not matter to this class.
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
import fleet.net.HttpClientApi
import fleet.util.async.track
import fleet.util.async.use
import fleet.util.logging.KLogger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import java.nio.file.Path
import javax.net.ssl.TrustManager

/**
 * Each field is forwarded unchanged and none is awaited here; args is used twice, as input to the
 * program arguments loader and as its own argument to the next stage.
 */
internal class DesktopDockMainExitCodeWithHttpClientApiClosure(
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

  private val shellEnv: Deferred<ShellEnv>,

  private val dockModuleLayersStorage: DockModuleLayersStorage,

  private val runtimeInfo: Map<String, String>,

  private val distributionLayout: FleetDistributionLayout,

  private val trustManagerDeferred: Deferred<TrustManager>,

  private val apiModuleLayer: ModuleLayer,

  private val logger: KLogger,

  private val localSettings: Deferred<LocalSettings>,

  private val workspaceOnly: Boolean,
) : suspend (CoroutineScope, Deferred<HttpClientApi>) -> Unit {

  // Loads the machine id, then the program arguments, each as a tracked async job, and runs the startup body inside both
  override suspend fun invoke(scope: CoroutineScope, httpClientApi: Deferred<HttpClientApi>) {
    // The machine id job is started on the given scope; the arguments job is started inside its
    // use block on the block's receiver, without waiting for the machine id. The next stage gets
    // the machine id Deferred through its constructor and the program arguments Deferred as use's
    // argument, next to the HTTP client deferred taken by invoke.
    scope.async(block = DesktopDockMainExitCodeMachineIdClosure()).track("loadMachineId").use { machineId ->
      async(block = DesktopDockMainExitCodeProgramArgumentsClosure(args)).track("getProgramArguments").use(
        DesktopDockMainExitCodeWithProgramArgumentsClosure(dockPaths,
                                                           runMode,
                                                           httpClientApi,
                                                           reportingEnabled,
                                                           dockVersion,
                                                           mainThread,
                                                           dockResources,
                                                           logsDirectoryPath,
                                                           productInfo,
                                                           userHome,
                                                           args,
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
                                                           machineId,
                                                           logger,
                                                           localSettings,
                                                           workspaceOnly))
    }
  }
}
