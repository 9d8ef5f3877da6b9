/*
 * Tracks an eight-second pulse deadline on the elapsed-realtime clock and reports the time left,
 * clamped to the range 0 to 8000 ms.
 */
package org.dralara.app;

import android.os.SystemClock;

final class SirenVisualPulse {
    static final long DURATION_MS = 8_000L;
    private static volatile long until;

    /** Starts or restarts the eight-second pulse. */
    static void started() {
        until = SystemClock.elapsedRealtime() + DURATION_MS;
    }

    static long remaining() {
        return remaining(until, SystemClock.elapsedRealtime());
    }

    /**
     * A past deadline gives 0, and a deadline beyond eight seconds away is capped at 8000.
     */
    static long remaining(long deadline, long now) {
        return Math.max(0, Math.min(DURATION_MS, deadline - now));
    }
}
