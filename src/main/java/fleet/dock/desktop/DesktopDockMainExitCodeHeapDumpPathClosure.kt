package fleet.dock.desktop

import fleet.dock.api.DockPaths
import fleet.dock.connectors.DockPathKeys
import fleet.dock.impl.setupHeapDumpPath
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

// Points heap dumps at the configured dock path, if one is set.
internal class DesktopDockMainExitCodeHeapDumpPathClosure(
    private val dockPaths: Deferred<DockPaths>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Without a configured heap dump path, setupHeapDumpPath is never called.
        dockPaths.await().getPath(DockPathKeys.heapDumpPath)?.let {
            setupHeapDumpPath(it)
        }
    }
}
