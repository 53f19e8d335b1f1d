/*
 * Builds the default ship descriptor for the local machine by waiting on deferred local storage,
 * dock metadata and dock paths, then handing them, with the product's auto-update flag, to the
 * shared connectors function.
 */
package fleet.dock.desktop

import fleet.dock.api.DockPaths
import fleet.dock.api.ShipDescriptor
import fleet.dock.bootstrap.DockProductInfo
import fleet.dock.connectors.LocalShipDescriptor
import fleet.dock.connectors.getDefaultShipDescriptor
import fleet.dock.metadata.DockMetadata
import kotlinx.coroutines.Deferred

internal class LocalShipDescriptorImpl(
    private val localStorageCreationResult: Deferred<LocalStorageCreationResult>,
    private val dockMetadata: Deferred<DockMetadata>,
    private val productInfo: DockProductInfo,
    private val dockPaths: Deferred<DockPaths>,
) : LocalShipDescriptor {
    /**
     * Awaits each deferred in turn; if any failed, await rethrows its exception and no descriptor
     * is built.
     */
    override suspend fun getDefaultShipDescriptor(): ShipDescriptor {
        val localStorage = localStorageCreationResult.await().localStorage
        val apiVersion = dockMetadata.await().apiVersion
        // The auto-update flag is read before the dock paths are awaited.
        val shipAutoUpdateEnabled = productInfo.shipAutoUpdateEnabled
        // The four arguments select the imported top-level function, not this zero-argument
        // override, so there is no recursion.
        return getDefaultShipDescriptor(localStorage, apiVersion,
                                        dockPaths.await(),
                                        shipAutoUpdateEnabled)
    }
}
