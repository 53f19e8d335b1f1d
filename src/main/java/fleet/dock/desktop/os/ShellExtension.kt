/*
 * Registers, unregisters and toggles a Windows shell extension by loading a native library through
 * JNA and calling its exported functions. Install and uninstall act only on Windows and do nothing
 * on other systems, while enableOrDisable calls the library without checking the system type. Each
 * call loads the library afresh and passes it paths taken from the distribution layout. Native
 * failures return HRESULT codes, which are logged with their system message text rather than
 * thrown.
 */
package fleet.dock.desktop.os

import com.sun.jna.Native
import com.sun.jna.platform.win32.COM.COMUtils
import com.sun.jna.platform.win32.Kernel32Util
import com.sun.jna.platform.win32.WinNT.HRESULT
import fleet.dock.bootstrap.FleetDistributionLayout
import fleet.util.Os
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers

object ShellExtension {
  private val logger: KLogger = KLoggers.logger(ShellExtension::class)

  fun install(distributionLayout: FleetDistributionLayout) {
    when (Os.INSTANCE.type) {
      Os.Type.Windows -> registerWindowsShellExtension(distributionLayout)
      else -> {}
    }
  }

  fun uninstall(distributionLayout: FleetDistributionLayout) {
    when (Os.INSTANCE.type) {
      Os.Type.Windows -> unregisterWindowsShellExtension(distributionLayout)
      else -> {}
    }
  }

  fun enableOrDisable(distributionLayout: FleetDistributionLayout) {
    val winShellExtLibrary = loadWinShellExtLibrary(distributionLayout)

    // Takes no arguments, so the native function alone decides which state results.
    val result: HRESULT = winShellExtLibrary.toggleFleetShellExtensionEnabled()

    if (COMUtils.FAILED(result)) {
      if (logger.isErrorEnabled) {
        logger.error("Failed to toggle Fleet Windows Shell Extension enabled state: ${Kernel32Util.formatMessage(result)}")
      }
    }
  }

  private fun registerWindowsShellExtension(distributionLayout: FleetDistributionLayout) {
    if (logger.isDebugEnabled) {
      logger.debug("Registering Fleet Windows Shell Extension...")
    }

    val winShellExtLibrary = loadWinShellExtLibrary(distributionLayout)
    // This runs after the library has loaded, so a missing installation directory only throws once
    // the DLL load has already succeeded.
    val installDir = getAppImagePath(distributionLayout)
    val msixPath = getMsixPackagePath(distributionLayout)

    val result: HRESULT = winShellExtLibrary.registerFleetShellExtension(installDir, msixPath)

    if (COMUtils.FAILED(result)) {
      if (logger.isErrorEnabled) {
        logger.error("Failed to register Fleet Windows Shell Extension: ${Kernel32Util.formatMessage(result)}")
      }
    }
  }

  private fun unregisterWindowsShellExtension(distributionLayout: FleetDistributionLayout) {
    if (logger.isDebugEnabled) {
      logger.debug("Un-registering Fleet Windows Shell Extension...")
    }

    val winShellExtLibrary = loadWinShellExtLibrary(distributionLayout)
    val installDir = getAppImagePath(distributionLayout)

    val result: HRESULT = winShellExtLibrary.unregisterFleetShellExtension(installDir)

    if (COMUtils.FAILED(result)) {
      // Unregister failures are logged at warn level, whereas register and toggle failures are
      // logged at error level.
      if (logger.isWarnEnabled) {
        logger.warn("Failed to un-register Fleet Windows Shell Extension: ${Kernel32Util.formatMessage(result)}")
      }
    }
  }

  private fun loadWinShellExtLibrary(distributionLayout: FleetDistributionLayout): WinShellExt {
    val winShellExtPath = distributionLayout.librariesDirectory().resolve("winshellext.dll")

    // JNA binds the interface methods to the DLL's exported functions of the same names, and a
    // file that cannot be loaded throws UnsatisfiedLinkError.
    return Native.load(winShellExtPath.toString(), WinShellExt::class.java)
  }

  private fun getAppImagePath(distributionLayout: FleetDistributionLayout): String {
    // A null directory raises IllegalStateException through error(), and nothing in this object
    // catches it.
    val installationPath = distributionLayout.installationDirectory().let { it ?: error("Failed to locate installation directory. Are you trying to run Fleet from sources?") }

    return installationPath.toString()
  }

  private fun getMsixPackagePath(distributionLayout: FleetDistributionLayout): String {
    val extensionsPath = distributionLayout.extensionsDirectory().let { it ?: error("Failed to locate the extensions directory. Are you trying to run Fleet from sources?") }
    // The package path is only built here, not checked for existence.
    val msixPath = extensionsPath.resolve("winshellext.msix")

    return msixPath.toString()
  }
}
