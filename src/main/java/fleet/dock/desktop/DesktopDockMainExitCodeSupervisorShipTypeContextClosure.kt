/*
 * Runs the proceed closure with the supervisor ship type added to the coroutine context as a dock
 * context element under supervisorShipTypeKey. It first builds the event handler from the
 * registry. That handler and every held dependency go to the proceed closure, which awaits the
 * window manager and hands control to the main-thread continuation. The registry reaches the
 * proceed closure twice, once wrapped in the handler and once as a plain argument, and both refer
 * to the same instance. Apart from supervisorShipType and eventHandlerRegistry, every field is
 * only forwarded.
 */
package fleet.dock.desktop

import fleet.dock.api.DockContextElement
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
import fleet.dock.connectors.supervisorShipTypeKey
import fleet.dock.connectors.LocalSettings
import fleet.dock.connectors.LocalShipDescriptor
import fleet.dock.connectors.region.RegionSettings
import fleet.dock.impl.FleetProtocolHandlerImpl
import fleet.dock.impl.RunMode
import fleet.dock.impl.ShellEnv
import fleet.dock.metadata.DockMetadata
import fleet.net.HttpClientApi
import fleet.reporting.fus.api.FusApi
import fleet.util.logging.KLogger
import javax.net.ssl.TrustManager
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import noria.windowManagement.api.FileManager
import noria.windowManagement.api.WindowManager
import noria.windowManagement.extensions.EventHandlerRegistryImpl

// Runs the main-thread block with the supervisor ship type in the coroutine context.
internal class DesktopDockMainExitCodeSupervisorShipTypeContextClosure(
  private val supervisorShipType: ShipType,
  private val eventHandlerRegistry: EventHandlerRegistryImpl,
  private val mainThreadContinuation: MainThread.MainThreadContinuation,
  private val windowManager: Deferred<WindowManager?>,
  private val fusApi: FusApi,
  private val startupStatistics: DockStartupStatistics,
  private val localShipDescriptor: LocalShipDescriptor,
  private val shipScopeDeferred: CompletableDeferred<ShipScope>,
  private val localStorageCreationResult: Deferred<LocalStorageCreationResult>,
  private val productInfo: DockProductInfo,
  private val shellEnv: Deferred<ShellEnv>,
  private val httpClientApi: Deferred<HttpClientApi>,
  private val dockModuleLayersStorage: DockModuleLayersStorage,
  private val dockPaths: Deferred<DockPaths>,
  private val runtimeInfo: Map<String, String>,
  private val defaultShipType: ShipType,
  private val shutdown: DockExit,
  private val keychain: Deferred<KeychainApi>,
  private val reportingEnabled: Boolean,
  private val userName: String,
  private val mainFusAllowedStateFlow: MutableStateFlow<Boolean>,
  private val desktopDock: DesktopDock,
  private val distributionLayout: FleetDistributionLayout,
  private val anonymizedMachineIdGenerator: (machineId: String, salt: String) -> String,
  private val fileManager: Deferred<FileManager>,
  private val trustManagerDeferred: Deferred<TrustManager>,
  private val regionUrlMapper: suspend (String) -> String,
  private val dockMetadata: Deferred<DockMetadata>,
  private val apiModuleLayer: ModuleLayer,
  private val regionSettings: RegionSettings,
  private val machineId: Deferred<String>,
  private val dockVersion: String,
  private val logger: KLogger,
  private val recentShipsDeferred: CompletableDeferred<RecentShips>,
  private val localSettings: Deferred<LocalSettings>,
  private val args: Array<String>,
  private val normalizedArgs: Deferred<Array<String>>,
  private val runMode: RunMode,
  private val workspaceOnly: Boolean,
  private val filesToOpenDeferred: CompletableDeferred<List<String>>,
  private val protocolHandler: Deferred<FleetProtocolHandlerImpl>
) : suspend (CoroutineScope) -> Unit {
  // The scope argument is not used. withContext runs the proceed closure as its block, gives it
  // the new CoroutineScope as its argument, and returns when the closure finishes.
  override suspend fun invoke(scope: CoroutineScope) {
    // Built from the same registry that is also forwarded below.
    val eventHandler = DesktopDockMainExitCodeEventHandlerClosure(eventHandlerRegistry)
    // Stores only the type value of the supervisor ship type. withContext adds this element to the
    // current context rather than replacing that context.
    val context = DockContextElement(supervisorShipTypeKey, supervisorShipType.type)
    // The arguments are positional and must follow the proceed closure's constructor order.
    // Several share a type, such as the two ShipType values and many Deferreds, so a swap would
    // still compile. desktopDock fills the dock parameter.
    withContext(context, DesktopDockMainExitCodeProceedClosure(
      mainThreadContinuation,
      windowManager,
      eventHandler,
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
      eventHandlerRegistry,
      desktopDock,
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
      supervisorShipType,
      logger,
      recentShipsDeferred,
      localSettings,
      args,
      normalizedArgs,
      runMode,
      workspaceOnly,
      filesToOpenDeferred,
      protocolHandler
    ))
  }
}
