/*
 * Keeps a local store of signed readiness proofs in SQLite, checked against the current authority
 * and cached in memory per files directory. Reads go through loaded(), which re-verifies every
 * stored row once and caches an unmodifiable list. add() verifies incoming items before taking the
 * lock, then inserts only new ids in one transaction and replaces the cache. applyState turns the
 * cached proofs into UI state. join signs and stores a proof, decline sets a preference flag, and
 * both then notify sync; LOCK guards the cache and the proofs table, and CONSENT_LOCK serializes
 * joins.
 */
package org.dralara.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

final class ReadinessStore241 {
    /**
     * Record cap, enforced both when loading and when adding; going past it throws rather than
     * truncating.
     */
    static final int MAX_RECORDS = 20000;
    /**
     * Byte cap, checked against the summed UTF-8 length of each proof's wire text.
     */
    static final int MAX_BYTES = 16 * 1024 * 1024;
    static final String PREFS = "individual-readiness-sync-v1";
    private static final Object LOCK = new Object();
    private static final Object CONSENT_LOCK = new Object();
    /**
     * Keyed by the absolute files-directory path; values are unmodifiable lists and are only
     * replaced while LOCK is held.
     */
    private static final Map<String, List<IndividualProtocol.Verified>> cached = new HashMap<>();

    private ReadinessStore241() { }

    private static String location(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }
    static SQLiteDatabase database(Context context) throws Exception {
        return database(context, IndividualParticipation.authority(context));
    }

    /**
     * The caller owns the returned database and must close it; if schema setup or the authority
     * check fails, it is closed here before rethrowing.
     */
    private static SQLiteDatabase database(Context context, IndividualProtocol.Authority authority) throws Exception {
        SQLiteDatabase database = context.openOrCreateDatabase("individual-readiness-v1.sqlite",
                Context.MODE_PRIVATE, null);
        try {
            database.execSQL("CREATE TABLE IF NOT EXISTS metadata(k TEXT PRIMARY KEY,v TEXT NOT NULL)");
            database.execSQL("CREATE TABLE IF NOT EXISTS proofs(" +
                    "seq INTEGER PRIMARY KEY AUTOINCREMENT,id TEXT UNIQUE NOT NULL," +
                    "wire TEXT NOT NULL,bytes INTEGER NOT NULL)");
            database.execSQL("CREATE TABLE IF NOT EXISTS routes(route TEXT PRIMARY KEY," +
                    "store TEXT NOT NULL DEFAULT '',offset INTEGER NOT NULL DEFAULT 0)");
            database.execSQL("CREATE TABLE IF NOT EXISTS sent(route TEXT NOT NULL," +
                    "store TEXT NOT NULL,id TEXT NOT NULL,PRIMARY KEY(route,store,id))");
            // Any change to pin, profile, policyId or indexId yields a different fingerprint.
            String fingerprint = Ledger.hash(authority.pin + "\n" + authority.profile + "\n"
                    + authority.policyId + "\n" + authority.indexId);
            try (Cursor row = database.rawQuery("SELECT v FROM metadata WHERE k='authority'", null)) {
                // With no stored row yet, this is a first open; the INSERT OR IGNORE below then
                // records the fingerprint, and it never overwrites one already stored.
                if (row.moveToFirst() && !fingerprint.equals(row.getString(0))) {
                    // A database created under a different authority is refused, not reused.
                    throw new IOException("مرجع آمادگی تغییر کرده است؛ سوابق پیشین حفظ شدند.");
                }
            }
            database.execSQL("INSERT OR IGNORE INTO metadata VALUES('authority',?)",
                    new Object[]{fingerprint});
            return database;
        } catch (Exception error) {
            database.close();
            throw error;
        }
    }

    /**
     * Callers hold LOCK. On a cache miss it reads every row in insertion order and verifies each
     * against the authority, using one checkedAt for the whole batch.
     */
    private static List<IndividualProtocol.Verified> loaded(Context context,
                                                            IndividualProtocol.Authority authority)
            throws Exception {
        String key = location(context);
        List<IndividualProtocol.Verified> records = cached.get(key);
        if (records != null) return records;
        List<IndividualProtocol.Verified> loaded = new ArrayList<>();
        long checkedAt = System.currentTimeMillis();
        try (SQLiteDatabase database = database(context, authority)) {
            try (Cursor row = database.rawQuery(
                    "SELECT id,wire,bytes FROM proofs ORDER BY seq", null)) {
                long bytes = 0;
                while (row.moveToNext()) {
                    String wire = row.getString(1);
                    // The size is recomputed from the stored text so it can be matched against the
                    // bytes column.
                    int size = wire.getBytes(StandardCharsets.UTF_8).length;
                    IndividualProtocol.Verified proof =
                            ReadinessProtocol241.proof(new JSONObject(wire), authority, checkedAt);
                    // A stored id that differs from the proof's id, a size mismatch, or a cap
                    // overrun fails the whole load, and nothing is cached, so the next call
                    // retries. Short-circuiting means bytes only grows once the other checks pass;
                    // with 20000 rows already loaded, the next row fails the record check.
                    if (!proof.id.equals(row.getString(0)) || size != row.getInt(2)
                            || loaded.size() >= MAX_RECORDS || (bytes += size) > MAX_BYTES) {
                        throw new IOException("سوابق آمادگی معتبر یا کامل نیست؛ داده‌ها حفظ شدند.");
                    }
                    loaded.add(proof);
                }
            }
        }
        records = Collections.unmodifiableList(loaded);
        cached.put(key, records);
        return records;
    }

    static void initialize(Context context) throws Exception {
        IndividualProtocol.Authority authority = IndividualParticipation.authority(context);
        synchronized (LOCK) { loaded(context, authority); }
    }

    /**
     * Each record is reparsed from its wire text, so callers get copies they can change without
     * touching the cache.
     */
    static List<JSONObject> all(Context context) throws Exception {
        IndividualProtocol.Authority authority = IndividualParticipation.authority(context);
        synchronized (LOCK) {
            List<JSONObject> records = new ArrayList<>();
            for (IndividualProtocol.Verified proof : loaded(context, authority)) {
                records.add(new JSONObject(proof.wire.toString()));
            }
            return records;
        }
    }

    /**
     * Returns how many proofs were newly inserted. Verification runs outside LOCK; a repeated id
     * in incoming keeps its first position but takes the later proof.
     */
    static int add(Context context, Collection<JSONObject> incoming) throws Exception {
        IndividualProtocol.Authority authority = IndividualParticipation.authority(context);
        long checkedAt = System.currentTimeMillis();
        Map<String, IndividualProtocol.Verified> staged = new LinkedHashMap<>();
        for (JSONObject item : incoming) {
            IndividualProtocol.Verified proof = ReadinessProtocol241.proof(item, authority, checkedAt);
            staged.put(proof.id, proof);
        }
        synchronized (LOCK) {
            List<IndividualProtocol.Verified> current = loaded(context, authority);
            List<IndividualProtocol.Verified> next = new ArrayList<>(current);
            Set<String> ids = new HashSet<>();
            // Counters start from what is already stored, so the caps apply to the combined total.
            int records = current.size();
            long bytes = 0;
            for (IndividualProtocol.Verified proof : current) {
                ids.add(proof.id);
                bytes += proof.wire.toString().getBytes(StandardCharsets.UTF_8).length;
            }
            int added = 0;
            try (SQLiteDatabase database = database(context, authority)) {
                database.beginTransaction();
                try {
                    for (IndividualProtocol.Verified proof : staged.values()) {
                        // Skips ids already stored or already inserted earlier in this batch.
                        if (!ids.add(proof.id)) continue;
                        String wire = proof.wire.toString();
                        int size = wire.getBytes(StandardCharsets.UTF_8).length;
                        // Pre-increment counts the new row first: with 19999 stored, the first new
                        // proof makes 20000 and passes, and a second makes 20001 and throws. The
                        // throw skips setTransactionSuccessful, so the whole batch rolls back and
                        // the cache stays unchanged.
                        if (++records > MAX_RECORDS || (bytes += size) > MAX_BYTES) {
                            throw new IOException("ظرفیت آمادگی پر شده است؛ سوابق قبلی حذف نشدند.");
                        }
                        database.execSQL("INSERT INTO proofs(id,wire,bytes) VALUES(?,?,?)",
                                new Object[]{proof.id, wire, size});
                        next.add(proof);
                        added++;
                    }
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
            }
            // The cache is replaced only after the transaction has committed.
            cached.put(location(context), Collections.unmodifiableList(next));
            return added;
        }
    }

    private static ReadinessProtocol241.Projection projection(Context context,
                                                              IndividualProtocol.Projection source,
                                                              IndividualProtocol.Authority authority)
            throws Exception {
        synchronized (LOCK) {
            return ReadinessProtocol241.projectVerified(loaded(context, authority), source,
                    authority);
        }
    }

    /**
     * Unlike the database fingerprint, this hash leaves out indexId, so a decline survives an
     * index change but not a pin, profile or policy change.
     */
    private static String decisionKey(IndividualProtocol.Authority authority, String member) {
        return "declined." + Ledger.hash(authority.pin + "\n" + authority.profile + "\n"
                + authority.policyId + "\n" + member);
    }

    /**
     * On any exception the count is marked unknown, and fields already assigned keep their new
     * values.
     */
    static void applyState(Context context, Ledger ledger,
                           IndividualProtocol.Projection identity,
                           IndividualParticipation.State state) {
        try {
            IndividualProtocol.Authority authority =
                    IndividualParticipation.authority(context);
            ReadinessProtocol241.Projection ready =
                    projection(context, identity, authority);
            SharedPreferences preferences =
                    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            boolean noLocalRecords;
            // This reuses the cache filled by the projection call above.
            synchronized (LOCK) { noLocalRecords = loaded(context, authority).isEmpty(); }
            state.readyJoined = ready.contains(ledger.me);
            state.readyJoinedAt = ready.time(ledger.me);
            state.readyCount = ready.count;
            // The count is shown only for a complete identity, and only when support was seen
            // before or at least one local proof exists.
            state.readyCountKnown = identity.completeForFreshness()
                    && (preferences.getBoolean("everSupported", false) || !noLocalRecords);
            // A stored decline is ignored once the member has joined.
            state.readyDecisionDeclined = !state.readyJoined
                    && context.getSharedPreferences("readiness-consent-v1",
                            Context.MODE_PRIVATE).getBoolean(
                            decisionKey(authority, ledger.me), false);
            // Prefers the last sync success and clamps negatives to 0. At 0 it falls back to the
            // latest "time" among joined proofs, where optLong treats a missing field as 0.
            state.readinessTime = Math.max(0, preferences.getLong("lastSuccess", 0));
            if (state.readinessTime == 0) {
                for (IndividualProtocol.Verified proof : ready.joined.values()) {
                    state.readinessTime = Math.max(state.readinessTime,
                            proof.body.optLong("time"));
                }
            }
        } catch (Exception ex) { state.readyCountKnown = false; }
    }

    static void join(Context context, Ledger ledger) throws Exception {
        // Joins run one after another, so a second join sees the first one's proof in the
        // projection and returns early instead of signing again.
        synchronized (CONSENT_LOCK) { joinLocked(context, ledger); }
    }

    private static void joinLocked(Context context, Ledger ledger) throws Exception {
        // Checks run in order: preview or disabled, then active membership, then retirement and
        // eligibility.
        if (context instanceof Ledger.LegacyPreviewContext
                || !IndividualParticipation.enabled(context)) {
            throw new IOException("ثبت آمادگی در پیش‌نمایش انجام نمی‌شود.");
        }
        MembershipExclusions.requireActive(context, ledger.me);
        IndividualProtocol.Authority authority = IndividualParticipation.authority(context);
        IndividualProtocol.Projection identity = IndividualParticipation.projection(context);
        IndividualProtocol.Person person = identity.people.get(ledger.me);
        if (identity.retired.contains(ledger.me) || !ReadinessProtocol241.eligible(person)) {
            throw new IOException("ابتدا چاپ فراخوان و ثبت نیت را کامل کنید و همگام‌سازی را بررسی کنید.");
        }
        // If the member has already joined, nothing new is signed.
        if (projection(context, identity, authority).contains(ledger.me)) return;
        // The proof time never comes before the authority's issue time or the person's join and
        // ready times: with the clock at 1000 and readyAt 1500, time is 1500. The random nonce
        // makes each signed proof distinct.
        JSONObject proof = SyncEngine.signed(ledger, Ledger.obj(
                "v", 1,
                "kind", "individual-readiness",
                "profile", authority.profile,
                "policy", authority.policyId,
                "who", ledger.me,
                "time", Math.max(System.currentTimeMillis(), Math.max(authority.issuedAt,
                        Math.max(person.joinedAt, person.readyAt))),
                "nonce", UUID.randomUUID().toString(),
                "choice", "join"));
        // If add throws, for example when a cap is reached, the decline flag is kept and no change
        // is announced.
        add(context, Collections.singletonList(proof));
        // A successful join clears any earlier declination.
        context.getSharedPreferences("readiness-consent-v1", Context.MODE_PRIVATE).edit()
                .remove(decisionKey(authority, ledger.me)).commit();
        changed(context, ledger);
    }

    /**
     * Only a preference flag is written; any stored proof is left in place. A failed commit
     * throws, so the UI never shows a decline that was not saved.
     */
    static void decline(Context context, Ledger ledger) throws Exception {
        if (context instanceof Ledger.LegacyPreviewContext
                || !IndividualParticipation.enabled(context)) {
            throw new IOException("انتخاب در پیش‌نمایش ذخیره نمی‌شود.");
        }
        IndividualProtocol.Authority authority = IndividualParticipation.authority(context);
        if (!context.getSharedPreferences("readiness-consent-v1", Context.MODE_PRIVATE).edit()
                .putBoolean(decisionKey(authority, ledger.me), true).commit()) {
            throw new IOException("انتخاب روی گوشی ذخیره نشد؛ دوباره تلاش کنید.");
        }
        PeerSync.changed(context, ledger);
    }

    /**
     * Records the local change time before notifying peers and requesting a readiness sync.
     */
    private static void changed(Context context, Ledger ledger) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putLong("localChange", System.currentTimeMillis()).commit();
        PeerSync.changed(context, ledger);
        ReadinessSync241.request(context, true);
    }
}
