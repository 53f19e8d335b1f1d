package fleet.dock.desktop

import fleet.dock.impl.fus.loadMachineId

import kotlinx.coroutines.CoroutineScope

internal class DesktopDockMainExitCodeClosure1x1x6x1x1x2x1x2x2x2x2x2x3x1 : suspend (CoroutineScope) -> String {
  override suspend fun invoke(scope: CoroutineScope): String = loadMachineId()
}
