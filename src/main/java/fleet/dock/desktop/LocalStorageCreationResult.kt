/*
 * Creates the dock's local storage as a properties file in the config folder and keeps the
 * selected theme in it. createLocalStorage reports whether the file is new and stamps a new file
 * with its creation time. withSelectedThemeState loads the theme, hands a state flow to the body
 * and saves each change until the body returns.
 */
package fleet.dock.desktop

import fleet.dock.api.DockPaths
import fleet.dock.api.LocalStorage
import fleet.dock.api.LocalStorageKey
import fleet.dock.api.SelectedThemeState
import fleet.dock.connectors.CommonDockPathKeys
import fleet.dock.connectors.localStorage.getString
import fleet.dock.connectors.localStorage.putString
import fleet.util.async.Consumed
import java.nio.file.Files
import java.nio.file.Path
import java.util.Properties
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

class LocalStorageCreationResult(val localStorage: LocalStorage, val isLocalStorageCreated: Boolean)

/** Local storage is a properties file in the config folder, written on every change. */
private class FileLocalStorage(private val file: Path) : LocalStorage {
  private val properties = Properties().apply {
    if (Files.exists(file)) Files.newBufferedReader(file).use { load(it) }
  }

  /**
   * Each key becomes one property, name and version joined by a dot: ("selected-theme", "0") is
   * "selected-theme.0".
   */
  private fun LocalStorageKey.propertyName(): String = "$name.$version"

  @Synchronized
  override fun read(key: LocalStorageKey): String? = properties.getProperty(key.propertyName())

  @Synchronized
  override fun write(key: LocalStorageKey, value: String?) {
    if (value == null) properties.remove(key.propertyName()) else properties.setProperty(key.propertyName(), value)
    Files.createDirectories(file.parent)
    Files.newBufferedWriter(file).use { properties.store(it, null) }
  }
}

fun createLocalStorage(dockPaths: DockPaths): LocalStorageCreationResult {
  val file = Path.of(requireNotNull(dockPaths.getPath(CommonDockPathKeys.configPath))).resolve("local-storage.properties")
  // Checked before the storage is built, because the first write below creates the file.
  val created = !Files.exists(file)
  val localStorage = FileLocalStorage(file)
  if (created) localStorage.write(LocalStorageKey("created", "0"), System.currentTimeMillis().toString())
  return LocalStorageCreationResult(localStorage, created)
}

private val SELECTED_THEME_KEY = LocalStorageKey("selected-theme", "0")

/** The selected theme, kept in local storage. */
suspend fun withSelectedThemeState(localStorage: LocalStorage, defaultThemeId: String, body: suspend (SelectedThemeState) -> Consumed): Consumed =
  coroutineScope {
    val state = SelectedThemeState(MutableStateFlow(localStorage.getString(SELECTED_THEME_KEY) ?: defaultThemeId))
    // drop(1) skips the value just loaded, so only later changes are written.
    val saver = launch { state.themeId.drop(1).collect { localStorage.putString(SELECTED_THEME_KEY, it) } }
    try {
      body(state)
    }
    finally {
      // Cancelling the saver lets coroutineScope return, because its collect never ends on its
      // own.
      saver.cancel()
    }
  }
