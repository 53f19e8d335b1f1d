/*
 * Runs the dock's startup body once its prerequisites are ready. It waits for local storage and
 * the HTTP client, then builds a legacy coroutine context that holds the module layer loader and
 * the supervisor ship API context. Next it builds a merged context from the startup dependencies
 * and runs the dock API closure inside the legacy context. The class implements a suspend function
 * type, so callers invoke an instance directly with a scope and a deferred of proxy settings. Most
 * constructor values are forwarded untouched; the class itself only fixes the order of awaits and
 * context building.
 */
package fleet.dock.desktop

import fleet.dock.api.DockContextElement
import fleet.dock.api.DockExit
import fleet.dock.api.DockPaths
import fleet.dock.api.KeychainApi
import fleet.dock.api.LocalStorage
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
import fleet.dock.connectors.dockModuleLayerLoaderKey
import fleet.dock.connectors.region.RegionSettings
import fleet.dock.impl.FleetProtocolHandlerImpl
import fleet.dock.impl.RunMode
import fleet.dock.metadata.DockMetadata
import fleet.net.HttpClientApi
import fleet.reporting.shared.tracing.spannedScope
import fleet.util.logging.KLogger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import noria.windowManagement.api.FileManager
import noria.windowManagement.api.WindowManager
import noria.windowManagement.extensions.EventHandlerRegistryImpl
import javax.net.ssl.TrustManager
import kotlin.coroutines.CoroutineContext

/**
 * Many fields are Deferreds, so they may still be completing when invoke starts. Apart from the
 * two awaited in invoke, they are passed on to the closures unresolved. The CompletableDeferred
 * fields for ship scope, recent ships and files to open go only to the dock API closure.
 */
internal class StartupUseBodyLambda(
  val localStorageCreationResult: Deferred<LocalStorageCreationResult>,
  val httpClientApi: Deferred<HttpClientApi>,
  val supervisorShipApiContext: CoroutineContext,
  val dockModuleLayersStorage: DockModuleLayersStorage,
  val dockPaths: Deferred<DockPaths>,
  val runtimeInfo: Map<String, String>,
  val defaultShipType: ShipType,
  val productInfo: DockProductInfo,
  val shutdown: DockExit,
  val keychain: Deferred<KeychainApi>,
  val reportingEnabled: Boolean,
  val userName: String,
  val mainFusAllowedStateFlow: MutableStateFlow<Boolean>,
  val trustedPluginState: Deferred<LocalStorageState>,
  val eventHandlerRegistry: EventHandlerRegistryImpl,
  val selectedThemeState: Deferred<SelectedThemeState>,
  val desktopDock: DesktopDock,
  val distributionLayout: FleetDistributionLayout,
  val anonymizedMachineIdGenerator: (String, String) -> String,
  val fileManager: Deferred<FileManager>,
  val trustManagerDeferred: Deferred<TrustManager>,
  val regionUrlMapper: suspend (String) -> String,
  val dockMetadata: Deferred<DockMetadata>,
  val apiModuleLayer: ModuleLayer,
  val regionSettings: RegionSettings,
  val machineId: Deferred<String>,
  val localShipDescriptor: LocalShipDescriptor,
  val dockVersion: String,
  val supervisorShipType: ShipType,
  val windowManager: Deferred<WindowManager?>,
  val logger: KLogger,
  val shipScopeDeferred: CompletableDeferred<ShipScope>,
  val recentShipsDeferred: CompletableDeferred<RecentShips>,
  val localSettings: Deferred<LocalSettings>,
  val args: Array<String>,
  val normalizedArgs: Deferred<Array<String>>,
  val runMode: RunMode,
  val workspaceOnly: Boolean,
  val filesToOpenDeferred: CompletableDeferred<List<String>>,
  val protocolHandler: Deferred<FleetProtocolHandlerImpl>,
) : suspend (CoroutineScope, Deferred<Map<String, String>>) -> Unit {
  override suspend operator fun invoke(scope: CoroutineScope, proxySettingsDeferred: Deferred<Map<String, String>>) {
    // Suspends until local storage creation finishes. If that deferred failed, await rethrows and
    // no context is built. Both closures receive this resolved storage and also the original
    // result deferred.
    val localStorage: LocalStorage = localStorageCreationResult.await().localStorage
    // The client is resolved before either closure is built, so both receive a ready instance. The
    // dock API closure also receives the deferred itself.
    val httpClient: HttpClientApi = httpClientApi.await()
    // Module layer loader element combined with the supervisor ship API context
    val legacyContext: CoroutineContext = DockContextElement(dockModuleLayerLoaderKey,
        DesktopDockMainExitCodeLegacyContextClosure(dockModuleLayersStorage)).plus(supervisorShipApiContext)
    // Evaluated in the caller's context before withContext switches, so building it does not run
    // under the legacy elements. Proxy settings are still passed as an unresolved deferred.
    val mergedContext: CoroutineContext = spannedScope("mergedContext",
        block = DesktopDockMainExitCodeMergedContextClosure(dockPaths, runtimeInfo, defaultShipType, productInfo, proxySettingsDeferred, httpClient, localStorage, localStorageCreationResult, shutdown, keychain, reportingEnabled, userName, mainFusAllowedStateFlow, trustedPluginState, eventHandlerRegistry, selectedThemeState, desktopDock, distributionLayout, anonymizedMachineIdGenerator, fileManager, trustManagerDeferred, regionUrlMapper))
    // withContext suspends until the dock API closure returns, so invoke finishes only when that
    // body does, and its exceptions reach the caller. The merged context is handed to the closure
    // as a value rather than installed here.
    withContext(legacyContext,
        DesktopDockMainExitCodeDockApiClosure(localStorage, dockMetadata, apiModuleLayer, dockPaths, httpClientApi, localStorageCreationResult, mergedContext, regionSettings, machineId, localShipDescriptor, dockVersion, supervisorShipType, windowManager, logger, shipScopeDeferred, recentShipsDeferred, shutdown, reportingEnabled, anonymizedMachineIdGenerator, regionUrlMapper, localSettings, args, normalizedArgs, runMode, workspaceOnly, filesToOpenDeferred, protocolHandler, defaultShipType, httpClient))
  }
}
