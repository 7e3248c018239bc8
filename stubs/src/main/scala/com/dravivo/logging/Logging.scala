// Stand-in for the runtime's logging library: log nodes that write to standard error.
package com.dravivo.logging

import java.time.LocalTime

trait ILogNode {
  def log(level: String, message: String, cause: Throwable): Unit

  def isTraceEnabled: Boolean

  def trace(message: String): Unit = if (isTraceEnabled) log("TRACE", message, null)
  def debug(message: String): Unit = log("DEBUG", message, null)
  def info(message: String): Unit = log("INFO", message, null)
  def warn(message: String): Unit = log("WARNING", message, null)
  def warn(message: String, cause: Throwable): Unit = log("WARNING", message, cause)
  def error(message: String): Unit = log("ERROR", message, null)
}

trait ILogManager {
  def getLogNode(name: String): ILogNode
}

/** Writes each line as "time level node - message"; debug and trace lines only when asked for. */
class StandardErrorLogManager(verbose: Boolean) extends ILogManager {
  override def getLogNode(name: String): ILogNode = new ILogNode {
    override def isTraceEnabled: Boolean = verbose

    override def log(level: String, message: String, cause: Throwable): Unit =
      if (verbose || !Set("DEBUG", "TRACE")(level)) {
        System.err.println(s"${LocalTime.now} $level $name - $message" + Option(cause).fold("")(c => s": $c"))
      }
  }
}
