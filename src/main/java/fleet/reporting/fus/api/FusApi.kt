package fleet.reporting.fus.api

/** Usage statistics: records one event with its data. */
interface FusApi {
  fun recordEvent(event: String, data: Map<String, String> = emptyMap())
}
