/*
 * Builds a BlobClient from an SDK storage account, first installing the given request options as
 * the client's defaults.
 */
package com.dravivo.storage.azure.internal

import com.microsoft.azure.storage.CloudStorageAccount
import com.microsoft.azure.storage.blob.BlobRequestOptions

trait StorageAccount {
  def createCloudBlobClient(defaultRequestOptions: BlobRequestOptions): BlobClient
}

class AzureStorageAccount(cloudStorageAccount: CloudStorageAccount) extends StorageAccount {
  override def createCloudBlobClient(defaultRequestOptions: BlobRequestOptions): BlobClient = {
    val cloudBlobClient = cloudStorageAccount.createCloudBlobClient()
    // Set before wrapping, so references obtained through this client inherit these options.
    cloudBlobClient.setDefaultRequestOptions(defaultRequestOptions)
    new AzureBlobClient(cloudBlobClient)
  }
}
