package fleet.dock.desktop

import fleet.dock.api.ShipId

import noria.windowManagement.api.Window
import noria.windowManagement.api.WindowManager
import noria.windowManagement.extensions.getOrNull
import noria.windowManagement.extensions.windows
import noria.windowManagement.extensions.WindowPropertyKeys

fun getShipFocusTimestamps(windowManager: WindowManager): Map<ShipId, Long> {
  return windowManager.windows.mapNotNull { window ->
    val ownerId = window.get(Window.WritablePropertyKey(WindowPropertyKeys.ownerId))?.getOrNull() ?: return@mapNotNull null
    ShipId(ownerId) to (window.get(Window.ReadonlyPropertyKey(WindowPropertyKeys.focusTimestamp)) ?: 0L)
  }.toMap()
}
