/*
 * Declares the Swift storage parameter keys with their defaults in a mutable map and exposes typed
 * accessors over them. String accessors turn empty values into None through an implicit
 * conversion, so the empty-string defaults read as missing.
 */
package com.dravivo.storage.swift.internal

import com.dravivo.configuration.ConfigTypes.Boolean
import com.dravivo.configuration.ConfigTypes.String
import com.dravivo.configuration.{ConfigParam, ConfigValue}
import com.dravivo.logging.ILogNode

private[internal] class Configuration(_logger: ILogNode) extends com.dravivo.configuration.Configuration {
  override val logger: ILogNode = _logger

  val AuthUrl = ConfigParam("com.dravivo.storage.swift.credentials.Authurl")
  val ContainerAutoCreate = ConfigParam("com.dravivo.storage.swift.Container.AutoCreate")
  val ContainerName = ConfigParam("com.dravivo.storage.swift.Container")
  val DomainId = ConfigParam("com.dravivo.storage.swift.credentials.DomainId")
  val Password = ConfigParam("com.dravivo.storage.swift.credentials.Password")
  val Region = ConfigParam("com.dravivo.storage.swift.credentials.Region")
  val Username = ConfigParam("com.dravivo.storage.swift.credentials.Username")

  override val config = collection.mutable.Map[ConfigParam, ConfigValue](
    AuthUrl -> ConfigValue(String, ""),
    ContainerAutoCreate -> ConfigValue(Boolean, false),
    ContainerName -> ConfigValue(String, ""),
    DomainId -> ConfigValue(String, ""),
    Password -> ConfigValue(String, ""),
    Region -> ConfigValue(String, ""),
    Username -> ConfigValue(String, "")
  )

  /**
   * Appends the Identity v3 path after filtering out empties: a value "X" yields Some("X/v3"),
   * while "" yields None rather than "/v3".
   */
  def authUrl = config.get(AuthUrl).flatMap(x => toOption(x.value.toString)).map(_ + "/v3")
  def containerName: Option[scala.Predef.String] = config(ContainerName).value.toString
  /**
   * Casts the stored value; with the default false, containers are never created automatically.
   */
  def containerAutoCreate: scala.Boolean = config(ContainerAutoCreate).value.asInstanceOf[scala.Boolean]
  def domainId: Option[String] = config(DomainId).value.toString
  def password: Option[String] = config(Password).value.toString
  def region: Option[String] = config(Region).value.toString
  def userName: Option[String] = config(Username).value.toString

  /**
   * Wrapping with Option maps null to None, and filterNot drops the empty string, so both give
   * None.
   */
  private implicit def toOption(s: scala.Predef.String): Option[scala.Predef.String] = Option(s).filterNot(_.isEmpty)

  /**
   * True when at least one updated key's name is in keys; an empty set gives false.
   */
  def containsConfigurationUpdate(updatedKeys: Set[ConfigParam]): scala.Boolean = {
    updatedKeys.map(_.name).intersect(keys).nonEmpty
  }

}
