/*
 * Builds an AmazonS3 client from the storage configuration, choosing an encrypting builder when
 * encryption keys are configured and a plain one otherwise. The encrypting variant keeps
 * encryption metadata in separate instruction files, only encrypts, and tolerates objects whose
 * instruction file is missing. Endpoint and region settings are then applied to whichever builder
 * was chosen.
 */
package com.dravivo.storage.s3.internal

import java.util.Base64
import javax.crypto.spec.SecretKeySpec

import com.amazonaws.ClientConfiguration
import com.amazonaws.auth.AWSCredentialsProvider
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration
import com.amazonaws.services.s3.model._
import com.amazonaws.services.s3.{AmazonS3, AmazonS3ClientBuilder, AmazonS3EncryptionClientBuilder}
import com.dravivo.logging.ILogNode

class S3ClientBuilder(config: S3StorageConfiguration, logger: ILogNode) {

  def build(credentials: AWSCredentialsProvider, clientConfig: ClientConfiguration): AmazonS3 = {
    val builder = determineEncryptionMaterialProvider match {
      case Some(encryptionMaterialProvider) =>
        val cryptoConfig = new CryptoConfiguration()
          .withStorageMode(CryptoStorageMode.InstructionFile)
          .withCryptoMode(CryptoMode.EncryptionOnly)
          .withIgnoreMissingInstructionFile(true)
        new AmazonS3EncryptionClientBuilder()
          .withEncryptionMaterials(encryptionMaterialProvider)
          .withClientConfiguration(clientConfig)
          .withCryptoConfiguration(cryptoConfig)
          .withCredentials(credentials)
          .withForceGlobalBucketAccessEnabled(config.forceGlobalBucketAccessEnabled)
      case _ => AmazonS3ClientBuilder.standard()
        .withCredentials(credentials)
        .withClientConfiguration(clientConfig)
        .withForceGlobalBucketAccessEnabled(config.forceGlobalBucketAccessEnabled)
    }

    (config.endPoint, config.region) match {
      // A custom endpoint takes precedence over a bare region; the region, possibly null, becomes
      // the endpoint's signing region, and path-style access puts bucket names in the URL path
      // rather than the host name.
      case (Some(endPoint), region) =>
        val endpointConfiguration = new EndpointConfiguration(endPoint, region.orNull)
        builder.withEndpointConfiguration(endpointConfiguration)
        logger.info(s"Endpoint set to: $endPoint")
        builder.setPathStyleAccessEnabled(true)
        builder.build()
      case (_, Some(region)) =>
        builder.withRegion(region)
        builder.build()
      case _ => builder.build()
    }
  }

  private def determineEncryptionMaterialProvider: Option[SimpleMaterialProvider] = {
    def toEncryptionMaterials(entry: Map[String, String]): EncryptionMaterials = {
      // Each entry must contain the key, algorithm and key ID items, or Map.apply throws; the key
      // item holds Base64-encoded raw key bytes.
      val keySpec = new SecretKeySpec(
        Base64.getDecoder().decode(entry(EncryptionKeyItems.Key)),
        entry(EncryptionKeyItems.Algorithm)
      )
      new EncryptionMaterials(keySpec)
        .addDescription("keyID", entry(EncryptionKeyItems.KeyID));
    }

    // An empty key list yields None, which makes build use the plain client.
    val encryptionMaterials = config.encryptionKeys.map(toEncryptionMaterials)
    // the last configured key is used for encryption, the earlier ones only for decryption
    encryptionMaterials.lastOption.map({ last =>
      val materialProvider = new SimpleMaterialProvider
      materialProvider.withLatest(last);
      // With keys A, B, C configured, C encrypts new objects while A and B remain for decryption.
      encryptionMaterials.init.foreach(materialProvider.addMaterial)
      materialProvider
    })
  }
}
