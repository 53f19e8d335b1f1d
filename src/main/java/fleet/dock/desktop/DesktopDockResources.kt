package fleet.dock.desktop

import fleet.dock.bootstrap.FleetBootstrapProperties

import java.nio.file.Path

class DesktopDockResources(private val distributionPath: Path) {
  /**
   * Icon that is set as the app icon for the window manager, for mac this is the 'dock' that appears on the bottom
   * of the screen
   */
  internal val osIntegrationAppIconFile: Path by lazy {
    // Resolved on first access, not at construction.
    distributionPath.resolve("icons").resolve("os-appicon.png")
  }

  internal val skikoLibraryDirectory: Path by lazy {
    // If the property is set, it wins. A relative value resolves against the working directory at
    // first access.
    val systemProperty = FleetBootstrapProperties.fleetProperty("skiko.library.path")
    if (systemProperty != null) {
      Path.of(systemProperty).toAbsolutePath().normalize()
    } else {
      distributionPath.resolve("libs")
    }
  }

}
