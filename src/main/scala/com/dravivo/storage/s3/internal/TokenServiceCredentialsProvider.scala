/*
 * Adapts TokenHandler to the AWS SDK credentials interface and passes refresh calls straight to
 * it.
 */
package com.dravivo.storage.s3.internal

import com.amazonaws.auth._

private[internal] class TokenServiceCredentialsProvider(tokenHandler: TokenHandler)
    extends AWSCredentialsProvider {

  override def getCredentials(): AWSCredentials = {
    // When getOrRetrieve yields no token, orNull makes this return null instead of credentials.
    tokenHandler
      .getOrRetrieve()
      .map(token =>
        new BasicSessionCredentials(
          token.accessKeyId,
          token.secretAccessKey,
          token.sessionToken
        )
      )
      .orNull
  }

  override def refresh(): Unit = tokenHandler.refresh()
}
