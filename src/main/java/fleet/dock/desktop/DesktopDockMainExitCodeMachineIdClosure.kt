/*
 * Loads the machine id through loadMachineId; the scope argument is unused.
 */
package fleet.dock.desktop

import fleet.dock.impl.fus.loadMachineId

import kotlinx.coroutines.CoroutineScope

internal class DesktopDockMainExitCodeMachineIdClosure : suspend (CoroutineScope) -> String {
  override suspend fun invoke(scope: CoroutineScope): String = loadMachineId()
}
