/*
 * Drives the startup error window on a real display. It shows a long error on a background thread,
 * finds the visible window by its title and checks its text area. It then presses Report… and
 * Ignore on the Swing event thread and expects the showing call to return and the window to close.
 * The test is skipped when there is no display.
 */
package fleet.dock

import fleet.dock.desktop.showDockErrorAndWait
import java.awt.Container
import java.awt.Frame
import java.awt.GraphicsEnvironment
import java.net.URISyntaxException
import javax.swing.JButton
import javax.swing.JFrame
import javax.swing.JTextArea
import javax.swing.SwingUtilities
import kotlin.concurrent.thread
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assumptions.assumeFalse
import org.junit.jupiter.api.Test

class ErrorViewTest {
  /**
   * Flattens the component tree depth-first, so buttons inside nested panels are found too.
   */
  private fun Container.all(): List<java.awt.Component> = components.flatMap { listOf(it) + ((it as? Container)?.all() ?: emptyList()) }

  @Test
  fun `the startup error window shows the error, reports it and returns once Ignore is pressed`() {
    assumeFalse(GraphicsEnvironment.isHeadless())
    // the report's body is cut at 9000 encoded characters, here inside the escape of a line break
    val shown = thread { showDockErrorAndWait("1.0.0", IllegalStateException("Unsupported noria.render.mode: \"bogus" + "\n".repeat(3000))) }
    var frame: JFrame? = null
    val deadline = System.currentTimeMillis() + 10_000
    // The window appears asynchronously, so this polls for up to 10 s.
    while (frame == null && System.currentTimeMillis() < deadline) {
      Thread.sleep(100)
      frame = Frame.getFrames().filterIsInstance<JFrame>().firstOrNull { it.isVisible && it.title == "Fleet Cannot Start" }
    }
    val window = checkNotNull(frame) { "no error window" }
    assertTrue("Unsupported noria.render.mode" in window.contentPane.all().filterIsInstance<JTextArea>().single().text)
    // invokeAndWait wraps an exception thrown by the click in InvocationTargetException.
    // runCatching keeps it, so the next line fails only on a URISyntaxException cause and any
    // other outcome passes.
    val report = runCatching { SwingUtilities.invokeAndWait { window.contentPane.all().filterIsInstance<JButton>().first { it.text == "Report…" }.doClick() } }
    assertFalse(report.exceptionOrNull()?.cause is URISyntaxException, "$report")
    SwingUtilities.invokeAndWait { window.contentPane.all().filterIsInstance<JButton>().first { it.text == "Ignore" }.doClick() }
    // The join is bounded, so a window that never returns fails the assertion instead of hanging
    // the test.
    shown.join(10_000)
    assertFalse(shown.isAlive)
    assertFalse(window.isVisible)
  }
}
