/*
 * Names the dock's shared context keys, path keys, launch-problem codes and ship identifiers, and
 * adds helpers for ship parameters and local settings. Keys compare by name, so code on either
 * side of a module boundary reaches the same context value by building a key with the same string.
 * Start reasons and arguments travel as plain string entries of TransientShipParameters.
 */
package fleet.dock.connectors

import fleet.bundles.LayerSelector
import fleet.dock.api.DockContextKey
import fleet.dock.api.DockPaths
import fleet.dock.api.LocalStorageKey
import fleet.dock.api.ShipId
import fleet.dock.api.ShipLayerSelector
import fleet.dock.api.ShipType
import fleet.dock.api.TransientShipParameters
import fleet.modules.api.FleetModuleInfo
import fleet.modules.api.FleetModuleLayer
import java.nio.file.Files
import java.nio.file.Path
import java.util.Properties
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.MutableStateFlow

val checkForUpdates: DockContextKey<() -> Unit> = DockContextKey("checkForUpdates")
val shellExtensionEnableDisable: DockContextKey<() -> Unit> = DockContextKey("shellExtensionEnableDisable")
val supervisorShipTypeKey: DockContextKey<String> = DockContextKey("supervisorShipType")
val dockModuleLayerLoaderKey: DockContextKey<(Any, Set<FleetModuleInfo>) -> FleetModuleLayer> = DockContextKey("dockModuleLayerLoader")
val RuntimeInfo: DockContextKey<Map<String, String>> = DockContextKey("RuntimeInfo")
val DefaultShipTypeKey: DockContextKey<String> = DockContextKey("DefaultShipType")
val ShipAutoUpdateEnabledKey: DockContextKey<Boolean> = DockContextKey("ShipAutoUpdateEnabled")
val ProxySettings: DockContextKey<Deferred<Map<String, String>?>> = DockContextKey("ProxySettings")
val IsNewUser: DockContextKey<Boolean> = DockContextKey("IsNewUser")
val SurveyNotificationShownTimestamp: DockContextKey<MutableStateFlow<Long?>> = DockContextKey("SurveyNotificationShownTimestamp")
val UserName: DockContextKey<String> = DockContextKey("UserName")
val isUnderRosetta: DockContextKey<Lazy<Boolean>> = DockContextKey("isUnderRosetta")
val AnonymizedMachineIdGenerator: DockContextKey<(String, String) -> String?> = DockContextKey("AnonymizedMachineIdGenerator")
val TrustManager: DockContextKey<Deferred<javax.net.ssl.TrustManager>> = DockContextKey("TrustManager")
val dockApiVersion: DockContextKey<String> = DockContextKey("dockApiVersion")
val machineId: DockContextKey<Deferred<String>> = DockContextKey("machineId")

/**
 * The file-backed storage keeps this under the property name "trusted-plugins.0".
 */
val trustedPluginsStateKey: LocalStorageKey = LocalStorageKey("trusted-plugins", "0")

object CommonDockPathKeys {
  const val cachesPath: String = "caches"
  const val configPath: String = "config"
  const val distributionPath: String = "distribution"
}

object DockPathKeys {
  const val heapDumpPath: String = "heapDump"
}

object LaunchShipProblems {
  const val unverified: String = "unverified"
  const val expired: String = "expired"
  const val incompatible: String = "incompatible"
}

object LifecycleReports {
  enum class AppType { Desktop }
}

enum class PostInstallationType { Required, Optional }

val supervisorShipId: ShipId = ShipId("supervisor")

data class LocalWorkspaceParams(val files: List<String>) {
  enum class ShipStartReason { Restore, OpenUrl, OpenFiles }

  companion object {
    val type: ShipType = ShipType("workspace")
  }
}

fun TransientShipParameters.Companion.empty(): TransientShipParameters = TransientShipParameters(emptyMap())

/**
 * Map plus replaces an earlier startReason, so the last call wins; Restore is stored as the string
 * "Restore".
 */
fun TransientShipParameters.withStartReason(reason: LocalWorkspaceParams.ShipStartReason): TransientShipParameters =
  copy(parameters = parameters + ("startReason" to reason.name))

/**
 * Arguments are joined by newlines, so ["a", "b"] becomes "a\nb" under "args", replacing any
 * earlier value.
 */
fun TransientShipParameters.withArgs(args: List<String>): TransientShipParameters =
  copy(parameters = parameters + ("args" to args.joinToString("\n")))

fun LayerSelector.toShipLayerSelector(): ShipLayerSelector = ShipLayerSelector(name)

/** The user's `settings.properties` in the config folder. */
class LocalSettings(val values: Map<String, String>)

/**
 * Fails with IllegalArgumentException when no config path is known; a missing settings.properties
 * gives empty settings instead of an error.
 */
fun DockPaths.readLocalSettings(): LocalSettings {
  val file = Path.of(requireNotNull(getPath(CommonDockPathKeys.configPath))).resolve("settings.properties")
  if (!Files.exists(file)) return LocalSettings(emptyMap())
  val properties = Properties().apply { Files.newBufferedReader(file).use { load(it) } }
  // Copies only the string-named properties into a plain map.
  return LocalSettings(properties.stringPropertyNames().associateWith { properties.getProperty(it) })
}
