package com.dravivo.storage.s3.internal

import java.time.Instant

private[internal] case class TVMToken(accessKeyId: String, secretAccessKey: String, sessionToken: String, expiration: Instant, schemaVersion: String)

private[internal] trait SynchronizedRetriever[T] {
  /**
   * Volatile so that the unlocked read in getOrRetrieve sees values written under the lock.
   */
  @volatile
  private var cached: Option[T] = None

  protected def retrieve(): T

  /**
   * Always retrieves again, replacing any cached value.
   */
  def refresh(): Unit = {
    synchronized {
      executeRetrieve()
    }
  }

  // double-checked: only retrieves under the lock when nothing is cached yet
  def getOrRetrieve(): T = {
    cached.getOrElse(synchronized {
      cached.getOrElse(executeRetrieve())
    })
  }

  /**
   * If retrieve throws, the previously cached value is kept.
   */
  private def executeRetrieve(): T = {
    val newValue = retrieve()
    cached = Some(newValue)
    newValue
  }
}

/** Provides the latest fetched token.
  */
private[internal] trait TokenHandler extends SynchronizedRetriever[Option[TVMToken]] {

  /** Called when configuration is updated.
    */
  def handleConfigurationUpdate(): Unit

  /** Called as soon as CertificateProcessor signals it's ready.
    */
  def onCertificateProcessorReady(): Unit
}
