package fleet.dock.impl.region

import fleet.util.async.Resource
import fleet.util.async.resourceOf
import io.ktor.client.HttpClient

/** Maps a URL to the region's; the dock ships no region data, so URLs stay unchanged. */
fun regionUrlMapper(regionId: String, httpClient: suspend () -> HttpClient): Resource<suspend (String) -> String> =
  resourceOf { url -> url }
