/*
 * Picks the ship type for this dock from the product info and starts the file manager as a tracked
 * async job. Inside use of that job, it creates a lazily started protocol-handler job and passes
 * it, through use, to the protocol-handler stage. The window manager arrives at call time as a
 * Deferred of a nullable value and is forwarded both to the protocol-handler closure and to the
 * next stage. The derived ship type becomes the next stage's defaultShipType. The deferred given
 * to the use block becomes its fileManager, while userHome serves only to create the file manager.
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
import fleet.dock.connectors.LocalWorkspaceParams
import fleet.dock.connectors.region.RegionSettings
import fleet.dock.impl.RunMode
import fleet.dock.impl.ShellEnv
import fleet.dock.metadata.DockMetadata
import fleet.net.HttpClientApi
import fleet.reporting.fus.api.FusApi
import fleet.util.async.track
import fleet.util.async.use
import fleet.util.logging.KLogger

import java.nio.file.Path

import javax.net.ssl.TrustManager

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow

import noria.windowManagement.api.WindowManager

/**
 * Runs the protocol handler session: opens a file manager in the background, wires up a lazy
 * protocol handler and enters the protocol session.
 */
internal class DesktopDockMainExitCodeWithWindowManagerClosure(
  private val productInfo: DockProductInfo,
  private val userHome: Path,
  private val supervisorShipType: ShipType,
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
  private val dockResources: DesktopDockResources,
  private val fusApi: FusApi,
  private val startupStatistics: DockStartupStatistics,
  private val shellEnv: Deferred<ShellEnv>,
  private val dockModuleLayersStorage: DockModuleLayersStorage,
  private val runtimeInfo: Map<String, String>,
  private val keychain: Deferred<KeychainApi>,
  private val reportingEnabled: Boolean,
  private val userName: String,
  private val mainFusAllowedStateFlow: MutableStateFlow<Boolean>,
  private val distributionLayout: FleetDistributionLayout,
  private val anonymizedMachineIdGenerator: (String, String) -> String,
  private val trustManagerDeferred: Deferred<TrustManager>,
  private val regionUrlMapper: suspend (String) -> String,
  private val apiModuleLayer: ModuleLayer,
  private val regionSettings: RegionSettings,
  private val machineId: Deferred<String>,
  private val dockVersion: String,
  private val logger: KLogger,
  private val localSettings: Deferred<LocalSettings>,
  private val workspaceOnly: Boolean,
) : suspend (CoroutineScope, Deferred<WindowManager?>) -> Unit {

  // windowManager is never awaited here, so a null window manager is left for later consumers to
  // handle.
  override suspend fun invoke(scope: CoroutineScope, windowManager: Deferred<WindowManager?>) {
    // If defaultShipType() yields a value, it is wrapped in ShipType; if it yields null,
    // LocalWorkspaceParams.type is used. For example, a product info with no default ship type
    // gives LocalWorkspaceParams.type. That value then goes to both the protocol-handler closure
    // and the next stage's defaultShipType.
    val dockType: ShipType = productInfo.defaultShipType()?.let { ShipType(it) } ?: LocalWorkspaceParams.type

    // Open the FileManager in the background
    val fileManager = scope.async(block = DesktopDockMainExitCodeFileManagerClosure(userHome)).track(
      "fileManager"
    )

    // The block runs with a CoroutineScope receiver supplied by use, which is why the unqualified
    // async below resolves. The protocol-handler job is therefore a child of that scope rather
    // than of scope. Under CoroutineStart.LAZY that async does not start on creation; it runs once
    // it is started or awaited. The next stage receives fileManagerDeferred, not the outer
    // fileManager value.
    fileManager.use { fileManagerDeferred ->

      // Create the protocol handler lazily
      val protocolHandler = async(
        start = CoroutineStart.LAZY,
        block = DesktopDockMainExitCodeProtocolHandlerClosure(
          windowManager,
          dockType,
          supervisorShipType,
          dockPaths,
          productInfo
        )
      ).track("protocolHandler")

      // Enter the protocol session
      protocolHandler.use(
        DesktopDockMainExitCodeWithProtocolHandlerClosure(
          args,
          normalizedArgs,
          shipScopeDeferred,
          recentShipsDeferred,
          dockPaths,
          httpClientApi,
          localStorageCreationResult,
          shutdown,
          runMode,
          dockMetadata,
          productInfo,
          desktopDock,
          windowManager,
          mainThreadContinuation,
          dockResources,
          dockType,
          supervisorShipType,
          fusApi,
          startupStatistics,
          shellEnv,
          dockModuleLayersStorage,
          runtimeInfo,
          keychain,
          reportingEnabled,
          userName,
          mainFusAllowedStateFlow,
          distributionLayout,
          anonymizedMachineIdGenerator,
          fileManagerDeferred,
          trustManagerDeferred,
          regionUrlMapper,
          apiModuleLayer,
          regionSettings,
          machineId,
          dockVersion,
          logger,
          localSettings,
          workspaceOnly
        )
      )
    }
  }
}
