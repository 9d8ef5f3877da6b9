/*
 * Keeps a two-hour cooldown for each of the two actions, share and print, stored in a private
 * SharedPreferences file. start records the wall time, elapsed realtime and boot count under keys
 * prefixed by the action. remaining uses these to compute the time left, and start refuses to
 * record while any time remains. The Clock interface supplies all three time sources, so another
 * clock can be passed in. time formats a remaining duration as hours, minutes and seconds.
 */
package org.dralara.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.provider.Settings;

import java.util.Locale;

final class CitizenMissionCooldown {
    static final String SHARE = "share";
    static final String PRINT = "print";
    /**
     * Two hours in milliseconds, which is 7,200,000.
     */
    static final long PERIOD = 2L * 60L * 60L * 1000L;

    interface Clock {
        long wall();
        long elapsed();
        int boot();
    }

    private final SharedPreferences preferences;
    private final Clock clock;

    CitizenMissionCooldown(Context context) {
        this(context, "citizen-publication-cooldowns", new Clock() {
            @Override
            public long wall() {
                return System.currentTimeMillis();
            }

            @Override
            public long elapsed() {
                return SystemClock.elapsedRealtime();
            }

            // If the boot count cannot be read, the clock returns -1. remaining then uses
            // wall-clock time, because a negative boot never matches.
            @Override
            public int boot() {
                try {
                    return Settings.Global.getInt(
                            context.getContentResolver(), Settings.Global.BOOT_COUNT);
                } catch (Exception ignored) {
                    return -1;
                }
            }
        });
    }

    CitizenMissionCooldown(Context context, String name, Clock clock) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        this.clock = clock;
    }

    private static void valid(String action) {
        if (!SHARE.equals(action) && !PRINT.equals(action))
            throw new IllegalArgumentException("Unknown citizen action");
    }

    long remaining(String action) {
        valid(action);
        // An action that has never been started has no cooldown.
        if (!preferences.contains(action + ".wall"))
            return 0L;
        long wall = preferences.getLong(action + ".wall", 0L);
        long elapsedStart = preferences.getLong(action + ".elapsed", 0L);
        int boot = preferences.getInt(action + ".boot", -1);
        int currentBoot = clock.boot();
        long spent;
        // Within the same boot the monotonic clock is trusted; otherwise fall back to wall time.
        if (currentBoot >= 0 && boot == currentBoot && clock.elapsed() >= elapsedStart)
            spent = clock.elapsed() - elapsedStart;
        else
            spent = Math.max(0L, clock.wall() - wall);
        // Elapsed time is capped at the period before subtracting. For example, 30 minutes spent
        // leaves 5,400,000 ms, and 3 hours spent leaves 0. If the wall clock moves backwards,
        // spent is 0 and the full period remains.
        return Math.max(0L, PERIOD - Math.min(PERIOD, spent));
    }

    /**
     * Synchronization makes the check and the write one step for this instance. commit writes
     * immediately and returns false if the write fails.
     */
    synchronized boolean start(String action) {
        valid(action);
        if (remaining(action) > 0L)
            return false;
        return preferences.edit()
                .putLong(action + ".wall", clock.wall())
                .putLong(action + ".elapsed", clock.elapsed())
                .putInt(action + ".boot", clock.boot())
                .commit();
    }

    static String time(long milliseconds) {
        // Rounding up to whole seconds means 1 ms shows as 00:00:01, and 5,400,000 ms shows as
        // 01:30:00.
        long seconds = (milliseconds + 999L) / 1000L;
        return String.format(
                Locale.US, "%02d:%02d:%02d",
                seconds / 3600L, (seconds / 60L) % 60L, seconds % 60L);
    }
}
