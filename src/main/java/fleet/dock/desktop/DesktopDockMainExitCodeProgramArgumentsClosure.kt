/*
 * Supplies the program arguments by passing the raw args to getProgramArguments. The coroutine
 * scope is ignored.
 */
package fleet.dock.desktop

import fleet.dock.desktop.os.getProgramArguments

import kotlinx.coroutines.CoroutineScope

internal class DesktopDockMainExitCodeProgramArgumentsClosure(
  private val args: Array<String>,
) : suspend (CoroutineScope) -> Array<String> {
  override suspend fun invoke(scope: CoroutineScope): Array<String> = getProgramArguments(args)
}
