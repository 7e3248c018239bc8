package com.dravivo.storage.azure.internal

/**
 * The credentials part of an Azure storage connection string.
 */
trait Authorization {
  def connectionStringFragment: String
}
