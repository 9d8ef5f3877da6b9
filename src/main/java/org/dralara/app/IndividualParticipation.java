/*
 * Keeps an append-only store of signed participation records in a private SQLite database, one per
 * files directory, and checks it against an authority description bundled in the app assets. The
 * authority is loaded and cached per files-directory path. Opening the database checks a stored
 * hash of that authority, and the first initialization seeds records from a bundled bootstrap
 * asset. Every write goes through append, which verifies each record, projects old and new records
 * together, and inserts only unseen ids within record and byte limits inside one transaction. The
 * resulting cached projection feeds state, which builds a display snapshot. The action methods
 * read the projection, build and sign one record, add it, and mark a local change so sync is
 * requested.
 */
package org.dralara.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.io.InputStream;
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

import org.json.JSONArray;
import org.json.JSONObject;

final class IndividualParticipation {
    /**
     * Cap on rows in proofs; append rejects the whole batch rather than exceed it.
     */
    static final int MAX_RECORDS = 20_000;
    /**
     * 16 × 1024 × 1024 = 16,777,216 bytes, used both as the read limit for bundled assets and as
     * the cap on the summed UTF-8 size of stored wire records.
     */
    static final int MAX_BYTES = 16 * 1024 * 1024;
    /**
     * Raw authority JSON per files-directory path, filled together with authorities only after
     * validation succeeds.
     */
    private static final Map<String, JSONObject> configs = new HashMap<>();
    /**
     * Paths whose initialize finished; a path is added only after the bootstrap append succeeds,
     * so a failed run is retried on the next call.
     */
    private static final Set<String> initialized = new HashSet<>();
    private static final Map<String, IndividualProtocol.Authority> authorities = new HashMap<>();
    /**
     * Projection per path, replaced after each committed append and filled lazily by projection
     * when absent.
     */
    private static final Map<String, IndividualProtocol.Projection> cached = new HashMap<>();

    /**
     * Key for all static maps, so two contexts with the same files directory share authority,
     * initialization and projection entries.
     */
    private static String location(Context context) { return context.getFilesDir().getAbsolutePath(); }

    /**
     * Returns false for a legacy preview context without loading anything; otherwise true exactly
     * when the authority loads and validates, with any exception reported as false.
     */
    static boolean enabled(Context context) {
        if (context instanceof Ledger.LegacyPreviewContext) return false;
        try { authority(context); return true; } catch (Exception e) { return false; }
    }

    /**
     * Calls authority first so the configs entry is present, then returns a reparsed copy so
     * callers cannot change the cached object.
     */
    synchronized static JSONObject config(Context context) throws Exception {
        authority(context);
        return new JSONObject(configs.get(location(context)).toString());
    }

    /**
     * On a cache miss this reads the bundled asset under the size limit, requires v to equal 1 and
     * pin to equal the trusted key, and caches only on success, so a failure is retried on every
     * call.
     */
    synchronized static IndividualProtocol.Authority authority(Context context) throws Exception {
        String key = location(context);
        IndividualProtocol.Authority cachedAuthority = authorities.get(key);
        if (cachedAuthority != null) return cachedAuthority;
        JSONObject object;
        try (InputStream input = context.getAssets().open("individual-authority.json")) {
            object = new JSONObject(PeerEnrollment.read(input, MAX_BYTES));
        }
        EnrollmentLink.fields(object, "v", "pin", "profile", "policy", "legacyIndex", "legacyPolicy");
        String pin = EnrollmentLink.trustedKey(context);
        if (Ledger.exactLong(object, "v") != 1 || !pin.equals(object.getString("pin")))
            throw new IOException("مرجع مسیر فردی معتبر نیست.");
        IndividualProtocol.Authority authority = new IndividualProtocol.Authority(pin, object.getString("profile"),
                object.getJSONObject("policy"), object.getJSONObject("legacyIndex"),
                object.getJSONObject("legacyPolicy"), System.currentTimeMillis());
        // Both maps are written together under the same key, keeping config and authority
        // consistent.
        authorities.put(key, authority);
        configs.put(key, object);
        return authority;
    }

    /**
     * The caller owns the returned handle and must close it; every caller here uses
     * try-with-resources. Any failure during setup closes the handle before rethrowing.
     */
    static SQLiteDatabase database(Context context) throws Exception {
        IndividualProtocol.Authority authority = authority(context);
        SQLiteDatabase database = context.openOrCreateDatabase("individual-participation-v1.sqlite", Context.MODE_PRIVATE, null);
        try {
            database.execSQL("CREATE TABLE IF NOT EXISTS metadata(k TEXT PRIMARY KEY,v TEXT NOT NULL)");
            database.execSQL("CREATE TABLE IF NOT EXISTS proofs(seq INTEGER PRIMARY KEY AUTOINCREMENT,id TEXT UNIQUE NOT NULL,wire TEXT NOT NULL,bytes INTEGER NOT NULL)");
            database.execSQL("CREATE TABLE IF NOT EXISTS routes(route TEXT PRIMARY KEY,store TEXT NOT NULL DEFAULT '',offset INTEGER NOT NULL DEFAULT 0)");
            database.execSQL("CREATE TABLE IF NOT EXISTS sent(route TEXT NOT NULL,store TEXT NOT NULL,id TEXT NOT NULL,PRIMARY KEY(route,store,id))");
            // The stored authority identity must match the bundled one; a mismatch keeps existing records untouched.
            String identity = Ledger.hash(authority.pin + "\n" + authority.profile + "\n" + authority.policyId + "\n" + authority.indexId);
            try (Cursor cursor = database.rawQuery("SELECT v FROM metadata WHERE k='authority'", null)) {
                if (cursor.moveToFirst() && !identity.equals(cursor.getString(0)))
                    throw new IOException("تغییر مرجع به انتقال نسخه‌دار نیاز دارد؛ سوابق حفظ شدند.");
            }
            // INSERT OR IGNORE writes the identity only on the first open; on later opens the
            // check above has already proved the stored value equal.
            database.execSQL("INSERT OR IGNORE INTO metadata(k,v) VALUES('authority',?)", new Object[]{identity});
            return database;
        } catch (Exception failure) { database.close(); throw failure; }
    }

    /**
     * Parses every stored wire record in seq order, which is insertion order, so projections see
     * records in the order they were stored.
     */
    private static List<JSONObject> records(SQLiteDatabase database) throws Exception {
        List<JSONObject> output = new ArrayList<>();
        try (Cursor cursor = database.rawQuery("SELECT wire FROM proofs ORDER BY seq", null)) {
            while (cursor.moveToNext()) output.add(new JSONObject(cursor.getString(0)));
        }
        return output;
    }

    /**
     * Runs once per path per process, in this order: check the saved network profile, save the
     * current one, re-verify stored records, then append the bootstrap proofs. Because append
     * skips ids already stored, running it again after a restart inserts nothing new.
     */
    synchronized static void initialize(Context context) throws Exception {
        String key = location(context);
        if (initialized.contains(key)) return;
        IndividualProtocol.Authority authority = authority(context);
        SharedPreferences existingNetworkState = EnrollmentClient.state(context);
        String previous = existingNetworkState.getString("profile", "");
        // An empty value means no profile was saved yet; any other value must match the authority
        // profile.
        if (!previous.isEmpty() && !authority.profile.equals(previous))
            throw new IOException("شبکهٔ نصب‌شده با مسیر فردی متفاوت است؛ اطلاعات حفظ شدند.");
        // commit writes synchronously and returns false on failure, which stops initialization
        // before the database is touched.
        if (!EnrollmentClient.state(context).edit().putString("profile", authority.profile).commit())
            throw new IOException("شبکهٔ همراهی ذخیره نشد.");
        try (SQLiteDatabase existing = database(context)) {
            // Re-verifies each stored proof against the current authority; the first exception
            // aborts initialization before any seeding.
            for (JSONObject proof : records(existing)) {
                IndividualProtocol.proof(proof, authority(context), System.currentTimeMillis());
            }
        }
        JSONObject bundle;
        try (InputStream input = context.getAssets().open("individual-bootstrap.json")) {
            bundle = new JSONObject(PeerEnrollment.read(input, MAX_BYTES));
        }
        EnrollmentLink.fields(bundle, "v", "proofs", "legacyCertificates");
        // The bootstrap asset must be version 1 and carry no legacy certificates.
        if (Ledger.exactLong(bundle, "v") != 1 || bundle.getJSONArray("legacyCertificates").length() != 0)
            throw new IOException("نسخهٔ اولیه معتبر نیست.");
        List<JSONObject> proofs = new ArrayList<>();
        JSONArray array = bundle.getJSONArray("proofs");
        for (int i = 0; i < array.length(); i++) proofs.add(array.getJSONObject(i));
        // Bootstrap proofs take the same verification, deduplication and limit path as any other
        // batch.
        append(context, proofs);
        initialized.add(key);
    }

    synchronized static List<JSONObject> all(Context context) throws Exception {
        initialize(context);
        try (SQLiteDatabase database = database(context)) { return records(database); }
    }

    /**
     * Returns how many records were newly inserted; ids already stored count as zero.
     */
    synchronized static int add(Context context, Collection<JSONObject> proofs) throws Exception {
        initialize(context);
        return append(context, proofs);
    }

    /**
     * Verification of the whole batch happens before the database opens, so one invalid record
     * rejects the batch with nothing written.
     */
    private static int append(Context context, Collection<JSONObject> proofs) throws Exception {
        IndividualProtocol.Authority authority = authority(context);
        long now = System.currentTimeMillis();
        // Keyed by verified id: a repeated id keeps its first position but the last wire. For
        // example, a batch [A, B, A2] where A2 shares A's id stores A2 then B.
        Map<String, JSONObject> incoming = new LinkedHashMap<>();
        for (JSONObject proof : proofs) {
            IndividualProtocol.Verified verified = IndividualProtocol.proof(proof, authority, now);
            incoming.put(verified.id, verified.wire);
        }
        IndividualProtocol.Projection projection;
        int added = 0;
        try (SQLiteDatabase database = database(context)) {
            database.beginTransaction();
            try {
                List<JSONObject> projected = records(database);
                projected.addAll(incoming.values());
                // The projection is built over stored plus incoming records before any insert, so
                // a projection failure aborts the batch and nothing is written.
                projection = IndividualProtocol.project(projected, authority, now);
                long count, bytes;
                // Running totals start from the table; COALESCE turns the empty-table SUM of null
                // into 0.
                try (Cursor cursor = database.rawQuery("SELECT COUNT(*),COALESCE(SUM(bytes),0) FROM proofs", null)) {
                    cursor.moveToFirst(); count = cursor.getLong(0); bytes = cursor.getLong(1);
                }
                for (Map.Entry<String, JSONObject> item : incoming.entrySet()) {
                    try (Cursor exists = database.rawQuery("SELECT id FROM proofs WHERE id=?", new String[]{item.getKey()})) {
                        // Ids already stored are skipped and count toward neither limit.
                        if (exists.moveToFirst()) continue;
                    }
                    String body = item.getValue().toString();
                    // The UTF-8 length is stored per row so SUM(bytes) gives the total. Example:
                    // with 19,999 rows and two new ids, the first makes 20,000 and passes, the
                    // second makes 20,001 and throws; the transaction is never marked successful,
                    // so the first insert rolls back too.
                    int size = body.getBytes(StandardCharsets.UTF_8).length;
                    count++; bytes += size;
                    // Storage is append-only: exceeding either limit rejects the whole batch instead of evicting records.
                    if (count > MAX_RECORDS || bytes > MAX_BYTES)
                        throw new IOException("ظرفیت سوابق پر شده؛ هیچ سابقه‌ای حذف نشد.");
                    database.execSQL("INSERT INTO proofs(id,wire,bytes) VALUES(?,?,?)", new Object[]{item.getKey(), body, size});
                    added++;
                }
                database.setTransactionSuccessful();
            } finally { database.endTransaction(); }
        }
        // Reached only after commit, so a failed batch leaves the previous cached projection in
        // place.
        cached.put(location(context), projection);
        return added;
    }

    /**
     * On a cache miss this rebuilds from all stored records and caches the result.
     */
    synchronized static IndividualProtocol.Projection projection(Context context) throws Exception {
        initialize(context);
        IndividualProtocol.Projection output = cached.get(location(context));
        if (output == null) {
            output = IndividualProtocol.project(all(context), authority(context), System.currentTimeMillis());
            cached.put(location(context), output);
        }
        return output;
    }

    /**
     * Display snapshot. The defaults mean not joined, stage 1 and pending freshness, and they are
     * what a failed read returns.
     */
    static final class State {
        boolean joined;
        boolean invitationCompleted;
        String outreachMethod = "";
        int actualStage = 1;
        boolean pledged;
        String pledgeId = "";
        long ownCents, memberCount, totalCents, readinessTime;
        int invitedCount;
        boolean readyJoined;
        long readyJoinedAt;
        boolean readyDecisionDeclined;
        long readyCount;
        boolean readyCountKnown;
        SyncFreshness.State freshness = SyncFreshness.State.PENDING;
        String status = "اطلاعات روی این گوشی حفظ می‌شود.";
    }

    /**
     * Never throws. An exception keeps whatever fields were already set and replaces only the
     * status. The two readiness appliers run last and may overwrite fields set here.
     */
    synchronized static State state(Context context, Ledger ledger) {
        State value = new State();
        try {
            IndividualProtocol.Projection projection = projection(context);
            IndividualProtocol.Person person = projection.people.get(ledger.me);
            value.memberCount = projection.memberCount;
            // totalCents shows the projection's pending total, not a settled sum.
            value.totalCents = projection.pendingCents;
            if (person != null) {
                value.joined = true;
                value.invitationCompleted = person.readyForPledge;
                value.outreachMethod = person.outreachMethod;
                value.pledged = person.pledged;
                value.pledgeId = person.pledgeId;
                value.invitedCount = person.invitedCount;
                // A negative balance is shown as 0.
                value.ownCents = Math.max(0, person.cents);
                // Stage 4 is shown as 5 and other stages pass through unchanged; for example 3
                // stays 3 and 4 becomes 5.
                value.actualStage = person.stage == 4 ? 5 : person.stage;
            }
            SharedPreferences sync = context.getSharedPreferences("individual-sync", Context.MODE_PRIVATE);
            // Missing sync keys default to 0 or false, which classify receives as no recorded
            // event.
            long lastSuccess = sync.getLong("lastSuccess", 0L);
            long localChange = sync.getLong("localChange", 0L);
            value.freshness = IndividualSyncState.classify(System.currentTimeMillis(),
                    projection.completeForFreshness(), localChange, sync.getLong("lastContact", 0L),
                    lastSuccess, sync.getLong("lastFailure", 0L), sync.getBoolean("pending", false), SyncEngine.hasInternet(context));
            value.status = IndividualSyncState.label(value.freshness);
            ReadinessStore241.applyState(context, ledger, projection, value);
            ReadinessStore242.applyState(context, ledger, projection, value);
        } catch (Exception failure) {
            value.status = "خواندن سوابق کامل نشد؛ اطلاعات قبلی حفظ شده است.";
        }
        return value;
    }

    /**
     * Common envelope for every action record. The random UUID nonce makes two records with the
     * same kind and time differ.
     */
    private static JSONObject body(Context context, Ledger ledger, String kind, long time) throws Exception {
        return Ledger.obj("v", 1, "kind", kind, "profile", authority(context).profile,
                "policy", authority(context).policyId, "who", ledger.me, "time", time, "nonce", UUID.randomUUID().toString());
    }

    /**
     * Saves the local change time synchronously, then notifies peer sync and requests individual
     * sync.
     */
    private static void changed(Context context, Ledger ledger) {
        context.getSharedPreferences("individual-sync", Context.MODE_PRIVATE).edit()
                .putLong("localChange", System.currentTimeMillis()).commit();
        PeerSync.changed(context, ledger);
        IndividualSync.request(context);
    }

    /**
     * Joining again is idempotent. An already joined member returns silently without an
     * invitation, and returns with one only if a stored join by this member names the same
     * invitation; otherwise it throws.
     */
    synchronized static void join(Context context, Ledger ledger, String invitation) throws Exception {
        MembershipExclusions.requireActive(context, ledger.me);
        if (projection(context).people.containsKey(ledger.me)) {
            if (invitation != null) {
                for (JSONObject record : all(context)) {
                    JSONObject body = new JSONObject(record.getString("body"));
                    if ("individual-join".equals(body.optString("kind")) && ledger.me.equals(body.optString("who"))
                            && invitation.equals(body.optString("invitation"))) return;
                }
                throw new IOException("این گوشی قبلاً وارد همراهی شده است؛ دعوت برای فرد تازه است.");
            }
            return;
        }
        if (invitation != null) {
            // The last stored record whose id matches wins. It must be an invitation from someone
            // else that has not expired.
            IndividualProtocol.Verified selected = null;
            for (JSONObject record : all(context)) {
                IndividualProtocol.Verified verified = IndividualProtocol.proof(record, authority(context), System.currentTimeMillis());
                if (verified.id.equals(invitation)) selected = verified;
            }
            if (selected == null || !selected.invitation() || selected.inviter.equals(ledger.me)
                    || selected.expiresAt <= System.currentTimeMillis()) {
                throw new IOException("دعوت معتبر و فعال پیدا نشد.");
            }
        }
        // The join time is no earlier than the authority issue time or the invitation time; for
        // example now 1000, issuedAt 1500 and inviteTime 1800 give 1800.
        long now = Math.max(System.currentTimeMillis(), authority(context).issuedAt);
        if (invitation != null) {
            for (JSONObject record : all(context)) {
                IndividualProtocol.Verified verified = IndividualProtocol.proof(record, authority(context), System.currentTimeMillis());
                if (verified.id.equals(invitation)) now = Math.max(now, verified.inviteTime);
            }
        }
        JSONObject record = body(context, ledger, "individual-join", now);
        // An explicit JSON null keeps the invitation key present when joining without one.
        record.put("invitation", invitation == null ? JSONObject.NULL : invitation);
        add(context, Collections.singletonList(SyncEngine.signed(ledger, record)));
        changed(context, ledger);
    }

    /**
     * Requires a joined member. It returns the last suitable stored invitation of this member
     * without writing anything; otherwise it creates a new one.
     */
    synchronized static JSONObject invite(Context context, Ledger ledger) throws Exception {
        MembershipExclusions.requireActive(context, ledger.me);
        IndividualProtocol.Person person = projection(context).people.get(ledger.me);
        if (person == null) throw new IOException("ابتدا وارد همراهی شوید.");
        long now = System.currentTimeMillis();
        JSONObject active = null;
        // Reuse an own invitation that stays valid for at least another day.
        for (JSONObject proof : all(context)) {
            IndividualProtocol.Verified verified = IndividualProtocol.proof(proof, authority(context), now);
            if ("individual-invite".equals(verified.body.optString("kind")) && ledger.me.equals(verified.inviter)
                    && verified.expiresAt > now + 86_400_000L) active = proof;
        }
        if (active != null) return active;
        // The invitation time falls strictly after the join time and no earlier than the authority
        // issue time.
        now = Math.max(Math.max(now, person.joinedAt + 1), authority(context).issuedAt);
        JSONObject invitation = body(context, ledger, "individual-invite", now);
        // 604,800,000 ms = 7 × 86,400,000, so a new invitation lasts seven days.
        invitation.put("expiresAt", now + 604_800_000L);
        JSONObject proof = SyncEngine.signed(ledger, invitation);
        add(context, Collections.singletonList(proof)); changed(context, ledger); return proof;
    }

    /**
     * Only "invite" or "print" are accepted. The first choice stored wins, and later calls return
     * silently even with a different method.
     */
    synchronized static void chooseOutreach(Context context, Ledger ledger, String method) throws Exception {
        if (!"invite".equals(method) && !"print".equals(method)) throw new IOException("روش همراهی معتبر نیست.");
        MembershipExclusions.requireActive(context, ledger.me);
        IndividualProtocol.Person person = projection(context).people.get(ledger.me);
        if (person == null || !person.joined) throw new IOException("ابتدا وارد همراهی شوید.");
        if (!person.outreachMethod.isEmpty()) return;
        JSONObject record = body(context, ledger, "individual-outreach",
                Math.max(Math.max(System.currentTimeMillis(), person.joinedAt), authority(context).issuedAt));
        record.put("method", method);
        add(context, Collections.singletonList(SyncEngine.signed(ledger, record)));
        changed(context, ledger);
    }

    /**
     * Accepts whole dollars from 0 to 10,000,000 and stores them as cents; for example 250 dollars
     * becomes 25,000 cents. A member can pledge only once.
     */
    synchronized static void pledge(Context context, Ledger ledger, long dollars) throws Exception {
        MembershipExclusions.requireActive(context, ledger.me);
        IndividualProtocol.Person person = projection(context).people.get(ledger.me);
        if (person == null || !person.readyForPledge) throw new IOException("ابتدا روش همراهی خود را انتخاب کنید.");
        if (person.pledged) throw new IOException("نیت شما قبلاً ثبت شده است.");
        if (dollars < 0 || dollars > 10_000_000L) throw new IOException("مبلغ باید دلار کامل و در محدودهٔ مجاز باشد.");
        // The pledge time is no earlier than the join time or the ready time.
        JSONObject record = body(context, ledger, "individual-pledge",
                Math.max(System.currentTimeMillis(), Math.max(person.joinedAt, person.readyAt)));
        record.put("cents", Math.multiplyExact(dollars, 100L));
        add(context, Collections.singletonList(SyncEngine.signed(ledger, record)));
        changed(context, ledger);
    }

    /**
     * expectedPledgeId rejects an amendment made from a stale screen after the pledge already
     * changed. An unchanged amount returns without writing.
     */
    synchronized static void amendPledge(Context context, Ledger ledger, long dollars, String expectedPledgeId)
            throws Exception {
        MembershipExclusions.requireActive(context, ledger.me);
        IndividualProtocol.Person person = projection(context).people.get(ledger.me);
        if (person == null || !person.pledged || person.pledgeId.isEmpty()) throw new IOException("ابتدا نیت خود را ثبت کنید.");
        if (!person.pledgeId.equals(expectedPledgeId)) {
            throw new IOException("مبلغ ثبت‌شده تازه تغییر کرده است؛ به مرحلهٔ سوم برگردید و دوباره «اصلاح مبلغ» را بزنید.");
        }
        if (dollars < 0 || dollars > 10_000_000L) throw new IOException("مبلغ باید دلار کامل و در محدودهٔ مجاز باشد.");
        long cents = Math.multiplyExact(dollars, 100L);
        if (cents == person.cents) return;
        JSONObject record = body(context, ledger, "individual-pledge-amendment",
                Math.max(Math.max(System.currentTimeMillis(), person.pledgedAt + 1), authority(context).issuedAt));
        record.put("cents", cents);
        record.put("previous", person.pledgeId);
        add(context, Collections.singletonList(SyncEngine.signed(ledger, record)));
        changed(context, ledger);
    }
}
