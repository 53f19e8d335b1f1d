/*
 * Writes every thread's name, state and stack frames to a file, with a blank line between threads.
 */
package fleet.dock.impl.coroutines

import java.nio.file.Files
import java.nio.file.Path

/** Dumps the stacks of all threads when asked. */
class FleetDebugProbes {
  fun dumpThreads(file: Path) {
    Files.createDirectories(file.parent)
    Files.writeString(file, Thread.getAllStackTraces().entries.joinToString("\n\n") { (thread, stack) ->
      "\"${thread.name}\" ${thread.state}\n" + stack.joinToString("\n") { "  at $it" }
    })
  }
}

fun withDebugProbes(body: (FleetDebugProbes) -> Int): Int = body(FleetDebugProbes())
