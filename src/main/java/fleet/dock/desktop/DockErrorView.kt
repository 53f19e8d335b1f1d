/*
 * Shows a blocking Swing window that describes a startup failure, and returns only once the user
 * dismisses it. The thrown exception is unwrapped when it is the event-loop wrapper, and turned
 * into message text followed by a stack trace. That text fills a read-only scrolling area under a
 * header, with Ignore and Report buttons below. Ignore and window closing both notify a shared
 * monitor that the calling thread waits on while the frame is visible. Report builds an
 * issue-tracker query string and passes it to openUrl.
 */
package fleet.dock.desktop

import fleet.dock.impl.urlEncode
import fleet.util.Os

import java.awt.BorderLayout
import java.awt.Desktop
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Font
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.net.URI

import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextArea

fun showDockErrorAndWait(dockVersion: String, throwable: Throwable) {
  // Only the wrapper with exactly this message is unwrapped; if it has no cause, the wrapper
  // itself is shown.
  val relevantThrowable =
    if (throwable.message == "event loop completed exceptionally") {
      throwable.cause ?: throwable
    }
    else {
      throwable
    }
  // Null messages are dropped and duplicates merged, and the trailing "" makes joinToString end
  // with a newline before the stack trace: messages "disk full" and the wrapper text give "disk
  // full\n<wrapper>\n<trace>", while one shared message appears once.
  val msg = sequenceOf(relevantThrowable.message, throwable.message, "")
    .filterNotNull().distinct().joinToString("\n") + relevantThrowable.stackTraceToString()

  val fail = JFrame("Fleet Cannot Start")
  // Closing the frame ends the process through EXIT_ON_CLOSE; only Ignore lets the caller
  // continue.
  fail.defaultCloseOperation = JFrame.EXIT_ON_CLOSE
  fail.size = Dimension(680, 460)
  fail.layout = BorderLayout()


  val label = JLabel("Fleet Cannot Start").apply { font = Font("Inter", Font.PLAIN, 18) }
  val descPanel = JPanel().apply {
    layout = BoxLayout(this, BoxLayout.Y_AXIS)


    add(label)
    add(Box.createVerticalStrut(10))
    add(
      JLabel("Fleet $dockVersion cannot start because of the following error:").apply { font = Font("Inter", Font.PLAIN, 13) }
    )
  }

  val errorTextArea = JTextArea().apply {
    // Tabs become single spaces, so stack-trace indentation stays narrow in the text area.
    text = msg.replace("\t", " ")
    isEditable = false
    font = Font("Inter", Font.PLAIN, 13)
  }
  val scrollPane = JScrollPane(errorTextArea).apply {
    verticalScrollBarPolicy = JScrollPane.VERTICAL_SCROLLBAR_ALWAYS
  }


  // Monitor shared by the Ignore listener, the window listener and the wait loop at the end.
  val waitObject = Object()

  val ignoreButton = JButton("Ignore").apply {
    addActionListener {
      // Disposing first makes isVisible false, so the woken wait loop exits instead of waiting
      // again.
      fail.dispose()
      synchronized(waitObject) {
        waitObject.notify()
      }
    }

  }
  val reportButton = JButton("Report…").apply {
    addActionListener {
      // Truncating the encoded text to 9000 characters can split a %XX escape, so a trailing "%"
      // or "%X" is removed: "...%2" becomes "...".
      val safeBody = msg.urlEncode().take(9000).replace(Regex("%.?$"), "")
      val title = "Fleet cannot start: ${relevantThrowable.message}".urlEncode()
      val constBuildPart = "&c=Affected%20versions%20$dockVersion"
      // The version field is omitted for versions ending in "snapshot", in any letter case.
      val affectedVersionParameter = if (!dockVersion.lowercase().endsWith("snapshot")) constBuildPart else ""
      val platform = when (Os.INSTANCE.type) {
        Os.Type.Windows -> "Windows"
        Os.Type.Linux -> "Linux"
        Os.Type.MacOS -> "macOS"
        else -> ""
      }
      val platformParameter = "&c=Platform%20${platform.urlEncode()}"
      openUrl("https://issues.example/newIssue?project=FL&${affectedVersionParameter}${platformParameter}&clearDraft=true&summary=${title}&description=${safeBody}")
    }
  }
  val buttonPanel = JPanel(FlowLayout(FlowLayout.RIGHT)).apply {
    add(ignoreButton)
    add(reportButton)
  }

  val mainPanel = JPanel(BorderLayout()).apply {
    border = BorderFactory.createEmptyBorder(10, 10, 10, 10)
    add(descPanel, BorderLayout.NORTH)
    add(scrollPane, BorderLayout.CENTER)
    add(buttonPanel, BorderLayout.SOUTH)
  }


  fail.add(mainPanel)

  fail.setLocationRelativeTo(null)
  fail.isVisible = true
  fail.addWindowListener(object : WindowAdapter() {
    override fun windowClosing(windowEvent: WindowEvent) {
      synchronized(waitObject) {
        waitObject.notify()
      }
    }
  })
  // Rechecking isVisible under the monitor covers spurious wakeups and a dismissal that happens
  // before the wait begins.
  synchronized(waitObject) {
    while (fail.isVisible) {
      waitObject.wait()
    }
  }
}

/**
 * On Linux only http and https URLs are passed to xdg-open; elsewhere the default browser is used
 * when Desktop BROWSE is supported, and otherwise nothing happens.
 */
private fun openUrl(url: String) {
  val uri = URI(url)
  if (Os.INSTANCE.isLinux) {
    val protocol = uri.scheme.lowercase()
    if (protocol == "http" || protocol == "https") {
      Runtime.getRuntime().exec(arrayOf("xdg-open", url))
    }
  }
  else {
    if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
      Desktop.getDesktop().browse(uri)
    }
  }
}
