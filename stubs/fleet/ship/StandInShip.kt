// Stand-in for Fleet's ship programs (the frontend, workspace and supervisor ships are not rebuilt here):
// one program for every ship type, loaded by the dock from the bundle's entry class.
package fleet.ship

import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipId
import fleet.dock.api.ShipType
import fleet.dock.api.SupervisorShip
import fleet.dock.api.TransientShipParameters
import fleet.dock.connectors.LaunchShipProblems
import fleet.dock.connectors.files
import fleet.dock.connectors.supervisorShipId
import fleet.util.logging.KLoggers
import java.awt.EventQueue
import java.awt.Frame
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JDialog
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.SwingConstants
import javax.swing.WindowConstants
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import noria.windowManagement.impl.skiko.AwtSkikoWindowManager

class StandInShip : SupervisorShip {
  private val logger = KLoggers.logger(StandInShip::class)
  private var shipId: ShipId? = null
  private val headless: Boolean get() = !AwtSkikoWindowManager.initialized
  private val windows = CopyOnWriteArrayList<java.awt.Window>()
  private val openWindows = MutableStateFlow(0)

  override suspend fun run(shipId: ShipId, shipType: ShipType, parameters: TransientShipParameters) {
    this.shipId = shipId
    if (shipId == supervisorShipId) logger.info { "Supervisor ship ${shipId.id} started" }
    else logger.info { "Workspace ship ${shipId.id} of type ${shipType.type} opened ${parameters.files} (${parameters.parameters["startReason"] ?: "start"})" }
    if (headless) awaitCancellation()
    try {
      if (shipId != supervisorShipId) {
        show { JFrame(parameters.files.joinToString(", ")).apply { workspaceContent(parameters.files.joinToString("<br>")) } }
      }
      // the supervisor's windows come with its calls: it ends once it has shown some and all are closed
      openWindows.first { it > 0 }
      openWindows.first { it == 0 }
    }
    finally {
      EventQueue.invokeLater { windows.forEach { it.dispose() } }
    }
  }

  override fun focus() {
    logger.info { "Ship ${shipId?.id} focused" }
    if (!headless) EventQueue.invokeLater { windows.lastOrNull()?.toFront() }
  }

  override fun showWelcomeScreen() {
    logger.info { "Supervisor ship shows the welcome screen" }
    if (!headless) show { JFrame("Welcome to Fleet").apply { workspaceContent("Open a folder: fleet &lt;folder&gt;") } }
  }

  override fun showLicenseAgreement(): Deferred<Boolean> {
    val accepted = CompletableDeferred<Boolean>()
    ask("License Agreement", "Accept the Fleet license agreement?", listOf("Accept", "Decline"), modal = true) { choice ->
      accepted.complete(choice == 0)
    }
    return accepted
  }

  override fun handleLaunchShipProblem(problem: String, shipId: ShipId, descriptor: ShipDescriptor, params: Map<String, String>): Deferred<Any?> {
    val text = "Ship ${shipId.id} cannot launch: $problem (bundle ${descriptor.bundle.version.version}, api ${descriptor.apiVersion}) $params"
    logger.warn { text }
    if (headless) return CompletableDeferred(if (problem == LaunchShipProblems.unverified) false else null)
    val answer = CompletableDeferred<Any?>()
    if (problem == LaunchShipProblems.unverified) {
      ask("Unverified ship", "$text. Launch it anyway?", listOf("Launch", "Cancel"), modal = false) { choice -> answer.complete(choice == 0) }
    }
    else {
      ask("Ship cannot launch", text, listOf("OK"), modal = false) { answer.complete(null) }
    }
    return answer
  }

  private fun JFrame.workspaceContent(text: String) {
    defaultCloseOperation = WindowConstants.DISPOSE_ON_CLOSE
    add(JLabel("<html>$text</html>", SwingConstants.CENTER))
    setSize(640, 400)
    setLocationByPlatform(true)
  }

  /** A dialog with [options]; [onAnswer] gets the chosen index once it is closed. A modal one only closes by its options. */
  private fun ask(title: String, text: String, options: List<String>, modal: Boolean, onAnswer: (Int) -> Unit) {
    val pane = JOptionPane(text, JOptionPane.PLAIN_MESSAGE, JOptionPane.DEFAULT_OPTION, null, options.toTypedArray())
    show(onClosed = { onAnswer(options.indexOf(pane.value)) }) {
      JDialog(null as Frame?, title, modal).apply {
        contentPane = pane
        defaultCloseOperation = if (modal) WindowConstants.DO_NOTHING_ON_CLOSE else WindowConstants.DISPOSE_ON_CLOSE
        pane.addPropertyChangeListener(JOptionPane.VALUE_PROPERTY) { dispose() }
        pack()
        setLocationRelativeTo(null)
      }
    }
  }

  /** Opens a window of this ship, listed by the window manager; the ship counts it open until it is closed. */
  private fun show(onClosed: () -> Unit = {}, create: () -> java.awt.Window) {
    openWindows.update { it + 1 }
    EventQueue.invokeLater {
      val window = create()
      AwtSkikoWindowManager.register(window, shipId?.id ?: supervisorShipId.id)
      window.addWindowListener(object : WindowAdapter() {
        override fun windowClosed(e: WindowEvent) {
          windows.remove(window)
          openWindows.update { it - 1 }
          onClosed()
        }
      })
      windows.add(window)
      window.isVisible = true
    }
  }
}
