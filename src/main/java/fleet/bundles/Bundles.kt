/*
 * Compares version strings part by part, and names the layer selector sets and bundle descriptor
 * types of the bundle model.
 */
package fleet.bundles

/** A version compared by its numeric dot-separated parts. */
class PluginVersion private constructor(private val parts: List<Int>) : Comparable<PluginVersion> {
  override fun compareTo(other: PluginVersion): Int {
    // Missing parts count as 0, so "1.2" equals "1.2.0", and "1.10" is above "1.9" because parts
    // compare as numbers.
    for (i in 0 until maxOf(parts.size, other.parts.size)) {
      val c = parts.getOrElse(i) { 0 }.compareTo(other.parts.getOrElse(i) { 0 })
      if (c != 0) return c
    }
    return 0
  }

  companion object {
    /**
     * Splits on dots and hyphens and keeps each part's leading digits, 0 when there are none:
     * "2.1-beta3" gives [2, 1, 0].
     */
    fun fromString(version: String): PluginVersion =
      PluginVersion(version.split('.', '-').map { part -> part.takeWhile(Char::isDigit).toIntOrNull() ?: 0 })
  }
}

data class LayerSelector(val name: String)

val frontendLayers: Set<LayerSelector> = setOf(LayerSelector("frontend"), LayerSelector("frontendImpl"))
val workspaceLayers: Set<LayerSelector> = setOf(LayerSelector("workspace"), LayerSelector("workspaceImpl"))

data class BundleVersion(val version: String)

data class BundleDescriptor(val version: BundleVersion)
