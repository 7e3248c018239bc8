package com.dravivo.storage.s3.internal

import com.amazonaws.SdkClientException
import com.dravivo.http.internal.InternalHttp
import com.dravivo.storage.RecordingLogManager
import com.dravivo.storage.StorageTestHelpers._
import com.dravivo.storage.s3.internal.S3StorageConfiguration._
import com.dravivo.storage.s3.internal.S3TestServers._
import com.dravivo.stubs.{Reply, StandIns, StsStandIn, TokenServiceStandIn}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import java.nio.file.{Files, Path}
import scala.collection.mutable
import scala.concurrent.duration._

class S3CredentialsTest {
  private val tokenService = TokenServiceStandIn.start(0, "token-user", "token-secret", 3600, account)
  private val tokenSettings = Map[String, Any](TokenServiceUrl -> s"http://127.0.0.1:${tokenService.getAddress.getPort}/token",
    TokenServiceUsername -> "token-user", TokenServicePassword -> "token-secret")

  /**
   * A configuration built from the settings alone, without the component around it.
   */
  private def configuration(settings: Map[String, Any]) = {
    val config = new S3StorageConfiguration(RecordingLogManager)
    config.update(settings)
    config
  }

  /** A token handler whose scheduler keeps the delays asked for instead of running anything. */
  private def tokenHandler(settings: (String, Any)*) = {
    val delays = mutable.Buffer[FiniteDuration]()
    val scheduler = new TokenRefreshScheduler {
      override def schedule(duration: FiniteDuration)(action: ScheduledInvocation): Unit = delays += duration
    }
    (new TokenServiceTokenHandler(new InternalHttp, configuration(tokenSettings ++ settings), new DateTimeNow, scheduler,
      RecordingLogManager.getLogNode("test")), delays)
  }

  /**
   * Static keys are left out, so the token service supplies the credentials.
   */
  @Test def storesWithTokenServiceCredentials(): Unit = storeRetrieveSizeAndDelete(start("s3", settings ++ tokenSettings: _*))

  @Test def storesWithWebIdentityCredentials(@TempDir folder: Path): Unit = {
    val sts = StsStandIn.start(0, account)
    val properties = Map("AWS_ROLE_ARN" -> "arn:aws:iam::000000000000:role/storage",
      "AWS_WEB_IDENTITY_TOKEN_FILE" -> Files.writeString(folder.resolve("token"), "web identity").toString,
      "DRAVIVO_AWS_STS_ENDPOINT" -> s"http://127.0.0.1:${sts.getAddress.getPort}")
    properties.foreach { case (name, value) => System.setProperty(name, value) }
    try storeRetrieveSizeAndDelete(start("s3", settings: _*))
    finally properties.keys.foreach(System.clearProperty)
  }

  @Test def schedulesRenewalsAtTheRefreshPercentageAndRetriesOnlyWithARetryInterval(): Unit = {
    val (renewing, renewals) = tokenHandler(TokenServiceRefreshPercentage -> 50)
    assertTrue(renewing.retrieve().isDefined)
    // 50 percent of a 3600-second token is 1800 seconds; 1799 passes as well.
    assertTrue(Seq(1799.seconds, 1800.seconds).contains(renewals.head), renewals.toString)
    // A null timeout still retrieves a token.
    val (untimed, _) = tokenHandler(TokenServiceTimeoutInSeconds -> null)
    assertTrue(untimed.retrieve().isDefined)

    // A refused password with a retry interval schedules exactly one retry at that interval.
    val (refused, retries) = tokenHandler(TokenServicePassword -> "wrong", TokenServiceRetryIntervalInSeconds -> 7)
    assertThrows(classOf[SdkClientException], () => refused.retrieve())
    assertEquals(Seq(7.seconds), retries)

    // A 200 reply missing the other credential fields also counts as a failure and is retried the
    // same way.
    val malformedService = StandIns.serve(0)(_ => Reply(200, """{"AccessKeyId": "only"}""".getBytes))
    val (misread, misreadRetries) = tokenHandler(TokenServiceUrl -> s"http://127.0.0.1:${malformedService.getAddress.getPort}",
      TokenServiceRetryIntervalInSeconds -> 7)
    assertThrows(classOf[SdkClientException], () => misread.retrieve())
    assertEquals(Seq(7.seconds), misreadRetries)

    // Without a retry interval, a failure schedules nothing.
    val (unretried, noRetries) = tokenHandler(TokenServicePassword -> "wrong")
    assertThrows(classOf[SdkClientException], () => unretried.retrieve())
    assertTrue(noRetries.isEmpty)
  }

  @Test def keepsTheCachedTokenWhenARefreshFails(): Unit = {
    val (handler, _) = tokenHandler()
    val token = handler.getOrRetrieve()
    tokenService.stop(0)
    assertThrows(classOf[SdkClientException], () => handler.refresh())
    assertEquals(token, handler.getOrRetrieve())
  }

  @Test def refreshesOnConfigurationUpdatesOnlyOnceTheCertificateProcessorIsReady(): Unit = {
    val (handler, renewals) = tokenHandler(TokenServiceRefreshPercentage -> 50)
    // Before the certificate processor is ready an update schedules no renewal; after that, the
    // ready call and each update schedule one.
    handler.handleConfigurationUpdate()
    assertTrue(renewals.isEmpty)
    handler.onCertificateProcessorReady()
    assertEquals(1, renewals.size)
    handler.handleConfigurationUpdate()
    assertEquals(2, renewals.size)
  }

  @Test def checksTheTokenServiceConfiguration(): Unit = {
    def valid(settings: Map[String, Any]) = configuration(settings).isTokenServiceConfigValid(true)
    // The bounds are a retry interval from 0, a timeout from 1, a refresh percentage from 0 to 99,
    // and a required password.
    assertTrue(valid(tokenSettings ++ Map(TokenServiceRetryIntervalInSeconds -> 0, TokenServiceRefreshPercentage -> 0, TokenServiceTimeoutInSeconds -> 1)))
    assertTrue(valid(tokenSettings + (TokenServiceRefreshPercentage -> 99)))
    assertFalse(valid(tokenSettings - TokenServicePassword))
    assertFalse(valid(tokenSettings + (TokenServiceRetryIntervalInSeconds -> -1)))
    assertFalse(valid(tokenSettings + (TokenServiceTimeoutInSeconds -> 0)))
    assertFalse(valid(tokenSettings + (TokenServiceRefreshPercentage -> 100)))
    assertFalse(valid(tokenSettings + (TokenServiceRefreshPercentage -> -1)))
  }
}
