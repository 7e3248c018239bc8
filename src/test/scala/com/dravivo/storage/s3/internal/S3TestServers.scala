/*
 * Starts one S3Proxy for all S3 tests on first use, with a bucket named storage. It supplies the
 * proxy's ports and account and the settings that reach it.
 */
package com.dravivo.storage.s3.internal

import com.dravivo.stubs.{S3Account, S3ProxyStandIn, StandIns}
import com.dravivo.storage.s3.internal.S3StorageConfiguration._

import java.io.File
import scala.sys.process._

/** One S3Proxy for the S3 tests, on free ports, its HTTPS key store and certificate made by keytool. */
object S3TestServers {
  val certificate = "target/test-s3proxy.pem"

  lazy val s3 = {
    val properties = StandIns.load("stubs/s3proxy.properties")
    val keyStore = "target/test-s3proxy.jks"
    val password = properties.getProperty("s3proxy.keystore-password")
    if (!new File(certificate).exists) {
      Seq("keytool", "-genkeypair", "-alias", "s3proxy", "-keyalg", "RSA", "-keystore", keyStore, "-storepass", password,
        "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2").!!
      Seq("keytool", "-exportcert", "-rfc", "-alias", "s3proxy", "-keystore", keyStore, "-storepass", password, "-file", certificate).!!
    }
    // Port 0 lets the proxy pick free ports, which are read back later through the server.
    properties.setProperty("s3proxy.endpoint", "http://127.0.0.1:0")
    properties.setProperty("s3proxy.secure-endpoint", "https://127.0.0.1:0")
    properties.setProperty("s3proxy.keystore-path", keyStore)
    S3ProxyStandIn.start(properties, "storage")
  }

  def account: S3Account = s3._2

  def securePort: Int = s3._1.getSecurePort

  def settings: Seq[(String, Any)] =
    Seq(EndPoint -> s"http://127.0.0.1:${s3._1.getPort}", Region -> "us-east-1", BucketName -> "storage", ResourceNameSuffix -> ".bin")

  def staticKeys: Seq[(String, Any)] = Seq(AccessKeyId -> account.identity, SecretAccessKey -> account.credential)
}
