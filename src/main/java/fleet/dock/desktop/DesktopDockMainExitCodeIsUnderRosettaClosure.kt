/*
 * Checks for Rosetta translation; MergedContext wraps it in lazy, deferring the check to first
 * use.
 */
package fleet.dock.desktop

import noria.windowManagement.impl.skiko.mac.isUnderRosetta

internal object DesktopDockMainExitCodeIsUnderRosettaClosure : () -> Boolean {
  override fun invoke(): Boolean {
    return isUnderRosetta()
  }
}
