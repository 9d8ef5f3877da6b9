/*
 * Keeps signed individual readiness-choice proofs in a private SQLite database and mirrors them in
 * a per-files-directory in-memory cache guarded by LOCK. Every read and write goes through
 * loaded(), which fills the cache once by re-verifying every stored proof against the current
 * authority. add() verifies new proofs, inserts them in one transaction and replaces the cached
 * list only after commit. choose() builds the next signed revision of the local member's choice,
 * stores it, then signals peers and readiness sync; applyState() projects the stored proofs,
 * together with older-format proofs, into the UI state.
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

import org.json.JSONObject;

final class ReadinessStore242 {
	static final String PREFS = "individual-readiness-choice-sync-v2";
	/**
	 * Limits checked on both load and insert: 16 MiB of UTF-8 wire bytes and 20000 records.
	 */
	static final int MAX_BYTES = 16 * 1024 * 1024;
	static final int MAX_RECORDS = 20000;
	private static final Object LOCK = new Object();
	private static final Object CONSENT_LOCK = new Object();
	/**
	 * Keyed by the absolute files-directory path; each value is an unmodifiable list in insertion
	 * (seq) order, read and replaced only while holding LOCK.
	 */
	private static final Map<String, List<IndividualProtocol.Verified>> cached
			= new HashMap<String, List<IndividualProtocol.Verified>>();

	private ReadinessStore242() {
	}

	private static String location(Context context) {
		return context.getFilesDir().getAbsolutePath();
	}

	static SQLiteDatabase database(Context context) throws Exception {
		return database(context, IndividualParticipation.authority(context));
	}

	/**
	 * Creates the schema if absent and pins the authority: the first open stores a hash of pin,
	 * profile, policy and index ids, and any later open with a different hash throws, leaving
	 * existing rows untouched. On any failure the handle is closed before rethrowing, so callers
	 * only ever receive an open database.
	 */
	private static SQLiteDatabase database(Context context, IndividualProtocol.Authority authority)
			throws Exception {
		SQLiteDatabase database = context.openOrCreateDatabase(
				"individual-readiness-choice-v2.sqlite", Context.MODE_PRIVATE, null);
		try {
			database.execSQL("CREATE TABLE IF NOT EXISTS metadata(k TEXT PRIMARY KEY,v TEXT NOT NULL)");
			database.execSQL("CREATE TABLE IF NOT EXISTS proofs("
					+ "seq INTEGER PRIMARY KEY AUTOINCREMENT,id TEXT UNIQUE NOT NULL,"
					+ "wire TEXT NOT NULL,bytes INTEGER NOT NULL)");
			database.execSQL("CREATE TABLE IF NOT EXISTS routes(route TEXT PRIMARY KEY,"
					+ "store TEXT NOT NULL DEFAULT '',offset INTEGER NOT NULL DEFAULT 0)");
			database.execSQL("CREATE TABLE IF NOT EXISTS sent("
					+ "route TEXT NOT NULL,store TEXT NOT NULL,id TEXT NOT NULL,"
					+ "PRIMARY KEY(route,store,id))");
			String authorityKey = Ledger.hash(authority.pin + '\n' + authority.profile
					+ '\n' + authority.policyId + '\n' + authority.indexId);
			try (Cursor cursor = database.rawQuery(
					"SELECT v FROM metadata WHERE k='authority'", null)) {
				if (cursor.moveToFirst() && !authorityKey.equals(cursor.getString(0))) {
					throw new IOException("مرجع آمادگی تغییر کرده است؛ سوابق پیشین حفظ شدند.");
				}
			}
			// INSERT OR IGNORE keeps the first stored hash; a matching one was already checked
			// above.
			database.execSQL("INSERT OR IGNORE INTO metadata VALUES('authority',?)",
					new Object[] { authorityKey });
			return database;
		} catch (Exception e) {
			database.close();
			throw e;
		}
	}

	/**
	 * Returns the cached list if present; otherwise re-verifies each row and rejects the whole
	 * load if a proof's computed id or UTF-8 length differs from its stored columns or a limit is
	 * exceeded. Nothing is cached on failure, so the next call retries the full load.
	 */
	private static List<IndividualProtocol.Verified> loaded(Context context,
			IndividualProtocol.Authority authority) throws Exception {
		String location = location(context);
		List<IndividualProtocol.Verified> value = cached.get(location);
		if (value != null) return value;
		List<IndividualProtocol.Verified> records = new ArrayList<IndividualProtocol.Verified>();
		long checkedAt = System.currentTimeMillis();
		try (SQLiteDatabase database = database(context, authority)) {
			try (Cursor cursor = database.rawQuery(
					"SELECT id,wire,bytes FROM proofs ORDER BY seq", null)) {
				long totalBytes = 0L;
				while (cursor.moveToNext()) {
					String wire = cursor.getString(1);
					int bytes = wire.getBytes(StandardCharsets.UTF_8).length;
					IndividualProtocol.Verified verified = ReadinessProtocol242.proof(
							new JSONObject(wire), authority, checkedAt);
					// The byte total is only added after the id, length and count tests pass,
					// because of short-circuit evaluation.
					if (!verified.id.equals(cursor.getString(0)) || bytes != cursor.getInt(2)
							|| records.size() >= MAX_RECORDS
							|| (totalBytes += bytes) > MAX_BYTES) {
						throw new IOException("سوابق آمادگی معتبر یا کامل نیست؛ داده‌ها حفظ شدند.");
					}
					records.add(verified);
				}
			}
		}
		records = Collections.unmodifiableList(records);
		cached.put(location, records);
		return records;
	}

	static void initialize(Context context) throws Exception {
		IndividualProtocol.Authority authority = IndividualParticipation.authority(context);
		synchronized (LOCK) {
			loaded(context, authority);
		}
	}

	/**
	 * Returns fresh JSONObject copies re-parsed from each wire, so callers cannot mutate cached
	 * proofs.
	 */
	static List<JSONObject> all(Context context) throws Exception {
		IndividualProtocol.Authority authority = IndividualParticipation.authority(context);
		synchronized (LOCK) {
			List<JSONObject> records = new ArrayList<JSONObject>();
			for (IndividualProtocol.Verified verified : loaded(context, authority))
				records.add(new JSONObject(verified.wire.toString()));
			return records;
		}
	}

	static int add(Context context, Collection<JSONObject> records) throws Exception {
		return addWithAuthority(context, records, IndividualParticipation.authority(context));
	}

	/**
	 * Verification runs before taking LOCK; any invalid proof throws before anything is written.
	 * Duplicate ids within the input collapse in the LinkedHashMap, with the later proof replacing
	 * the earlier one while keeping the first position.
	 */
	private static int addWithAuthority(Context context, Collection<JSONObject> records,
			IndividualProtocol.Authority authority) throws Exception {
		long checkedAt = System.currentTimeMillis();
		Map<String, IndividualProtocol.Verified> valid =
				new LinkedHashMap<String, IndividualProtocol.Verified>();
		for (JSONObject proof : records) {
			IndividualProtocol.Verified verified = ReadinessProtocol242.proof(
					proof, authority, checkedAt);
			valid.put(verified.id, verified);
		}
		synchronized (LOCK) {
			List<IndividualProtocol.Verified> existing = loaded(context, authority);
			List<IndividualProtocol.Verified> next =
					new ArrayList<IndividualProtocol.Verified>(existing);
			Set<String> ids = new HashSet<String>();
			for (IndividualProtocol.Verified verified : existing) ids.add(verified.id);
			int count = existing.size();
			long size = 0L;
			for (IndividualProtocol.Verified verified : existing)
				size += verified.wire.toString().getBytes(StandardCharsets.UTF_8).length;
			int stored = 0;
			try (SQLiteDatabase database = database(context, authority)) {
				database.beginTransaction();
				try {
					for (IndividualProtocol.Verified verified : valid.values()) {
						// Ids already stored or already inserted in this call are skipped and not
						// counted in the returned total.
						if (!ids.add(verified.id)) continue;
						String wire = verified.wire.toString();
						int bytes = wire.getBytes(StandardCharsets.UTF_8).length;
						// With 19999 existing records, the first new proof makes count 20000 and
						// passes, while a second makes 20001 and throws; the transaction then ends
						// without success, so neither row is kept and the cache below is never
						// replaced.
						if (++count > MAX_RECORDS || (size += bytes) > MAX_BYTES) {
							throw new IOException(
									"ظرفیت آمادگی پر شده است؛ سوابق قبلی حذف نشدند.");
						}
						database.execSQL(
								"INSERT INTO proofs(id,wire,bytes) VALUES(?,?,?)",
								new Object[] { verified.id, wire, bytes });
						next.add(verified);
						stored++;
					}
					database.setTransactionSuccessful();
				} finally {
					database.endTransaction();
				}
			}
			cached.put(location(context), Collections.unmodifiableList(next));
			return stored;
		}
	}

	/**
	 * Older-format proofs are read and verified outside LOCK; only the current-format list is read
	 * under it.
	 */
	private static ReadinessProtocol242.Projection projection(Context context,
			IndividualProtocol.Projection projection, IndividualProtocol.Authority authority)
			throws Exception {
		List<IndividualProtocol.Verified> legacy =
				new ArrayList<IndividualProtocol.Verified>();
		for (JSONObject proof : ReadinessStore241.all(context))
			legacy.add(ReadinessProtocol241.proof(proof, authority, System.currentTimeMillis()));
		synchronized (LOCK) {
			return ReadinessProtocol242.projectVerified(loaded(context, authority), legacy,
					projection, authority);
		}
	}

	/**
	 * Any exception clears readyJoined, readyJoinedAt and readyCountKnown, leaving the other state
	 * fields as they were.
	 */
	static void applyState(Context context, Ledger ledger,
			IndividualProtocol.Projection projectionValue, IndividualParticipation.State state) {
		try {
			IndividualProtocol.Authority authority = IndividualParticipation.authority(context);
			ReadinessProtocol242.Projection readiness =
					projection(context, projectionValue, authority);
			SharedPreferences preferences = context.getSharedPreferences(
					ReadinessStore242.PREFS, Context.MODE_PRIVATE);
			boolean empty, ready;
			synchronized (LOCK) {
				empty = loaded(context, authority).isEmpty();
			}
			state.readyJoined = readiness.contains(ledger.me);
			state.readyCount = readiness.count;
			ReadinessProtocol242.Head mine = readiness.heads.get(ledger.me);
			// The count stays known only if it was already known, the projection is complete for
			// freshness, and either support was recorded at some time or this store holds proofs.
			ready = !state.readyCountKnown || !projectionValue.completeForFreshness()
					|| (!preferences.getBoolean("everSupported", false) && empty);
			state.readyCountKnown = !ready;
			if (mine != null) {
				state.readyDecisionDeclined = "leave".equals(mine.choice);
				state.readyJoinedAt = 0L;
			}
			// A negative stored lastSuccess is treated as 0, so readinessTime never exceeds that
			// clamped value.
			state.readinessTime = Math.min(state.readinessTime,
					Math.max(0L, preferences.getLong("lastSuccess", 0L)));
		} catch (Exception e) {
			state.readyJoined = false;
			state.readyJoinedAt = 0L;
			state.readyCountKnown = false;
		}
	}

	static void join(Context context, Ledger ledger) throws Exception {
		choose(context, ledger, "join");
	}

	static void withdraw(Context context, Ledger ledger) throws Exception {
		choose(context, ledger, "leave");
	}

	/**
	 * Rejects preview contexts, disabled participation, inactive or retired members, and joins by
	 * members who are not eligible, all before any lock is taken.
	 */
	private static void choose(Context context, Ledger ledger, String choice) throws Exception {
		if (context instanceof Ledger.LegacyPreviewContext
				|| !IndividualParticipation.enabled(context))
			throw new IOException("ثبت آمادگی در پیش‌نمایش انجام نمی‌شود.");
		MembershipExclusions.requireActive(context, ledger.me);
		IndividualProtocol.Authority authority =
				IndividualParticipation.authority(context);
		IndividualProtocol.Projection projection =
				IndividualParticipation.projection(context);
		if (projection.retired.contains(ledger.me)
				|| ("join".equals(choice) && !ReadinessProtocol241.eligible(
				projection.people.get(ledger.me)))) {
			throw new IOException("ابتدا چاپ فراخوان و ثبت نیت را کامل کنید و همگام‌سازی را بررسی کنید.");
		}
		// Locks are always taken CONSENT_LOCK first, then LOCK; addWithAuthority re-enters LOCK,
		// which Java monitors allow for the same thread.
		synchronized (CONSENT_LOCK) {
			synchronized (LOCK) {
				ReadinessProtocol242.Head current =
						ReadinessProtocol242.heads(loaded(context, authority)).get(ledger.me);
				// Repeating the current choice writes nothing unless the head is marked as a
				// conflict, in which case a new revision is issued to settle it.
				if (current != null && !current.conflict && current.choice.equals(choice)) return;
				long revision = current == null ? 0L : current.revision;
				// 9007199254740991 is the largest integer a JSON double holds exactly, so revision
				// + 1 cannot pass it.
				if (revision >= 9_007_199_254_740_991L)
					throw new IOException("ظرفیت شماره انتخاب آمادگی پر شده است؛ سوابق حفظ شدند.");
				JSONObject proof = SyncEngine.signed(ledger, Ledger.obj(
						"v", 2, "kind", "individual-readiness-choice",
						"profile", authority.profile, "policy", authority.policyId,
						"who", ledger.me, "revision", revision + 1, "choice", choice));
				addWithAuthority(context, Collections.singletonList(proof), authority);
			}
		}
		// Runs after both locks are released and only when a new proof was stored; the early
		// return above skips it.
		changed(context, ledger);
	}

	static void decline(Context context, Ledger ledger) throws Exception {
		ReadinessStore241.decline(context, ledger);
	}

	/**
	 * commit() writes localChange synchronously before peers and readiness sync are notified.
	 */
	private static void changed(Context context, Ledger ledger) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
				.putLong("localChange", System.currentTimeMillis()).commit();
		PeerSync.changed(context, ledger);
		ReadinessSync242.request(context, true);
	}
}
