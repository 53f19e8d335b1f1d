package fleet.dock.desktop

import noria.windowManagement.impl.skiko.mac.isUnderRosetta

internal object DesktopDockMainExitCodeMergedContextClosure1x1x6x1x1x2x1x2x2x2x2x2x3x2x2x2x3x2x1x1x2x2x2x4x1x1x1x2x2x2x2x1x1 : () -> Boolean {
  override fun invoke(): Boolean {
    return isUnderRosetta()
  }
}
