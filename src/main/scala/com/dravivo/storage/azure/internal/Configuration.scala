/*
 * Holds the Azure back end's five string settings, all empty until set, and derives the endpoint,
 * container name and credentials from them.
 */
package com.dravivo.storage.azure.internal

import com.dravivo.configuration.ConfigTypes.String
import com.dravivo.configuration.{ConfigValue, Configuration => DravivoConfiguration}
import com.dravivo.logging.ILogNode

class Configuration(_logger: ILogNode) extends DravivoConfiguration {

  val BlobEndpoint =          "com.dravivo.storage.azure.BlobEndpoint"
  val Container =             "com.dravivo.storage.azure.Container"
  val AccountName =           "com.dravivo.storage.azure.AccountName"
  val AccountKey =            "com.dravivo.storage.azure.AccountKey"
  val SharedAccessSignature = "com.dravivo.storage.azure.SharedAccessSignature"

  override val logger = _logger

  override val config = collection.mutable.Map[java.lang.String, ConfigValue](
    BlobEndpoint ->           ConfigValue(String, ""),
    Container ->              ConfigValue(String, ""),
    AccountName ->            ConfigValue(String, ""),
    AccountKey ->             ConfigValue(String, ""),
    SharedAccessSignature ->  ConfigValue(String, "")
  )

  /**
   * The defaults put each of the five keys in the map, so this lookup finds each of them and
   * returns its value as text.
   */
  private def value(key: java.lang.String) = config(key).value.toString

  def blobEndpoint = value(BlobEndpoint)

  def containerName = value(Container)

  /**
   * A shared access signature, when one is set, takes the place of the account name and key.
   */
  def authorization: Authorization =
    // For example, with SharedAccessSignature empty and AccountName set, the account name and key
    // are used.
    if (value(SharedAccessSignature).nonEmpty) SharedAccessSignatureToken(value(SharedAccessSignature))
    else UserAndKey(value(AccountName), value(AccountKey))
}
