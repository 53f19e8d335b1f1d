/*
 * Identifies the operating system from system properties and changes the execute and write
 * permissions of files.
 */
package fleet.util

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermission

class Os private constructor() {
  enum class Type { Windows, Linux, MacOS }

  val name: String = System.getProperty("os.name")
  val arch: String = System.getProperty("os.arch")
  val version: String = System.getProperty("os.version")
  val type: Type = name.lowercase().let {
    // Matches the prefix of the lowercased os.name: "Mac OS X" is MacOS, and any name that is
    // neither Windows nor Mac counts as Linux.
    when {
      it.startsWith("windows") -> Type.Windows
      it.startsWith("mac") -> Type.MacOS
      else -> Type.Linux
    }
  }
  val isMac: Boolean get() = type == Type.MacOS
  val isLinux: Boolean get() = type == Type.Linux
  val isWindows: Boolean get() = type == Type.Windows

  companion object {
    val INSTANCE: Os = Os()
  }
}

fun Path.setExecutable() {
  // ownerOnly false grants execute to all users where the file system allows it.
  toFile().setExecutable(true, false)
}

fun Path.setReadOnly(readOnly: Boolean) {
  if (Os.INSTANCE.isWindows) {
    toFile().setWritable(!readOnly)
    return
  }
  val permissions = Files.getPosixFilePermissions(this)
  // Making a file read-only removes write for owner, group and others; making it writable restores
  // only owner write.
  if (readOnly) permissions.removeAll(setOf(PosixFilePermission.OWNER_WRITE, PosixFilePermission.GROUP_WRITE, PosixFilePermission.OTHERS_WRITE))
  else permissions.add(PosixFilePermission.OWNER_WRITE)
  Files.setPosixFilePermissions(this, permissions)
}
