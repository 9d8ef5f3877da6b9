/*
 * Decides and persists a stored time boundary, and returns BLOCKED when the record cannot be read
 * or written. initialize(Context) checks whether the install already held data, then derives the
 * boundary from the clock or from the first install time. The Store-based initialize and retry
 * save it once under a version marker. A failed save leaves a Candidate in pending, so the next
 * call retries the same values. eligible admits only times at or after a non-negative boundary.
 */
package org.dralara.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.Map;
import java.util.WeakHashMap;

final class AnnouncementDeliveryBaseline222 {
    static final String PREFS = "charity-announcement-delivery-baseline-v1";
    static final String VERSION = "version";
    static final String AFTER = "after";
    static final long BLOCKED = -1L;
    /**
     * Keyed by the application context; an entry lives from a first attempt until a call resolves
     * a boundary, and weak keys let a discarded context drop it.
     */
    private static final Map<Context, Candidate> pending =
            new WeakHashMap<>();

    interface Store {
        boolean contains(String key);
        long get(String key, long fallback);
        boolean save(long after, boolean legacy);
    }

    interface MembershipLookup {
        boolean joined() throws Exception;
    }

    private AnnouncementDeliveryBaseline222() {
    }

    /**
     * A lookup that throws counts as existing data, so an uncertain signed-in install is treated
     * as legacy; signed-out users rely on localData alone.
     */
    static boolean existingData(boolean signedIn, boolean localData,
            MembershipLookup lookup) {
        if (signedIn) {
            try {
                return lookup.joined();
            } catch (Exception unavailable) {
                return true;
            }
        }
        return localData;
    }

    /**
     * An existing record is only read, never rewritten, so the first successful save fixes the
     * boundary. A bare AFTER, a version other than 1 or a non-positive clock blocks instead.
     * Example: empty store, now 5000, legacy false saves and returns 5000; a later call with now
     * 9000 still returns 5000.
     */
    static synchronized long initialize(Store store, long now, boolean legacy,
            long installTime) {
        if (store.contains(VERSION)) {
            return store.get(VERSION, 0L) == 1L && store.contains(AFTER)
                    && store.get(AFTER, BLOCKED) >= 0L
                    ? store.get(AFTER, BLOCKED) : BLOCKED;
        }
        if (store.contains(AFTER) || now <= 0L) return BLOCKED;
        long baseline = boundary(now, legacy, installTime);
        return store.save(baseline, legacy) ? baseline : BLOCKED;
    }

    /**
     * Saves only into a store holding neither key, or over an identical version-1 record, so a
     * retry never replaces a different boundary. Example: stored 1000 with baseline 1000 returns
     * 1000; stored 2000 returns BLOCKED.
     */
    static long retry(Store store, long baseline, boolean legacy) {
        if (baseline < 0L) return BLOCKED;
        if (store.contains(VERSION)
                && (store.get(VERSION, 0L) != 1L
                || !store.contains(AFTER)
                || store.get(AFTER, BLOCKED) != baseline)) {
            return BLOCKED;
        }
        if (!store.contains(VERSION) && store.contains(AFTER)) {
            return BLOCKED;
        }
        return store.save(baseline, legacy) ? baseline : BLOCKED;
    }

    static synchronized long initialize(Context context) {
        Context durable = context.getApplicationContext();
        if (durable == null) durable = context;
        try {
            SharedPreferences preferences = durable.getSharedPreferences(
                    PREFS, Context.MODE_PRIVATE);
            Store store = new PreferencesStore(preferences);
            Candidate candidate = pending.get(durable);
            // A previous attempt did not resolve, so its captured inputs are retried instead of a
            // fresh clock reading.
            if (candidate != null) {
                long resolved = retry(store, boundary(
                        candidate.now, candidate.legacy,
                        candidate.installTime), candidate.legacy);
                if (resolved != BLOCKED) pending.remove(durable);
                return resolved;
            }
            // A record exists, so the Store initialize only reads it or blocks; the clock value
            // and flag passed here never reach boundary.
            if (store.contains(VERSION) || store.contains(AFTER)) {
                return initialize(store, System.currentTimeMillis(), false, 0L);
            }
            if (candidate == null) {
                // Install time is fetched only for legacy installs; any failure leaves 0.
                boolean legacy = hasExistingData(durable);
                long installTime = 0L;
                if (legacy) {
                    try {
                        installTime = durable.getPackageManager()
                                .getPackageInfo(durable.getPackageName(), 0)
                                .firstInstallTime;
                    } catch (Exception unavailable) {
                        installTime = 0L;
                    }
                }
                candidate = new Candidate(System.currentTimeMillis(),
                        legacy, installTime);
                pending.put(durable, candidate);
            }
            long resolved = initialize(store, candidate.now,
                    candidate.legacy, candidate.installTime);
            if (resolved != BLOCKED) pending.remove(durable);
            return resolved;
        } catch (RuntimeException unavailable) {
            return BLOCKED;
        }
    }

    private static final class PreferencesStore implements Store {
        final SharedPreferences preferences;

        PreferencesStore(SharedPreferences preferences) {
            this.preferences = preferences;
        }

        @Override
        public boolean contains(String key) {
            return preferences.contains(key);
        }

        @Override
        public long get(String key, long fallback) {
            return preferences.getLong(key, fallback);
        }

        @Override
        public boolean save(long after, boolean legacy) {
            return preferences.edit()
                    .putLong(VERSION, 1L)
                    .putLong(AFTER, after)
                    .putBoolean("legacy", legacy)
                    .commit();
        }
    }

    private static final class Candidate {
        final long now;
        final boolean legacy;
        final long installTime;

        Candidate(long now, boolean legacy, long installTime) {
            this.now = now;
            this.legacy = legacy;
            this.installTime = installTime;
        }
    }

    /**
     * Legacy installs start at the install time capped at now, or at 0 when it is unknown; new
     * installs start at now. Example: legacy, install 1000, now 5000 gives 1000; a new install at
     * 5000 gives 5000.
     */
    private static long boundary(long now, boolean legacy, long installTime) {
        return legacy
                ? (installTime > 0L ? Math.min(installTime, now) : 0L)
                : now;
    }

    /**
     * BLOCKED and any other negative first argument are never eligible. Example: 1000 and 1000
     * gives true, 1000 and 999 gives false.
     */
    static boolean eligible(long completedAt, long publishedAt) {
        return completedAt >= 0L && publishedAt >= completedAt;
    }

    /**
     * A non-empty public identity string means signed in; a non-empty state or popup preferences
     * file, or either ledger file, means local data.
     */
    private static boolean hasExistingData(Context context) {
        boolean identity = !context.getSharedPreferences(
                "identity", Context.MODE_PRIVATE)
                .getString("public", "").isEmpty();
        boolean local = !context.getSharedPreferences(
                "charity-announcement-state", Context.MODE_PRIVATE)
                .getAll().isEmpty()
                || !context.getSharedPreferences(
                "urgent-foreground-popup", Context.MODE_PRIVATE)
                .getAll().isEmpty()
                || new File(context.getFilesDir(), "ledger.json").exists()
                || new File(context.getFilesDir(), "ledger.json.bak")
                .exists();
        // After the authority call, checks whether the active ledger's me is a key of the
        // projection's people; an exception here makes existingData return true.
        return existingData(identity, local, () -> {
            IndividualParticipation.authority(context);
            Ledger ledger = Ledger.active(context);
            return IndividualParticipation.projection(context)
                    .people.containsKey(ledger.me);
        });
    }
}
