/*
 * Handles window-manager requests to open files in one of two ways. If filesToOpenDeferred is not
 * yet complete, the file list is stored in it for startup to read. Once it is complete, the files
 * are opened in a coroutine. The same deferred is passed to the startup closures, so its
 * completion is the point where the handler switches from storing files to opening them.
 */
package fleet.dock.desktop

import fleet.dock.api.DockPaths
import fleet.dock.api.RecentShips
import fleet.dock.api.ShipScope
import fleet.dock.api.ShipType
import fleet.dock.connectors.LocalShipDescriptor
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.launch
import noria.windowManagement.api.Event
import noria.windowManagement.api.EventHandlerResult
import noria.windowManagement.api.WindowManager
import noria.windowManagement.extensions.OpenFilesRequest
import noria.windowManagement.extensions.files

/**
 * Implements the handler as a function type, so an instance can be used wherever an
 * (Event<OpenFilesRequest>) -> EventHandlerResult is expected.
 */
internal class DesktopDockMainExitCodeOpenFilesRequestClosure(
  private val filesToOpenDeferred: CompletableDeferred<List<String>>,
  private val scope: CoroutineScope,
  private val shipScopeDeferred: CompletableDeferred<ShipScope>,
  private val recentShipsDeferred: CompletableDeferred<RecentShips>,
  private val localShipDescriptor: LocalShipDescriptor,
  private val dockPaths: Deferred<DockPaths>,
  private val defaultShipType: ShipType,
  private val supervisorShipType: ShipType,
  private val windowManager: WindowManager,
) : (Event<OpenFilesRequest>) -> EventHandlerResult {
  override fun invoke(event: Event<OpenFilesRequest>): EventHandlerResult {
    // The first request only records the files; later ones are handled right away.
    if (filesToOpenDeferred.isCompleted) {
      // Launching keeps the handler from suspending. It returns Handled at once while the
      // coroutine waits for the ship scope, recent ships and dock paths.
      scope.launch {
        val shipScope = shipScopeDeferred.await()
        val recentShips = recentShipsDeferred.await()
        // The default ship descriptor is read on each request, after the two deferreds above have
        // resolved.
        val defaultShipDescriptor = localShipDescriptor.getDefaultShipDescriptor()
        val paths = dockPaths.await()
        handleOpenFilesRequest(
          defaultShipType,
          supervisorShipType,
          paths,
          shipScope,
          recentShips,
          event,
          defaultShipDescriptor,
          windowManager
        )
      }
    }
    else {
      // Only the file list is kept. The rest of the event is dropped on this path.
      filesToOpenDeferred.complete(event.files)
    }
    // Handled is returned on both paths, including the one that only stores the files.
    return EventHandlerResult.Handled
  }
}
