/*
 * Writes the current time into a marker file at the path the layout's getInstalledViaToolboxPath
 * reports, creating parent folders. Nothing is written when that path is null, and an existing
 * marker is overwritten.
 */
package fleet.dock.desktop.os

import fleet.dock.bootstrap.FleetDistributionLayout
import fleet.dock.impl.getInstalledViaToolboxPath
import fleet.util.logging.KLoggers
import java.nio.file.Files
import java.time.Instant

/** Marks the distribution as installed by Toolbox. */
object ToolboxInstallationMarker {
  private val logger = KLoggers.logger(ToolboxInstallationMarker::class)

  fun mark(layout: FleetDistributionLayout) {
    val marker = layout.getInstalledViaToolboxPath() ?: return
    Files.createDirectories(marker.parent)
    Files.writeString(marker, Instant.now().toString())
    logger.info { "Marked as installed via Toolbox: $marker" }
  }
}
