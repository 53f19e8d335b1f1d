/*
 * Builds the local ship descriptor and the main action for the protocol-handler stage. It then
 * awaits the HTTP client, local storage and dock paths and hands them, with the action, to
 * withHttpApiExclusively. The protocol handler arrives as a Deferred at call time and is never
 * awaited in this stage; the same deferred goes both into the action and into
 * withHttpApiExclusively. All other inputs are constructor fields passed through unchanged, and
 * the descriptor is the one object this stage creates and shares between both consumers.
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
import fleet.dock.connectors.CommonDockPathKeys
import fleet.dock.connectors.LocalSettings
import fleet.dock.connectors.region.RegionSettings
import fleet.dock.impl.FleetProtocolHandlerImpl
import fleet.dock.impl.RunMode
import fleet.dock.impl.ShellEnv
import fleet.dock.impl.withHttpApiExclusively
import fleet.dock.metadata.DockMetadata
import fleet.net.HttpClientApi
import fleet.reporting.fus.api.FusApi
import fleet.util.logging.KLogger

import java.nio.file.Paths

import javax.net.ssl.TrustManager

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.MutableStateFlow

import noria.windowManagement.api.FileManager
import noria.windowManagement.api.WindowManager

/**
 *  Resolves the caches path, HTTP client, local storage and dock paths,
 *  then runs the dock's main action through [withHttpApiExclusively].
 */
internal class DesktopDockMainExitCodeWithProtocolHandlerClosure(
  private val args: Array<String>,
  private val normalizedArgs: Deferred<Array<String>>,
  private val shipScopeDeferred: CompletableDeferred<ShipScope>,
  private val recentShipsDeferred: CompletableDeferred<RecentShips>,
  private val dockPaths: Deferred<DockPaths>,
  private val httpClientApi: Deferred<HttpClientApi>,
  private val localStorageCreationResult: Deferred<LocalStorageCreationResult>,
  private val shutdown: DockExit,
  private val runMode: RunMode,
  private val dockMetadata: Deferred<DockMetadata>,
  private val productInfo: DockProductInfo,
  private val desktopDock: DesktopDock,
  private val windowManager: Deferred<WindowManager?>,
  private val mainThreadContinuation: MainThread.MainThreadContinuation,
  private val dockResources: DesktopDockResources,
  private val defaultShipType: ShipType,
  private val supervisorShipType: ShipType,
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
  private val anonymizedMachineIdGenerator: (machineId: String, salt: String) -> String,
  private val fileManager: Deferred<FileManager>,
  private val trustManagerDeferred: Deferred<TrustManager>,
  private val regionUrlMapper: suspend (url_: String) -> String,
  private val apiModuleLayer: ModuleLayer,
  private val regionSettings: RegionSettings,
  private val machineId: Deferred<String>,
  private val dockVersion: String,
  private val logger: KLogger,
  private val localSettings: Deferred<LocalSettings>,
  private val workspaceOnly: Boolean
) : suspend (CoroutineScope, Deferred<FleetProtocolHandlerImpl>) -> Unit {

  // Awaits happen in order: dockPaths first for the caches path, then the three awaits in the
  // final call's argument list. If any of these deferreds failed, its exception is rethrown at
  // that await, and the action is never passed on.
  override suspend fun invoke(scope: CoroutineScope, protocolHandler: Deferred<FleetProtocolHandlerImpl>) {
    // The descriptor is built from the deferreds themselves, not from awaited values, so
    // constructing it does not suspend. One instance is given to both the action and
    // withHttpApiExclusively, so both see the same descriptor.
    val localShipDescriptor = LocalShipDescriptorImpl(
      localStorageCreationResult, dockMetadata, productInfo, dockPaths
    )

    // If the dock paths have no entry for the caches key, requireNotNull throws
    // IllegalArgumentException with the message "caches path is not set", and the stage ends
    // before the action is built. Otherwise the returned value is turned into a Path by Paths.get.
    val cachesPath = Paths.get(
      requireNotNull(dockPaths.await().getPath(CommonDockPathKeys.cachesPath)) { "caches path is not set" }
    )

    // Only constructed here, not run; it becomes the action argument below. Its arguments are
    // positional, so their order must match the constructor. Several share a type, such as
    // defaultShipType and supervisorShipType or userName and dockVersion, and a swap between them
    // would still compile.
    val action = DesktopDockMainExitCodeWithExclusivityResultClosure(
      desktopDock,
      windowManager,
      mainThreadContinuation,
      shutdown,
      dockPaths,
      dockResources,
      shipScopeDeferred,
      recentShipsDeferred,
      localShipDescriptor,
      defaultShipType,
      supervisorShipType,
      httpClientApi,
      protocolHandler,
      fusApi,
      startupStatistics,
      localStorageCreationResult,
      productInfo,
      shellEnv,
      dockModuleLayersStorage,
      runtimeInfo,
      keychain,
      reportingEnabled,
      userName,
      mainFusAllowedStateFlow,
      distributionLayout,
      anonymizedMachineIdGenerator,
      fileManager,
      trustManagerDeferred,
      regionUrlMapper,
      dockMetadata,
      apiModuleLayer,
      regionSettings,
      machineId,
      dockVersion,
      logger,
      localSettings,
      args,
      normalizedArgs,
      runMode,
      workspaceOnly,
    )

    // Named arguments are evaluated in the order written. So httpClientApi, then
    // localStorageCreationResult, then dockPaths are awaited one after another before
    // withHttpApiExclusively is entered. dockPaths was already awaited above, so its second await
    // returns the same completed value at once.
    withHttpApiExclusively(
      args = args,
      normalizedArgs = normalizedArgs,
      defaultScopeDeferred = shipScopeDeferred,
      recentShips = recentShipsDeferred,
      cachesPath = cachesPath,
      dockHttpClient = httpClientApi.await(),
      localStorage = localStorageCreationResult.await().localStorage,
      localShipDescriptor = localShipDescriptor,
      dockPaths = dockPaths.await(),
      shutdown = shutdown,
      runMode = runMode,
      protocolHandler = protocolHandler,
      action = action
    )
  }
}
