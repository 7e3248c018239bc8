/*
 * Holds the log node name used by the S3 storage internals.
 */
package com.dravivo.storage.s3

package object internal {
  val S3LogNodeName = "StorageS3"
}
