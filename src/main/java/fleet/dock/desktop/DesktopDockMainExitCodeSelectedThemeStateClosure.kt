/*
 * Gives a caller scoped access to the selected theme state. It waits for local storage, opens the
 * theme state over it with the product's default theme id, runs the caller's function inside, and
 * returns that function's Consumed result.
 */
package fleet.dock.desktop

import fleet.dock.bootstrap.DockProductInfo
import fleet.dock.api.SelectedThemeState
import fleet.util.async.Consumed
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

internal class DesktopDockMainExitCodeSelectedThemeStateClosure(
  private val localStorageCreationResult: Deferred<LocalStorageCreationResult>,
  private val productInfo: DockProductInfo,
) : suspend (CoroutineScope, suspend (SelectedThemeState) -> Consumed) -> Consumed {
  override suspend fun invoke(scope: CoroutineScope, fn: suspend (SelectedThemeState) -> Consumed): Consumed {
    val localStorageCreationResult = localStorageCreationResult.await()
    // fn runs inside withSelectedThemeState, so the state it receives is tied to that call.
    return withSelectedThemeState(localStorageCreationResult.localStorage, productInfo.defaultThemeId()) { selectedThemeState ->
      fn(selectedThemeState)
    }
  }
}
