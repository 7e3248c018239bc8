/*
 * Keeps files as objects in one S3 bucket, each named by a random UUID plus the configured suffix.
 * The runtime builds it with its configuration, log manager and HTTP service, and a token handler
 * made here fetches credentials from the token service. The S3 client is built lazily and rebuilt
 * on valid configuration updates; every storage call reaches it through s3.
 */
package com.dravivo.storage.s3.internal

import com.amazonaws.ClientConfiguration
import com.amazonaws.auth.{AWSCredentialsProvider, AWSStaticCredentialsProvider}
import com.amazonaws.services.s3.model.{AmazonS3Exception, ObjectMetadata}
import com.amazonaws.services.s3.{AmazonS3, Headers}
import com.dravivo.configuration.{ConfigParam, ConfigurationEventHandler}
import com.dravivo.http.internal.InternalHttp
import com.dravivo.logging.ILogManager
import com.dravivo.storage.{FileNotFoundInStorageException, StorageService}
import org.apache.commons.io.IOUtils
import org.apache.http.conn.ssl.SSLConnectionSocketFactory
import org.osgi.service.component.annotations.{Activate, Component, Reference}
import org.osgi.service.event.EventHandler

import java.io.{ByteArrayInputStream, InputStream}
import java.util.UUID

/**
 * Stores each file as an object in the bucket, named by its key and the resource name suffix.
 */
@Component(
  service = Array(classOf[StorageService], classOf[EventHandler]),
  property = Array("event.topics=com/dravivo/events/configuration/updated", "event.topics=com/dravivo/events/model/loaded")
)
private[internal] class S3StorageComponent @Activate()(
  @Reference config: S3StorageConfiguration,
  @Reference logManager: ILogManager,
  @Reference http: InternalHttp
) extends StorageService with ConfigurationEventHandler[S3StorageConfiguration] {
  private val logger = logManager.getLogNode(S3LogNodeName)

  /**
   * Owns a thread-pool scheduler for token renewals, which begin only after afterModelConfigLoaded
   * reports the certificate processor ready.
   */
  private val tokenHandler = new TokenServiceTokenHandler(http, config, new DateTimeNow, new ThreadPoolScheduler(), logger)

  /**
   * Built on first use from the configuration of that time, and again on each update that passes
   * the configuration's checks; an update that fails them keeps the client as it is.
   */
  @volatile
  private[internal] var client: Option[AmazonS3] = None

  override def getConfiguration: S3StorageConfiguration = config

  override def afterModelConfigLoaded(): Unit = tokenHandler.onCertificateProcessorReady()

  override def afterConfigurationUpdated(updatedKeys: Set[ConfigParam]): Unit = {
    // Both checks must pass, either static keys or a token service plus valid encryption settings;
    // otherwise the current client stays as it is.
    val credentialsValid = config.isStaticAWSCredentialsConfigValid(true) || config.isTokenServiceConfigValid(true)
    if (credentialsValid && config.isEncryptionConfigurationValid(true)) client = Some(createClient())
    // Runs whether or not the client was rebuilt, so the token handler sees every update.
    tokenHandler.handleConfigurationUpdate()
  }

  /**
   * Reads the volatile field without locking on the fast path; the synchronized block checks again
   * so concurrent first calls build one client.
   */
  private def s3: AmazonS3 = client.getOrElse(synchronized {
    if (client.isEmpty) client = Some(createClient())
    client.get
  })

  private def createClient(): AmazonS3 = {
    val clientConfig = new ClientConfiguration()
    // Each tuning setting applies only when configured; otherwise the SDK's default stays.
    config.maxConnections.foreach(clientConfig.setMaxConnections)
    // Durations go to the SDK in milliseconds as an Int, so 30 seconds becomes 30000.
    config.clientExecutionTimeout.foreach(timeout => clientConfig.setClientExecutionTimeout(timeout.toMillis.toInt))
    config.connectionTimeout.foreach(timeout => clientConfig.setConnectionTimeout(timeout.toMillis.toInt))
    config.socketTimeout.foreach(timeout => clientConfig.setSocketTimeout(timeout.toMillis.toInt))
    config.requestTimeout.foreach(timeout => clientConfig.setRequestTimeout(timeout.toMillis.toInt))
    if (config.useV2Auth) clientConfig.setSignerOverride("S3SignerType")
    // Replaces the HTTP client's socket factory only when an SSL context is configured.
    config.sslContext.foreach(context => clientConfig.getApacheHttpClientConfig.setSslSocketFactory(new SSLConnectionSocketFactory(context)))
    new S3ClientBuilder(config, logger).build(credentialsProvider, clientConfig)
  }

  /**
   * Token service credentials come first when configured, then static keys, and with neither the
   * web identity provider.
   */
  private def credentialsProvider: AWSCredentialsProvider =
    if (config.isTokenServiceConfigured) new TokenServiceCredentialsProvider(tokenHandler)
    else config.staticAWSCredentials.fold[AWSCredentialsProvider](new CustomizableWebIdentityTokenCredentialsProvider)(new AWSStaticCredentialsProvider(_))

  /**
   * For example, key "abc" and suffix ".bin" give the object name "abc.bin".
   */
  private def objectName(key: String) = key + config.resourceNameSuffix

  /** Reads the content first: with its length given, the encryption client keeps the plain length. */
  override def store(content: InputStream): String = {
    val key = UUID.randomUUID().toString
    // Holds the whole file in memory to learn its length before the upload.
    val bytes = IOUtils.toByteArray(content)
    val metadata = new ObjectMetadata()
    metadata.setContentLength(bytes.length)
    if (config.useSSE) metadata.setSSEAlgorithm(ObjectMetadata.AES_256_SERVER_SIDE_ENCRYPTION)
    s3.putObject(config.bucketName, objectName(key), new ByteArrayInputStream(bytes), metadata)
    key
  }

  override def retrieve(key: String): InputStream = found(key)(s3.getObject(config.bucketName, objectName(key)).getObjectContent)

  /** The plain length: for a client-side encrypted object, the length before encryption. */
  override def getContentLength(key: String): Long = found(key) {
    val metadata = s3.getObjectMetadata(config.bucketName, objectName(key))
    // When the user metadata has no unencrypted length, the object's own length is the plain
    // length, so a stored "secret text" gives 11 either way.
    Option(metadata.getUserMetaDataOf(Headers.UNENCRYPTED_CONTENT_LENGTH)).fold(metadata.getContentLength)(_.toLong)
  }

  /** The encryption client deletes an encrypted object's instruction file with it. */
  override def delete(key: String): Unit = s3.deleteObject(config.bucketName, objectName(key))

  private def found[T](key: String)(call: => T): T =
    try call catch {
      // Only 404 is translated; other failures, such as a 403 for a wrong secret, pass through as
      // AmazonS3Exception.
      case e: AmazonS3Exception if e.getStatusCode == 404 => throw new FileNotFoundInStorageException(s"No object exists for key $key.")
    }

  override def toString: String = s"S3 storage, bucket: ${config.bucketName}"
}
