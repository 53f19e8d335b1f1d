package fleet.dock.desktop

import fleet.dock.bootstrap.DockModuleLayersStorage
import fleet.modules.api.FleetModuleInfo
import fleet.modules.api.FleetModuleLayer
import fleet.modules.jvm.JvmFleetModuleLayer
import fleet.modules.jvm.JvmFleetModuleLayerLoader

internal class DesktopDockMainExitCodeLegacyContextClosure1x1x6x1x1x2x1x2x2x2x2x2x3x2x2x2x3x2x1x1x2x2x2x4x1x1x1x2x2x2x2x1(private val dockModuleLayersStorage: DockModuleLayersStorage) : (Any, Set<FleetModuleInfo>) -> FleetModuleLayer {
  override fun invoke(key: Any, modulePath: Set<FleetModuleInfo>): FleetModuleLayer {
    val jvmModulePath = JvmFleetModuleLayerLoader.jvmModulePath(modulePath)
    val moduleLayer = dockModuleLayersStorage.load(key, jvmModulePath)
    return JvmFleetModuleLayer(moduleLayer)
  }
}
