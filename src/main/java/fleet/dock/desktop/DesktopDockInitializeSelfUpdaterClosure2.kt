package fleet.dock.desktop

internal object DesktopDockInitializeSelfUpdaterClosure2 : () -> Unit {
  override fun invoke() {
    SparkleApi.instance?.checkForUpdates()
  }
}
