/*
 * Context keys under which the dock shares usage-statistics consent flows and the reporting
 * switch; lookup goes by key name.
 */
package fleet.dock.connectors.fus

import fleet.dock.api.DockContextKey
import kotlinx.coroutines.flow.MutableStateFlow

val AiFusAllowedStateFlow: DockContextKey<MutableStateFlow<Boolean?>> = DockContextKey("AiFusAllowedStateFlow")
val MainFusAllowedStateFlow: DockContextKey<MutableStateFlow<Boolean>> = DockContextKey("MainFusAllowedStateFlow")
val ReportingEnabled: DockContextKey<Boolean> = DockContextKey("ReportingEnabled")
