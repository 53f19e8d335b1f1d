/*
 * Exposes a native auto-update library that is loaded only on macOS through a lazily created
 * singleton, and decides whether auto-update should run. On first access, the instance loads the
 * dylib from the jni.library.path directory and calls init before returning. isEnabled checks, in
 * order, whether Fleet runs from sources, whether it was installed via Toolbox, and then an opt-in
 * property.
 */
package fleet.dock.desktop

import fleet.dock.bootstrap.FleetDistributionLayout
import fleet.dock.impl.getInstalledViaToolboxPath
import fleet.preferences.FleetFromSourcesPaths
import fleet.util.Os
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers

import kotlin.io.path.exists

class SparkleApi private constructor() {

  internal external fun init()
  external fun checkForUpdates()

  companion object {

    private val log: KLogger = KLoggers.logger(SparkleApi::class)

    // On any OS other than macOS, the lazy value is null and no library is loaded.
    val instance: SparkleApi? by lazy {
      val libPath = System.getProperty("jni.library.path")
      when (Os.INSTANCE.type) {
        Os.Type.MacOS -> {
          val name = "libsparkle_fleet.dylib"
          System.load("$libPath/$name")
          // init runs before the instance is returned, so checkForUpdates is never reached on an
          // uninitialized native side.
          SparkleApi().apply {
            init()
          }
        }
        else -> null
      }
    }

    fun isSupported(): Boolean = Os.INSTANCE.isMac

    fun isEnabled(layout: FleetDistributionLayout): Boolean {
      // The sources and Toolbox checks come first, so fleet.sparkle.enabled=true cannot turn
      // updates on in those cases.
      return when {
        FleetFromSourcesPaths.isRunningFromSources -> {
          log.debug { "Dock auto-update disabled: Fleet is running from sources" }
          false
        }
        isInstalledViaToolbox(layout) -> {
          log.debug { "Dock auto-update disabled: Fleet was installed via Toolbox" }
          false
        }
        System.getProperty("fleet.sparkle.enabled") == "true" -> {
          log.debug { "Dock auto-update enabled: System property `fleet.sparkle.enabled=true`" }
          true
        }
        else -> {
          log.debug { "Dock auto-update disabled: System property `fleet.sparkle.enabled` is missing or `false`" }
          false
        }
      }
    }

    private fun isInstalledViaToolbox(layout: FleetDistributionLayout): Boolean {
      // A missing Toolbox path, or one absent on disk, counts as not installed via Toolbox.
      return layout.getInstalledViaToolboxPath()?.exists() ?: false
    }
  }

}
