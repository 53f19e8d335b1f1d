package fleet.dock.desktop

import noria.windowManagement.api.Event
import noria.windowManagement.api.EventHandlerResult
import noria.windowManagement.extensions.EventHandlerRegistryImpl

/**
 * Forwards each window [Event] to the handlers registered in [eventHandlerRegistry].
 */
internal class DesktopDockMainExitCodeEventHandlerClosure1x1x6x1x1x2x1x2x2x2x2x2x3x2x2x2x3x2x1x1x2x2x2x4x1(
  private val eventHandlerRegistry: EventHandlerRegistryImpl,
) : (Event<*>) -> EventHandlerResult {
  override fun invoke(event: Event<*>): EventHandlerResult {
    return eventHandlerRegistry.runHandlers(event)
  }
}
