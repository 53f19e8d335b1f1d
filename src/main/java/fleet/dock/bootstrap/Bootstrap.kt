/*
 * Models what the bootstrap hands to a dock: product properties, startup timings, the
 * distribution's folders and a cache of JVM module layers. A Dock receives all of them in one main
 * call. Paths hang off the distribution home, and the installation and extensions folders exist
 * only in distribution mode.
 */
package fleet.dock.bootstrap

import fleet.preferences.isFleetDistributionMode
import java.nio.file.Path
import java.util.Properties
import java.util.concurrent.ConcurrentHashMap
import java.lang.module.ModuleFinder

data class DockKind(val name: String)

interface Dock {
  val dockKind: DockKind

  fun main(
    apiModuleLayer: ModuleLayer,
    dockVersion: String,
    distributionLayout: FleetDistributionLayout,
    productInfo: DockProductInfo,
    startupStatistics: DockStartupStatistics,
    dockModuleLayersStorage: DockModuleLayersStorage,
    args: Array<String>
  )
}

/** The distribution's `product-info.properties`. */
class DockProductInfo(private val properties: Properties) {
  fun productName(): String = properties.getProperty("productName")
  fun protocolName(): String = properties.getProperty("protocolName")
  fun version(): String = properties.getProperty("version")
  fun defaultShipType(): String? = properties.getProperty("defaultShipType")
  fun defaultThemeId(): String = properties.getProperty("defaultThemeId")
  /**
   * True only when the property is "true" in any letter case; a missing key gives false.
   */
  val shipAutoUpdateEnabled: Boolean get() = properties.getProperty("shipAutoUpdateEnabled").toBoolean()
}

class DockStartupStatistics(private val jvmStartTimeMs: Long, private val bootstrapStartTimeMs: Long, private val bootstrapEndTimeMs: Long) {
  fun jvmStartTimeMs(): Long = jvmStartTimeMs
  fun bootstrapStartTimeMs(): Long = bootstrapStartTimeMs
  fun bootstrapEndTimeMs(): Long = bootstrapEndTimeMs
}

/** The folders of the distribution the dock runs from. */
class FleetDistributionLayout(private val home: Path) {
  fun appDirectory(): Path? = home
  fun printenvFile(): Path = home.resolve("bin").resolve("printenv")
  fun librariesDirectory(): Path = home.resolve("libs")
  /**
   * Null unless fleet.distribution.mode is "true", which also makes extensionsDirectory null.
   */
  fun installationDirectory(): Path? = home.takeIf { isFleetDistributionMode() }
  fun extensionsDirectory(): Path? = installationDirectory()?.resolve("extensions")
}

/** Caches the module layers defined from module paths, by key. */
class DockModuleLayersStorage {
  private val layers = ConcurrentHashMap<Any, ModuleLayer>()

  /**
   * computeIfAbsent defines the layer once per key; later calls with the same key return the
   * cached layer and ignore jvmModulePath.
   */
  fun load(key: Any, jvmModulePath: List<Path>): ModuleLayer = layers.computeIfAbsent(key) {
    val boot = ModuleLayer.boot()
    val finder = ModuleFinder.of(*jvmModulePath.toTypedArray())
    // Every module found on the path is a root, resolved against the boot layer with an empty
    // after-finder.
    val configuration = boot.configuration().resolve(finder, ModuleFinder.of(), finder.findAll().map { it.descriptor().name() })
    // All the new modules share one class loader whose parent is this class's loader.
    boot.defineModulesWithOneLoader(configuration, DockModuleLayersStorage::class.java.classLoader)
  }
}

object FleetBootstrapProperties {
  fun fleetProperty(name: String): String? = System.getProperty("fleet.$name")
}

object UserHome {
  fun getUserHome(): Path? = System.getProperty("user.home")?.let { Path.of(it) }
}
