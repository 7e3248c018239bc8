/*
 * Declares the store's two File-typed path settings, both starting unset, and derives the upload
 * directory from the base path. setDerivedDefaultValues requires BasePath and fills
 * UploadedFilesPath only while it is still null.
 */
package com.dravivo.storage.localfilesystem.internal

import java.io.File

import com.dravivo.configuration.ConfigTypes.{File => MxFile, WriteShouldBeAllowed}
import com.dravivo.configuration.{ConfigValue, Configuration => DravivoConfiguration}
import com.dravivo.logging.ILogNode

class Configuration(_logger: ILogNode) extends DravivoConfiguration {

  val BasePath =            "BasePath"
  val UploadedFilesPath =   "UploadedFilesPath"

  override val logger = _logger

  override val config = collection.mutable.Map[String, ConfigValue](
    BasePath ->               ConfigValue(MxFile, null, Map(WriteShouldBeAllowed -> false)),
    UploadedFilesPath ->      ConfigValue(MxFile, null, Map(WriteShouldBeAllowed -> true))
  )

  override def setDerivedDefaultValues() {
    require(config(BasePath).value != null, "BasePath should be defined")

    if (config(UploadedFilesPath).value == null)
      // Copying the entry keeps its type and flags, so a BasePath of /srv/app yields
      // /srv/app/data/files.
      config.put(UploadedFilesPath, config(UploadedFilesPath).copy(value = new File(basePath, "data/files")))
  }

  private def basePath = config(BasePath).value.asInstanceOf[File]

  def uploadedFilesPath = config(UploadedFilesPath).value.asInstanceOf[File]
}
