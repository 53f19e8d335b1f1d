/*
 * Asks the user to accept the license agreement once, and records the acceptance time in local
 * storage so later launches skip the dialog. The dialog is shown through the supervisor ship, and
 * the whole check runs inside a tracing span.
 */
package fleet.dock.desktop

import fleet.dock.api.LocalStorage
import fleet.dock.api.LocalStorageKey
import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipScope
import fleet.dock.connectors.localStorage.getString
import fleet.dock.connectors.localStorage.putString
import fleet.dock.connectors.supervisorShip
import fleet.preferences.TracingConfigProperties
import fleet.reporting.shared.tracing.spannedScope
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

import noria.windowManagement.api.WindowManager
import noria.windowManagement.impl.FakeWindowManager

/**
 * The stored value is the formatted acceptance time; its presence alone counts as acceptance.
 */
private val LICENSE_AGREEMENT_SUBMISSION_KEY: LocalStorageKey = LocalStorageKey("license-agreement-submission", "0")

private val LICENSE_AGREEMENT_DATE_FORMATTER: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm MMM d, yyyy")

private val dockLogger: KLogger by lazy { KLoggers.logger(DesktopDock::class) }

/**
 * Shows the License Agreement dialog unless we already have an acceptance date in local storage.
 */
suspend fun acceptLicenseAgreement(
  shipScope: ShipScope,
  defaultShipDescriptor: ShipDescriptor,
  localStorage: LocalStorage,
  windowManager: WindowManager?,
): Boolean =
  spannedScope("withLicenseAgreement") {
    val existingAcceptance = localStorage.getString(LICENSE_AGREEMENT_SUBMISSION_KEY)
    existingAcceptance?.let { dockLogger.info { "Licence agreement was accepted at $existingAcceptance" } }
    // The dialog is skipped, and true returned, when acceptance is already stored, in
    // performance-test or schema-generation mode, or without a real window manager (null or
    // FakeWindowManager).
    val shouldShow = existingAcceptance == null && !TracingConfigProperties.performanceTestMode &&
                     !TracingConfigProperties.schemaGenerationMode && windowManager != null && windowManager != FakeWindowManager
    if (shouldShow) {
      val supervisorShip = shipScope.supervisorShip(defaultShipDescriptor, false)

      val result = supervisorShip.showLicenseAgreement().await()
      // When the user declines, nothing is stored, so the dialog returns on the next launch and
      // false is returned.
      if (result) {
        val acceptance = LICENSE_AGREEMENT_DATE_FORMATTER.format(LocalDateTime.now())
        dockLogger.info { "Licence agreement was accepted at $acceptance" }
        localStorage.putString(LICENSE_AGREEMENT_SUBMISSION_KEY, acceptance)
      }
      result
    }
    else true
  }
