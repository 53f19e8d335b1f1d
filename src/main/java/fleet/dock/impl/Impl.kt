/*
 * Sets up the dock's start: run mode parsing, logging with a log manager that keeps its handlers
 * during JVM shutdown, the dock's paths, and the login shell's environment. blockShutdown,
 * withDockExit and withShipTracker each run a body in a coroutine scope. In them a shutdown hook
 * cancels the body, DockExit.quit ends it with a code, and an empty ship map lasting long enough
 * calls quit(0).
 */
package fleet.dock.impl

import fleet.dock.api.DockExit
import fleet.dock.api.DockPaths
import fleet.dock.api.LocalStorage
import fleet.dock.api.LocalStorageKey
import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipId
import fleet.dock.api.ShipScope
import fleet.dock.bootstrap.Dock
import fleet.dock.bootstrap.DockStartupStatistics
import fleet.dock.bootstrap.FleetDistributionLayout
import fleet.dock.bootstrap.UserHome
import fleet.dock.connectors.CommonDockPathKeys
import fleet.dock.connectors.DockPathKeys
import fleet.dock.connectors.LifecycleReports
import fleet.dock.connectors.PostInstallationType
import fleet.dock.impl.coroutines.FleetDebugProbes
import fleet.reporting.fus.api.FusApi
import fleet.util.Os
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import com.sun.management.HotSpotDiagnosticMXBean
import java.io.PrintWriter
import java.io.StringWriter
import java.lang.management.ManagementFactory
import java.net.URLEncoder
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.logging.ConsoleHandler
import java.util.logging.FileHandler
import java.util.logging.Formatter
import java.util.logging.Level
import java.util.logging.LogManager
import java.util.logging.LogRecord
import java.util.logging.Logger
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

enum class Caller { Toolbox, User }

sealed class RunMode {
  data class PostInstallation(val type: PostInstallationType, val caller: Caller) : RunMode()
  data object PreUninstallation : RunMode()
  data object Default : RunMode()

  companion object {
    /** `--postInstallation`, `--postInstallation=optional`, `--preUninstallation`, with `--caller=toolbox`; other arguments are left alone. */
    fun parseFrom(args: Array<String>): RunMode {
      // --caller=toolbox matches regardless of case, but the mode flags must match exactly; when
      // several are present the first branch wins, e.g. --postInstallation with
      // --preUninstallation gives PostInstallation(Required, caller).
      val caller = if (args.any { it.equals("--caller=toolbox", ignoreCase = true) }) Caller.Toolbox else Caller.User
      return when {
        "--postInstallation" in args -> PostInstallation(PostInstallationType.Required, caller)
        "--postInstallation=optional" in args -> PostInstallation(PostInstallationType.Optional, caller)
        "--preUninstallation" in args -> PreUninstallation
        else -> Default
      }
    }
  }
}

enum class ExclusivityResult { SUCCESS, REQUEST_SENT, FAILED }

/**
 * A coroutine context element found by its Key; ShipScopeImpl asks it whether a ship from an
 * unverified bundle may launch, and only true allows the launch.
 */
abstract class UnverifiedShipHandler : AbstractCoroutineContextElement(UnverifiedShipHandler) {
  abstract suspend fun processUnverifiedShipDescriptor(shipId: ShipId, shipDescriptor: ShipDescriptor): Boolean

  companion object Key : CoroutineContext.Key<UnverifiedShipHandler>
}

/**
 * Told about a ship whose expiry date has passed; ShipScopeImpl refuses the launch either way.
 */
abstract class ExpiredShipHandler : AbstractCoroutineContextElement(ExpiredShipHandler) {
  abstract suspend fun handleExpiredShipDescriptor(shipId: ShipId, shipDescriptor: ShipDescriptor)

  companion object Key : CoroutineContext.Key<ExpiredShipHandler>
}

/**
 * Told about a ship whose apiVersion differs from the dock's; ShipScopeImpl refuses the launch
 * either way.
 */
abstract class ShipCompatibilityHandler : AbstractCoroutineContextElement(ShipCompatibilityHandler) {
  abstract suspend fun handleIncompatibleShipDescriptor(shipId: ShipId, shipDescriptor: ShipDescriptor, currentApiVersion: String)

  companion object Key : CoroutineContext.Key<ShipCompatibilityHandler>
}

fun String.urlEncode(): String = URLEncoder.encode(this, Charsets.UTF_8)

/**
 * Example: home /home/u and product name Demo give /home/u/.demo, and the logs folder is then
 * /home/u/.demo/logs.
 */
fun getConfigDirectoryPath(userHome: Path, productName: String): Path = userHome.resolve(".${productName.lowercase()}")

fun getLogsDirectoryPath(userHome: Path, productName: String): Path = getConfigDirectoryPath(userHome, productName).resolve("logs")

fun FleetDistributionLayout.getInstalledViaToolboxPath(): Path? = appDirectory()?.resolve(".installed-via-toolbox")

/** Keeps the dock's log handlers through the JVM shutdown, so that what the dock does while it ends is logged too. */
class DockLogManager : LogManager() {
  override fun reset() {
    // a hook can only be added before the shutdown has begun
    val shuttingDown = runCatching { Thread {}.also { Runtime.getRuntime().addShutdownHook(it); Runtime.getRuntime().removeShutdownHook(it) } }.isFailure
    if (!shuttingDown) super.reset()
  }
}

private class LogFormatter : Formatter() {
  override fun format(record: LogRecord): String {
    // Any stack trace follows the message on its own lines; the logger name is cut to its last
    // dotted segment, e.g. a.b.Dock becomes Dock.
    val thrown = record.thrown?.let { t -> "\n" + StringWriter().also { t.printStackTrace(PrintWriter(it)) }.toString().trimEnd() } ?: ""
    return "${Instant.ofEpochMilli(record.millis)} ${record.level} ${record.loggerName?.substringAfterLast('.')} - ${formatMessage(record)}$thrown\n"
  }
}

/** Logs to `<logs>/<name>.log` and the console while the body runs. */
fun withLogging(configPath: Path, logsPath: Path, name: String, body: (KLogger) -> Int): Int {
  Files.createDirectories(configPath)
  Files.createDirectories(logsPath)
  // The fleet.log.level system property, e.g. fine, is upper-cased for Level.parse; an unknown
  // name throws before any handler is changed.
  val level = System.getProperty("fleet.log.level")?.let { Level.parse(it.uppercase()) } ?: Level.INFO
  val root = Logger.getLogger("")
  // Existing root handlers are removed, so only the file and console handlers below receive
  // records.
  root.handlers.forEach { root.removeHandler(it) }
  val fileHandler = FileHandler(logsPath.resolve("$name.log").toString(), true)
  for (handler in listOf(fileHandler, ConsoleHandler())) {
    handler.formatter = LogFormatter()
    handler.encoding = "UTF-8"
    handler.level = level
    root.addHandler(handler)
  }
  root.level = level
  try {
    return body(KLoggers.logger(Dock::class))
  }
  finally {
    fileHandler.flush()
  }
}

private class DockPathsImpl(private val paths: Map<String, String>) : DockPaths {
  override fun getPath(key: String): String? = paths[key]
}

fun dockPaths(distributionLayout: FleetDistributionLayout, logsPath: Path, productName: String): DockPaths {
  val configPath = getConfigDirectoryPath(requireNotNull(UserHome.getUserHome()), productName)
  val cachesPath = Files.createDirectories(configPath.resolve("caches"))
  return DockPathsImpl(buildMap {
    put(CommonDockPathKeys.configPath, configPath.toString())
    put(CommonDockPathKeys.cachesPath, cachesPath.toString())
    put(DockPathKeys.heapDumpPath, logsPath.toString())
    distributionLayout.appDirectory()?.let { put(CommonDockPathKeys.distributionPath, it.toString()) }
  })
}

class ShellEnv(val env: Map<String, String>, val proxy: Map<String, String>?)

/** Runs the printenv file through the user's login shell; falls back to the process environment. */
suspend fun loadShellEnvironment(printenvFile: Path): ShellEnv = withContext(Dispatchers.IO) {
  /**
   * Any failure, and the null returned on Windows, leads to System.getenv().
   */
  val env = runCatching { readShellEnvironment(printenvFile) }
              .onFailure { KLoggers.logger(ShellEnv::class).warn(it) { "Failed to load the shell environment, using the process environment" } }
              .getOrNull() ?: System.getenv()
  /**
   * proxy holds the variables whose names end in _proxy in any letter case, e.g. HTTPS_PROXY or
   * no_proxy; it is null when there are none.
   */
  ShellEnv(env, env.filterKeys { it.lowercase().endsWith("_proxy") }.takeIf { it.isNotEmpty() })
}

private fun readShellEnvironment(printenvFile: Path): Map<String, String>? {
  if (Os.INSTANCE.isWindows) return null
  val shell = System.getenv("SHELL")?.takeIf { it.isNotBlank() } ?: "/bin/sh"
  // a file, not a pipe: a background process of the shell may keep its output open
  val outputFile = Files.createTempFile("printenv", ".out").also { it.toFile().deleteOnExit() }
  // -l makes a login shell that reads the user's profile; inside -c, $0 is the next argument, so
  // the printenv file runs under /bin/sh in that environment.
  val process = ProcessBuilder(shell, "-l", "-c", "/bin/sh \"\$0\"", printenvFile.toString())
    .redirectError(ProcessBuilder.Redirect.DISCARD)
    .redirectInput(ProcessBuilder.Redirect.from(java.io.File("/dev/null")))
    .redirectOutput(outputFile.toFile())
    .start()
  // After 10 seconds the process is killed; exitValue then either reports a non-zero code or
  // throws because the process has not ended yet, and loadShellEnvironment falls back.
  if (!process.waitFor(10, TimeUnit.SECONDS)) process.destroyForcibly()
  check(process.exitValue() == 0) { "$printenvFile exited with ${process.exitValue()}" }
  val output = Files.readAllBytes(outputFile).toString(Charsets.UTF_8).also { Files.delete(outputFile) }
  return parseEnvironment(output)
}

/** `KEY=VALUE` entries, NUL-separated (or one a line when there is no NUL). */
fun parseEnvironment(output: String): Map<String, String> =
  output.split(if ('\u0000' in output) "\u0000" else "\n")
    .filter { '=' in it && !it.startsWith("=") }
    .associate { it.substringBefore('=') to it.substringAfter('=') }

fun setupHeapDumpPath(path: String) {
  ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean::class.java).setVMOption("HeapDumpPath", path)
}

/**
 * A JVM shutdown hook cancels the body and waits up to [timeoutMs] for it, dumping the thread stacks into the logs
 * folder when it runs out; a body ended that way makes the process exit with 0.
 */
suspend fun blockShutdown(timeoutMs: Long, logsDirectoryPath: Path, debugProbes: FleetDebugProbes, body: suspend CoroutineScope.() -> Int): Int =
  coroutineScope {
    val job = async(block = body)
    val hook = Thread {
      KLoggers.logger(Dock::class).info { "Shutdown requested" }
      job.cancel(CancellationException("JVM shutdown"))
      // runBlocking is needed because the hook runs on a plain thread; halt(0) ends the process at
      // once without waiting for other hooks, and is reached only when the body finished in time.
      val finished = runBlocking { withTimeoutOrNull(timeoutMs) { job.join() } } != null
      if (finished) Runtime.getRuntime().halt(0)
      // Reached only on timeout: the stacks go to threads-on-shutdown.txt and the hook returns,
      // letting the shutdown continue.
      debugProbes.dumpThreads(logsDirectoryPath.resolve("threads-on-shutdown.txt"))
    }
    Runtime.getRuntime().addShutdownHook(hook)
    try {
      job.await()
    }
    finally {
      runCatching { Runtime.getRuntime().removeShutdownHook(hook) }
    }
  }

/** Runs the body until it ends or [DockExit.quit] is called; the quit code (0 without one) is the result. */
suspend fun withDockExit(name: String, body: suspend (CoroutineScope, DockExit) -> Unit): Int = coroutineScope {
  val result = CompletableDeferred<Int>()
  val dockExit = object : DockExit {
    override fun quit(exitCode: Int) {
      // Only the first quit completes the result, e.g. quit(2) then quit(0) yields 2, and later
      // calls are not logged.
      if (result.complete(exitCode)) KLoggers.logger(Dock::class).info { "$name: quit with $exitCode" }
    }

    override suspend fun join() {
      result.join()
    }
  }
  val job = launch(CoroutineName(name)) { body(this, dockExit) }
  select {
    result.onJoin {}
    job.onJoin {}
  }
  // The body is cancelled even after a quit, and this waits until it has finished.
  job.cancelAndJoin()
  if (result.isCompleted) result.getCompleted() else 0
}

/** Quits with 0 once no ship has run for [timeout] ms. */
suspend fun withShipTracker(shipScope: ShipScope, shutdown: DockExit, timeout: Long, body: suspend CoroutineScope.() -> Unit) = coroutineScope {
  val tracker = launch {
    // distinctUntilChanged keeps repeated empty maps from restarting the countdown, and
    // collectLatest cancels a running delay when ships appear. Example with timeout 30000: the
    // last ship ends and none starts within 30 s, so quit(0) follows; a launch after 10 s cancels
    // the countdown. An empty map at start begins the countdown right away.
    shipScope.ships.map { it.isEmpty() }.distinctUntilChanged().collectLatest { noShips ->
      if (noShips) {
        delay(timeout)
        KLoggers.logger(Dock::class).info { "No ships are running, quitting" }
        shutdown.quit(0)
      }
    }
  }
  try {
    body()
  }
  finally {
    tracker.cancel()
  }
}

/** The dock's own id, kept in local storage. */
class DockIdentity(localStorage: LocalStorage) {
  /**
   * Read once per instance; the first run stores a random UUID, and later runs read it back.
   */
  val id: String = localStorage.read(KEY) ?: UUID.randomUUID().toString().also { localStorage.write(KEY, it) }

  private companion object {
    val KEY = LocalStorageKey("dock-identity", "0")
  }
}

object DockLifecycleReports {
  suspend fun reportAppStartStop(
    fusApi: FusApi?,
    appType: LifecycleReports.AppType,
    startupStatistics: DockStartupStatistics,
    body: suspend (CoroutineScope) -> Unit,
  ) {
    // startupMs is the time since JVM start as reported by startupStatistics; with a null fusApi
    // nothing is recorded.
    fusApi?.recordEvent("app.start", mapOf("type" to appType.name, "startupMs" to (System.currentTimeMillis() - startupStatistics.jvmStartTimeMs()).toString()))
    try {
      coroutineScope(body)
    }
    finally {
      // app.stop is recorded however the body ends, including failure and cancellation.
      fusApi?.recordEvent("app.stop", mapOf("type" to appType.name))
    }
  }
}
