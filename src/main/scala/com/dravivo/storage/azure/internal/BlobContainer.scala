/*
 * Adapts an SDK blob container to the BlobContainer trait, which can create the container when
 * absent and returns block blobs wrapped as BlockBlob.
 */
package com.dravivo.storage.azure.internal

import com.microsoft.azure.storage.blob.CloudBlobContainer

trait BlobContainer {
  def createIfNotExists(): Unit
  def getBlockBlobReference(blobName: String): BlockBlob
}

class AzureBlobContainer(cloudBlobContainer: CloudBlobContainer) extends BlobContainer {
  override def createIfNotExists(): Unit =
    cloudBlobContainer.createIfNotExists()

  override def getBlockBlobReference(blobName: String): BlockBlob =
    new AzureBlockBlob(cloudBlobContainer.getBlockBlobReference(blobName))
}
