/*
 * Handles a Quit event by asking the dock to exit with code 0 and reporting the event as handled.
 */
package fleet.dock.desktop

import fleet.dock.api.DockExit
import noria.windowManagement.api.Event
import noria.windowManagement.api.EventHandlerResult
import noria.windowManagement.extensions.Quit

internal class DesktopDockMainExitCodeQuitClosure(
  private val shutdown: DockExit,
) : (Event<Quit>) -> EventHandlerResult {
  override fun invoke(event: Event<Quit>): EventHandlerResult {
    // The exit code is 0 for every Quit event, whatever the event contains.
    shutdown.quit(0)
    return EventHandlerResult.Handled
  }
}
