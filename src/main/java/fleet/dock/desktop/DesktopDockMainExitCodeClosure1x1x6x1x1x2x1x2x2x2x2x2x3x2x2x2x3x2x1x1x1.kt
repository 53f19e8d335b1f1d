package fleet.dock.desktop

import java.nio.file.Path

import kotlinx.coroutines.CoroutineScope

import noria.windowManagement.api.FileManager
import noria.windowManagement.impl.skiko.createFileManager

internal class DesktopDockMainExitCodeClosure1x1x6x1x1x2x1x2x2x2x2x2x3x2x2x2x3x2x1x1x1(
  private val userHome: Path,
) : suspend (CoroutineScope) -> FileManager {
  override suspend fun invoke(scope: CoroutineScope): FileManager = createFileManager(userHome)
}
