/*
 * Keeps a newest-first history of up to LIMIT saved PDF documents. The list is a JSON array in
 * private preferences, and each UUID-named entry has its own PDF copy in a folder under the files
 * directory. record and retainPrepared both go through retain, which copies the file, rewrites the
 * list and deletes copies no longer listed. entries reads the list back and adds the URI stored
 * under the pdf key when no entry has it, and source prefers the private copy over the stored URI.
 * All of this work runs under one static lock shared by every instance.
 */
package org.dralara.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PdfDownloadHistory {
    static final int LIMIT = 20;
    private static final int MAX_BYTES = 16 * 1024 * 1024;
    /**
     * The lock is static so that instances with different preference or directory names still
     * serialise. retain calls entries while holding it, which works because Java monitors are
     * reentrant.
     */
    private static final Object LOCK = new Object();
    private final Context context;
    private final SharedPreferences preferences;
    private final File directory;

    static final class Entry {
        final String id;
        final String name;
        final Uri original;
        final long savedAt;
        Entry(String id, String name, Uri original, long savedAt) {
            this.id = id; this.name = name; this.original = original; this.savedAt = savedAt;
        }
    }

    PdfDownloadHistory(Context context) {
        this(context, "public-saved-documents", "saved-public-pdfs");
    }

    PdfDownloadHistory(Context context, String preferencesName, String directoryName) {
        this.context = context.getApplicationContext();
        preferences = this.context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        // Allowing only letters, digits and dashes keeps the folder directly under the files
        // directory.
        if (!directoryName.matches("[a-zA-Z0-9-]+")) throw new IllegalArgumentException("Invalid history directory");
        directory = new File(this.context.getFilesDir(), directoryName);
    }

    List<Entry> entries() {
        synchronized (LOCK) {
            List<Entry> values = new ArrayList<>();
            try {
                String encoded = preferences.getString("pdf-history", "");
                if (encoded.length() > 128 * 1024) throw new JSONException("History bound");
                JSONArray array = encoded.isEmpty() ? new JSONArray() : new JSONArray(encoded);
                // Only the first LIMIT stored items are read. An item with a bad id or an
                // over-long or non-content URI is skipped, while any parse error, or an encoded
                // value over 128K characters, discards the whole list.
                for (int i = 0; i < Math.min(array.length(), LIMIT); i++) {
                    JSONObject value = array.getJSONObject(i);
                    String id = value.getString("id");
                    String name = value.optString("name", "برگهٔ فراخوان دورو · A5");
                    String raw = value.getString("uri");
                    if (id.matches("[a-zA-Z0-9-]{1,64}") && raw.length() <= 4096 &&
                            "content".equals(Uri.parse(raw).getScheme()))
                        values.add(new Entry(id, name.length() > 160 ? name.substring(0, 160) : name,
                                Uri.parse(raw), Math.max(0, value.optLong("savedAt", 0))));
                }
            } catch (Exception ignored) {
                values.clear();
            }
            String raw = preferences.getString("pdf", "");
            // The URI stored under pdf is put at the front as an entry with id legacy when no
            // entry already points at it, and the last entry is dropped to stay within LIMIT. That
            // id never matches archivedFile's pattern, so source returns the stored URI for it.
            if (raw.length() <= 4096 && "content".equals(Uri.parse(raw).getScheme())) {
                Uri legacy = Uri.parse(raw);
                boolean exists = false;
                for (Entry value : values) exists |= value.original.equals(legacy);
                if (!exists) {
                    values.add(0, new Entry("legacy", "برگهٔ ذخیره‌شدهٔ قبلی", legacy, 0));
                    if (values.size() > LIMIT) values.remove(values.size() - 1);
                }
            }
            return values;
        }
    }

    void record(Uri original, File preparedPdf, long preTimestamp) throws Exception {
        retain(UUID.randomUUID().toString(), original, preparedPdf, preTimestamp);
    }

    Uri retainPrepared(File preparedPdf, long preTimestamp) throws Exception {
        String id = UUID.randomUUID().toString();
        // Builds the same saved-pdf URI that source returns for this id, so the recorded URI and
        // source both lead to the private copy.
        Uri managed = Uri.parse(
                "content://" + context.getPackageName() + ".qr/saved-pdf/" + id + ".pdf");
        retain(id, managed, preparedPdf, preTimestamp);
        return managed;
    }

    private void retain(String id, Uri original, File preparedPdf, long preTimestamp)
            throws Exception {
        synchronized (LOCK) {
            if (original == null || !"content".equals(original.getScheme()) ||
                    original.toString().length() > 4096)
                throw new IOException("Invalid document URI");
            // This length check only rejects obviously large files. The copy loop checks MAX_BYTES
            // again against the bytes actually read, since the file can change in between.
            if (preparedPdf == null || !preparedPdf.isFile() ||
                    preparedPdf.length() > MAX_BYTES)
                throw new IOException("Prepared PDF unavailable");
            if (!directory.isDirectory() && !directory.mkdirs())
                throw new IOException("History directory unavailable");
            File temporary = new File(directory, id + ".tmp");
            File target = new File(directory, id + ".pdf");
            boolean published = false;
            try {
                try (InputStream input = new FileInputStream(preparedPdf);
                     FileOutputStream output = new FileOutputStream(temporary)) {
                    byte[] buffer = new byte[32 * 1024];
                    long copied = 0;
                    for (int read; (read = input.read(buffer)) != -1;) {
                        copied += read;
                        if (copied > MAX_BYTES) throw new IOException("PDF history bound");
                        output.write(buffer, 0, read);
                    }
                    // A copy of fewer than 5 bytes counts as no document. The sync flushes the
                    // copy to storage before the rename exposes it under the .pdf name.
                    if (copied < 5) throw new IOException("Empty PDF");
                    output.getFD().sync();
                }
                if (!temporary.renameTo(target))
                    throw new IOException("Could not retain PDF");
                List<Entry> next = new ArrayList<>();
                next.add(new Entry(id, "برگهٔ فراخوان دورو · A5", original, preTimestamp));
                // The new entry goes first, and any older entry for the same URI is dropped. For
                // example, with 20 unrelated entries the new list keeps the first 19 old ones, and
                // the 20th falls out; its file is then deleted in the sweep below.
                for (Entry previous : entries())
                    if (!previous.original.equals(original) && next.size() < LIMIT) next.add(previous);
                JSONArray encoded = new JSONArray();
                Set<String> files = new HashSet<>();
                for (Entry item : next) {
                    encoded.put(new JSONObject().put("id", item.id).put("name", item.name)
                            .put("uri", item.original.toString()).put("savedAt", item.savedAt));
                    files.add(item.id + ".pdf");
                }
                // Both keys are saved here so that a thrown or failed commit can restore their old
                // values, or remove keys that did not exist before.
                boolean hadHistory = preferences.contains("pdf-history");
                boolean hadLegacy = preferences.contains("pdf");
                String previousHistory = preferences.getString("pdf-history", null);
                String previousLegacy = preferences.getString("pdf", null);
                boolean committed;
                try {
                    committed = preferences.edit().putString("pdf-history", encoded.toString())
                            .putString("pdf", original.toString()).commit();
                } catch (Throwable failed) {
                    SharedPreferences.Editor rollback = preferences.edit();
                    if (hadHistory) rollback.putString("pdf-history", previousHistory);
                    else rollback.remove("pdf-history");
                    if (hadLegacy) rollback.putString("pdf", previousLegacy);
                    else rollback.remove("pdf");
                    try { rollback.commit(); } catch (RuntimeException ignored) {}
                    throw failed;
                }
                if (!committed) {
                    SharedPreferences.Editor rollback = preferences.edit();
                    if (hadHistory) rollback.putString("pdf-history", previousHistory);
                    else rollback.remove("pdf-history");
                    if (hadLegacy) rollback.putString("pdf", previousLegacy);
                    else rollback.remove("pdf");
                    try { rollback.commit(); } catch (RuntimeException ignored) {}
                }
                if (!committed) throw new IOException("History could not be saved");
                published = true;
                File[] retained = directory.listFiles();
                // Only UUID-shaped .pdf names missing from the new list are deleted, so the
                // temporary file and any other files stay.
                if (retained != null) for (File file : retained)
                    if (file.getName().matches("[a-f0-9-]{36}\\.pdf") &&
                            !files.contains(file.getName()))
                        file.delete();
            } finally {
                temporary.delete();
                // Until the commit succeeds no entry refers to the copied file, so it is removed
                // on any failure. The temporary file is removed in every case.
                if (!published) target.delete();
            }
        }
    }

    Uri source(Entry entry) {
        // Falls back to the stored URI when the id is not UUID-shaped or its private copy is gone.
        File retained = archivedFile(entry.id);
        return retained != null && retained.isFile()
                ? Uri.parse("content://" + context.getPackageName() + ".qr/saved-pdf/" + entry.id + ".pdf")
                : entry.original;
    }

    File archivedFile(String id) {
        // Accepts only 36-character lowercase hex-and-dash ids, the form UUID.randomUUID produces,
        // so legacy ids and path separators never reach the directory.
        return id != null && id.matches("[a-f0-9-]{36}") ? new File(directory, id + ".pdf") : null;
    }
}
