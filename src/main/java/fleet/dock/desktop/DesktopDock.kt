/*
 * Desktop implementation of the dock bootstrap: main collects Java runtime details, runs the
 * startup closure under coroutine debug probes and ends the process with the exit code it returns.
 * The other methods are helpers. Two build coroutine context elements, one for the self-updater
 * check and one for the Windows shell-extension toggle. One ties a window event registration's
 * lifetime to a coroutine block. The rest set the application icon and run the install or
 * uninstall steps for protocol handlers and the shell extension.
 */
package fleet.dock.desktop

import fleet.dock.api.DockContextElement
import fleet.dock.bootstrap.Dock
import fleet.dock.bootstrap.DockKind
import fleet.dock.bootstrap.DockModuleLayersStorage
import fleet.dock.bootstrap.DockProductInfo
import fleet.dock.bootstrap.DockStartupStatistics
import fleet.dock.bootstrap.FleetDistributionLayout
import fleet.dock.connectors.PostInstallationType
import fleet.dock.connectors.checkForUpdates
import fleet.dock.connectors.shellExtensionEnableDisable
import fleet.dock.desktop.os.ProtocolHandlers
import fleet.dock.desktop.os.ShellExtension
import fleet.dock.desktop.os.ToolboxInstallationMarker
import fleet.dock.impl.Caller
import fleet.dock.impl.RunMode
import fleet.dock.impl.coroutines.withDebugProbes
import fleet.reporting.shared.tracing.span
import fleet.util.Os
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import noria.windowManagement.api.EventHandlerRegistration
import noria.windowManagement.api.WindowManager
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.system.exitProcess

class DesktopDock : Dock {
  override val dockKind: DockKind
    get() = DockKind("Desktop")

  override fun main(
    apiModuleLayer: ModuleLayer,
    dockVersion: String,
    distributionLayout: FleetDistributionLayout,
    productInfo: DockProductInfo,
    startupStatistics: DockStartupStatistics,
    dockModuleLayersStorage: DockModuleLayersStorage,
    args: Array<String>
  ) {
    // The runtime version falls back from java.runtime.version to java.version and then to
    // "unknown". The vendor entry is null when java.vendor is not set.
    val runtimeInfo = mapOf("name" to "Java",
                            "version" to System.getProperty("java.runtime.version", System.getProperty("java.version", "unknown")),
                            "vendor" to System.getProperty("java.vendor"))
    // This timestamp is taken before withDebugProbes runs. It is handed to the closure together
    // with every startup input.
    val beforeDebugProbesSetupMs = System.currentTimeMillis()
    val exitCode = withDebugProbes(DesktopDockMainExitCodeClosure(beforeDebugProbesSetupMs,
                                                                  productInfo,
                                                                  dockVersion,
                                                                  distributionLayout,
                                                                  args,
                                                                  this,
                                                                  runtimeInfo,
                                                                  startupStatistics,
                                                                  dockModuleLayersStorage,
                                                                  apiModuleLayer))
    // exitProcess does not return, so main ends the JVM with the closure's exit code instead of
    // returning normally.
    exitProcess(exitCode)
  }

  /**
   * When Sparkle is both supported and enabled for this layout, SparkleApi.instance is read inside
   * a tracing span, and checkForUpdates is bound to the updater closure. Otherwise the element
   * still carries the checkForUpdates key, but its value is null.
   */
  internal fun initializeSelfUpdater(layout : FleetDistributionLayout) : DockContextElement<() -> Unit> =
    if(SparkleApi.isSupported() && SparkleApi.isEnabled(layout)) {
      span("init SparkleApi") { SparkleApi.instance }
      DockContextElement(checkForUpdates, DesktopDockInitializeSelfUpdaterClosure)
    } else DockContextElement(checkForUpdates, null)

  /**
   * Only Windows gets the shellExtensionEnableDisable element. On any other OS the key is left out
   * of the context entirely rather than set to null.
   */
  internal fun initializeShellIntegrationFunctions(layout : FleetDistributionLayout): CoroutineContext = when {
    Os.INSTANCE.isWindows -> DockContextElement(shellExtensionEnableDisable, { ShellExtension.enableOrDisable(layout) })
    else -> EmptyCoroutineContext
  }

  /**
   * Runs body in a child scope. A null receiver just runs body. A non-null registration is
   * cancelled once body completes, and also when body throws.
   */
  internal suspend fun EventHandlerRegistration?.useOrProceed(body : suspend CoroutineScope.() -> Unit) {
    if (this == null) coroutineScope(body)
    else {
      try {
        coroutineScope(body)
      }
      catch (throwable: Throwable) {
        // Cancelling before the rethrow keeps the handler from outliving a failed body.
        cancel()
        throw throwable
      }
      cancel()
    }
  }

  internal fun setAppDockIcon(windowManager: WindowManager, dockResources: DesktopDockResources) =
    span("setAppDockIcon") { DesktopDockSetAppDockIconClosure(windowManager, dockResources).invoke() }

  internal fun runDockPostInstallationSteps(
    runMode: RunMode.PostInstallation,
    dockResources: DesktopDockResources,
    userHome: Path,
    distributionLayout: FleetDistributionLayout,
    productName: String,
    protocolName: String
  ) {
    // Required writes the Toolbox marker only when Toolbox is the caller, then installs protocol
    // handlers and then the shell extension. Optional does nothing.
    when (runMode.type) {
      PostInstallationType.Required -> {
        if (runMode.caller == Caller.Toolbox) ToolboxInstallationMarker.mark(distributionLayout)
        ProtocolHandlers.install(userHome, dockResources, productName, protocolName)
        ShellExtension.install(distributionLayout)
      }

      PostInstallationType.Optional -> {
      }
    }
  }

  /**
   * Only the shell extension is removed here. Protocol handlers are left in place.
   */
  internal fun runDockPreUninstallationSteps(distributionLayout: FleetDistributionLayout) = ShellExtension.uninstall(distributionLayout)
}
