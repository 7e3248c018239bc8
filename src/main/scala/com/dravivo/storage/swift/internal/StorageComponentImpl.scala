/*
 * Exposes Swift-backed storage as an OSGi service that also handles configuration-update events.
 * Once the logger and registry references are set, activation builds the configuration, registers
 * its keys and wraps a new StorageServiceImpl in a Try. When an update touches those keys, the Try
 * is replaced. Each storage call unwraps the Try, so a failed construction is rethrown on every
 * call until a later update succeeds.
 */
package com.dravivo.storage.swift.internal

import aQute.bnd.annotation.component.{Activate, Component, Reference}
import com.dravivo.configuration.{ConfigParam, ConfigurationEventHandler, ConfigurationRegistry}
import com.dravivo.logging.{ILogManager, ILogNode}
import com.dravivo.storage.StorageService
import org.osgi.service.event.EventHandler

import scala.util.Try

@Component(provide = Array(classOf[StorageService], classOf[EventHandler]),
  properties = Array("event.topics:String=com/dravivo/events/configuration/updated"))
class StorageComponentImpl extends StorageService with ConfigurationEventHandler[Configuration] {

  private var logger: ILogNode = _
  private var configRegistry: ConfigurationRegistry = _

  /**
   * Volatile so that a replacement made while handling an update is seen by threads already
   * calling the storage methods.
   */
  @volatile
  private[internal] var storageService: Try[StorageServiceImpl] = _

  private var config: Configuration = _

  @Reference
  def setLogManager(logManager: ILogManager) {
    logger = logManager.getLogNode("StorageSwift")
  }

  @Reference
  def setConfigurationRegistry(configurationRegistry: ConfigurationRegistry) {
    configRegistry = configurationRegistry
  }

  @Activate
  def init() {
    config = new Configuration(logger)

    configRegistry.registerConfigurationParams(config.keys)

    // A failure here is captured rather than thrown, so activation still completes and the error
    // appears at first use.
    storageService = createStorageService()
  }

  private def createStorageService(): Try[StorageServiceImpl] = {
    Try(new StorageServiceImpl(new ClientProvider(config)))
  }

  override def afterConfigurationUpdated(updatedKeys: Set[ConfigParam]) {
    // Updates that change none of this component's keys leave the current instance in place.
    if (config.containsConfigurationUpdate(updatedKeys)) {
      storageService = createStorageService()
    }
  }

  override def getConfiguration: Configuration = config

  override def retrieve(key: String) = {
    if (logger.isTraceEnabled) logger.trace(s"Retrieving $key")
    // get rethrows the construction failure, if there was one.
    val result = storageService.get.retrieve(key)
    if (logger.isTraceEnabled) logger.trace(s"Retrieved $key")
    result
  }

  override def store(content: java.io.InputStream) = {
    if (logger.isTraceEnabled) logger.trace("Storing")
    val key = storageService.get.store(content)
    if (logger.isTraceEnabled) logger.trace(s"Stored $key")
    key
  }

  override def getStoredSize(key: String) = {
    if (logger.isTraceEnabled) logger.trace(s"Retrieving content length $key")
    val result = storageService.get.getStoredSize(key)
    if (logger.isTraceEnabled) logger.trace(s"Retrieved content length $key")
    result
  }

  /**
   * Same value as getStoredSize.
   */
  override def getContentLength(key: String): Long = this.getStoredSize(key)

  override def delete(key: String) {
    // A key such as "abc" returns silently, without a call to storage.
    if (isValid(key)) {
      if (logger.isTraceEnabled) logger.trace(s"Deleting $key")
      storageService.get.delete(key)
      if (logger.isTraceEnabled) logger.trace(s"Deleted $key")
    }
  }

  override def toString(): String = {
    // Prints "NOT SET" when no container name is configured.
    s"Swift Storage, container: ${config.containerName.getOrElse("NOT SET")}"
  }

  // Stored keys are UUIDs; anything else is not deleted
  private def isValid(key: String) = Try(java.util.UUID.fromString(key)).isSuccess
}
