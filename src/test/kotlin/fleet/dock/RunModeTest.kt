/*
 * Checks how RunMode.parseFrom maps command-line arguments to run modes.
 */
package fleet.dock

import fleet.dock.connectors.PostInstallationType
import fleet.dock.impl.Caller
import fleet.dock.impl.RunMode
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class RunModeTest {
  @Test
  fun `run modes are read from the arguments`() {
    // A bare --postInstallation means Required with the User caller, and "=optional" gives
    // Optional.
    assertEquals(RunMode.PostInstallation(PostInstallationType.Required, Caller.User), RunMode.parseFrom(arrayOf("--postInstallation")))
    assertEquals(RunMode.PostInstallation(PostInstallationType.Optional, Caller.User), RunMode.parseFrom(arrayOf("--postInstallation=optional")))
    // --caller may come before the mode flag.
    assertEquals(RunMode.PostInstallation(PostInstallationType.Required, Caller.Toolbox), RunMode.parseFrom(arrayOf("--caller=toolbox", "--postInstallation")))
    assertEquals(RunMode.PreUninstallation, RunMode.parseFrom(arrayOf("--preUninstallation")))
    // Paths, links and other flags leave the mode at Default.
    assertEquals(RunMode.Default, RunMode.parseFrom(arrayOf("/tmp/project", "--noDefaultWorkspace", "fleet://open?path=x")))
  }
}
