/*
 * Sets the window manager's dock icon to the distribution's app icon file, but only for some
 * combinations of platform and launch mode.
 */
package fleet.dock.desktop

import fleet.preferences.FleetFromSourcesPaths
import fleet.util.Os

import noria.windowManagement.api.WindowManager
import noria.windowManagement.extensions.setDockIconPath

internal class DesktopDockSetAppDockIconClosure(
 private val windowManager: WindowManager,
 private val dockResources: DesktopDockResources,
) : () -> Unit {
  override fun invoke() {
    // When running from sources, every OS except Linux gets the icon; otherwise only macOS does.
    if (FleetFromSourcesPaths.isRunningFromSources && !Os.INSTANCE.isLinux) {
      windowManager.setDockIconPath(dockResources.osIntegrationAppIconFile.toString())
    }
    else if (!FleetFromSourcesPaths.isRunningFromSources && Os.INSTANCE.isMac) {
      windowManager.setDockIconPath(dockResources.osIntegrationAppIconFile.toString())
    }
  }
}
