package fleet.dock

import fleet.dock.desktop.showDockErrorAndWait
import java.awt.Container
import java.awt.Frame
import java.awt.GraphicsEnvironment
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
  private fun Container.all(): List<java.awt.Component> = components.flatMap { listOf(it) + ((it as? Container)?.all() ?: emptyList()) }

  @Test
  fun `the startup error window shows the error and returns once Ignore is pressed`() {
    assumeFalse(GraphicsEnvironment.isHeadless())
    val shown = thread { showDockErrorAndWait("1.0.0", IllegalStateException("Unsupported noria.render.mode: \"bogus")) }
    var frame: JFrame? = null
    val deadline = System.currentTimeMillis() + 10_000
    while (frame == null && System.currentTimeMillis() < deadline) {
      Thread.sleep(100)
      frame = Frame.getFrames().filterIsInstance<JFrame>().firstOrNull { it.isVisible && it.title == "Fleet Cannot Start" }
    }
    val window = checkNotNull(frame) { "no error window" }
    assertTrue("Unsupported noria.render.mode" in window.contentPane.all().filterIsInstance<JTextArea>().single().text)
    SwingUtilities.invokeAndWait { window.contentPane.all().filterIsInstance<JButton>().first { it.text == "Ignore" }.doClick() }
    shown.join(10_000)
    assertFalse(shown.isAlive)
    assertFalse(window.isVisible)
  }
}
