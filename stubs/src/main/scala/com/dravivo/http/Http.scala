// Stand-in for the runtime's HTTP library: GET requests on Apache HttpClient, a cache of clients by
// URL and timeout, and trust managers for the certificates in PEM files.
package com.dravivo.http

import com.dravivo.logging.ILogNode
import org.apache.http.HttpHost
import org.apache.http.client.config.RequestConfig
import org.apache.http.client.methods.{CloseableHttpResponse, HttpGet, HttpUriRequest}
import org.apache.http.impl.client.{CloseableHttpClient, HttpClientBuilder, HttpClients}
import org.apache.http.util.EntityUtils

import java.io.FileInputStream
import java.net.URI
import java.nio.charset.StandardCharsets.UTF_8
import java.security.KeyStore
import java.security.cert.CertificateFactory
import javax.net.ssl.{SSLContext, TrustManager, TrustManagerFactory}
import scala.collection.mutable
import scala.concurrent.duration._
import scala.jdk.CollectionConverters._
import scala.util.Using

case class HttpHeaders(headers: (String, String)*)

object HttpHeaders {
  val Accept = "Accept"
  val `User-Agent` = "User-Agent"
}

class HttpResponse(response: CloseableHttpResponse) extends AutoCloseable {
  def status: Int = response.getStatusLine.getStatusCode

  def isSuccess: Boolean = status / 100 == 2

  /** The body as text; None when there is none. */
  def consumeAsString: Option[String] = Option(response.getEntity).map(EntityUtils.toString(_, UTF_8)).filter(_.nonEmpty)

  override def close(): Unit = response.close()
}

class LoggableHttpClient(client: CloseableHttpClient, logger: ILogNode) {
  def execute(request: HttpUriRequest): HttpResponse = {
    logger.debug(s"${request.getMethod} ${request.getURI}")
    val response = new HttpResponse(client.execute(request))
    logger.debug(s"${request.getMethod} ${request.getURI} answered ${response.status}")
    response
  }

  def close(): Unit = client.close()
}

/** A prepared request: applied to a handler, it is sent and the handler gets the response. */
class HttpExecutor(client: LoggableHttpClient, request: HttpUriRequest) {
  def apply[T](handle: HttpResponse => T): T = handle(client.execute(request))
}

object HttpExecutor {
  def get(client: LoggableHttpClient, uri: URI, headers: HttpHeaders): HttpExecutor = {
    val request = new HttpGet(uri)
    headers.headers.foreach { case (name, value) => request.addHeader(name, value) }
    new HttpExecutor(client, request)
  }
}

/** Clients by (url, timeout in seconds, SSL context, proxy); one unused for cleanupAfter is closed. */
class LoggableHttpClientCacheImpl(builder: HttpClientBuilder, cleanupAfter: FiniteDuration, logger: ILogNode) {
  type CacheKey = (String, Int, Option[SSLContext], Option[HttpHost])

  private val clients = mutable.Map[CacheKey, (LoggableHttpClient, Long)]()

  def get(key: CacheKey): LoggableHttpClient = synchronized {
    val now = System.nanoTime
    clients.filterInPlace { case (k, (client, lastUse)) => k == key || now - lastUse < cleanupAfter.toNanos || { client.close(); false } }
    val client = clients.get(key).fold(create(key))(_._1)
    clients(key) = (client, now)
    client
  }

  private def create(key: CacheKey): LoggableHttpClient = {
    val (_, timeoutInSeconds, sslContext, proxy) = key
    val timeout = timeoutInSeconds * 1000
    val requestConfig = RequestConfig.custom().setConnectTimeout(timeout).setConnectionRequestTimeout(timeout).setSocketTimeout(timeout).build()
    new LoggableHttpClient(builder.setDefaultRequestConfig(requestConfig).setSSLContext(sslContext.orNull).setProxy(proxy.orNull).build(), logger)
  }
}

object TrustManagers {
  /** Trust managers that trust every certificate in the PEM files at the paths. */
  def apply(paths: List[String], keyStorePassword: String): Array[TrustManager] = {
    val keyStore = KeyStore.getInstance(KeyStore.getDefaultType)
    keyStore.load(null, keyStorePassword.toCharArray)
    val certificates = CertificateFactory.getInstance("X.509")
    for {
      path <- paths
      (certificate, index) <- Using.resource(new FileInputStream(path))(certificates.generateCertificates(_).asScala.zipWithIndex)
    } keyStore.setCertificateEntry(s"$path#$index", certificate)
    val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm)
    factory.init(keyStore)
    factory.getTrustManagers
  }
}

package constants {
  object HttpConstants {
    val BASIC_AUTHENTICATION = "Basic"
    val HEADER_AUTHORIZATION = "Authorization"
  }
}

package internal {
  /** The runtime's HTTP service: client builders that take the system's proxy and TLS settings. */
  class InternalHttp(val configuration: InternalHttpConfiguration = new InternalHttpConfiguration(10.minutes)) {
    def httpClientBuilder(): HttpClientBuilder = HttpClients.custom().useSystemProperties()
  }

  class InternalHttpConfiguration(cleanupAfter: FiniteDuration) {
    def getCleanupAfter: FiniteDuration = cleanupAfter
  }
}
