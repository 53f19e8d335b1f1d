/*
 * Creates the skiko FileManager from the user's home path, a new one on each invoke; the scope
 * argument is unused.
 */
package fleet.dock.desktop

import java.nio.file.Path

import kotlinx.coroutines.CoroutineScope

import noria.windowManagement.api.FileManager
import noria.windowManagement.impl.skiko.createFileManager

internal class DesktopDockMainExitCodeFileManagerClosure(
  private val userHome: Path,
) : suspend (CoroutineScope) -> FileManager {
  override suspend fun invoke(scope: CoroutineScope): FileManager = createFileManager(userHome)
}
