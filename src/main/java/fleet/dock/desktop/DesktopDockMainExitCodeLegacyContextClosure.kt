/*
 * Loads a module layer for a module set. It converts the set to a JVM module path, asks
 * DockModuleLayersStorage to load that under the given key, and wraps the result as a
 * JvmFleetModuleLayer.
 */
package fleet.dock.desktop

import fleet.dock.bootstrap.DockModuleLayersStorage
import fleet.modules.api.FleetModuleInfo
import fleet.modules.api.FleetModuleLayer
import fleet.modules.jvm.JvmFleetModuleLayer
import fleet.modules.jvm.JvmFleetModuleLayerLoader

internal class DesktopDockMainExitCodeLegacyContextClosure(private val dockModuleLayersStorage: DockModuleLayersStorage) : (Any, Set<FleetModuleInfo>) -> FleetModuleLayer {
  override fun invoke(key: Any, modulePath: Set<FleetModuleInfo>): FleetModuleLayer {
    val jvmModulePath = JvmFleetModuleLayerLoader.jvmModulePath(modulePath)
    val moduleLayer = dockModuleLayersStorage.load(key, jvmModulePath)
    return JvmFleetModuleLayer(moduleLayer)
  }
}
