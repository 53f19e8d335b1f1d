// Stand-in for the OS keychain backend (macOS Keychain, Windows Credential Manager, Secret Service):
// passwords are kept in a file, readable by the user alone, under the config folder.
package com.jetbrains.keychain

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import java.util.Properties

class KeychainBackend(private val file: Path) {
  val meta: Map<String, String> get() = mapOf("backend" to "file", "path" to file.toString())

  private fun load(): Properties = Properties().apply {
    if (Files.exists(file)) Files.newBufferedReader(file).use { load(it) }
  }

  @Synchronized
  fun getPassword(service: String, account: String): String? = load().getProperty("$service/$account")

  @Synchronized
  fun setPassword(service: String, account: String, password: String) {
    val properties = load().apply { setProperty("$service/$account", password) }
    Files.createDirectories(file.parent)
    if (!Files.exists(file)) {
      Files.createFile(file)
      runCatching { Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rw-------")) }
    }
    Files.newBufferedWriter(file).use { properties.store(it, null) }
  }
}
