package com.dravivo.storage.swift.internal

import com.dravivo.configuration.ConfigurationEventHandler.ConfigurationUpdated
import com.dravivo.storage.FileNotFoundInStorageException
import com.dravivo.storage.StorageTestHelpers._
import com.dravivo.stubs.SwiftStandIn
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.openstack4j.model.common.Payloads
import org.osgi.service.event.Event

import java.util.UUID
import scala.jdk.CollectionConverters._

class SwiftStorageTest {
  private val swift = new SwiftStandIn(0, "storage", "swift-secret", "default", "RegionOne")
  private val Prefix = "com.dravivo.storage.swift."
  private val settings = Map(
    s"${Prefix}credentials.Authurl" -> s"http://127.0.0.1:${swift.server.getAddress.getPort}",
    s"${Prefix}credentials.DomainId" -> "default",
    s"${Prefix}credentials.Username" -> "storage",
    s"${Prefix}credentials.Password" -> "swift-secret",
    s"${Prefix}credentials.Region" -> "RegionOne",
    s"${Prefix}Container" -> "files",
    s"${Prefix}Container.AutoCreate" -> true)

  /**
   * Changes replace the base settings' entries that have the same key.
   */
  private def startWith(changes: (String, Any)*) = start("swift", (settings ++ changes).toSeq: _*).asInstanceOf[StorageComponentImpl]

  /**
   * Runs the call and returns the message of the IllegalArgumentException it must throw.
   */
  private def failure(call: => Any) = assertThrows(classOf[IllegalArgumentException], () => call).getMessage

  @Test def storesRetrievesSizesAndDeletesFiles(): Unit = {
    val storage = startWith()
    storeRetrieveSizeAndDelete(storage)
    // Puts an object straight into the container under a key that is not a UUID; delete leaves it,
    // as the read afterwards shows.
    storage.storageService.get.clientProvider.getClient.objects.put("files", "not-a-uuid", Payloads.create(content("kept")))
    storage.delete("not-a-uuid")
    assertEquals("kept", read(storage, "not-a-uuid"))
  }

  @Test def createsAMissingContainerOnlyWhenAutoCreateIsSet(): Unit = {
    // With AutoCreate off a missing container is refused; with the base settings, where AutoCreate
    // is on, it is made.
    assertTrue(failure(startWith(s"${Prefix}Container" -> "other", s"${Prefix}Container.AutoCreate" -> false).store(content("x")))
      .contains("Container does not exist"))
    val storage = startWith(s"${Prefix}Container" -> "other")
    assertEquals("x", read(storage, storage.store(content("x"))))
  }

  @Test def refusesMissingSettingsWrongPasswordsAndUnknownKeys(): Unit = {
    // An empty username is reported as missing on each call, naming its key.
    val unset = startWith(s"${Prefix}credentials.Username" -> "")
    assertTrue(failure(unset.store(content("x"))).contains(s"(key: ${Prefix}credentials.Username) is missing."))
    assertTrue(failure(unset.retrieve(UUID.randomUUID().toString)).contains("is missing."))
    // A wrong password surfaces on getStoredSize too.
    assertTrue(failure(startWith(s"${Prefix}credentials.Password" -> "wrong").getStoredSize("key"))
      .contains("Authentication to object storage failed."))
    assertThrows(classOf[FileNotFoundInStorageException], () => startWith().retrieve(UUID.randomUUID().toString))
  }

  @Test def rebuildsOnlyOnUpdatesOfItsOwnKeys(): Unit = {
    val storage = startWith()
    def update(key: String, value: Any) = storage.handleEvent(new Event(ConfigurationUpdated, Map(key -> value).asJava))
    val service = storage.storageService
    // A key from another back end leaves the service instance as it is; one of its own keys
    // replaces it, here with a failure because the password is wrong.
    update("com.dravivo.storage.s3.BucketName", "other")
    assertSame(service, storage.storageService)
    update(s"${Prefix}credentials.Password", "wrong")
    assertNotSame(service, storage.storageService)
    assertTrue(storage.storageService.isFailure)
  }
}
