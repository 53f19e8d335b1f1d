/*
 * Builds the coroutine context the dock runs with by chaining context elements with +, so a later
 * element replaces an earlier one of the same key. It awaits dock paths, the local storage result,
 * the keychain, the trusted plugin state, the selected theme and the file manager, so the call
 * returns only once all of them are ready. Proxy settings and the trust manager stay Deferred
 * inside the context.
 */
package fleet.dock.desktop

import fleet.dock.api.DockContextElement
import fleet.dock.api.DockExit
import fleet.dock.api.DockPaths
import fleet.dock.api.KeychainApi
import fleet.dock.api.LocalStorage
import fleet.dock.api.LocalStorageState
import fleet.dock.api.SelectedThemeState
import fleet.dock.api.ShipType
import fleet.dock.api.asContextElement
import fleet.dock.bootstrap.DockProductInfo
import fleet.dock.bootstrap.FleetDistributionLayout
import fleet.dock.connectors.AnonymizedMachineIdGenerator
import fleet.dock.connectors.DefaultShipTypeKey
import fleet.dock.connectors.IsNewUser
import fleet.dock.connectors.ProxySettings
import fleet.dock.connectors.RuntimeInfo
import fleet.dock.connectors.ShipAutoUpdateEnabledKey
import fleet.dock.connectors.SurveyNotificationShownTimestamp
import fleet.dock.connectors.UserName
import fleet.dock.connectors.fus.AiFusAllowedStateFlow
import fleet.dock.connectors.fus.MainFusAllowedStateFlow
import fleet.dock.connectors.fus.ReportingEnabled
import fleet.dock.connectors.isUnderRosetta
import fleet.dock.connectors.region.RegionUrlMapperKey
import fleet.net.HttpClientApi

import javax.net.ssl.TrustManager

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.MutableStateFlow

import noria.windowManagement.api.FileManager
import noria.windowManagement.api.FileManagerCoroutineContextElement
import noria.windowManagement.extensions.EventHandlerRegistryImpl

/**
 * anonymizedMachineIdGenerator is typed to return String?. A (String, String) -> String generator,
 * like the one in this package, still fits, because function types are covariant in their result.
 */
internal class DesktopDockMainExitCodeMergedContextClosure(
  private val dockPaths: Deferred<DockPaths>,
  private val runtimeInfo: Map<String, String>,
  private val defaultShipType: ShipType,
  private val productInfo: DockProductInfo,
  private val proxySettingsDeferred: Deferred<Map<String, String>?>,
  private val httpClient: HttpClientApi,
  private val localStorage: LocalStorage,
  private val localStorageCreationResult: Deferred<LocalStorageCreationResult>,
  private val shutdown: DockExit,
  private val keychain: Deferred<KeychainApi?>,
  private val reportingEnabled: Boolean,
  private val userName: String,
  private val mainFusAllowedStateFlow: MutableStateFlow<Boolean>,
  private val trustedPluginState: Deferred<LocalStorageState>,
  private val eventHandlerRegistry: EventHandlerRegistryImpl,
  private val selectedThemeState: Deferred<SelectedThemeState>,
  private val desktopDock: DesktopDock,
  private val distributionLayout: FleetDistributionLayout,
  private val anonymizedMachineIdGenerator: (machineId: String, salt: String) -> String?,
  private val fileManager: Deferred<FileManager>,
  private val trustManagerDeferred: Deferred<TrustManager>,
  private val regionUrlMapper: suspend (String) -> String,
) : suspend (CoroutineScope) -> CoroutineContext {
  /**
   * Operands run left to right, so the awaits happen one after another. A null keychain adds
   * EmptyCoroutineContext, which adds nothing. IsNewUser takes isLocalStorageCreated from the
   * storage result. Each call makes fresh MutableStateFlow(null) holders for the survey timestamp
   * and the AI FUS flag. mainFusAllowedStateFlow is the caller's instance, so its writes stay
   * shared. initializeSelfUpdater and initializeShellIntegrationFunctions run while the context is
   * built, once per call. The Rosetta check is lazy and runs on first read.
   */
  override suspend fun invoke(scope: CoroutineScope): CoroutineContext = dockPaths.await()
      .asContextElement() +
    DockContextElement(RuntimeInfo, runtimeInfo) +
    DockContextElement(DefaultShipTypeKey, defaultShipType.type) +
    DockContextElement(ShipAutoUpdateEnabledKey, productInfo.shipAutoUpdateEnabled) +
    DockContextElement(ProxySettings, proxySettingsDeferred) +
    httpClient +
    localStorage.asContextElement() +
    DockContextElement(IsNewUser, localStorageCreationResult.await().isLocalStorageCreated) +
    shutdown.asContextElement() +
    (keychain.await()?.asContextElement() ?: EmptyCoroutineContext) +
    DockContextElement(ReportingEnabled, reportingEnabled) +
    DockContextElement(SurveyNotificationShownTimestamp, MutableStateFlow(null)) +
    DockContextElement(UserName, userName) +
    DockContextElement(
      isUnderRosetta,
      lazy(DesktopDockMainExitCodeIsUnderRosettaClosure),
    ) +
    DockContextElement(AiFusAllowedStateFlow, MutableStateFlow(null)) +
    DockContextElement(MainFusAllowedStateFlow, mainFusAllowedStateFlow) +
    trustedPluginState.await() +
    eventHandlerRegistry +
    selectedThemeState.await().asContextElement() +
    desktopDock.initializeSelfUpdater(distributionLayout) +
    desktopDock.initializeShellIntegrationFunctions(distributionLayout) +
    DockContextElement(AnonymizedMachineIdGenerator, anonymizedMachineIdGenerator) +
    FileManagerCoroutineContextElement(fileManager.await()) +
    DockContextElement(fleet.dock.connectors.TrustManager, trustManagerDeferred) +
    DockContextElement(RegionUrlMapperKey, regionUrlMapper)
}
