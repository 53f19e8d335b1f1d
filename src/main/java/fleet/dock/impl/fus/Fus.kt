/*
 * Returns a machine id stored in the home folder, creating a random UUID on first use.
 */
package fleet.dock.impl.fus

import fleet.dock.bootstrap.UserHome
import java.nio.file.Files
import java.util.UUID

/** A random id kept in `<home>/.fleet/machine-id`. */
fun loadMachineId(): String {
  val file = requireNotNull(UserHome.getUserHome()).resolve(".fleet").resolve("machine-id")
  // A blank file counts as absent and is replaced with a new id.
  if (Files.exists(file)) Files.readString(file).trim().takeIf { it.isNotEmpty() }?.let { return it }
  return UUID.randomUUID().toString().also {
    Files.createDirectories(file.parent)
    Files.writeString(file, it)
  }
}
