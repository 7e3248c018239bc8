/*
 * Supplies AWS credentials by assuming a role with a web identity token, reading the token file
 * path, role ARN and optional session name from environment variables or system properties. The
 * underlying provider is built once, at construction, inside a Try, so a setup failure is rethrown
 * by every getCredentials call instead of by the constructor. When the endpoint variable is set,
 * STS calls go to that endpoint through an anonymously signed client pinned to us-east-1.
 */
package com.dravivo.storage.s3.internal

import com.amazonaws.auth._
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration
import com.amazonaws.regions.Regions
import com.amazonaws.services.securitytoken.AWSSecurityTokenServiceClientBuilder

import scala.util.Try
import java.lang.System.{getenv, getProperty}

// Web identity credentials whose STS endpoint can be overridden via DRAVIVO_AWS_STS_ENDPOINT
class CustomizableWebIdentityTokenCredentialsProvider extends AWSCredentialsProvider {

  import CustomizableWebIdentityTokenCredentialsProvider._

  private val credentialsProvider = Try({
    val webIdentityTokenFile = getFromEnvironmentVariableOrSystemProperty("AWS_WEB_IDENTITY_TOKEN_FILE").orNull
    val roleArn = getFromEnvironmentVariableOrSystemProperty("AWS_ROLE_ARN").orNull
    // Without a configured name, the session name falls back to temp- plus the current epoch
    // milliseconds, for example temp-123.
    val roleSessionName = getFromEnvironmentVariableOrSystemProperty("AWS_ROLE_SESSION_NAME")
      .getOrElse(s"temp-${System.currentTimeMillis()}")

    val customAwsStsEndpoint = getFromEnvironmentVariableOrSystemProperty(CustomAwsStsEndpointVarName)

    val builder = new STSAssumeRoleWithWebIdentitySessionCredentialsProvider.Builder(roleArn, roleSessionName, webIdentityTokenFile)

    (customAwsStsEndpoint match {
      case Some(stsEndpoint) =>
        val securityTokenServiceClient = AWSSecurityTokenServiceClientBuilder.standard()
          .withEndpointConfiguration(new EndpointConfiguration(stsEndpoint, Regions.US_EAST_1.getName))
          .withCredentials(new AWSStaticCredentialsProvider(new AnonymousAWSCredentials()))
          .build()
        builder.withStsClient(securityTokenServiceClient)
      case None => builder
    }).build()
  })

  override def getCredentials(): AWSCredentials = credentialsProvider.get.getCredentials

  override def refresh(): Unit = {}
}

object CustomizableWebIdentityTokenCredentialsProvider {

  private val CustomAwsStsEndpointVarName = "DRAVIVO_AWS_STS_ENDPOINT"

  private def getFromEnvironmentVariableOrSystemProperty(name: String): Option[String] =
    // The environment variable wins over a system property of the same name; None results only
    // when neither is set.
    Option(getenv(name)).orElse(Option(getProperty(name)))

}
