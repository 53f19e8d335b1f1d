/*
 * Runs the desktop dock's main path once debug probes are ready and yields the process exit code.
 * It resolves the user home and the logs and config paths, then sets up logging and logs startup
 * facts. It runs install or uninstall steps chosen from the arguments, then hands all gathered
 * state, including two synthetic timing spans, to DesktopDockMainExitCodeRunBlockingClosure inside
 * runBlocking. A throwable from that path shows an error and ends the process.
 */
package fleet.dock.desktop

import fleet.dock.bootstrap.DockModuleLayersStorage
import fleet.dock.bootstrap.DockProductInfo
import fleet.dock.bootstrap.DockStartupStatistics
import fleet.dock.bootstrap.FleetDistributionLayout
import fleet.dock.bootstrap.UserHome
import fleet.dock.impl.RunMode
import fleet.dock.impl.getConfigDirectoryPath
import fleet.dock.impl.getLogsDirectoryPath
import fleet.dock.impl.withLogging
import fleet.dock.impl.coroutines.FleetDebugProbes
import fleet.reporting.opentelemetry.SyntheticSpanInfo
import fleet.util.Os

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.runBlocking

import kotlin.system.exitProcess

internal class DesktopDockMainExitCodeClosure(
  private val beforeDebugProbesSetupMs: Long,
  private val productInfo: DockProductInfo,
  private val dockVersion: String,
  private val distributionLayout: FleetDistributionLayout,
  private val args: Array<String>,
  private val dock: DesktopDock,
  private val runtimeInfo: Map<String, String>,
  private val startupStatistics: DockStartupStatistics,
  private val dockModuleLayersStorage: DockModuleLayersStorage,
  private val apiModuleLayer: ModuleLayer,
) : (FleetDebugProbes) -> Int {
  override fun invoke(debugProbes: FleetDebugProbes): Int {
    // The setupDebugProbes span runs from beforeDebugProbesSetupMs, captured by the caller, up to
    // now.
    val setupDebugProbesSpan = SyntheticSpanInfo("setupDebugProbes", beforeDebugProbesSetupMs, System.currentTimeMillis())
    // User home and both paths are resolved before the try, so a failure here does not go through
    // showDockErrorAndWait.
    val userHome = UserHome.getUserHome()!!
    val logsPath = getLogsDirectoryPath(userHome, productInfo.productName())
    val configPath = getConfigDirectoryPath(userHome, productInfo.productName())
    try {

      val beforeLoggingSetupMs = System.currentTimeMillis()
      return withLogging(configPath, logsPath, productInfo.productName().lowercase()) { logger ->
        val setupLoggingSpan = SyntheticSpanInfo("setupLogging", beforeLoggingSetupMs, System.currentTimeMillis())
        if (logger.isInfoEnabled) logger.info("🚀🚀🚀 ${productInfo.productName()} $dockVersion take off 🚀🚀🚀")
        if (logger.isInfoEnabled) logger.info("Starting Launcher with command line arguments: ${args.joinToString(prefix = "[", postfix = "]")} under ${Os.INSTANCE.name}-${Os.INSTANCE.arch}")
        if (logger.isInfoEnabled) logger.info("Java Runtime: ${runtimeInfo["vendor"]} ${runtimeInfo["version"]} (pid: ${ProcessHandle.current().pid()})")
        if (logger.isInfoEnabled) logger.info("OS: ${Os.INSTANCE.name} ${Os.INSTANCE.version}")
        if (logger.isInfoEnabled)
          // Example: jvmStart 1000, bootstrapStart 1300 and bootstrapEnd 1800 log BOOTSTRAP: 800ms
          // [own=500ms, jvm=300ms], splitting the total into JVM startup and the bootstrap's own
          // work.
          logger.info("BOOTSTRAP: ${startupStatistics.bootstrapEndTimeMs() - startupStatistics.jvmStartTimeMs()}ms [own=${startupStatistics.bootstrapEndTimeMs() - startupStatistics.bootstrapStartTimeMs()}ms, jvm=${startupStatistics.bootstrapStartTimeMs() - startupStatistics.jvmStartTimeMs()}ms]")
        val dockResources = DesktopDockResources(distributionLayout.appDirectory()!!)

        // Post-installation and pre-uninstallation switch rendering to headless before running
        // their steps; every mode, Default included, still goes on into runBlocking below with
        // runMode.
        val runMode = RunMode.parseFrom(args)
        when (runMode) {
          is RunMode.PostInstallation -> {
            System.setProperty("noria.render.mode", "headless")
            dock.runDockPostInstallationSteps(runMode, dockResources, userHome, distributionLayout, productInfo.productName(), productInfo.protocolName())
          }
          RunMode.PreUninstallation -> {
            System.setProperty("noria.render.mode", "headless")
            dock.runDockPreUninstallationSteps(distributionLayout)
          }
          RunMode.Default -> {}
        }

        val beforeRunBlockingMs = System.currentTimeMillis()
        // The closure gets both spans, its own start time and the run mode; runBlocking's result
        // is this lambda's last value, which withLogging receives.
        runBlocking(CoroutineName("DesktopDock"), DesktopDockMainExitCodeRunBlockingClosure(beforeRunBlockingMs, logsPath, debugProbes, startupStatistics, setupDebugProbesSpan, setupLoggingSpan, runtimeInfo, dockVersion, args, logger, runMode, distributionLayout, productInfo, dockResources, userHome, dock, dockModuleLayersStorage, apiModuleLayer))
      }
    }
    catch (throwable: Throwable) {
      // A throwable from logging setup or the run is shown with the dock version, and then the
      // process exits with status 127 instead of returning a code.
      showDockErrorAndWait(dockVersion, throwable)
      exitProcess(127)
    }
  }
}
