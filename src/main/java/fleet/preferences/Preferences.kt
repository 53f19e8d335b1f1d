/*
 * Reads boolean switches from system properties; every getter reads the property again on each
 * call.
 */
package fleet.preferences

/**
 * True only for "true" in any letter case; unset or other values give false.
 */
private fun flag(name: String): Boolean = System.getProperty(name)?.toBoolean() ?: false

fun isFleetTestMode(): Boolean = flag("fleet.test.mode")

fun isFleetDistributionMode(): Boolean = flag("fleet.distribution.mode")

object FleetFromSourcesPaths {
  val isRunningFromSources: Boolean get() = !isFleetDistributionMode()
}

object TracingConfigProperties {
  val schemaGenerationMode: Boolean get() = flag("fleet.schema.generation.mode")
  val performanceTestMode: Boolean get() = flag("fleet.performance.test.mode")
}
