/*
 * Runs the dock's post-installation and pre-uninstallation modes as child processes in a temp home
 * and checks what they do to desktop files and the distribution folder. The run helper copies dist
 * into the home, points fleet.home at the copy and puts a recording xdg-mime first on PATH. It
 * then asserts what every such run must satisfy: exit code 0, no ship launched, no open ships
 * stored and an empty caches folder.
 */
package fleet.dock

import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class InstallTest {
  @TempDir
  lateinit var home: Path

  /**
   * Lazy because home is injected only after construction. The folder is created on first use.
   */
  private val applications by lazy { Files.createDirectories(home.resolve(".local/share/applications")) }

  /** Runs the dock with a recording `xdg-mime` first on PATH; the calls are left in `xdg-mime.calls`. */
  private fun run(vararg args: String): DockProcess {
    val bin = Files.createDirectories(home.resolve("bin"))
    // Each call appends its arguments as one line to xdg-mime.calls.
    Files.writeString(bin.resolve("xdg-mime"), "#!/bin/sh\necho \"$@\" >> '$home/xdg-mime.calls'\n").toFile().setExecutable(true)
    // The run writes into this copy, such as the .installed-via-toolbox marker, rather than into
    // the working tree's dist.
    Path.of("dist").toFile().copyRecursively(home.resolve("dist").toFile())
    val environment = mapOf("PATH" to "$bin:${System.getenv("PATH")}", "HOME" to home.toString())
    return DockProcess(home, args.toList(), mapOf("fleet.home" to home.resolve("dist").toString()), environment = environment).also { dock ->
      assertEquals(0, dock.exitCode())
      assertFalse("launched" in dock.log)
      // readString throws if the run did not create local-storage.properties.
      assertFalse("open-ships" in Files.readString(home.resolve(".fleet/local-storage.properties")))
      // no single-instance lock, no recorded events
      assertEquals(0, Files.list(home.resolve(".fleet/caches")).count())
    }
  }

  @Test
  fun `post-installation from Toolbox fixes its desktop file and registers it for fleet links`() {
    val toolboxFile = Files.writeString(applications.resolve("jetbrains-fleet-1.desktop"), "[Desktop Entry]\nStartupWMClass=jetbrains-ide\n")
    Files.writeString(applications.resolve("Fleet.desktop"), "[Desktop Entry]\n")
    run("--postInstallation", "--caller=toolbox")
    assertEquals("[Desktop Entry]\nStartupWMClass=jetbrains-fleet\n", Files.readString(toolboxFile))
    assertFalse(Files.exists(applications.resolve("Fleet.desktop")))
    assertTrue(Files.exists(home.resolve("dist/.installed-via-toolbox")))
    val calls = home.resolve("xdg-mime.calls")
    // Waits up to 5 s, in 100 ms steps, for the calls file to appear.
    repeat(50) { if (!Files.exists(calls)) Thread.sleep(100) }
    assertEquals("default jetbrains-fleet-1.desktop x-scheme-handler/fleet\n", Files.readString(calls))
  }

  @Test
  fun `post-installation with no launcher to name logs the failure and ends with 0`() {
    val dock = run("--postInstallation")
    // With no toolbox desktop file there is nothing to register, so the failure is logged, yet run
    // still requires exit code 0.
    assertTrue("Failed to set fleet:// protocol handler" in dock.log)
    assertFalse(Files.exists(home.resolve("dist/.installed-via-toolbox")))
  }

  @Test
  fun `pre-uninstallation ends with 0`() {
    run("--preUninstallation")
  }
}
