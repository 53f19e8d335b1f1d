/*
 * Registers a custom URL scheme so the operating system starts this program's executable when a
 * link with that scheme is opened. On Windows it writes per-user keys under Software\Classes whose
 * command line is the quoted executable path. On Linux it repairs and prunes the .desktop entries
 * in ~/.local/share/applications, then either reuses one of them or writes its own, and passes it
 * to xdg-mime as the scheme handler. Both paths need getExecutablePath, which returns a path only
 * when a native launcher runs in distribution mode. Other OS types do nothing.
 */
package fleet.dock.desktop.os

import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.Win32Exception
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.platform.win32.WinReg
import fleet.dock.desktop.DesktopDockResources
import fleet.preferences.isFleetDistributionMode
import fleet.util.Os
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import fleet.util.setExecutable
import fleet.util.setReadOnly
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.name
import kotlin.io.path.readText
import kotlin.io.path.writeText

internal object ProtocolHandlers {
  private val log = KLoggers.logger<ProtocolHandlers>()

  /**
   * Written into generated .desktop files, and also used to rewrite the old value in existing
   * ones.
   */
  const val StartupWMClass = "jetbrains-fleet"

  fun install(
    userHome: Path,
    desktopDockResources: DesktopDockResources,
    productName: String,
    protocolName: String,
  ) {
    when (Os.INSTANCE.type) {
      Os.Type.Windows -> installWindowsProtocolHandler(productName, protocolName)
      Os.Type.Linux -> installLinuxProtocolHandler(userHome, desktopDockResources, productName, protocolName)
      else -> Unit
    }
  }

  private fun installWindowsProtocolHandler(productName: String, protocolName: String) {
    // KEY_WOW64_64KEY targets the 64-bit registry view. A Win32Exception is logged and swallowed,
    // so the remaining writes still run.
    fun writeRegValue(key: WinReg.HKEY, subKey: String, valueName: String, value: String) {
      try {
        Advapi32Util.registryCreateKey(key, subKey, WinNT.KEY_WOW64_64KEY)
        Advapi32Util.registrySetStringValue(key, subKey, valueName, value, WinNT.KEY_WOW64_64KEY)
      }
      catch (t: Win32Exception) {
        log.warn { "Unable to write registry key: \\$subKey valueName '$valueName': ${t.message}" }
      }
    }

    // An empty valueName sets the key's default value. The "URL Protocol" value on the next line
    // marks the key as a URL scheme handler.
    writeRegValue(WinReg.HKEY_CURRENT_USER, "Software\\Classes\\$protocolName", "", """"URL: $protocolName Protocol"""")
    writeRegValue(WinReg.HKEY_CURRENT_USER, "Software\\Classes\\$protocolName", "URL Protocol", """""""")

    // Windows replaces %1 with the opened URL. If no executable is found, error() throws, and the
    // exception leaves install uncaught.
    val executable = "${getExecutablePath()?.quoteArgument() ?: error("Failed to locate executable. Are you trying to run $productName from sources?")} %1"
    writeRegValue(WinReg.HKEY_CURRENT_USER, "Software\\Classes\\$protocolName\\shell\\open\\command", "", executable)
  }

  /**
   * Quotes a single argument under Windows command-line parsing rules. For example, C:\a b\
   * becomes "C:\a b\\", because trailing backslashes would otherwise escape the closing quote.
   */
  private fun String.quoteArgument(): String =
    if (isEmpty()) {
      "\"\""
    }
    else if (!containsCharsToBeQuoted(this)) {
      this
    }
    else {
      buildString {
        append('"')
        val len = length
        var i = 0
        // Trace for x\"y: x is copied, then one backslash is followed by a quote and becomes three
        // backslashes plus the quote, then y is copied, giving "x\\\"y".
        while (i < len) {
          var numBackslashes = 0
          while (i < len && this@quoteArgument[i] == '\\') {
            numBackslashes++
            i++
          }

          if (i == len) {
            // Trailing backslashes precede the closing quote, so they are doubled.
            append("\\".repeat(numBackslashes * 2))
          }
          else if (this@quoteArgument[i] == '"') {
            // Backslashes before a quote are doubled and the quote itself is escaped.
            append("\\".repeat(numBackslashes * 2 + 1)).append('"')
          }
          else {
            // Otherwise, no escaping is needed.
            append("\\".repeat(numBackslashes)).append(this@quoteArgument[i])
          }
          // Consumes the non-backslash character just handled. In the trailing-backslash case this
          // moves i past len and ends the loop.
          i++
        }
        append('"')
      }
    }

  /**
   * Backslashes alone never trigger quoting, because outside quotes they are taken literally.
   */
  private fun containsCharsToBeQuoted(str: String): Boolean {
    return ' ' in str
      || '"' in str
      || '\n' in str
      || '\t' in str
  }

  private fun installLinuxProtocolHandler(userHome: Path, desktopDockResources: DesktopDockResources, productName: String, protocolName: String) {
    try {
      val desktopFilesDirectory = userHome.resolve(".local/share/applications").toAbsolutePath().normalize()

      // If the directory is missing or unreadable, the result is an empty set. A later write into
      // a missing directory then fails and is logged by the outer catch.
      val fleetDesktopFiles =
        runCatching {
          Files.newDirectoryStream(desktopFilesDirectory).use { stream ->
            stream.filterTo(mutableSetOf()) {
              it.name.startsWith("jetbrains-$protocolName") && it.name.endsWith(".desktop")
            }
          }
        }.getOrElse { emptySet() }

      // Runs before the selection below, so a repaired file is a valid candidate. Untouched files
      // keep their modification time.
      fleetDesktopFiles.forEach { file ->
        fixWrongStartupWMClassValue(file)
      }

      // Delete legacy `.desktop` files
      val legacyFleetDesktopFiles =
        runCatching {
          Files.newDirectoryStream(desktopFilesDirectory).use { stream ->
            stream.filter {
              it.name.startsWith(productName) && it.name.endsWith(".desktop")
            }
          }
        }.getOrElse { emptyList() }
      legacyFleetDesktopFiles.forEach { file ->
        if (Files.deleteIfExists(file)) {
          log.info { "Deleted legacy `.desktop` file '$file'" }
        }
      }

      val fleetGeneratedDesktopFile = desktopFilesDirectory.resolve("jetbrains-$protocolName.desktop")

      val protocolDesktopFile =
        // We can end up in this else block even if legacy desktop files were deleted,
        // as the `fleetDesktopFiles` set was computed before the deletion.
        if (fleetDesktopFiles.isNotEmpty() && fleetDesktopFiles.singleOrNull() != fleetGeneratedDesktopFile) {
          // Let's delete our generated desktop file if there are `.desktop` files generated by Toolbox.
          if (Files.deleteIfExists(fleetGeneratedDesktopFile)) {
            log.info { "Deleted $productName-generated `.desktop` file '$fleetGeneratedDesktopFile' as `.desktop` files generated by Toolbox exist" }
          }

          // If an user has multiple `.desktop` files and these files were not generated by us,
          // let's link to the last modified desktop file
          (fleetDesktopFiles - setOf(fleetGeneratedDesktopFile)).maxBy {
            Files.getLastModifiedTime(it)
          }
        }
        else {
          log.info { "Creating/updating $productName-generated `.desktop` file '$fleetGeneratedDesktopFile'" }
          fleetGeneratedDesktopFile.writeText(
            generateDefaultDesktopFileContent(
              productName = productName,
              protocolName = protocolName,
              iconPath = desktopDockResources.osIntegrationAppIconFile,
            )
          )
          fleetGeneratedDesktopFile.setExecutable()
          fleetGeneratedDesktopFile.setReadOnly(false)

          fleetGeneratedDesktopFile
        }

      log.info { "Adding $protocolName:// protocol handler to mimeapps.list, linking it to ${protocolDesktopFile.name}" }
      // xdg-mime takes the desktop file id (the file name), not a full path. The command is
      // launched without waiting for it to finish.
      Runtime.getRuntime().exec("xdg-mime default ${protocolDesktopFile.name} x-scheme-handler/$protocolName")
    }
    catch (t: Throwable) {
      // Catches everything, including a missing executable, so a failure on Linux never leaves
      // install.
      log.error(t) { "Failed to set $protocolName:// protocol handler" }
    }
  }

  private fun fixWrongStartupWMClassValue(file: Path) {
    val content = file.readText()
    val fixedContent = content.replace(
      oldValue = "StartupWMClass=jetbrains-ide",
      newValue = "StartupWMClass=$StartupWMClass"
    )
    // Writes only on a real change, so files that need no fix keep their modification time for the
    // last-modified selection.
    if (content != fixedContent) {
      file.writeText(fixedContent)
      log.info { "Fixed `StartupWMClass` of '$file'" }
    }
  }

  private fun generateDefaultDesktopFileContent(productName: String, protocolName: String, iconPath: Path): String {
    val defaultExecutablePath = getExecutablePath() ?: error("Failed to locate executable. Are you trying to run $productName from sources?")

    // trimIndent strips the common indentation. %u receives the opened URL. MimeType registers the
    // scheme along with plain text and directories.
    return """
          # Generated by $productName post-installation
          [Desktop Entry]
          Exec="$defaultExecutablePath" %u
          Icon=${escapeDesktopStringType(iconPath.toString())}
          Version=1.0
          Type=Application
          Categories=Development
          Name=$productName
          StartupWMClass=$StartupWMClass
          Terminal=false
          MimeType=text/plain;inode/directory;x-scheme-handler/$protocolName;
        """.trimIndent()
  }

  /**
   * Backslashes are doubled first so that the escapes added afterwards are not doubled again.
   * Example: /my icons/a.png becomes /my\sicons/a.png.
   */
  private fun escapeDesktopStringType(value: String): String =
    value
      .replace("\\", "\\\\")
      .replace("\n", "\\n")
      .replace("\t", "\\t")
      .replace(" ", "\\s")

  private fun getExecutablePath(): String? {
    return when {
      isFleetDistributionMode() -> {
        // toRealPath resolves symlinks, so a launcher reached through a link yields its real file
        // name. Optional.get throws if the OS reports no command.
        val executablePath = Path.of(ProcessHandle.current().info().command().get()).toRealPath()
        val isCrossPlatformDistribution = executablePath.name.let { it == "java" || it == "java.exe" }
        if (isCrossPlatformDistribution) {
          // Running directly via `java`: there is no native launcher path to use
          null
        }
        else {
          // Running via the native launcher: use its path
          executablePath.toString()
        }
      }
      else -> {
        null
      }
    }
  }
}
