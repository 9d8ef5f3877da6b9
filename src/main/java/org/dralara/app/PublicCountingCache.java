/*
 * Stores validated counting certificates in an app-private SQLite file, one row per group, and
 * rebuilds the Report from the stored rows. The constructor records the authority identity and
 * versions in a single-row trust table, and refuses to open if these have gone backwards. put
 * validates a wire, checks it against the stored row of the current generation, and enforces count
 * and byte limits inside one transaction. report reads the current generation's rows and passes
 * them to PublicCounting.project.
 */
package org.dralara.app;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

final class PublicCountingCache implements AutoCloseable {
    /**
     * At most 100,000 groups, 64 MiB of stored wire bytes in total, and 35,000 bytes for any one
     * wire.
     */
    private static final int TOTAL_GROUP_LIMIT = 100_000;
    private static final long BYTE_LIMIT = 64L * 1024L * 1024L;
    private static final int WIRE_LIMIT = 35_000;
    final SQLiteDatabase db;
    final PublicCounting.Authority authority;

    PublicCountingCache(Context context, PublicCounting.Authority authority)
            throws Exception {
        this.authority = authority;
        db = SQLiteDatabase.openOrCreateDatabase(new File(context.getFilesDir(),
                "public-counting.sqlite"), null);
        try {
            db.execSQL("PRAGMA synchronous=FULL");
            // The CHECK on singleton allows only one trust row.
            db.execSQL("CREATE TABLE IF NOT EXISTS trust(" +
                    "singleton INTEGER PRIMARY KEY CHECK(singleton=1)," +
                    "identity TEXT NOT NULL,policy INTEGER NOT NULL," +
                    "exclusions INTEGER NOT NULL)");
            db.execSQL("CREATE TABLE IF NOT EXISTS certificates(" +
                    "id TEXT PRIMARY KEY,generation TEXT NOT NULL," +
                    "wire TEXT NOT NULL,bytes INTEGER NOT NULL)");
            // The identity is the hash of the pin and profile joined by a newline.
            String authorityIdentity = Ledger.hash(authority.pin + "\n" + authority.profile);
            // Refuse a different authority or older policy/exclusion versions than already seen.
            try (Cursor cursor = db.rawQuery(
                    "SELECT identity,policy,exclusions FROM trust WHERE singleton=1", null)) {
                // An empty table passes, and equal versions pass; only a changed identity or a
                // lower version fails.
                if (cursor.moveToFirst() && (!authorityIdentity.equals(cursor.getString(0))
                        || authority.policyVersion < cursor.getLong(1)
                        || authority.exclusionsVersion < cursor.getLong(2)))
                    throw new IOException("Counting trust rollback");
            }
            // The stored row is overwritten so that later opens compare against these values.
            db.execSQL("INSERT OR REPLACE INTO trust VALUES(1,?,?,?)",
                    new Object[]{authorityIdentity, authority.policyVersion,
                            authority.exclusionsVersion});
        } catch (Exception error) {
            // Closing before rethrowing keeps a failed constructor from leaving the database open.
            db.close();
            throw error;
        }
    }

    void put(JSONObject wire) throws Exception {
        // Validation happens before any database work; an invalid wire throws here.
        PublicCounting.Certificate next = new PublicCounting.Certificate(
                wire, authority, System.currentTimeMillis());
        String json = wire.toString();
        int bytes = json.getBytes(StandardCharsets.UTF_8).length;
        if (bytes > WIRE_LIMIT) throw new IOException("Counting wire bound");
        db.beginTransaction();
        try {
            boolean replaced = false;
            int old = 0;
            // Rows are keyed by group, so each group keeps only its latest certificate.
            try (Cursor cursor = db.rawQuery(
                    "SELECT generation,wire,bytes FROM certificates WHERE id=?",
                    new String[]{next.group})) {
                if (cursor.moveToFirst()) {
                    replaced = true;
                    old = cursor.getInt(2);
                    // A row from another generation is replaced without a progress check, though
                    // its bytes still count as old.
                    if (authority.generation.equals(cursor.getString(0))) {
                        PublicCounting.Certificate previous = new PublicCounting.Certificate(
                                new JSONObject(cursor.getString(1)), authority,
                                System.currentTimeMillis());
                        // A certificate with the same id commits with no change.
                        if (previous.id.equals(next.id)) {
                            db.setTransactionSuccessful();
                            return;
                        }
                        // An IOException here leaves the transaction unmarked, so endTransaction
                        // rolls it back.
                        PublicCounting.progress(previous, next, authority);
                    }
                }
            }
            try (Cursor cursor = db.rawQuery(
                    "SELECT count(*),coalesce(sum(bytes),0) FROM certificates", null)) {
                cursor.moveToFirst();
                // The group count limit applies only to new groups, and the byte total leaves out
                // the replaced row: 60 MiB stored, with an old 20,000-byte row replaced by a
                // 30,000-byte one, stays under 64 MiB.
                if ((!replaced && cursor.getLong(0) >= TOTAL_GROUP_LIMIT)
                        || cursor.getLong(1) - old + bytes > BYTE_LIMIT)
                    throw new IOException("Counting cache full; retain proofs");
            }
            db.execSQL("INSERT OR REPLACE INTO certificates VALUES(?,?,?,?)",
                    new Object[]{next.group, authority.generation, json, bytes});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    List<JSONObject> records() throws Exception {
        List<JSONObject> values = new ArrayList<>();
        // Only rows of the current generation are returned.
        try (Cursor cursor = db.rawQuery(
                "SELECT wire FROM certificates WHERE generation=? ORDER BY id",
                new String[]{authority.generation})) {
            while (cursor.moveToNext()) values.add(new JSONObject(cursor.getString(0)));
        }
        return values;
    }

    PublicCounting.Report report() throws Exception {
        return PublicCounting.project(records(), authority, System.currentTimeMillis());
    }

    @Override public void close() {
        db.close();
    }
}
