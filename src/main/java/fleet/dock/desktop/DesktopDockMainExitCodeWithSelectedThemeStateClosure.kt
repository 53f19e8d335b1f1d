/*
 * Starts an async job that derives the shell environment variables from the shell environment and
 * passes it, through use, to DesktopDockStartupLambda. That lambda receives all startup inputs
 * plus the selected theme state. The stage is a suspend function value taking a scope and the
 * selected theme state as a Deferred, which is not awaited here but placed among the lambda's
 * constructor arguments. Every other value is a field filled by
 * DesktopDockMainExitCodeWithTrustedPluginsStateClosure and is forwarded without change. This
 * stage thus adds only the shell-variable job and the theme state to what it received.
 */
package fleet.dock.desktop

import fleet.dock.api.DockExit
import fleet.dock.api.DockPaths
import fleet.dock.api.KeychainApi
import fleet.dock.api.LocalStorageState
import fleet.dock.api.RecentShips
import fleet.dock.api.SelectedThemeState
import fleet.dock.api.ShipScope
import fleet.dock.api.ShipType
import fleet.dock.bootstrap.DockModuleLayersStorage
import fleet.dock.bootstrap.DockProductInfo
import fleet.dock.bootstrap.FleetDistributionLayout
import fleet.dock.connectors.LocalSettings
import fleet.dock.connectors.LocalShipDescriptor
import fleet.dock.connectors.region.RegionSettings
import fleet.dock.impl.FleetProtocolHandlerImpl
import fleet.dock.impl.RunMode
import fleet.dock.impl.ShellEnv
import fleet.dock.metadata.DockMetadata
import fleet.net.HttpClientApi
import fleet.util.async.use
import fleet.util.logging.KLogger
import javax.net.ssl.TrustManager
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import noria.windowManagement.api.FileManager
import noria.windowManagement.api.WindowManager
import noria.windowManagement.extensions.EventHandlerRegistryImpl

/**
 * Holds the startup inputs for the stage just before DesktopDockStartupLambda. trustedPluginState
 * is the deferred the trusted-plugins stage received at its own invoke, now kept as a field.
 * filesToOpenDeferred and protocolHandler remain unresolved deferreds all the way through.
 */
internal class DesktopDockMainExitCodeWithSelectedThemeStateClosure(
  private val shellEnv: Deferred<ShellEnv>,
  private val localStorageCreationResult: Deferred<LocalStorageCreationResult>,
  private val httpClientApi: Deferred<HttpClientApi>,
  private val supervisorShipApiContext: CoroutineContext,
  private val dockModuleLayersStorage: DockModuleLayersStorage,
  private val dockPaths: Deferred<DockPaths>,
  private val runtimeInfo: Map<String, String>,
  private val defaultShipType: ShipType,
  private val productInfo: DockProductInfo,
  private val shutdown: DockExit,
  private val keychain: Deferred<KeychainApi>,
  private val reportingEnabled: Boolean,
  private val userName: String,
  private val mainFusAllowedStateFlow: MutableStateFlow<Boolean>,
  private val trustedPluginState: Deferred<LocalStorageState>,
  private val eventHandlerRegistry: EventHandlerRegistryImpl,
  private val dock: DesktopDock,
  private val distributionLayout: FleetDistributionLayout,
  private val anonymizedMachineIdGenerator: (String, String) -> String,
  private val fileManager: Deferred<FileManager>,
  private val trustManagerDeferred: Deferred<TrustManager>,
  private val regionUrlMapper: suspend (String) -> String,
  private val dockMetadata: Deferred<DockMetadata>,
  private val apiModuleLayer: ModuleLayer,
  private val regionSettings: RegionSettings,
  private val machineId: Deferred<String>,
  private val localShipDescriptor: LocalShipDescriptor,
  private val dockVersion: String,
  private val supervisorShipType: ShipType,
  private val windowManager: Deferred<WindowManager?>,
  private val logger: KLogger,
  private val shipScopeDeferred: CompletableDeferred<ShipScope>,
  private val recentShipsDeferred: CompletableDeferred<RecentShips>,
  private val localSettings: Deferred<LocalSettings>,
  private val args: Array<String>,
  private val normalizedArgs: Deferred<Array<String>>,
  private val runMode: RunMode,
  private val workspaceOnly: Boolean,
  private val filesToOpenDeferred: CompletableDeferred<List<String>>,
  private val protocolHandler: Deferred<FleetProtocolHandlerImpl>,
) : suspend (CoroutineScope, Deferred<SelectedThemeState>) -> Unit {
  // The async below is started in scope with the default start. Reading the shell variables
  // therefore begins immediately and runs alongside the creation of the startup lambda.
  override suspend fun invoke(scope: CoroutineScope, selectedThemeState: Deferred<SelectedThemeState>) {
    // The lambda's arguments are positional and must follow its constructor order exactly;
    // selectedThemeState sits between eventHandlerRegistry and dock there. Fields of the same
    // type, such as defaultShipType and supervisorShipType or userName and dockVersion, would
    // still compile if swapped.
    scope.async(
      block = DesktopDockMainExitCodeShellEnvVariablesClosure(shellEnv)
    ).use(
      DesktopDockStartupLambda(
        shellEnv, localStorageCreationResult, httpClientApi, supervisorShipApiContext, dockModuleLayersStorage, dockPaths, runtimeInfo,
        defaultShipType, productInfo, shutdown, keychain, reportingEnabled, userName, mainFusAllowedStateFlow, trustedPluginState,
        eventHandlerRegistry, selectedThemeState, dock, distributionLayout, anonymizedMachineIdGenerator, fileManager,
        trustManagerDeferred, regionUrlMapper, dockMetadata, apiModuleLayer, regionSettings, machineId, localShipDescriptor,
        dockVersion, supervisorShipType, windowManager, logger, shipScopeDeferred, recentShipsDeferred, localSettings, args,
        normalizedArgs, runMode, workspaceOnly, filesToOpenDeferred, protocolHandler,
      )
    )
  }
}
