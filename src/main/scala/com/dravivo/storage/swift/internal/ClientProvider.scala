/*
 * Authenticates against OpenStack Identity v3 once, when the provider is constructed, and then
 * hands out Swift object storage clients built from the resulting token. Construction reads all
 * required settings from the Configuration, logs in, selects the configured region and makes sure
 * the configured container exists, creating it only when auto-create is on. Any failure there
 * aborts construction with an IllegalArgumentException. After that, each getClient call builds a
 * fresh client from the stored token and the current region setting.
 */
package com.dravivo.storage.swift.internal

import scala.collection.JavaConverters.asScalaBufferConverter
import scala.util.{Try, Success, Failure}

import org.openstack4j.api.storage.ObjectStorageService
import org.openstack4j.model.common.Identifier
import org.openstack4j.model.identity.v3.Token
import org.openstack4j.model.storage.`object`.options.ContainerListOptions
import org.openstack4j.openstack.OSFactory

private[internal] class ClientProvider(val config: Configuration) extends ObjectStorageServiceProvider {
  import config._

  /**
   * Builds a new client on each call from the cached token. The region is read from the
   * configuration at call time, so an emptied region setting makes this throw even though
   * construction succeeded.
   */
  def getClient: ObjectStorageService = {
    token.flatMap { t =>
      region.map { region =>
        val os = OSFactory.clientFromToken(t)
        os.useRegion(region)
        os.objectStorage
      }
    } getOrElse {
      throw new IllegalArgumentException("Swift object storage service not initialized yet.")
    }
  }

  /**
   * Evaluated during construction, so a provider instance exists only once authentication and the
   * container check have passed; createAuthenticatedToken either returns Some or throws.
   */
  private val token: Option[Token] = createAuthenticatedToken

  private def createAuthenticatedToken: Option[Token] = {

    // Turns a missing configuration value into a failure with the given message.
    implicit class OptionOps[A](o: Option[A]) {
      def successOr(failureMsg: String): Try[A] = Try {
        o.getOrElse(throw new IllegalArgumentException(failureMsg))
      }
    }

    // Wraps any exception of a failed attempt with the given message.
    implicit class TryOps[A](t: Try[A]) {
      def successOr(failureMsg: String): Try[A] = {
        t recover {
          case ex: Exception =>
            throw new IllegalArgumentException(failureMsg, ex)
        }
      }
    }

    // Lists containers using the name as the path filter, yet still compares names exactly;
    // returns the same service when a match is found and None otherwise.
    def findContainer(containerName: String, objectStorage: ObjectStorageService): Option[ObjectStorageService] = {
      val containers = objectStorage.containers().list(
        ContainerListOptions.create().path(containerName)).asScala

      containers
        .find(_.getName == containerName)
        .map(_ => objectStorage)
    }

    def createContainer(containerName: String, objectStorage: ObjectStorageService): ObjectStorageService = {
      val response = objectStorage.containers().create(containerName)
      if (response.isSuccess) {
        // Re-reads the listing after a successful create, so the container is confirmed visible
        // before continuing.
        findContainer(containerName, objectStorage).getOrElse {
          throw new IllegalArgumentException(s"New created container '$containerName' not found.")
        }
      } else {
        throw new IllegalArgumentException(s"Container does not exist and could not be created: '$containerName'(key: $ContainerName). Response: $response")
      }
    }

    def ensureContainer(containerName: String,
                        objectStorage: ObjectStorageService): Try[ObjectStorageService] = {
      Try {
        findContainer(containerName, objectStorage).getOrElse {
          if (containerAutoCreate) {
            createContainer(containerName, objectStorage)
          } else {
            throw new IllegalArgumentException(s"Container does not exist: '$containerName'(key: $ContainerName).")
          }
        }
      }
    }

    // Each step short-circuits on the first Failure, so only the first missing setting is
    // reported, and every setting is checked before any network call is made.
    val result: Try[Token] = for {
      domainId <- domainId successOr s"Domain Id (key: $DomainId) is missing."
      domainIdentifier <- Try(Identifier.byId(domainId))
      authUrl <- authUrl successOr s"Authentication url (key: $AuthUrl) is missing."
      userName <- userName successOr s"User name (key: $Username) is missing."
      password <- password successOr s"Password (key: $Password) is missing."
      containerName <- containerName successOr s"Container name (key:$ContainerName) is missing."
      region <- region successOr s"Region (key:$Region) is missing."
      (token, objectStorage) <- Try {
        val os = OSFactory.builderV3.endpoint(authUrl)
          .credentials(userName, password, domainIdentifier)
          .authenticate

        os.useRegion(region)

        (os.getToken, os.objectStorage)
      } successOr "Authentication to object storage failed."
      _ <- ensureContainer(containerName, objectStorage)
    } yield token

    result match {
      case Success(token: Token) =>
        Some(token)
      case Failure(ex) =>
        throw new IllegalArgumentException(s"Failed to create Swift object storage. ${ex.getMessage}", ex)
    }
  }

}
