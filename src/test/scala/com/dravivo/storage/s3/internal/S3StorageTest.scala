/*
 * Runs the S3 back end against the shared S3Proxy with static keys, in several modes: plain,
 * server-side encrypted, V2-signed, over HTTPS and with client-side encryption. It also checks
 * that wrong and unknown keys are refused.
 */
package com.dravivo.storage.s3.internal

import com.amazonaws.SdkClientException
import com.amazonaws.services.s3.model.AmazonS3Exception
import com.dravivo.configuration.ConfigurationEventHandler.ConfigurationUpdated
import com.dravivo.storage.StorageTestHelpers._
import com.dravivo.storage.s3.internal.S3StorageConfiguration._
import com.dravivo.storage.s3.internal.S3TestServers._
import com.dravivo.storage.{FileNotFoundInStorageException, RecordingLogManager}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.osgi.service.event.Event

import java.util.{Base64, UUID}
import javax.crypto.KeyGenerator
import scala.jdk.CollectionConverters._

class S3StorageTest {
  /**
   * Later pairs win when start turns them into a map, so the changes override the defaults.
   */
  private def startWith(changes: (String, Any)*) = start("s3", settings ++ staticKeys ++ changes: _*).asInstanceOf[S3StorageComponent]

  private def encryptionKey(id: String, algorithm: String = "AES") =
    // A new random AES key in Base64 under the given id; the algorithm name can differ so that a
    // bad one can be tried.
    Map("keyID" -> id, "algorithm" -> algorithm, "key" -> Base64.getEncoder.encodeToString(KeyGenerator.getInstance("AES").generateKey().getEncoded))

  @Test def storesRetrievesSizesAndDeletesFiles(): Unit = storeRetrieveSizeAndDelete(startWith())

  @Test def storesWithServerSideEncryptionV2SignaturesAndCACertificates(): Unit = {
    storeRetrieveSizeAndDelete(startWith(UseSSE -> true))
    storeRetrieveSizeAndDelete(startWith(UseV2Auth -> true))
    val https = Seq(EndPoint -> s"https://127.0.0.1:$securePort", UseCACertificates -> true)
    storeRetrieveSizeAndDelete(startWith(https :+ (CACertificates -> certificate): _*))
    // The same HTTPS endpoint without the CA certificate fails, since the self-signed test
    // certificate is not trusted.
    assertThrows(classOf[SdkClientException], () => startWith(https: _*).store(content("x")))
  }

  @Test def encryptsOnTheClientAndKeepsTheClientOnAnUnknownAlgorithm(): Unit = {
    val encrypted = startWith(EncryptionKeys -> List(encryptionKey("old"), encryptionKey("new")))
    storeRetrieveSizeAndDelete(encrypted)
    val plain = startWith()
    val key = encrypted.store(content("secret text"))
    // A client without the keys reads back ciphertext, not the text.
    assertNotEquals("secret text", read(plain, key))
    assertEquals(11L, encrypted.getContentLength(key))
    // plain.client is set by now because read(plain, key) built it; the listing counts the object
    // and its instruction file, 2, and then 0 after delete.
    def stored = plain.client.get.listObjects("storage", key).getObjectSummaries.size
    assertEquals(2, stored)
    encrypted.delete(key)
    assertEquals(0, stored)

    val client = encrypted.client
    encrypted.handleEvent(new Event(ConfigurationUpdated, Map(EncryptionKeys -> List(encryptionKey("bad", "NoSuchCipher"))).asJava))
    // A key with an unknown cipher fails the encryption check, so the same client instance stays
    // and the reason is logged.
    assertSame(client, encrypted.client)
    assertTrue(RecordingLogManager.lines.exists(_.contains("algorithm invalid (NoSuchCipher KeyGenerator not available)")))
  }

  @Test def refusesWrongKeysAndUnknownKeys(): Unit = {
    assertEquals(403, assertThrows(classOf[AmazonS3Exception], () => startWith(SecretAccessKey -> "wrong").retrieve(UUID.randomUUID().toString)).getStatusCode)
    assertThrows(classOf[FileNotFoundInStorageException], () => startWith().retrieve(UUID.randomUUID().toString))
  }
}
