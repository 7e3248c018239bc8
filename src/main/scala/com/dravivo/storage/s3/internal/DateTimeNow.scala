/*
 * Time helpers: DateTimeProvider abstracts the current instant so callers can substitute a clock,
 * and DateTimeNow returns system time.
 */
package com.dravivo.storage.s3.internal

import java.time.Instant

import scala.concurrent.duration.{DurationLong, FiniteDuration}

private[internal] object DurationPercent {
    /**
     * Whole seconds, truncated: instants 10 s apart at 75 percent give 7 seconds.
     */
    def apply(start: Instant, end: Instant, takePercentageOf: Int): FiniteDuration = ((end.getEpochSecond - start.getEpochSecond) * takePercentageOf / 100).seconds
}

private[internal] trait DateTimeProvider {
  def apply(): Instant
}

private[internal] class DateTimeNow extends DateTimeProvider {
  override def apply(): Instant = Instant.now()
}
