package com.dravivo.storage

import com.dravivo.logging.{ILogManager, ILogNode}
import com.dravivo.storage.example.StorageExample
import org.junit.jupiter.api.Assertions._

import java.io.ByteArrayInputStream
import java.nio.charset.StandardCharsets.UTF_8
import scala.collection.mutable
import scala.util.Using

/** Keeps every log line, so that tests can look for the issues a component reports. */
object RecordingLogManager extends ILogManager {
  val lines: mutable.Buffer[String] = mutable.ArrayBuffer[String]()

  override def getLogNode(name: String): ILogNode = new ILogNode {
    override def isTraceEnabled: Boolean = true

    override def log(level: String, message: String, cause: Throwable): Unit = lines.synchronized(lines += s"$level $message")
  }
}

object StorageTestHelpers {
  def start(backend: String, settings: (String, Any)*): StorageService =
    StorageExample.start(backend, settings.toMap, RecordingLogManager)

  def content(text: String) = new ByteArrayInputStream(text.getBytes(UTF_8))

  def read(storage: StorageService, key: String): String = Using.resource(storage.retrieve(key))(in => new String(in.readAllBytes(), UTF_8))

  /** Stores two files, reads each back with its size, deletes it and checks that it is gone. */
  def storeRetrieveSizeAndDelete(storage: StorageService): Unit = {
    val files = Seq("first file", "second file, " * 5000)
    val keys = files.map(file => storage.store(content(file)))
    assertEquals(2, keys.distinct.size)
    for ((file, key) <- files.zip(keys)) {
      assertEquals(file, read(storage, key))
      assertEquals(file.length.toLong, storage.getContentLength(key))
      storage.delete(key)
      assertThrows(classOf[RuntimeException], () => storage.retrieve(key).close())
    }
  }
}
