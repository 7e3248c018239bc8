package com.dravivo.storage

import java.io.InputStream

/**
 * A file store: store gives back the key under which retrieve, delete and the sizes find the bytes.
 */
trait StorageService {
  def store(content: InputStream): String

  def retrieve(key: String): InputStream

  def delete(key: String): Unit

  def getContentLength(key: String): Long

  /**
   * The bytes the back end holds for the key; where it stores them as given, their content length.
   */
  def getStoredSize(key: String): Long = getContentLength(key)
}
