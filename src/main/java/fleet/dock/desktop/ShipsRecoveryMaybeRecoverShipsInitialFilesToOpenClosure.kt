/*
 * Waits for the deferred list of files to open and returns it; a failed deferred rethrows its
 * exception here.
 */
package fleet.dock.desktop

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

internal class ShipsRecoveryMaybeRecoverShipsInitialFilesToOpenClosure(
  private val filesToOpen: Deferred<List<String>>,
) : suspend (CoroutineScope) -> List<String> {

  override suspend fun invoke(scope: CoroutineScope): List<String> =
    filesToOpen.await()
}
