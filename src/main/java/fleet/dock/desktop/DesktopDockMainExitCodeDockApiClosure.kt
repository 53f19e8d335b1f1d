/*
 * Gathers what withDockApi needs and runs it with an ApiBlock closure. It picks the module layer
 * loader, builds a DockIdentity over local storage, and awaits metadata, paths, the HTTP API and
 * the created storage in turn. It then turns the frontend and workspace layers into authorized
 * layer selectors and extends the merged context with region, identity, API version and machine id
 * elements.
 */
package fleet.dock.desktop

import fleet.bundles.frontendLayers
import fleet.bundles.workspaceLayers
import fleet.dock.api.DockContextElement
import fleet.dock.api.DockExit
import fleet.dock.api.DockPaths
import fleet.dock.api.LocalStorage
import fleet.dock.api.RecentShips
import fleet.dock.api.ShipScope
import fleet.dock.api.ShipType
import fleet.dock.api.asContextElement
import fleet.dock.connectors.LocalSettings
import fleet.dock.connectors.LocalShipDescriptor
import fleet.dock.connectors.region.RegionSettings
import fleet.dock.connectors.region.regionsDockContext
import fleet.dock.connectors.toShipLayerSelector
import fleet.dock.impl.DockIdentity
import fleet.dock.impl.FleetProtocolHandlerImpl
import fleet.dock.impl.RunMode
import fleet.dock.impl.withDockApi
import fleet.dock.metadata.DockMetadata
import fleet.modules.api.FleetModuleLayerLoader
import fleet.modules.jvm.JvmFleetModuleLayer
import fleet.modules.jvm.JvmFleetModuleLayerLoader
import fleet.net.HttpClientApi
import fleet.preferences.isFleetTestMode
import fleet.reporting.shared.tracing.spannedScope
import fleet.util.logging.KLogger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import noria.windowManagement.api.WindowManager
import kotlin.coroutines.CoroutineContext

internal class DesktopDockMainExitCodeDockApiClosure(
  private val localStorage: LocalStorage,
  private val dockMetadata: Deferred<DockMetadata>,
  private val apiModuleLayer: ModuleLayer,
  private val dockPaths: Deferred<DockPaths>,
  private val httpClientApi: Deferred<HttpClientApi>,
  private val localStorageCreationResult: Deferred<LocalStorageCreationResult>,
  private val mergedContext: CoroutineContext,
  private val regionSettings: RegionSettings,
  private val machineId: Deferred<String>,
  private val localShipDescriptor: LocalShipDescriptor,
  private val dockVersion: String,
  private val supervisorShipType: ShipType,
  private val windowManager: Deferred<WindowManager?>,
  private val logger: KLogger,
  private val shipScopeDeferred: CompletableDeferred<ShipScope>,
  private val recentShipsDeferred: CompletableDeferred<RecentShips>,
  private val shutdown: DockExit,
  private val reportingEnabled: Boolean,
  private val anonymizedMachineIdGenerator: (String, String) -> String,
  private val regionUrlMapper: suspend (String) -> String,
  private val localSettings: Deferred<LocalSettings>,
  private val args: Array<String>,
  private val normalizedArgs: Deferred<Array<String>>,
  private val runMode: RunMode,
  private val workspaceOnly: Boolean,
  private val filesToOpenDeferred: CompletableDeferred<List<String>>,
  private val protocolHandler: Deferred<FleetProtocolHandlerImpl>,
  private val defaultShipType: ShipType,
  private val httpClient: HttpClientApi,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Test mode uses the shared test loader; otherwise a production loader is created. The choice
    // runs inside a tracing span named moduleLayerLoader.
    val moduleLayerLoader: FleetModuleLayerLoader = spannedScope("moduleLayerLoader") {
      if (isFleetTestMode()) JvmFleetModuleLayerLoader.test else JvmFleetModuleLayerLoader.production()
    }
    val dockIdentity = DockIdentity(localStorage)
    // The metadata closure gives a null apiVersion when product-info.properties is missing or
    // lacks the key. "dummy" is then used, both for withDockApi and for the dockApiVersion context
    // element.
    val apiVersion = dockMetadata.await().apiVersion ?: "dummy"
    val jvmModuleLayer = JvmFleetModuleLayer(apiModuleLayer)
    val fullPaths = dockPaths.await()
    val httpApi = httpClientApi.await()
    // Two storages are in play: DockIdentity wraps the constructor's localStorage, while
    // withDockApi gets the one from localStorageCreationResult.
    val apiStrictLocalStorage = localStorageCreationResult.await().localStorage
    // toSet drops a selector that appears in both the frontend and the workspace lists.
    val extraLayersAuthorizations = (frontendLayers + workspaceLayers).map { it.toShipLayerSelector() }.toSet()
    // With CoroutineContext +, a later element replaces an earlier one of the same key, so these
    // additions override matching entries in mergedContext. The machine id goes in as its
    // Deferred, so building this context does not wait for it.
    val extendedUiContextPart = mergedContext + regionsDockContext(regionSettings) + dockIdentity.asContextElement() + DockContextElement(fleet.dock.connectors.dockApiVersion, apiVersion) + DockContextElement(fleet.dock.connectors.machineId, machineId)
    // Only constructed here; withDockApi decides when to invoke it with a scope, ship scope and
    // recent ships.
    val apiBlock = DesktopDockMainExitCodeApiBlockClosure(
      localShipDescriptor,
      localStorageCreationResult,
      windowManager,
      logger,
      shipScopeDeferred,
      recentShipsDeferred,
      shutdown,
      httpClientApi,
      reportingEnabled,
      anonymizedMachineIdGenerator,
      regionUrlMapper,
      dockVersion,
      dockPaths,
      localSettings,
      args,
      normalizedArgs,
      runMode,
      workspaceOnly,
      supervisorShipType,
      filesToOpenDeferred,
      protocolHandler,
      defaultShipType,
      localStorage,
      httpClient,
    )
    withDockApi(
      localShipDescriptor = localShipDescriptor,
      jvmModuleLayer = jvmModuleLayer,
      fullPaths = fullPaths,
      httpApi = httpApi,
      apiStrictLocalStorage = apiStrictLocalStorage,
      dockVersion = dockVersion,
      apiVersion = apiVersion,
      machineId = machineId,
      extraLayersAuthorizations = extraLayersAuthorizations,
      supervisorShipType = supervisorShipType,
      moduleLayerLoader = moduleLayerLoader,
      uiContextPart = extendedUiContextPart,
      apiBlock = apiBlock
    )
  }
}
