/*
 * Checks the local file system back end in a temporary folder: a full store cycle, a missing
 * BasePath, an unknown key, and where FileFinder looks for a key.
 */
package com.dravivo.storage.localfilesystem.internal

import com.dravivo.storage.StorageTestHelpers._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import java.io.File
import java.nio.file.Path

class LocalFileSystemStoreTest {
  @Test def storesRetrievesSizesAndDeletesFiles(@TempDir folder: Path): Unit =
    storeRetrieveSizeAndDelete(start("local", "BasePath" -> folder.toString))

  @Test def refusesAMissingBasePathAndAnUnknownKey(@TempDir folder: Path): Unit = {
    assertTrue(assertThrows(classOf[IllegalArgumentException], () => start("local")).getMessage.contains("BasePath should be defined"))
    val storage = start("local", "BasePath" -> folder.toString)
    assertTrue(assertThrows(classOf[RuntimeException], () => storage.retrieve("0123-unknown")).getMessage.contains("File does not exist"))
  }

  @Test def findsNumericKeysByThousandsAndOtherKeysByTheirFirstCharacters(@TempDir folder: Path): Unit = {
    val uploads = folder.toFile
    val finder = new FileFinder(uploads)
    // A numeric key maps to a flat path until the folder 012/12345 exists, then to that nested
    // path.
    assertEquals(new File(uploads, "12345"), finder.find(Some("12345")))
    assertTrue(new File(uploads, "012/12345").mkdirs())
    assertEquals(new File(uploads, "012/12345"), finder.find(Some("12345")))
    // Other keys go two folders deep, by their first two pairs of characters, and no key at all is
    // refused.
    assertEquals(new File(uploads, "ab/cd/abcdef12"), finder.find(Some("abcdef12")))
    assertThrows(classOf[IllegalArgumentException], () => finder.find(None))
  }
}
