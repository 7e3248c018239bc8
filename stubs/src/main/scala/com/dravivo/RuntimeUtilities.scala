// Stand-in for the runtime's core, util and integration.util libraries: the members this project calls.
package com.dravivo

import java.nio.charset.StandardCharsets.UTF_8
import java.util.Base64
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

package core {
  object Core {
    /** The version in the runtime's jar manifest; "development" when run from classes. */
    def getRuntimeVersion: String = Option(getClass.getPackage.getImplementationVersion).getOrElse("development")
  }
}

package util {
  object NamedThreads {
    /** Daemon threads named "name-1", "name-2" and so on. */
    class Factory(name: String) extends ThreadFactory {
      private val count = new AtomicInteger

      override def newThread(runnable: Runnable): Thread = {
        val thread = new Thread(runnable, s"$name-${count.incrementAndGet()}")
        thread.setDaemon(true)
        thread
      }
    }
  }
}

package integration.util {
  object StringUtil {
    implicit class RichString(string: String) {
      def toBase64String: String = Base64.getEncoder.encodeToString(string.getBytes(UTF_8))
    }
  }
}
