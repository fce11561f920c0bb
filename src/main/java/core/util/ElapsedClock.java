/*
 * Measures elapsed time from a start value taken with nowNanos, on the elapsed-realtime clock,
 * which keeps counting during deep sleep.
 */
package core.util;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.SystemClock;

/**
 * A clock for measuring durations in milliseconds.
 */
public final class ElapsedClock {
  @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
  public static long nowNanos() {
    return SystemClock.elapsedRealtimeNanos();
  }

  private static final double NANOS_TO_MILLIS = 1.0 / Math.pow(10, 6);

  public static double elapsedMillis(long startTimeNanos) {
    // The start must come from nowNanos; e.g. a difference of 2,500,000 ns gives 2.5 ms.
    return (nowNanos() - startTimeNanos) * NANOS_TO_MILLIS;
  }
}
