/*
 * Runs the Azure back end against a local Azurite blob service, once with the account key and once
 * with an account shared access signature. It also checks that a wrong key and an unknown blob are
 * refused. Each start uses a fresh container name, so tests do not see each other's blobs.
 */
package com.dravivo.storage.azure.internal

import com.dravivo.storage.FileNotFoundInStorageException
import com.dravivo.storage.StorageTestHelpers._
import com.microsoft.azure.storage._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import java.io.File
import java.net.{ServerSocket, Socket}
import java.util.{Date, EnumSet, UUID}
import scala.util.{Try, Using}

class AzureBlobStoreTest {
  import AzureBlobStoreTest._

  private val Prefix = "com.dravivo.storage.azure."
  /**
   * The account name goes in the endpoint's path.
   */
  private val endpoint = s"http://127.0.0.1:$azuritePort/$Account"
  private val accountKey = Seq(s"${Prefix}BlobEndpoint" -> endpoint, s"${Prefix}AccountName" -> Account, s"${Prefix}AccountKey" -> Key)

  private def container = s"${Prefix}Container" -> s"files-${UUID.randomUUID()}"

  @Test def storesRetrievesSizesAndDeletesFilesWithTheAccountKey(): Unit =
    storeRetrieveSizeAndDelete(start("azure", accountKey :+ container: _*))

  @Test def storesRetrievesSizesAndDeletesFilesWithASharedAccessSignatureInANewContainer(): Unit = {
    val policy = new SharedAccessAccountPolicy
    policy.setPermissionsFromString("racwdl")
    policy.setServiceFromString("b")
    policy.setResourceTypeFromString("sco")
    // The signature stays valid for one hour, 3,600,000 ms from now.
    policy.setSharedAccessExpiryTime(new Date(System.currentTimeMillis() + 3600000))
    val signature = CloudStorageAccount.parse(s"BlobEndpoint=$endpoint;AccountName=$Account;AccountKey=$Key").generateSharedAccessSignature(policy)
    storeRetrieveSizeAndDelete(start("azure", s"${Prefix}BlobEndpoint" -> endpoint, s"${Prefix}SharedAccessSignature" -> signature, container))
  }

  @Test def refusesAWrongAccountKeyAndUnknownKeys(): Unit = {
    // Replacing the key's first character gives a key Azurite refuses, and start itself fails with
    // 403 because connecting creates the container.
    assertEquals(403, assertThrows(classOf[StorageException], () => start("azure", accountKey :+ (s"${Prefix}AccountKey" -> ("A" + Key.drop(1))) :+ container: _*))
      .getHttpStatusCode)
    assertThrows(classOf[FileNotFoundInStorageException], () => start("azure", accountKey :+ container: _*).retrieve(UUID.randomUUID().toString))
  }
}

/** Azurite's blob service on a free port, started from stubs/ for these tests. */
object AzureBlobStoreTest {
  val Account = "devstoreaccount1"
  val Key = "Eby8vdM02xNOcqFlqUwJPLlmEtlCDXJ1OUzFT50uSRZ6IFsuFq2UVErCz4I6tq/K1SZFPTOtr/KBHBeksoGMGw=="

  lazy val azuritePort: Int = {
    // Binds port 0 to get a free port, then releases it for Azurite.
    val port = Using.resource(new ServerSocket(0))(_.getLocalPort)
    val azurite = new ProcessBuilder("stubs/node_modules/.bin/azurite-blob", "--blobHost", "127.0.0.1", "--blobPort", port.toString,
      "--inMemoryPersistence", "--skipApiVersionCheck", "--loose")
      .redirectErrorStream(true).redirectOutput(new File("target/azurite.log")).start()
    // Stops Azurite when the JVM exits. The next line then waits up to about 15 seconds, 150
    // connection tries 100 ms apart, for the port to open.
    sys.addShutdownHook(azurite.destroy())
    (1 to 150).find(_ => Try(new Socket("127.0.0.1", port).close()).isSuccess || { Thread.sleep(100); false })
    port
  }
}
