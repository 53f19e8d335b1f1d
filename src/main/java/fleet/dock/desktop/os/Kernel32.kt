/*
 * Declares JNA bindings to Windows kernel32 and shell32 functions for reading and splitting the
 * process command line. Each library is loaded on first access to its instance.
 */
package fleet.dock.desktop.os

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.ptr.IntByReference
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions

internal interface Kernel32 : StdCallLibrary {
  fun GetCommandLineW(): Pointer
  fun LocalFree(pointer: Pointer): Pointer?

  companion object {
    val instance: Kernel32 by lazy { Native.load("kernel32", Kernel32::class.java, W32APIOptions.DEFAULT_OPTIONS) }
  }
}

internal interface Shell32Ex : StdCallLibrary {
  fun CommandLineToArgvW(commandLine: Pointer, argc: IntByReference): Pointer

  companion object {
    val instance: Shell32Ex by lazy { Native.load("shell32", Shell32Ex::class.java, W32APIOptions.DEFAULT_OPTIONS) }
  }
}
