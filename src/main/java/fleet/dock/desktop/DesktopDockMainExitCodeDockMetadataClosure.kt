/*
 * Reads apiVersion from product-info.properties in the distribution's app directory. With no app
 * directory, no file or no such key, properties stays empty and the metadata carries a null
 * apiVersion.
 */
package fleet.dock.desktop

import fleet.dock.bootstrap.FleetDistributionLayout
import fleet.dock.metadata.DockMetadata
import java.nio.file.Files
import java.util.Properties
import kotlinx.coroutines.CoroutineScope

internal class DesktopDockMainExitCodeDockMetadataClosure(
  private val distributionLayout: FleetDistributionLayout,
) : suspend (CoroutineScope) -> DockMetadata {
  override suspend fun invoke(scope: CoroutineScope): DockMetadata {
    val productInfoFile = distributionLayout.appDirectory()?.resolve("product-info.properties")
    val properties = Properties()
    if (productInfoFile != null && Files.exists(productInfoFile)) Files.newBufferedReader(productInfoFile).use { properties.load(it) }
    return DockMetadata(properties.getProperty("apiVersion"))
  }
}
