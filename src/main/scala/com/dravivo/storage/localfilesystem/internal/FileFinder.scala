package com.dravivo.storage.localfilesystem.internal

import java.io.File
import java.nio.file.Paths
import java.security.{AccessController, PrivilegedAction}

class FileFinder(uploadedFilesPath: File) {
  // Numeric ids live in a "0<id / 1000>" subdirectory, falling back to a flat layout
  private def getFile(fileName: Long): File = {
    // The id is integer-divided by 1000 with a "0" prefix, so 12345 maps to <uploads>/012/12345
    // and 999 to <uploads>/00/999.
    val file = Paths.get(uploadedFilesPath.toString, "0" + (fileName / 1000).toString, fileName.toString).toFile
    if (AccessController.doPrivileged(fileExists(file))) file else new File(uploadedFilesPath, fileName.toString)
  }

  private def fileExists(file: File): PrivilegedAction[Boolean] = {
    new PrivilegedAction[Boolean] {
      def run: Boolean = file.exists
    }
  }

  def find(id: Option[String]): File = {
    // A None id fails here with IllegalArgumentException.
    require(id.isDefined, "Identifier could not be found.")
    id match {
      case Some(key) if key.forall(_.isDigit) => getFile(key.toLong)
      case Some(key) => getFile(key)
    }
  }

  // Other keys are nested two levels deep by their first four characters
  private def getFile(key: String): File = {
    // The first two characters and the next two form the directories, so "abcdef12" maps to
    // <uploads>/ab/cd/abcdef12.
    Paths.get(uploadedFilesPath.toString, key.take(2) + File.separator + key.drop(2).take(2), key).toFile
  }
}
