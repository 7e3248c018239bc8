/*
 * Unchecked exception raised when an upload gets no etag back from storage.
 */
package com.dravivo.storage.swift.internal

class StorageException(msg: String) extends RuntimeException(msg)
