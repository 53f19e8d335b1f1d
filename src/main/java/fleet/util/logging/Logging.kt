/*
 * Provides a small logging interface backed by java.util.logging, where lambda overloads build a
 * message only when its level is enabled. Levels map as debug to FINE, info to INFO, warn to
 * WARNING and error to SEVERE. Each enabled check asks the underlying Logger at call time, so
 * level changes take effect at once.
 */
package fleet.util.logging

import java.util.logging.Level
import java.util.logging.Logger
import kotlin.reflect.KClass

interface KLogger {
  val isDebugEnabled: Boolean
  val isInfoEnabled: Boolean
  val isWarnEnabled: Boolean
  val isErrorEnabled: Boolean

  fun debug(message: String)
  fun info(message: String)
  fun warn(message: String)
  fun error(message: String)
  /**
   * The level is checked before message() runs, so a disabled level never builds the string;
   * implementations only need the String forms.
   */
  fun debug(message: () -> String) { if (isDebugEnabled) debug(message()) }
  fun info(message: () -> String) { if (isInfoEnabled) info(message()) }
  fun warn(message: () -> String) { if (isWarnEnabled) warn(message()) }
  fun error(message: () -> String) { if (isErrorEnabled) error(message()) }
  fun warn(t: Throwable?, message: () -> String)
  fun error(t: Throwable?, message: () -> String)
}

private class JulLogger(private val logger: Logger) : KLogger {
  override val isDebugEnabled: Boolean get() = logger.isLoggable(Level.FINE)
  override val isInfoEnabled: Boolean get() = logger.isLoggable(Level.INFO)
  override val isWarnEnabled: Boolean get() = logger.isLoggable(Level.WARNING)
  override val isErrorEnabled: Boolean get() = logger.isLoggable(Level.SEVERE)

  override fun debug(message: String) = logger.log(Level.FINE, message)
  override fun info(message: String) = logger.log(Level.INFO, message)
  override fun warn(message: String) = logger.log(Level.WARNING, message)
  override fun error(message: String) = logger.log(Level.SEVERE, message)
  /**
   * The lambda runs only when WARNING is loggable, and the throwable goes to JUL with the message.
   */
  override fun warn(t: Throwable?, message: () -> String) { if (isWarnEnabled) logger.log(Level.WARNING, message(), t) }
  override fun error(t: Throwable?, message: () -> String) { if (isErrorEnabled) logger.log(Level.SEVERE, message(), t) }
}

object KLoggers {
  /**
   * Each call makes a new wrapper, but Logger.getLogger returns the JUL logger registered under
   * that name, so all the wrappers share its level and handlers.
   */
  fun logger(kClass: KClass<*>): KLogger = JulLogger(Logger.getLogger(kClass.java.name))

  /**
   * The reified T lets callers write logger<Foo>() and get the same name as logger(Foo::class).
   */
  inline fun <reified T> logger(): KLogger = logger(T::class)
}
