/*
 * Runs a callback once after a delay. ThreadPoolScheduler backs the trait with a
 * ScheduledThreadPoolExecutor whose threads are named S3TokenRefresh, and by default it has one
 * core thread.
 */
package com.dravivo.storage.s3.internal

import com.dravivo.util.NamedThreads

import java.util.concurrent.{ScheduledThreadPoolExecutor, TimeUnit}
import scala.concurrent.duration.FiniteDuration

/** Schedules a function to be invoked after a specified duration.
  */
private[internal] trait TokenRefreshScheduler {
  type ScheduledInvocation = () => Unit
  def schedule(duration: FiniteDuration)(action: ScheduledInvocation): Unit
}

/** Invokes the function on the S3TokenRefresh thread pool.
  */
private[internal] class ThreadPoolScheduler(corePoolSize: Int = 1)
    extends TokenRefreshScheduler {
  val scheduler = new ScheduledThreadPoolExecutor(
    corePoolSize,
    new NamedThreads.Factory("S3TokenRefresh")
  )

  override def schedule(duration: FiniteDuration)(action: ScheduledInvocation): Unit = {
    // The delay is cut to whole seconds, so 1500 milliseconds waits 1 second and anything under a
    // second runs at once. The returned future is discarded, so the task cannot be cancelled here.
    scheduler.schedule(
      new Runnable {
        override def run(): Unit = {
          action()
        }
      },
      duration.toSeconds,
      TimeUnit.SECONDS
    )
    ()
  }
}
