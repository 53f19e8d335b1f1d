/*
 * Given the DockExit handle, starts the dock metadata, dock paths and local settings loads as
 * nested async jobs. It hands those jobs, the exit handle and the other startup inputs to
 * DesktopDockMainExitCodeWithLocalSettingsClosure. Each use block receives its job as a Deferred
 * and runs with a CoroutineScope receiver, which is why the inner async calls need no explicit
 * scope. Nothing is awaited here; each Deferred is passed on as it is.
 */
package fleet.dock.desktop

import fleet.dock.api.DockExit
import fleet.dock.api.RecentShips
import fleet.dock.api.ShipScope
import fleet.dock.bootstrap.DockModuleLayersStorage
import fleet.dock.bootstrap.DockProductInfo
import fleet.dock.bootstrap.DockStartupStatistics
import fleet.dock.bootstrap.FleetDistributionLayout
import fleet.dock.impl.RunMode
import fleet.util.async.track
import fleet.util.async.use
import fleet.util.logging.KLogger
import java.nio.file.Path
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * Every field is forwarded to the local settings stage; distributionLayout, logsDirectoryPath and
 * productInfo also feed the loads started here.
 */
internal class DesktopDockMainExitCodeWithDockExitClosure(
  private val distributionLayout: FleetDistributionLayout,
  private val logsDirectoryPath: Path,
  private val productInfo: DockProductInfo,
  private val args: Array<String>,
  private val runMode: RunMode,
  private val reportingEnabled: Boolean,
  private val dockVersion: String,
  private val mainThread: MainThread,
  private val dockResources: DesktopDockResources,
  private val userHome: Path,
  private val shipScopeDeferred: CompletableDeferred<ShipScope>,
  private val recentShipsDeferred: CompletableDeferred<RecentShips>,
  private val desktopDock: DesktopDock,
  private val mainThreadContinuation: MainThread.MainThreadContinuation,
  private val startupStatistics: DockStartupStatistics,
  private val dockModuleLayersStorage: DockModuleLayersStorage,
  private val runtimeInfo: Map<String, String>,
  private val apiModuleLayer: ModuleLayer,
  private val logger: KLogger,
  private val workspaceOnly: Boolean,
) : suspend (CoroutineScope, DockExit) -> Unit {

  // Dock metadata, dock paths and local settings are started as tracked jobs, each kept alive while the next runs.
  override suspend fun invoke(scope: CoroutineScope, shutdown: DockExit) {
    // Started on the given scope; the metadata loader needs only the distribution layout.
    val dockMetadataJob = scope.async(block = DesktopDockMainExitCodeDockMetadataClosure(distributionLayout)).track("dockMetadata")

    // dockMetadata is the metadata Deferred, possibly still running, and is later passed on
    // unawaited.
    dockMetadataJob.use { dockMetadata ->
      val dockPathsJob = async(
        block = DesktopDockMainExitCodeDockPathsClosure(distributionLayout, logsDirectoryPath, productInfo)
      ).track("dockPaths")
      // The local settings loader is given the paths Deferred, not resolved paths, so starting it
      // does not wait for the paths.
      dockPathsJob.use { dockPaths ->
        val localSettingsJob = async(block = DesktopDockMainExitCodeLocalSettingsClosure(dockPaths)).track("localSettings")
        // use supplies the local settings Deferred as the closure's second argument; all other
        // values, including the exit handle given to invoke, go through its constructor.
        localSettingsJob.use(
          DesktopDockMainExitCodeWithLocalSettingsClosure(
            distributionLayout,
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
            dockModuleLayersStorage,
            runtimeInfo,
            apiModuleLayer,
            logger,
            workspaceOnly,
          )
        )
      }
    }
  }
}
