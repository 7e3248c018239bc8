/*
 * Declares the S3 storage setting names, registers each one with the Configuration base class
 * along with a value type and a default, and exposes typed accessors over the registered items.
 * The companion object holds the fully qualified setting names, and the OSGi component class
 * registers them when it is constructed. Three validation methods check the token service
 * settings, the static access key pair and the encryption key algorithms; each can log what it
 * finds and returns a Boolean. sslContext builds a TLSv1.2 context from configured CA certificate
 * paths, but only when UseCACertificates is set.
 */
package com.dravivo.storage.s3.internal

import cats.syntax.either._
import com.dravivo.configuration.Configuration
import com.dravivo.configuration.Configuration._
import com.dravivo.http.TrustManagers
import com.dravivo.logging.ILogManager
import com.dravivo.storage.s3.internal.EncryptionKeyItems.KeyEntryType
import org.osgi.service.component.annotations.{Activate, Component, Reference}

import java.security.NoSuchAlgorithmException
import javax.crypto.KeyGenerator
import javax.net.ssl.{KeyManager, SSLContext}
import scala.concurrent.duration._

/**
 * Entry names looked up in each encryption key map. KeyEntryType is one such map, from entry name
 * to its string value.
 */
private[internal] object EncryptionKeyItems {
  val KeyID     = "keyID"
  val Algorithm = "algorithm"
  val Key       = "key"

  type KeyEntryType = Map[String, String]
}

/**
 * Holds only the setting names used as registration keys; their value types and defaults are given
 * where the class registers them.
 */
object S3StorageConfiguration {
  val AccessKeyId = "com.dravivo.storage.s3.AccessKeyId"

  val SecretAccessKey = "com.dravivo.storage.s3.SecretAccessKey"

  val BucketName = "com.dravivo.storage.s3.BucketName"

  val ResourceNameSuffix = "com.dravivo.storage.s3.ResourceNameSuffix"

  val Region = "com.dravivo.storage.s3.Region"

  val EndPoint = "com.dravivo.storage.s3.EndPoint"

  val UseV2Auth = "com.dravivo.storage.s3.UseV2Auth"

  val EncryptionKeys = "com.dravivo.storage.s3.EncryptionKeys"

  val UseSSE = "com.dravivo.storage.s3.UseSSE"

  val MaxConnections = "com.dravivo.storage.s3.MaxConnections"

  val ClientExecutionTimeout = "com.dravivo.storage.s3.ClientExecutionTimeout"

  val ConnectionTimeout = "com.dravivo.storage.s3.ConnectionTimeout"

  val SocketTimeout = "com.dravivo.storage.s3.SocketTimeout"

  val RequestTimeout = "com.dravivo.storage.s3.RequestTimeout"

  val UseCACertificates = "com.dravivo.storage.s3.UseCACertificates"

  /**
   * Unlike the other settings, these two names carry no com.dravivo.storage.s3 prefix.
   */
  val CACertificates = "CACertificates"

  val JavaKeyStorePassword = "JavaKeyStorePassword"

  val ForceGlobalBucketAccessEnabled = "com.dravivo.storage.s3.ForceGlobalBucketAccessEnabled"

  val TokenServiceUrl = "com.dravivo.storage.s3.tokenService.Url"

  val TokenServiceUsername = "com.dravivo.storage.s3.tokenService.Username"

  val TokenServicePassword = "com.dravivo.storage.s3.tokenService.Password"

  val TokenServiceTimeoutInSeconds = "com.dravivo.storage.s3.tokenService.TimeoutInSeconds"

  /**
   * Default for the TokenServiceTimeoutInSeconds registration in the class below.
   */
  val DefaultTokenServiceTimeout = 15.seconds

  val TokenServiceRetryIntervalInSeconds = "com.dravivo.storage.s3.tokenService.RetryIntervalInSeconds"

  val TokenServiceRefreshPercentage = "com.dravivo.storage.s3.tokenService.RefreshPercentage"
}

/**
 * Registered as a service under both its own type and Configuration, so a consumer can depend on
 * either type.
 */
@Component(
  service = Array(classOf[S3StorageConfiguration], classOf[Configuration])
)
private[internal] class S3StorageConfiguration @Activate()(
  @Reference logManager: ILogManager
) extends Configuration {
  /**
   * Shared by the validation methods below to report problems they find.
   */
  val logger = logManager.getLogNode(S3LogNodeName)

  /**
   * Each register call takes a setting name, a value type and a default; every string setting here
   * defaults to an empty string.
   */
  private val AccessKeyId            = register(S3StorageConfiguration.AccessKeyId, StringType, "")
  private val SecretAccessKey        = register(S3StorageConfiguration.SecretAccessKey, StringType, "")
  private val BucketName             = register(S3StorageConfiguration.BucketName, StringType, "")
  private val ResourceNameSuffix     = register(S3StorageConfiguration.ResourceNameSuffix, StringType, "")
  private val Region                 = register(S3StorageConfiguration.Region, StringType, "")
  private val EndPoint               = register(S3StorageConfiguration.EndPoint, StringType, "")
  private val UseV2Auth              = register(S3StorageConfiguration.UseV2Auth, BooleanType, false)
  /**
   * A list of string maps that defaults to Nil; each map is expected to carry entries named by
   * EncryptionKeyItems.
   */
  private val EncryptionKeys         = register(S3StorageConfiguration.EncryptionKeys, new ListOf(MapOf(StringType)), Nil)
  private val UseSSE                 = register(S3StorageConfiguration.UseSSE, BooleanType, false)
  /**
   * Optional numeric and duration settings default to None, so an unset value can be told apart
   * from any configured one.
   */
  private val MaxConnections         = register(S3StorageConfiguration.MaxConnections, new OptionOf(IntType), None)
  private val ClientExecutionTimeout =
    register(S3StorageConfiguration.ClientExecutionTimeout, new OptionOf(DurationType.Millis), None)
  private val ConnectionTimeout      =
    register(S3StorageConfiguration.ConnectionTimeout, new OptionOf(DurationType.Millis), None)
  private val SocketTimeout          = register(S3StorageConfiguration.SocketTimeout, new OptionOf(DurationType.Millis), None)
  private val RequestTimeout         = register(S3StorageConfiguration.RequestTimeout, new OptionOf(DurationType.Millis), None)

  private val UseCACertificates              = register(S3StorageConfiguration.UseCACertificates, BooleanType, false)
  private val CACertificates                 = register(S3StorageConfiguration.CACertificates, StringType, "")
  /**
   * Used as the password that sslContext passes to TrustManagers; "changeit" is the JDK's
   * well-known default keystore password.
   */
  private val JavaKeyStorePassword           = register(S3StorageConfiguration.JavaKeyStorePassword, StringType, "changeit")
  /**
   * The only boolean setting here that defaults to true.
   */
  private val ForceGlobalBucketAccessEnabled = register(S3StorageConfiguration.ForceGlobalBucketAccessEnabled, BooleanType, true)

  // Token Service
  private val TokenServiceUrl        = register(S3StorageConfiguration.TokenServiceUrl, new OptionOf(StringType), None)
  private val TokenServiceUsername   = register(S3StorageConfiguration.TokenServiceUsername, new OptionOf(StringType), None)
  private val TokenServicePassword   = register(S3StorageConfiguration.TokenServicePassword, new OptionOf(StringType), None)
  private val RetryInterval          =
    register(S3StorageConfiguration.TokenServiceRetryIntervalInSeconds, new OptionOf(DurationType.Seconds), None)
  private val RefreshPercentage      =
    register(S3StorageConfiguration.TokenServiceRefreshPercentage, new OptionOf(IntType), None)
  private val TokenServiceTimeout    =
    // The only token service setting with a default other than None, so tokenServiceTimeout is
    // Some(15 seconds) unless it is configured.
    register(S3StorageConfiguration.TokenServiceTimeoutInSeconds, new OptionOf(DurationType.Seconds), Some(S3StorageConfiguration.DefaultTokenServiceTimeout))

  def accessKeyId: Option[String]                    = AccessKeyId.nonEmptyString
  def secretAccessKey: Option[String]                = SecretAccessKey.nonEmptyString
  def bucketName: String                             = BucketName.value
  def resourceNameSuffix: String                     = ResourceNameSuffix.value
  def region: Option[String]                         = Region.nonEmptyString
  def endPoint: Option[String]                       = EndPoint.nonEmptyString
  def useV2Auth: Boolean                             = UseV2Auth.value
  def encryptionKeys: List[KeyEntryType]             = EncryptionKeys.value.toList
  def useSSE: Boolean                                = UseSSE.value
  def maxConnections: Option[Int]                    = MaxConnections.value
  def clientExecutionTimeout: Option[FiniteDuration] = ClientExecutionTimeout.value
  def connectionTimeout: Option[FiniteDuration]      = ConnectionTimeout.value
  def socketTimeout: Option[FiniteDuration]          = SocketTimeout.value
  def requestTimeout: Option[FiniteDuration]         = RequestTimeout.value
  def forceGlobalBucketAccessEnabled: Boolean        = ForceGlobalBucketAccessEnabled.value

  def tokenServiceUrl: Option[String]              = TokenServiceUrl.value
  def tokenServiceUsername: Option[String]         = TokenServiceUsername.value
  def tokenServicePassword: Option[String]         = TokenServicePassword.value
  def retryInterval: Option[FiniteDuration]        = RetryInterval.value
  def refreshPercentage: Option[Int]               = RefreshPercentage.value
  def tokenServiceTimeout: Option[FiniteDuration]  = TokenServiceTimeout.value
  /**
   * True only when tokenServiceConfiguration is Some and both raw static key strings are empty. If
   * either static key is set, the token service counts as unconfigured.
   */
  def isTokenServiceConfigured: Boolean            = tokenServiceConfiguration match {
    case None    => false
    case Some(_) => AccessKeyId.value.isEmpty && SecretAccessKey.value.isEmpty
  }
  /**
   * Passes the six Option accessors to TokenServiceConfiguration's factory. The conditions under
   * which that factory returns None are defined there.
   */
  def tokenServiceConfiguration: Option[TokenServiceConfiguration] =
    TokenServiceConfiguration(
      tokenServiceUrl,
      tokenServiceUsername,
      tokenServicePassword,
      retryInterval,
      refreshPercentage,
      tokenServiceTimeout
    )

  /** Checks that the token service config is valid.
    * A valid config has the Token Service URL, Username and Password set, and in-range values
    * for the retry interval, timeout and refresh percentage.
    *
    * @param logIssues whether to actually log (as warnings or errors) anything that's wrong with the config
    * @return true iff the config is valid
    */
  def isTokenServiceConfigValid(logIssues: Boolean): Boolean = {
    // Registered names of the three required settings whose value is None.
    val undefinedKeys = List(TokenServiceUrl, TokenServiceUsername, TokenServicePassword)
      .filter(_.value.isEmpty)
      .map(_.name)

    // Each check yields a message only when its value is present and out of range; an absent value
    // passes, and flatten drops the Nones. For example, a refresh percentage of 100 fails while 0
    // passes, and a retry interval of 0 passes while a timeout of 0 fails.
    val issues = List(
      retryInterval.collect {
        case duration if duration.toSeconds < 0 =>
          s"${RetryInterval.name} should be great than or equal to 0"
      },
      tokenServiceTimeout.collect {
        // toSeconds truncates, so a timeout below one second counts as 0 and fails this check.
        case duration if duration.toSeconds <= 0 =>
          s"${TokenServiceTimeout.name} should be great than 0"
      },
      refreshPercentage.collect {
        case percentage if percentage < 0 || percentage > 99 =>
          s"${RefreshPercentage.name} should be between 0 and 99, it is $percentage"
      }
    ).flatten

    // Logging is optional and has no effect on the returned result.
    if(logIssues) {
      if(undefinedKeys.nonEmpty) {
        logger.warn(s"Updating Token service credentials not effective: ${undefinedKeys.mkString(", ")} key(s) missing")
      }
      issues.foreach(logger.error(_))
    }

    undefinedKeys.isEmpty && issues.isEmpty
  }

  /**
   * Some only when both the access key ID and the secret key are present; if either is missing the
   * result is None.
   */
  def staticAWSCredentials: Option[com.amazonaws.auth.AWSCredentials] =
    accessKeyId.flatMap { accessKey =>
      secretAccessKey.map { secretKey =>
        new com.amazonaws.auth.BasicAWSCredentials(accessKey, secretKey)
      }
    }

  /**
   * Warns only when exactly one of the two keys is set. When both are absent it returns false
   * without any warning.
   */
  def isStaticAWSCredentialsConfigValid(logIssues: Boolean): Boolean = {
    if (logIssues && accessKeyId.isDefined != secretAccessKey.isDefined) {
      logger.warn(
        "Updating S3 credentials not effective: " + (if (accessKeyId.isEmpty) AccessKeyId else SecretAccessKey) + " key missing"
      )
    }
    staticAWSCredentials.isDefined
  }

  def sslContext: Option[SSLContext] =
    // Returns None when UseCACertificates is false. Otherwise any exception from getInstance,
    // TrustManagers or init propagates to the caller.
    Option.when(UseCACertificates.value) {
      val sslContext = SSLContext.getInstance("TLSv1.2")

      // Splits on commas and drops empty segments, so "a.pem,,b.pem" gives List("a.pem", "b.pem")
      // and an empty setting gives Nil. Whitespace is not trimmed.
      val caCertificatePaths = CACertificates.value.split(",").view.filter(!_.isEmpty).toList

      val trustManagers = TrustManagers(caCertificatePaths, JavaKeyStorePassword.value)

      // An empty key manager array means this side presents no certificate of its own, and a null
      // SecureRandom leaves the choice of source to the JSSE default.
      sslContext.init(Array.empty[KeyManager], trustManagers, null)

      sslContext
    }

  def isEncryptionConfigurationValid(logIssues: Boolean): Boolean = {
    // Keeps one NoSuchAlgorithmException for each key whose algorithm KeyGenerator cannot resolve.
    // A map with no algorithm entry makes key(...) throw NoSuchElementException, which catchOnly
    // does not catch.
    val issues = encryptionKeys.flatMap { key =>
      Either
        .catchOnly[NoSuchAlgorithmException](KeyGenerator.getInstance(key(EncryptionKeyItems.Algorithm)))
        .left
        .toOption
    }

    // Logs one error per unresolved algorithm, followed by a single summary line.
    if (issues.nonEmpty && logIssues) {
      issues.foreach { issue =>
        logger.error("Updating s3 encryption key failed: algorithm invalid (" + issue.getMessage + ")")
      }
      logger.error("Updating s3 encryption key failed: algorithm not specified for some items?")
    }

    // True when every key's algorithm resolved, which includes an empty key list.
    issues.isEmpty
  }
}
