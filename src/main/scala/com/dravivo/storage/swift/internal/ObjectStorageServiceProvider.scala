/*
 * Pairs a configuration value with a getter for an openstack4j ObjectStorageService client.
 */
package com.dravivo.storage.swift.internal

import org.openstack4j.api.storage.ObjectStorageService

trait ObjectStorageServiceProvider {
  val config: Configuration

  def getClient: ObjectStorageService
}
