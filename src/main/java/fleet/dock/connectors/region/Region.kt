/*
 * Carries the selected region into a coroutine context and names the key for mapping URLs by
 * region.
 */
package fleet.dock.connectors.region

import fleet.dock.api.DockContextElement
import fleet.dock.api.DockContextKey
import kotlin.coroutines.CoroutineContext

val RegionUrlMapperKey: DockContextKey<suspend (String) -> String> = DockContextKey("RegionUrlMapper")
val SelectedRegionKey: DockContextKey<String> = DockContextKey("SelectedRegion")

class RegionSettings {
  // Read once per instance; falls back to "default" when fleet.region is unset.
  val selectedRegionId: String = System.getProperty("fleet.region") ?: "default"
}

fun regionsDockContext(settings: RegionSettings): CoroutineContext = DockContextElement(SelectedRegionKey, settings.selectedRegionId)
