/*
 * Keeps files as block blobs in one Azure container, each under a random UUID that store returns.
 * The runtime sets the log manager and configuration registry, then init registers the
 * configuration's keys. Each model load or configuration update then rebuilds the container
 * reference from the current settings and swaps it in. store, retrieve, getContentLength and
 * delete all go through blob, so they need a connected container.
 */
package com.dravivo.storage.azure.internal

import java.io.InputStream
import java.util.UUID

import aQute.bnd.annotation.component.{Activate, Component, Reference}
import com.dravivo.configuration.{ConfigParam, ConfigurationEventHandler, ConfigurationRegistry}
import com.dravivo.logging.{ILogManager, ILogNode}
import com.dravivo.storage.{FileNotFoundInStorageException, StorageService}
import com.microsoft.azure.storage.CloudStorageAccount
import com.microsoft.azure.storage.blob.BlobRequestOptions
import org.apache.commons.io.IOUtils
import org.osgi.service.component.ComponentContext
import org.osgi.service.event.EventHandler

import scala.util.Using

/**
 * Stores each file as a block blob in the container, named by its key. The handler subscribes to
 * configuration updates and model loads, and connects to the container on each.
 */
@Component(provide = Array(classOf[StorageService], classOf[EventHandler]), properties = Array("event.topics:String=com/dravivo/events/configuration/updated|com/dravivo/events/model/loaded"))
class AzureBlobStore extends StorageService with ConfigurationEventHandler[Configuration] {
  private var logger: ILogNode = _
  private var configuration: Configuration = _
  private var configRegistry: ConfigurationRegistry = _

  /**
   * Replaced whole when the settings arrive; volatile so calls on other threads see the new one.
   */
  @volatile
  private var container: BlobContainer = _

  /**
   * Must run before init, because init reads the keys of the Configuration built here.
   */
  @Reference
  def setLogManager(logManager: ILogManager) {
    logger = logManager.getLogNode("StorageAzure")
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

  override def afterModelConfigLoaded() = connect()

  override def afterConfigurationUpdated(updatedKeys: Set[ConfigParam]) = connect()

  /**
   * Creates the container when it is missing, so a refused authorization fails here.
   */
  private def connect() {
    // The endpoint setting becomes the BlobEndpoint entry, followed after the semicolon by
    // whatever credential entries the chosen Authorization returns.
    val connectionString = s"BlobEndpoint=${configuration.blobEndpoint};${configuration.authorization.connectionStringFragment}"
    val storageAccount = new AzureStorageAccount(CloudStorageAccount.parse(connectionString))
    val blobContainer = storageAccount.createCloudBlobClient(new BlobRequestOptions).getContainerReference(configuration.containerName)
    blobContainer.createIfNotExists()
    // Assigned only after the container exists, so calls made meanwhile keep using the previous
    // container.
    container = blobContainer
  }

  private def blob(key: String) = container.getBlockBlobReference(key)

  override def store(content: InputStream): String = {
    // A fresh random UUID names each file; the caller must keep it to find the bytes again.
    val key = UUID.randomUUID().toString
    // Using closes the blob's output stream even when the copy fails; the input stream is left for
    // the caller to close.
    Using.resource(blob(key).openOutputStream())(IOUtils.copy(content, _))
    key
  }

  override def retrieve(key: String): InputStream = {
    val blockBlob = blob(key)
    // Checks existence first, so a missing key raises FileNotFoundInStorageException instead of a
    // storage error from the stream.
    if (!blockBlob.exists()) throw new FileNotFoundInStorageException(s"No blob exists for key $key.")
    blockBlob.openInputStream()
  }

  override def getContentLength(key: String): Long = {
    val blockBlob = blob(key)
    // Fetches the blob's properties from the service; without this call getProperties holds only
    // what the local reference already knows.
    blockBlob.downloadAttributes()
    blockBlob.getProperties.getLength
  }

  override def delete(key: String) {
    // A missing blob is not an error, so deleting a key twice does nothing the second time.
    blob(key).deleteIfExists()
  }

  override def toString(): String = s"Azure Blob storage, container: ${configuration.containerName}"
}
