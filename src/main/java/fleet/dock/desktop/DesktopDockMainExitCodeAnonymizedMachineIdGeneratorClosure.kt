/*
 * Hashes the machine id, salt and user name with SHA-256, each UTF-8 encoded and followed by a
 * zero byte, into 64 lowercase hex characters. The separators keep ("ab","c") and ("a","bc")
 * apart.
 */
package fleet.dock.desktop

import java.security.MessageDigest

internal class DesktopDockMainExitCodeAnonymizedMachineIdGeneratorClosure(
  private val userName: String,
) : (String, String) -> String {
  override fun invoke(machineId: String, salt: String): String {
    val digest = MessageDigest.getInstance("SHA-256")
    for (part in listOf(machineId, salt, userName)) {
      digest.update(part.toByteArray())
      digest.update(0)
    }
    return digest.digest().joinToString("") { "%02x".format(it) }
  }
}
