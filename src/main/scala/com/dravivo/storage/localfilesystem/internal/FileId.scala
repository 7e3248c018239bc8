/*
 * Identifies a stored file by an optional number or UUID.
 */
package com.dravivo.storage.localfilesystem.internal

import java.util.UUID

case class FileId(number: Option[Long], uuid: Option[UUID]) {
  /**
   * Number takes precedence over UUID; prints "unknown" if neither is set.
   */
  override def toString(): String = number.orElse[Any](uuid).getOrElse("unknown").toString
}
