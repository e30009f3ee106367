// Stand-in for the IDE platform's logging, over java.util.logging.
package com.intellij.openapi.diagnostic

import java.util.logging.Level

interface ControlFlowException

class Logger(private val logger: java.util.logging.Logger) {
  fun warn(e: Throwable) = logger.log(Level.WARNING, e.message, e)

  companion object {
    fun getInstance(cls: Class<*>) = Logger(java.util.logging.Logger.getLogger(cls.name))
  }
}
