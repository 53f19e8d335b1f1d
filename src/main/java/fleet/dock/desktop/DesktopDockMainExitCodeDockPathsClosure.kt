/*
 * Computes DockPaths from the distribution layout, logs directory and product name. The scope is
 * unused, and each call computes the paths again rather than caching them.
 */
package fleet.dock.desktop

import fleet.dock.api.DockPaths
import fleet.dock.bootstrap.DockProductInfo
import fleet.dock.bootstrap.FleetDistributionLayout
import fleet.dock.impl.dockPaths
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope

internal class DesktopDockMainExitCodeDockPathsClosure(
  private val distributionLayout: FleetDistributionLayout,
  private val logsDirectoryPath: Path,
  private val productInfo: DockProductInfo
) : suspend (CoroutineScope) -> DockPaths {
  override suspend fun invoke(scope: CoroutineScope): DockPaths =
    dockPaths(distributionLayout, logsDirectoryPath, productInfo.productName())
}
