/*
 * Stores, fetches, sizes and deletes objects in a single Swift container through the openstack4j
 * object service. The client and container name are looked up again on every call, so a missing
 * container name fails each operation rather than construction.
 */
package com.dravivo.storage.swift.internal

import java.io.InputStream

import com.dravivo.storage.FileNotFoundInStorageException
import org.openstack4j.model.common.Payloads

class StorageServiceImpl(val clientProvider: ObjectStorageServiceProvider) {

  def store(content: InputStream): String = {
    // Random UUID keys are what the component's delete check accepts.
    val key = java.util.UUID.randomUUID().toString
    // A null etag is treated as a failed upload.
    val etag = Option(objectService.put(containerName, key, Payloads.create(content)))
    if(etag.isDefined) {
      key
    } else{
      throw new StorageException("Store of object failed. 'etag hash' returned from swift storage is null. Did you change container name?")
    }
  }

  def delete(key: String) {
    objectService.delete(containerName, key)
  }

  def retrieve(key: String) = {
    // A null object becomes FileNotFoundInStorageException instead of a null stream.
    val obj = Option(objectService.get(containerName, key))
    val is = obj.map(_.download().getInputStream())
    is.getOrElse(throw new FileNotFoundInStorageException(s"No object exists for key $key."))
  }

  def getStoredSize(key: String): Long = {
    val obj = Option(objectService.get(containerName, key))
    val size = obj.map(_.getSizeInBytes)
    size.getOrElse(throw new FileNotFoundInStorageException(s"No object exists for key $key."))
  }

  /**
   * Fetched from the provider on every use, never cached.
   */
  private def objectService = clientProvider.getClient.objects

  private def containerName = clientProvider.config.containerName.getOrElse(
    throw new IllegalArgumentException(s"Container name (key: ${clientProvider.config.ContainerName}) is missing."))
}
