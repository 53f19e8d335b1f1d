package fleet.modules.api

import java.nio.file.Path

/** A module jar of a ship bundle. */
data class FleetModuleInfo(val path: Path)

interface FleetModuleLayer {
  fun loadClass(className: String): Class<*>
}

interface FleetModuleLayerLoader {
  fun load(parent: FleetModuleLayer, modules: Set<FleetModuleInfo>): FleetModuleLayer
}
