/*
 * Turns an account name and key into a connection-string fragment.
 */
package com.dravivo.storage.azure.internal

final case class UserAndKey(user: String, key: String) extends Authorization {
  val connectionStringFragment = s"AccountName=$user;AccountKey=$key"
}
