/*
 * Starts the program's bootstrap in a separate JVM that gets the test's classpath, the given home
 * as user.home, and extra properties and environment. Tests can then poll its output, wait for it
 * to exit or stop it. Stdout and stderr both go to one temp file in the home folder, which `log`
 * rereads on every access.
 */
package fleet.dock

import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit

/** The whole program, FleetBootstrap started in a child JVM on its own home folder. */
class DockProcess(
  val home: Path, args: List<String>, properties: Map<String, String> = emptyMap(), renderMode: String = "headless",
  environment: Map<String, String> = emptyMap(), directory: Path? = null,
) {
  val output: Path = Files.createTempFile(home, "dock", ".out")
  /**
   * The child runs with the same java executable as the test JVM.
   */
  val process: Process = ProcessBuilder(
    listOf(ProcessHandle.current().info().command().get(), "-Duser.home=$home", "-Dnoria.render.mode=$renderMode") +
    properties.map { (name, value) -> "-D$name=$value" } +
    listOf("-cp", System.getProperty("java.class.path"), "fleet.dock.bootstrap.FleetBootstrap") + args
  ).apply { environment().putAll(environment) }.directory(directory?.toFile()).redirectErrorStream(true).redirectOutput(output.toFile()).start()

  val log: String get() = Files.readString(output)

  fun awaitLog(text: String, timeoutMs: Long = 30_000): String {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (text !in log) {
      // Fails once the deadline passes or the process has ended, unless the text showed up after
      // the loop's last read. The loop polls every 100 ms.
      check(System.currentTimeMillis() < deadline && process.isAlive || text in log) { "'$text' not logged:\n$log" }
      Thread.sleep(100)
    }
    return log
  }

  fun exitCode(timeoutSeconds: Long = 30): Int {
    // Throws, with the log attached, if the process has not ended within the timeout.
    check(process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) { "the dock did not end:\n$log" }
    return process.exitValue()
  }

  fun terminate(): Int {
    // Sends a normal termination request and then waits for the exit code, which tests expect to
    // be 0.
    process.destroy()
    return exitCode()
  }
}
