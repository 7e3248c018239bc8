/*
 * Wraps the Azure SDK blob client behind a small trait, so callers get containers as BlobContainer
 * values rather than SDK types.
 */
package com.dravivo.storage.azure.internal

import com.microsoft.azure.storage.blob.CloudBlobClient

trait BlobClient {
  def getContainerReference(containerName: String): BlobContainer
}

class AzureBlobClient(cloudBlobClient: CloudBlobClient) extends BlobClient {
  override def getContainerReference(containerName: String): BlobContainer =
    new AzureBlobContainer(cloudBlobClient.getContainerReference(containerName))
}
