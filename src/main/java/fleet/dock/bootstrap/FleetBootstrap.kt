/*
 * Starts the program: sets logging and rendering properties, loads product-info.properties from
 * the home folder, records startup timings, then calls DesktopDock.main on the calling thread.
 */
package fleet.dock.bootstrap

import fleet.dock.desktop.DesktopDock
import fleet.dock.impl.DockLogManager
import java.lang.management.ManagementFactory
import java.nio.file.Files
import java.nio.file.Path
import java.util.Properties

/** The program's start: reads the distribution and hands over to the desktop dock. */
object FleetBootstrap {
  @JvmStatic
  fun main(args: Array<String>) {
    val bootstrapStartMs = System.currentTimeMillis()
    // Set before anything initializes java.util.logging, since the LogManager class is chosen once
    // at that point.
    System.setProperty("java.util.logging.manager", DockLogManager::class.java.name)
    System.setProperty("slf4j.internal.verbosity", "ERROR")
    // fleet.home wins; otherwise "dist" relative to the working directory, made absolute.
    val home = Path.of(System.getProperty("fleet.home") ?: "dist").toAbsolutePath().normalize()
    val properties = Properties().apply {
      Files.newBufferedReader(home.resolve("product-info.properties")).use { load(it) }
    }
    // Sets the render mode only when none was passed in.
    if (System.getProperty("noria.render.mode") == null) System.setProperty("noria.render.mode", "skiko")
    val productInfo = DockProductInfo(properties)
    // Bootstrap end is taken here, just before the dock starts.
    val startupStatistics = DockStartupStatistics(ManagementFactory.getRuntimeMXBean().startTime, bootstrapStartMs, System.currentTimeMillis())
    DesktopDock().main(ModuleLayer.boot(), productInfo.version(), FleetDistributionLayout(home), productInfo, startupStatistics, DockModuleLayersStorage(), args)
  }
}
