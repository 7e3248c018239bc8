/*
 * Wraps a shared access signature token as a connection-string fragment.
 */
package com.dravivo.storage.azure.internal

final case class SharedAccessSignatureToken(token: String) extends Authorization {
  val connectionStringFragment = s"SharedAccessSignature=$token"
}
