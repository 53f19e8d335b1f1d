/*
 * Asks Sparkle, when an instance exists, to check for updates.
 */
package fleet.dock.desktop

internal object DesktopDockInitializeSelfUpdaterClosure : () -> Unit {
  override fun invoke() {
    SparkleApi.instance?.checkForUpdates()
  }
}
