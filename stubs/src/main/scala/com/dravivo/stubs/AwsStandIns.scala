// Stand-ins for the AWS side of the S3 back end, on 127.0.0.1: S3Proxy itself (the real package) on a
// transient in-memory store with the bucket made; a token service that hands out S3Proxy's identity
// and credential to its one user as a token; an STS that hands out the same in answer to
// AssumeRoleWithWebIdentity.
package com.dravivo.stubs

import com.sun.net.httpserver.HttpExchange
import org.gaul.s3proxy.S3Proxy
import org.jclouds.ContextBuilder
import org.jclouds.blobstore.BlobStoreContext
import spray.json._

import java.net.URLDecoder
import java.nio.charset.StandardCharsets.UTF_8
import java.time.Instant
import java.time.temporal.ChronoUnit.SECONDS
import java.util.{Base64, Properties, UUID}

object S3ProxyStandIn {
  /** Starts S3Proxy with the properties (s3proxy.* keys); gives back the proxy and its account. */
  def start(properties: Properties, bucket: String): (S3Proxy, S3Account) = {
    val blobStore = ContextBuilder.newBuilder("transient").build(classOf[BlobStoreContext]).getBlobStore
    blobStore.createContainerInLocation(null, bucket)
    val s3Proxy = S3Proxy.Builder.fromProperties(properties).blobStore(blobStore).build()
    s3Proxy.start()
    (s3Proxy, S3Account(properties.getProperty("s3proxy.identity"), properties.getProperty("s3proxy.credential")))
  }
}

/** The credentials that both stand-ins hand out, with a new session token each time. */
case class S3Account(identity: String, credential: String) {
  def sessionToken: String = UUID.randomUUID().toString
}

object TokenServiceStandIn {
  def start(port: Int, user: String, password: String, lifetimeInSeconds: Long, account: S3Account) = StandIns.serve(port) { exchange =>
    val expected = "Basic " + Base64.getEncoder.encodeToString(s"$user:$password".getBytes(UTF_8))
    if (exchange.getRequestMethod == "GET" && exchange.getRequestHeaders.getFirst("Authorization") == expected) {
      val token = JsObject("AccessKeyId" -> JsString(account.identity), "SecretAccessKey" -> JsString(account.credential),
        "SessionToken" -> JsString(account.sessionToken), "Expiration" -> JsString(Instant.now.plusSeconds(lifetimeInSeconds).truncatedTo(SECONDS).toString),
        "SchemaVersion" -> JsString("1"))
      Reply(200, token.compactPrint.getBytes(UTF_8), Map("Content-Type" -> "application/json"))
    } else Reply(401)
  }
}

object StsStandIn {
  def start(port: Int, account: S3Account) = StandIns.serve(port) { exchange =>
    val form = parameters(exchange)
    val arn = form.getOrElse("RoleArn", "")
    if (form.get("Action").contains("AssumeRoleWithWebIdentity") && arn.nonEmpty && form.get("WebIdentityToken").exists(_.nonEmpty)) {
      Reply(200, s"""<AssumeRoleWithWebIdentityResponse xmlns="https://sts.amazonaws.com/doc/2011-06-15/">
        |<AssumeRoleWithWebIdentityResult><Credentials>
        |<AccessKeyId>${account.identity}</AccessKeyId><SecretAccessKey>${account.credential}</SecretAccessKey>
        |<SessionToken>${account.sessionToken}</SessionToken><Expiration>${Instant.now.plusSeconds(3600).truncatedTo(SECONDS)}</Expiration>
        |</Credentials><AssumedRoleUser><Arn>$arn</Arn><AssumedRoleId>${account.identity}</AssumedRoleId></AssumedRoleUser>
        |</AssumeRoleWithWebIdentityResult><ResponseMetadata><RequestId>${UUID.randomUUID()}</RequestId></ResponseMetadata>
        |</AssumeRoleWithWebIdentityResponse>""".stripMargin.getBytes(UTF_8), Map("Content-Type" -> "text/xml"))
    } else Reply(400, ("<ErrorResponse><Error><Type>Sender</Type><Code>InvalidParameterValue</Code>" +
      "<Message>AssumeRoleWithWebIdentity needs a RoleArn and a WebIdentityToken</Message></Error></ErrorResponse>").getBytes(UTF_8))
  }

  private def parameters(exchange: HttpExchange): Map[String, String] =
    new String(exchange.getRequestBody.readAllBytes(), UTF_8).split('&').toList.map(_.split("=", 2)).collect {
      case Array(name, value) => URLDecoder.decode(name, UTF_8) -> URLDecoder.decode(value, UTF_8)
    }.toMap
}
