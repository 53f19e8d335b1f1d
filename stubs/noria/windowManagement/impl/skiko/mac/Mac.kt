// Stand-in for noria's macOS helpers: whether this JVM runs translated by Rosetta.
package noria.windowManagement.impl.skiko.mac

import fleet.util.Os

fun isUnderRosetta(): Boolean {
  if (!Os.INSTANCE.isMac) return false
  return runCatching {
    ProcessBuilder("sysctl", "-in", "sysctl.proc_translated").start().inputStream.readAllBytes().toString(Charsets.UTF_8).trim() == "1"
  }.getOrDefault(false)
}
