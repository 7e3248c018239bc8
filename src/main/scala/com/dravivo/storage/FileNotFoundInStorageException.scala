/*
 * Signals that the store holds nothing under a requested key.
 */
package com.dravivo.storage

class FileNotFoundInStorageException(message: String) extends RuntimeException(message)
