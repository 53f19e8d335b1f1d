/*
 * Wraps JVM module layers for loading ship classes and offers two loaders: one defines a new layer
 * from module jars on top of a parent layer, the other returns the parent unchanged for tests.
 */
package fleet.modules.jvm

import fleet.modules.api.FleetModuleInfo
import fleet.modules.api.FleetModuleLayer
import fleet.modules.api.FleetModuleLayerLoader
import java.lang.module.ModuleFinder
import java.nio.file.Path

class JvmFleetModuleLayer(val moduleLayer: ModuleLayer) : FleetModuleLayer {
  override fun loadClass(className: String): Class<*> {
    // Picks the loader of the first module whose packages contain the class's package, e.g. "a.b"
    // for "a.b.C"; modules without a class loader are skipped, and this class's loader is the
    // fallback.
    val loader = moduleLayer.modules().firstNotNullOfOrNull { module ->
      module.classLoader?.takeIf { className.substringBeforeLast('.') in module.packages }
    } ?: JvmFleetModuleLayer::class.java.classLoader
    // The class is initialized as it loads.
    return Class.forName(className, true, loader)
  }
}

abstract class JvmFleetModuleLayerLoader : FleetModuleLayerLoader {
  companion object {
    /** Defines a module layer from the module jars; with none, the parent layer itself. */
    fun production(): FleetModuleLayerLoader = object : JvmFleetModuleLayerLoader() {
      override fun load(parent: FleetModuleLayer, modules: Set<FleetModuleInfo>): FleetModuleLayer {
        // The parent must be a JvmFleetModuleLayer even when modules is empty, since the cast runs
        // first.
        val parentLayer = (parent as JvmFleetModuleLayer).moduleLayer
        if (modules.isEmpty()) return parent
        val finder = ModuleFinder.of(*jvmModulePath(modules).toTypedArray())
        val configuration = parentLayer.configuration().resolve(finder, ModuleFinder.of(), finder.findAll().map { it.descriptor().name() })
        // Every new module is a root and all of them share one class loader whose parent is this
        // class's loader.
        return JvmFleetModuleLayer(parentLayer.defineModulesWithOneLoader(configuration, JvmFleetModuleLayer::class.java.classLoader))
      }
    }

    /** Tests load ships from the parent layer. */
    val test: FleetModuleLayerLoader = object : JvmFleetModuleLayerLoader() {
      override fun load(parent: FleetModuleLayer, modules: Set<FleetModuleInfo>): FleetModuleLayer = parent
    }

    fun jvmModulePath(modules: Set<FleetModuleInfo>): List<Path> = modules.map { it.path }
  }
}
