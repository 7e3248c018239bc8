/*
 * Stores, retrieves, deletes and measures uploaded content as files under the configured upload
 * directory, running each file-system call through AccessController.doPrivileged using small
 * action factories. setLogManager must run before init because it creates the Configuration whose
 * keys init registers. The FileFinder exists only after afterModelConfigLoaded, and every storage
 * operation goes through it. store draws random UUID keys until one maps to a usable nested path,
 * writes the stream there and returns that key.
 */
package com.dravivo.storage.localfilesystem.internal

import java.io.{File, FileInputStream, FileOutputStream, InputStream}
import java.security.{AccessController, PrivilegedAction, PrivilegedExceptionAction}
import java.util.UUID

import aQute.bnd.annotation.component.{Activate, Component, Reference}
import com.dravivo.configuration.{ConfigurationEventHandler, ConfigurationRegistry}
import com.dravivo.logging.{ILogManager, ILogNode}
import com.dravivo.storage.StorageService
import org.apache.commons.io.IOUtils
import org.osgi.service.component.ComponentContext
import org.osgi.service.event.EventHandler

import scala.util.{Failure, Success, Try}

@Component(provide = Array(classOf[StorageService], classOf[EventHandler]), properties = Array("event.topics:String=com/dravivo/events/configuration/updated|com/dravivo/events/model/loaded"))
class LocalFileSystemStore extends StorageService with ConfigurationEventHandler[Configuration]  {
  private var logger: ILogNode = _
  private var fileFinder: FileFinder = _
  private var configuration: Configuration = _
  private var configRegistry: ConfigurationRegistry = _

  @Reference
  def setLogManager(logManager: ILogManager) {
    logger = logManager.getLogNode("LocalFileSystemStore")
    // Built here rather than in init because init needs its keys.
    configuration = new Configuration(logger)
  }

  @Reference
  def setConfigurationRegistry(configurationRegistry: ConfigurationRegistry) {
    configRegistry = configurationRegistry
  }

  @Activate
  def init(context: ComponentContext) {
    configRegistry.registerConfigurationParams(configuration.keys)
  }

  override def getConfiguration: Configuration = configuration

  /**
   * Each call builds a new finder, so later operations use the upload path current at that moment.
   */
  override def afterModelConfigLoaded() = fileFinder = new FileFinder(configuration.uploadedFilesPath)

  override def store(content: InputStream): String = {
    def toFile(uuid: UUID) = fileFinder.find(Option(uuid.toString))

    // A UUID key maps to upload/ab/cd/key. The path passes if the first-level directory ab does
    // not exist yet, or if ab is a directory and cd already exists inside it as a directory. A
    // missing cd under an existing ab fails, and another UUID is drawn.
    def isValidFilePath(file: File): Boolean = {
      if (AccessController.doPrivileged(fileExists(file.getParentFile.getParentFile))) {
        val isValid = !AccessController.doPrivileged(isFile(file.getParentFile.getParentFile))
        isValid && AccessController.doPrivileged(fileExists(file.getParentFile)) && !AccessController.doPrivileged(isFile(file.getParentFile))
      }
      else true
    }

    // dropWhile forces the lazy UUID stream only until the first passing path, and head returns
    // that (file, key) pair.
    def findFile = randomUUIDs.map(uuid => (toFile(uuid), uuid.toString)).dropWhile {
      case (file, uuid) => !isValidFilePath(file)
    }.head

    def storeFile(file: File, key: String) {
      // Creates any missing nested directories before the output file is opened.
      if (!AccessController.doPrivileged(fileExists(file.getParentFile)))
        AccessController.doPrivileged(mkdirs(file.getParentFile))

      val outputStream = AccessController.doPrivileged(openFileOutputStream(file))
      try {
        // Only the output stream is closed in finally; the caller's input stream is left open.
        IOUtils.copy(content, outputStream)
      } catch {
        case e: Exception =>
          throw new RuntimeException(s"LocalFileSystemStore:: store Error opening file for key ' $key '", e)
      }
      finally {
        if (outputStream != null) outputStream.close()
      }
    }

    val (file, key) = findFile

    storeFile(file, key)
    key
  }

  /**
   * A lazy, endless stream: each UUID is generated only when findFile asks for it. It is
   * protected, so a subclass can override it.
   */
  protected def randomUUIDs: Stream[UUID] = UUID.randomUUID() #:: randomUUIDs

  private def fileExists(file: File): PrivilegedAction[Boolean] = {
    new PrivilegedAction[Boolean] {
      def run = file.exists
    }
  }

  private def mkdirs(file: File): PrivilegedAction[Any] = {
    new PrivilegedAction[Any] {
      def run = file.mkdirs
    }
  }

  private def openFileOutputStream(file: File): PrivilegedExceptionAction[FileOutputStream] = {
    new PrivilegedExceptionAction[FileOutputStream] {
      def run = new FileOutputStream(file)
    }
  }

  private def isFile(file: File): PrivilegedAction[Boolean] = {
    new PrivilegedAction[Boolean] {
      def run = file.isFile
    }
  }

  def delete(key: String) {
    // The result of File.delete is discarded, so a key with no file does nothing.
    AccessController.doPrivileged(deleteFile(fileFinder.find(Option(key))))
  }

  private def deleteFile(file: File): PrivilegedAction[Unit] = {
    new PrivilegedAction[Unit] {
      override def run(): Unit = file.delete()
    }
  }

  def retrieve(key: String): InputStream = {
    Try {
      val file = getFileDocumentAsFile(key)
        AccessController.doPrivileged(openFileInputStream(file))
    } match {
      case Success(inputStream) => inputStream
      // RuntimeExceptions, such as the missing-file error below, pass through unchanged. Any other
      // failure, such as the PrivilegedActionException that wraps a checked IOException, is
      // wrapped with the key.
      case Failure(e: RuntimeException) => throw e
      case Failure(e) =>
        throw new RuntimeException(s"LocalFileSystemStore:: Error opening file for key ' ${Option(key).getOrElse("unknown")} '", e)
    }
  }

  private def openFileInputStream(imageFile: File): PrivilegedExceptionAction[FileInputStream] = {
    new PrivilegedExceptionAction[FileInputStream] {
      def run = new FileInputStream(imageFile)
    }
  }

  private def getFileDocumentAsFile(key: String): File = {
    val fileId = Option(key)
    val file = fileFinder.find(fileId)
    // isFile is false both for a missing path and for a directory, so either case raises this
    // error.
    if (!AccessController.doPrivileged(isFile(file))) throw new RuntimeException(s"LocalFileSystemStore:: File does not exist: $fileId")
    file
  }

  def getContentLength(key: String): Long = {
    val file = getFileDocumentAsFile(key)
    AccessController.doPrivileged(getFileLength(file))
  }

  private def getFileLength(file: File): PrivilegedAction[Long] = {
    new PrivilegedAction[Long] {
      def run = file.length
    }
  }

  override def toString(): String = s"Local file system storage, uploaded files path: ${configuration.uploadedFilesPath}"
}
