/*
 * Acts on an ExclusivityResult. On SUCCESS it launches the heap dump path and dock icon jobs in
 * the exclusivity scope and awaits the window manager. It registers an application event handler
 * when a window manager exists, then runs the supervisor ship stage through the dock's
 * useOrProceed with the resulting registration handle. The files-to-open deferred is shared by the
 * event handler and the supervisor stage. On REQUEST_SENT or FAILED it tells the main thread
 * continuation to exit gracefully and quits the dock with code 0 or 1 respectively.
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
import fleet.dock.connectors.LocalShipDescriptor
import fleet.dock.connectors.region.RegionSettings
import fleet.dock.impl.ExclusivityResult
import fleet.dock.impl.FleetProtocolHandlerImpl
import fleet.dock.impl.RunMode
import fleet.dock.impl.ShellEnv
import fleet.dock.metadata.DockMetadata
import fleet.net.HttpClientApi
import fleet.reporting.fus.api.FusApi
import fleet.util.Os
import fleet.util.logging.KLogger

import javax.net.ssl.TrustManager

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

import noria.windowManagement.api.FileManager
import noria.windowManagement.api.WindowManager
import noria.windowManagement.extensions.EventHandlerRegistryImpl

/**
 * Apart from windowManager, which invoke awaits, the Deferred fields are passed on unawaited to
 * the launched jobs, the event handler or the supervisor stage.
 */
internal class DesktopDockMainExitCodeWithExclusivityResultClosure(
    private val dock: DesktopDock,
    private val windowManager: Deferred<WindowManager?>,
    private val mainThreadContinuation: MainThread.MainThreadContinuation,
    private val shutdown: DockExit,
    private val dockPaths: Deferred<DockPaths>,
    private val dockResources: DesktopDockResources,
    private val shipScopeDeferred: CompletableDeferred<ShipScope>,
    private val recentShipsDeferred: CompletableDeferred<RecentShips>,
    private val localShipDescriptor: LocalShipDescriptor,
    private val defaultShipType: ShipType,
    private val supervisorShipType: ShipType,
    private val httpClientApi: Deferred<HttpClientApi>,
    private val protocolHandler: Deferred<FleetProtocolHandlerImpl>,
    private val fusApi: FusApi,
    private val startupStatistics: DockStartupStatistics,
    private val localStorageCreationResult: Deferred<LocalStorageCreationResult>,
    private val productInfo: DockProductInfo,
    private val shellEnv: Deferred<ShellEnv>,
    private val dockModuleLayersStorage: DockModuleLayersStorage,
    private val runtimeInfo: Map<String, String>,
    private val keychain: Deferred<KeychainApi>,
    private val reportingEnabled: Boolean,
    private val userName: String,
    private val mainFusAllowedStateFlow: MutableStateFlow<Boolean>,
    private val distributionLayout: FleetDistributionLayout,
    private val anonymizedMachineIdGenerator: (String, String) -> String,
    private val fileManager: Deferred<FileManager>,
    private val trustManagerDeferred: Deferred<TrustManager>,
    private val regionUrlMapper: suspend (String) -> String,
    private val dockMetadata: Deferred<DockMetadata>,
    private val apiModuleLayer: ModuleLayer,
    private val regionSettings: RegionSettings,
    private val machineId: Deferred<String>,
    private val dockVersion: String,
    private val logger: KLogger,
    private val localSettings: Deferred<LocalSettings>,
    private val args: Array<String>,
    private val normalizedArgs: Deferred<Array<String>>,
    private val runMode: RunMode,
    private val workspaceOnly: Boolean
) : suspend (CoroutineScope, ExclusivityResult) -> Unit {

    // Both launched jobs are children of exclusivityScope, so cancelling that scope cancels them;
    // the event handler also receives this scope.
    override suspend fun invoke(exclusivityScope: CoroutineScope, exclusivityResult: ExclusivityResult) {
        when (exclusivityResult) {
            ExclusivityResult.SUCCESS -> {
                // launch returns at once; invoke does not wait for the heap dump path step, which
                // gets the dockPaths Deferred.
                exclusivityScope.launch(block = DesktopDockMainExitCodeHeapDumpPathClosure(dockPaths))
                // Runs on Dispatchers.IO instead of the caller's dispatcher and receives the
                // window manager as a Deferred, since it is launched before invoke awaits the
                // window manager.
                exclusivityScope.launch(Dispatchers.IO, block = DesktopDockMainExitCodeAppDockIconClosure(windowManager, dock, dockResources))
                // Created whether or not a window manager exists; the supervisor stage receives
                // this registry either way.
                val eventHandlerRegistry = EventHandlerRegistryImpl()
                // Only macOS leaves this open to be completed later; elsewhere there are no files to open.
                val filesToOpenDeferred: CompletableDeferred<List<String>> = if (Os.INSTANCE.type == Os.Type.MacOS) {
                    // Not completed here; anything awaiting it waits until a holder, such as the
                    // event handler or the supervisor stage given it below, completes it.
                    CompletableDeferred<List<String>>()
                } else {
                    // Already complete, so awaiting it returns an empty list at once.
                    CompletableDeferred(emptyList())
                }
                // Shadows the field: from here windowManager is the awaited value, possibly null,
                // while this.windowManager still names the Deferred.
                val windowManager = windowManager.await()
                // registrationHandle is null when there is no window manager, because run is then
                // skipped and no handler is registered.
                val registrationHandle = windowManager?.run {
                    // The handler shares filesToOpenDeferred and the ship scope and recent ships
                    // deferreds with the supervisor stage, and gets the awaited, non-null window
                    // manager directly.
                    eventHandlerRegistry.registerHandler(
                        DesktopDockMainExitCodeAppEventHandlerClosure(
                            shutdown,
                            filesToOpenDeferred,
                            exclusivityScope,
                            shipScopeDeferred,
                            recentShipsDeferred,
                            localShipDescriptor,
                            dockPaths,
                            defaultShipType,
                            supervisorShipType,
                            windowManager,
                            httpClientApi,
                            protocolHandler
                        )
                    )
                }
                // This stage gets this.windowManager, the Deferred, rather than the awaited value;
                // useOrProceed is resolved with dock as receiver and takes the possibly null
                // handle together with the stage.
                DesktopDockMainExitCodeSupervisorShipTypeContextClosure(
                    supervisorShipType,
                    eventHandlerRegistry,
                    mainThreadContinuation,
                    this.windowManager,
                    fusApi,
                    startupStatistics,
                    localShipDescriptor,
                    shipScopeDeferred,
                    localStorageCreationResult,
                    productInfo,
                    shellEnv,
                    httpClientApi,
                    dockModuleLayersStorage,
                    dockPaths,
                    runtimeInfo,
                    defaultShipType,
                    shutdown,
                    keychain,
                    reportingEnabled,
                    userName,
                    mainFusAllowedStateFlow,
                    dock,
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
                    recentShipsDeferred,
                    localSettings,
                    args,
                    normalizedArgs,
                    runMode,
                    workspaceOnly,
                    filesToOpenDeferred,
                    protocolHandler
                ).let { with(dock) { registrationHandle.useOrProceed(it) } }
            }
            ExclusivityResult.REQUEST_SENT -> {
                // The main thread continuation is released before quitting, in both non-success
                // branches.
                mainThreadContinuation.exitGracefully()
                // REQUEST_SENT quits with code 0, so it ends as a normal exit.
                shutdown.quit(0)
            }
            ExclusivityResult.FAILED -> {
                mainThreadContinuation.exitGracefully()
                // FAILED quits with code 1, the only nonzero exit code chosen in this class.
                shutdown.quit(1)
            }
        }
    }
}
