/*
 * Fetches S3 tokens from a configured token service and keeps them renewed. retrieve gets a cached
 * HTTP client, sends a GET with basic authentication, and turns the response into success or
 * failure content. extractToken then parses the JSON body into a TVMToken. On success it schedules
 * a refresh at a percentage of the token's remaining lifetime. On any failure it schedules a retry
 * after the configured interval. Configuration updates trigger a refresh only once
 * onCertificateProcessorReady has set the volatile readiness flag.
 */
package com.dravivo.storage.s3.internal

import com.amazonaws.SdkClientException
import com.dravivo.core.Core
import com.dravivo.http.HttpExecutor.get
import com.dravivo.http.constants.HttpConstants.{BASIC_AUTHENTICATION, HEADER_AUTHORIZATION}
import com.dravivo.http.internal.InternalHttp
import com.dravivo.http._
import com.dravivo.integration.util.StringUtil.RichString
import com.dravivo.logging.ILogNode
import org.apache.http.entity.ContentType
import spray.json._

import java.net.URI
import scala.concurrent.duration.FiniteDuration
import scala.util.{Try, Using}
import scala.util.control.NonFatal

private[internal] class TokenServiceTokenHandler(
  http: InternalHttp,
  config: S3StorageConfiguration,
  now: DateTimeProvider,
  scheduler: TokenRefreshScheduler,
  logger: ILogNode
)
    extends TokenHandler {

  /**
   * Lazy, so no client builder is created until the first retrieval needs a client.
   */
  private lazy val httpClientCache = new LoggableHttpClientCacheImpl(
    http.httpClientBuilder(),
    http.configuration.getCleanupAfter,
    logger
  )

  /**
   * Volatile so that the write in onCertificateProcessorReady is seen by later
   * handleConfigurationUpdate calls on other threads.
   */
  @volatile
  private var isCertificateProcessorReady: Boolean = false

  override def retrieve(): Option[TVMToken] = {
    logger.debug("Renewing S3 token via Token Service...")
    // Without a token service configuration, flatMap yields None at once: no request is sent and
    // nothing is thrown.
    config.tokenServiceConfiguration.flatMap {
      case TokenServiceConfiguration(
            url,
            username,
            password,
            retryIntervalInSeconds,
            refreshPercentage,
            timeoutInSeconds
          ) =>
        // Client creation sits inside the Try so its failures take the retry path.
        val executorOrFailure = Try {
          val client = getHttpClient(url, timeoutInSeconds)
          get(client, URI.create(url), getHeaders(username, password))
        }

        val outcome = executorOrFailure.flatMap { executor =>
          executor { response =>
            // The response is closed once its content has been consumed.
            Using.resource(response) { resource =>
              Try {
                val content = resource.consumeAsString
                // A success status gives Right(content), any other gives Left(content), so an
                // error body reaches the retry log message.
                Either.cond(resource.isSuccess, content, content)
              }
            }
          }
        }

        // Each None case has already scheduled a retry or logged why it didn't, before the
        // exception below.
        extractToken(outcome, url, retryIntervalInSeconds, refreshPercentage) match {
          case someToken @ Some(_) =>
            logger.debug("S3 token is successfully renewed.")
            someToken

          // Thrown, so the token cached before stays and a later read retrieves again.
          case None =>
            throw new SdkClientException(s"No S3 token could be retrieved from $url.")
        }
    }
  }

  override def handleConfigurationUpdate(): Unit =
    // Updates arriving before the processor is ready are dropped; onCertificateProcessorReady
    // replays one when the flag is set.
    if (isCertificateProcessorReady) {
      for {
        // Do not refresh token if token service configuration doesn't exist.
        _ <- config.tokenServiceConfiguration
      } Try(refresh()) // retrieve has logged a failure already
    }

  override def onCertificateProcessorReady(): Unit = {
    isCertificateProcessorReady = true
    handleConfigurationUpdate()
  }

  /**
   * The cache key holds the timeout in whole seconds, so 1500 milliseconds becomes 1 and shares a
   * client with a 1-second timeout.
   */
  private def getHttpClient(url: String, timeout: Option[FiniteDuration]): LoggableHttpClient =
    // Without a timeout, the setting's default applies.
    httpClientCache.get((url, timeout.getOrElse(S3StorageConfiguration.DefaultTokenServiceTimeout).toSeconds.toInt, None, None))

  private def extractToken(
    outcome: Try[Either[Option[String], Option[String]]],
    url: String,
    retryInterval: Option[FiniteDuration],
    refreshPercentage: Option[Int]
  ): Option[TVMToken] =
    // Failure covers client creation, the request itself and reading the content, since all of
    // them ran inside the Try.
    outcome match {
      case scala.util.Failure(exception) =>
        logger.warn("Failed to get token", exception)
        invokeRetryStrategy(url, retryInterval, Some(exception.getMessage))
        None

      case scala.util.Success(Right(maybeJsonString)) =>
        try {
          // A Right(None) body parses to None: only the refresh-strategy warning is logged, no
          // retry is scheduled, and retrieve then throws.
          val parsedToken = parse(maybeJsonString)
          invokeRefreshStrategy(parsedToken, refreshPercentage)
          parsedToken
        } catch {
          case NonFatal(ex) =>
            logger.warn("Token parsing is failed", ex)
            invokeRetryStrategy(url, retryInterval, Some(ex.getMessage))
            None
        }

      case scala.util.Success(Left(message)) =>
        invokeRetryStrategy(url, retryInterval, message)
        None
    }

  private def invokeRefreshStrategy(parsedToken: Option[TVMToken], refreshPercentage: Option[Int]): Unit =
    (parsedToken, refreshPercentage) match {
      case (Some(token), Some(percentage)) =>
        val inSeconds = DurationPercent(now(), token.expiration, percentage)

        // A zero or negative delay schedules no refresh, leaving renewal to the next read that
        // retrieves again.
        if (inSeconds.toSeconds > 0) {
          // Refresh token after particular duration(with respect to time left for expiration).
          logger.debug(s"Next token renewal is being scheduled in $inSeconds...")
          scheduler.schedule(inSeconds)(() => refresh())
        }

      case (Some(_), None) =>
        logger.debug("Refresh percentage is empty. S3 token will not be refreshed periodically.")

      case (None, Some(_)) =>
        logger.warn(
          s"Refresh strategy is not invoked. Reasons:\n" +
            " 1) Token is not parsed correctly. The JSON schema might have been changed."
        )

      case (None, None) =>
        logger.warn(
          s"Refresh strategy is not invoked. Reasons:\n" +
            "1) The token is not parsed correctly. The JSON schema might have been changed.\n" +
            "2) The refresh percentage is not defined."
        )
    }

  /**
   * Both this and the refresh strategy schedule the same refresh action, so failed and successful
   * retrievals feed the same loop.
   */
  private def invokeRetryStrategy(url: String, retryInterval: Option[FiniteDuration], message: Option[String]): Unit =
    retryInterval match {
      case Some(interval) =>
        val msg = message.fold("")(m => s" Message: $m.")
        logger.warn(s"Token can not retrieved from the url: $url.$msg")
        logger.warn(s"Token retrieval will be retried in ${interval.toSeconds}...")
        scheduler.schedule(interval)(() => refresh())

      case None =>
        logger.warn(
          s"Token retrieval is failed, and won't be retried, since retry interval is not specified with the configuration. Message: $message"
        )
    }

  private def getHeaders(username: String, password: String): HttpHeaders = {

    // The username and password are joined with a colon and Base64-encoded, as the Basic scheme
    // requires.
    val credentials = s"$username:$password".toBase64String

    HttpHeaders(
      HttpHeaders.Accept       -> ContentType.APPLICATION_JSON.toString,
      HttpHeaders.`User-Agent` -> s"Dravivo Runtime ${Core.getRuntimeVersion}",
      HEADER_AUTHORIZATION     -> s"$BASIC_AUTHENTICATION $credentials"
    )
  }

  private def parse(json: Option[String]): Option[TVMToken] =
    // The format is passed explicitly rather than found implicitly; a schema mismatch throws here
    // and is caught in extractToken.
    json.map(_.parseJson.convertTo[TVMToken](TokenResponseJsonProtocol.TokenResponseJsonFormat))
}
