/*
 * Exposes the block-blob operations the storage code uses (existence checks, whole or ranged
 * reads, writes, attribute fetches and deletion) as a trait, and AzureBlockBlob forwards each call
 * to an SDK CloudBlockBlob.
 */
package com.dravivo.storage.azure.internal

import java.io.{InputStream, OutputStream}

import com.microsoft.azure.storage.blob.{BlobProperties, CloudBlockBlob}

trait BlockBlob {
  def exists(): Boolean
  def openInputStream(): InputStream
  def openInputStream(start: Long, length: Long): InputStream
  def openOutputStream(): OutputStream
  def downloadAttributes(): Unit
  def getProperties: BlobProperties
  def deleteIfExists(): Unit
}

class AzureBlockBlob(cloudBlockBlob: CloudBlockBlob) extends BlockBlob {
  override def exists(): Boolean = cloudBlockBlob.exists()

  override def openInputStream(): InputStream = cloudBlockBlob.openInputStream()

  /**
   * Passing null for the access condition, request options and operation context makes the SDK use
   * its defaults.
   */
  override def openInputStream(start: Long, length: Long): InputStream = cloudBlockBlob.openInputStream(start, length, null, null, null)

  override def openOutputStream(): OutputStream = cloudBlockBlob.openOutputStream()

  override def downloadAttributes(): Unit = cloudBlockBlob.downloadAttributes()

  /**
   * Returns the locally cached properties, which downloadAttributes refreshes from the service.
   */
  override def getProperties: BlobProperties = cloudBlockBlob.getProperties

  override def deleteIfExists(): Unit = cloudBlockBlob.deleteIfExists()
}
