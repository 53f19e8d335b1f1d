/*
 * On Windows, rebuilds the arguments from the native process command line; elsewhere returns
 * defaultValue unchanged.
 */
package fleet.dock.desktop.os

import com.sun.jna.ptr.IntByReference
import fleet.util.Os

fun getProgramArguments(defaultValue: Array<String>): Array<String> {
  return if (Os.INSTANCE.isWindows) {
    // parse the process command line with the native Windows API
    val argcRef = IntByReference()
    val argvPtr = Shell32Ex.instance.CommandLineToArgvW(Kernel32.instance.GetCommandLineW(), argcRef)
    val args = try {
      argvPtr.getWideStringArray(0, argcRef.value)
    }
    finally {
      // Frees the native argv block even if reading it throws.
      Kernel32.instance.LocalFree(argvPtr)
    }
    val argsLastIndex = args.lastIndexOf("fleet.dock.bootstrap/fleet.dock.bootstrap.FleetBootstrap")
    // Else skip through the first .exe other than java.exe; if none matches, -1 keeps every
    // argument.
    val argsSkipIndex = if (argsLastIndex != -1) argsLastIndex else args.indexOfFirst { it.endsWith(".exe") && !it.endsWith("java.exe") }
    args.sliceArray(argsSkipIndex + 1 until args.size)
  }
  else defaultValue
}
