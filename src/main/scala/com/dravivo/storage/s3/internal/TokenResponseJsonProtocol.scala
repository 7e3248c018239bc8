/*
 * Reads a token-response JSON object into a TVMToken, requiring five string fields and converting
 * Expiration from zoned date-time text to an Instant.
 */
package com.dravivo.storage.s3.internal

import spray.json._

import java.time.ZonedDateTime

/** JSON reader for token responses.
  */
private[internal] object TokenResponseJsonProtocol extends DefaultJsonProtocol {

  implicit object TokenResponseJsonFormat extends RootJsonReader[TVMToken] {

    override def read(value: JsValue): TVMToken = value.asJsObject.getFields("AccessKeyId", "SecretAccessKey", "SessionToken", "Expiration", "SchemaVersion") match {
      // getFields skips absent keys, so a missing field or any non-string value yields a shorter
      // or mismatched Seq and falls to the error case.
      case Seq(JsString(accessKeyId), JsString(secretAccessKey), JsString(sessionToken), JsString(expiration), JsString(schemaVersion)) =>
        // An unparseable Expiration throws DateTimeParseException rather than
        // DeserializationException.
        TVMToken(accessKeyId, secretAccessKey, sessionToken,
          ZonedDateTime.parse(expiration).toInstant,
          schemaVersion)
      case _ =>
        throw new DeserializationException("Token response does not correspond the expected JSON schema")
    }
  }
}
