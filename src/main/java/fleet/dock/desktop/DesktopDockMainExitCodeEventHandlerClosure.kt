/*
 * Adapts the registry to the single-callback handler type the window manager takes. The registry's
 * result is returned unchanged, and the class keeps no state of its own.
 */
package fleet.dock.desktop

import noria.windowManagement.api.Event
import noria.windowManagement.api.EventHandlerResult
import noria.windowManagement.extensions.EventHandlerRegistryImpl

/**
 * Forwards each window [Event] to the handlers registered in [eventHandlerRegistry].
 */
internal class DesktopDockMainExitCodeEventHandlerClosure(
  private val eventHandlerRegistry: EventHandlerRegistryImpl,
) : (Event<*>) -> EventHandlerResult {
  override fun invoke(event: Event<*>): EventHandlerResult {
    return eventHandlerRegistry.runHandlers(event)
  }
}
