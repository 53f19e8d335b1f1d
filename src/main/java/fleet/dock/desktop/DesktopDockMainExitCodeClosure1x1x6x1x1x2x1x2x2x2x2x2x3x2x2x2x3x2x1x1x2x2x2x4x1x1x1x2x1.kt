package fleet.dock.desktop

import fleet.dock.bootstrap.DockProductInfo
import fleet.dock.api.SelectedThemeState
import fleet.util.async.Consumed
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

internal class DesktopDockMainExitCodeClosure1x1x6x1x1x2x1x2x2x2x2x2x3x2x2x2x3x2x1x1x2x2x2x4x1x1x1x2x1(
  private val localStorageCreationResult: Deferred<LocalStorageCreationResult>,
  private val productInfo: DockProductInfo,
) : suspend (CoroutineScope, suspend (SelectedThemeState) -> Consumed) -> Consumed {
  override suspend fun invoke(scope: CoroutineScope, fn: suspend (SelectedThemeState) -> Consumed): Consumed {
    val localStorageCreationResult = localStorageCreationResult.await()
    return withSelectedThemeState(localStorageCreationResult.localStorage, productInfo.defaultThemeId()) { selectedThemeState ->
      fn(selectedThemeState)
    }
  }
}
