/*
 * JNA maps these methods by name onto functions exported by the loaded library, each returning an
 * HRESULT status.
 */
package fleet.dock.desktop.os

import com.sun.jna.Library
import com.sun.jna.platform.win32.WinNT.HRESULT

interface WinShellExt : Library {
    fun registerFleetShellExtension(installDir: String, appxPackagePath: String): HRESULT
    fun unregisterFleetShellExtension(installDir: String): HRESULT
    fun toggleFleetShellExtensionEnabled(): HRESULT
}
