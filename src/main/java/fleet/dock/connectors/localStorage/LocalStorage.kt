/*
 * String-typed wrappers over LocalStorage read and write; putString takes no null, so it cannot
 * clear a value.
 */
package fleet.dock.connectors.localStorage

import fleet.dock.api.LocalStorage
import fleet.dock.api.LocalStorageKey

fun LocalStorage.getString(key: LocalStorageKey): String? = read(key)

fun LocalStorage.putString(key: LocalStorageKey, value: String) = write(key, value)
