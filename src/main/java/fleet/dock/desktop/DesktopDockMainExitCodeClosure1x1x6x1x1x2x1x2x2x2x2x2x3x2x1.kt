package fleet.dock.desktop

import fleet.dock.desktop.os.getProgramArguments

import kotlinx.coroutines.CoroutineScope

internal class DesktopDockMainExitCodeClosure1x1x6x1x1x2x1x2x2x2x2x2x3x2x1(
  private val args: Array<String>,
) : suspend (CoroutineScope) -> Array<String> {
  override suspend fun invoke(scope: CoroutineScope): Array<String> = getProgramArguments(args)
}
