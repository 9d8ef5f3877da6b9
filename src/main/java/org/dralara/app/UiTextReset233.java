/*
 * Connects the text laboratory to a reset-plan engine. The constructor builds three pieces: a
 * file-backed Store, an Environment tied to the lab session, and a baseline. The status, prepare
 * and run calls then just forward to that engine. The Environment fetches the server's inventory
 * and verifies each entry. It merges the entries into the inbox ledger and requires the local text
 * store to match them exactly before giving the engine a sorted snapshot, which publish keeps
 * current afterwards. Storage keeps the engine's journal as a versioned, hashed JSON wrapper in an
 * AtomicFile, serialized by one process-wide lock.
 */
package org.dralara.app;

import android.content.Context;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class UiTextReset233 {
    static final String ASSET = "arabic-catalog235.json";

    private final TextLaboratory lab;
    private final Context context;
    private final UiTextResetPlan233 engine;

    UiTextReset233(TextLaboratory lab) throws Exception {
        this.lab = lab; this.context = lab.owner.getApplicationContext();
        // The catalog is initialized before baseline(e) runs, because baseline reads
        // ArabicCatalog.originalId().
        ArabicCatalog.initialize(context); Environment e = new Environment();
        engine = new UiTextResetPlan233(new Storage(context), e, baseline(e));
    }

    UiTextResetPlan233.Status status() throws Exception { return engine.status(); }
    boolean prepareReset() throws Exception { return engine.prepareReset(); }
    boolean prepareUndo() throws Exception { return engine.prepareUndo(); }
    void run(boolean admin, UiTextResetPlan233.Progress progress) throws Exception {
        engine.run(admin, progress);
    }

    /**
     * Reads the whole stream into memory and closes it. The size check runs before each write, so
     * the buffer never exceeds max. With max 10 and two 8-byte chunks, the second chunk gives 16 >
     * 10 and throws before anything is written.
     */
    private static byte[] read(InputStream stream, int max) throws Exception {
        try (InputStream source = stream; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192]; int read;
            while ((read = source.read(buffer)) != -1) {
                if (out.size() + read > max) throw new IOException("فایل بازیابی بیش از اندازه بزرگ است.");
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
    }

    private UiTextResetPlan233.Baseline baseline(Environment environment) throws Exception {
        // The baseline pairs the catalog's original id with an empty map.
        return new UiTextResetPlan233.Baseline(ArabicCatalog.originalId(), Collections.emptyMap());
    }

    static UiTextResetPlan233.Record record(UiTextUpdates.Patch patch) throws Exception {
        // Copies source, value, revision, id and envelope from the patch into a plan Record.
        return new UiTextResetPlan233.Record(patch.source, patch.value, patch.revision, patch.id, patch.envelope);
    }

    /**
     * Null sources and sources longer than 6000 characters are rejected before ArControl is
     * consulted.
     */
    static boolean editable(String source) { return source != null && source.length() <= 6000 && ArControl.editable(source); }

    /**
     * The checks run in order and the first match wins. Markers reset to an empty string, and font
     * controls reset to "0". Flyer fields reset to the catalog default of the field's default
     * text, and Quran selection stages reset to empty. Verse sources take the Quran default, and
     * everything else takes the catalog default of its canonical id. Non-editable sources throw
     * instead.
     */
    static String defaultValue(String source) throws Exception {
        if (!editable(source)) throw new IOException("نوع متن برای بازیابی مجاز نیست.");
        if (UiTextOriginal244.isMarker(source)) return "";
        if (ArControl.font(source)) return "0";
        String id = ArControl.canonical(source);
        PdfFlyerCopy.Field field = PdfFlyerCopy.bySource(id);
        if (field != null) return ArabicCatalog.originalDefault(field.defaultText);
        if (QuranCatalog.selectionStage(id) > 0) return "";
        return QuranVerses.isSource(id) ? ArabicQuranDefaults.defaultForSource(id)
                : ArabicCatalog.originalDefault(id);
    }

    private final class Environment implements UiTextResetPlan233.Environment {
        /**
         * Caches the last verified snapshot, keyed and sorted by source. Both snapshot and publish
         * update it.
         */
        private Map<String, UiTextResetPlan233.Record> current;

        @Override public boolean active() {
            // Requires three things: the lab is still active, it is still the owner's current lab,
            // and the thread has not been interrupted. This is checked again after the network
            // fetch.
            return lab.active() && lab.owner.textLab == lab && !Thread.currentThread().isInterrupted();
        }

        @Override public Map<String, UiTextResetPlan233.Record> snapshot(boolean fresh) throws Exception {
            if (!active()) throw new IOException("نشست آزمایشگاه پایان یافته است؛ دوباره وارد شوید.");
            // A non-fresh request returns a sorted read-only copy, so callers cannot change the
            // cache.
            if (!fresh && current != null) return Collections.unmodifiableMap(new TreeMap<>(current));
            Map<String, UiTextUpdates.Patch> inventory = UiTextResetInventory233.fetch(
                    context, lab.owner.inboxLedger(), lab.session);
            Map<String, UiTextResetPlan233.Record> staged = new TreeMap<>();
            JSONArray wires = new JSONArray();
            for (UiTextUpdates.Patch patch : inventory.values()) {
                // Ineligible patches are skipped. Each eligible one is re-verified from its own
                // envelope, so one failing verification aborts the whole snapshot. A repeated
                // source keeps the last record.
                if (!eligible(patch.source)) continue; UiTextResetPlan233.Record staged1 = verify(patch.envelope);
                staged.put(staged1.source, staged1); wires.put(staged1.wire());
            }
            // Activity is checked again before anything is written to the ledger, so a session
            // that ended mid-fetch leaves the ledger untouched.
            if (!active()) throw new IOException("نشست آزمایشگاه پایان یافته است؛ دریافت کامل ثبت نشد.");
            // Merges the verified records' wire forms into the ledger, processes them, and then
            // reads the local store back for comparison.
            lab.owner.inboxLedger().merge(wires.toString()); UiTextUpdates.process(context, lab.owner.inboxLedger());
            Map<String, UiTextUpdates.Patch> live = UiTextUpdates.current(context);
            for (UiTextResetPlan233.Record record : staged.values()) {
                // Every staged record must come back locally with the same id, revision and value;
                // any mismatch or absence aborts.
                UiTextUpdates.Patch found = live.get(UiTextUpdates.key(record.source));
                if (found == null || !found.id.equals(record.id) || found.revision != record.revision
                        || !found.value.equals(record.value)) throw new IOException("ذخیره یا تطبیق متن‌های دریافت‌شده کامل نشد؛ دوباره تلاش کنید.");
            }
            // This is the reverse check: an eligible local patch the server did not list also
            // aborts. Together with the check above, the local eligible set must equal the staged
            // set.
            for (UiTextUpdates.Patch patch : live.values()) if (eligible(patch.source) && !staged.containsKey(patch.source))
                throw new IOException("متنی روی گوشی هست که در فهرست کامل سرور نیست؛ پیش از ریست همگام‌سازی را بررسی کنید.");
            // The cache is replaced only after both checks pass.
            current = staged;
            return Collections.unmodifiableMap(new TreeMap<>(staged));
        }

        @Override public boolean eligible(String source) { return UiTextReset233.editable(source); }
        @Override public String fallback(String source) throws Exception { return defaultValue(source); }
        @Override public Set<String> resetSources() { return UiTextOriginal244.resetSources(true); }
        @Override public String resetValue(String source, String value) {
            return UiTextOriginal244.target(source, value, true);
        }
        @Override public String fallbackSnapshot(Map<String, UiTextResetPlan233.Record> snapshot,
                                                 String source) throws Exception {
            return UiTextOriginal244.fallbackSnapshot(snapshot, source, defaultValue(source), true);
        }
        @Override public UiTextResetPlan233.Record verify(JSONObject envelope) throws Exception {
            return record(UiTextUpdates.verify(envelope, UiTextUpdates.pin(context)));
        }

        @Override public UiTextResetPlan233.Record publish(String source, String value,
                                                           long revision, String id) throws Exception {
            if (!active() || !eligible(source)) throw new IOException("نشست یا نوع متن برای بازیابی معتبر نیست.");
            UiTextResetPlan233.Record published = record(AdminClient.publishText(
                    context, lab.owner.inboxLedger(), lab.session, source, value, revision, id));
            // The published record enters the cache only if it is newer. For example, a cached
            // revision 4 with id "b" is replaced by revision 4 with id "c" or by any revision 5,
            // but not by revision 3.
            if (current == null) current = new TreeMap<>();
            UiTextResetPlan233.Record old = current.get(source);
            if (old == null || published.revision > old.revision || published.revision == old.revision
                    && published.id.compareTo(old.id) > 0) current.put(source, published);
            return published;
        }

        /**
         * Checks each value on its own, including font parsing and Quran reference lookup. It then
         * builds a full flyer snapshot from the given values, or catalog defaults where a value is
         * absent, and checks that the layout fits.
         */
        @Override public void validate(Map<String, String> values) throws Exception {
            for (Map.Entry<String, String> e : values.entrySet()) {
                String source = e.getKey(), value = e.getValue();
                if (!eligible(source)) throw new IOException("این کنترل بخشی از بازیابی متن‌ها نیست.");
                ArControl.validate(source, value);
                if (UiFontUpdates.control(source)) UiFontUpdates.parse(value);
                if (QuranCatalog.selectionStage(ArControl.canonical(source)) > 0 && !value.isEmpty()
                        && QuranCatalog.get(context).find(value) == null) throw new IOException("مرجع آیهٔ قرآن معتبر نیست.");
            }
            PdfFlyerCopy.Snapshot defaults = PdfFlyerCopy.defaults();
            for (PdfFlyerCopy.Field field : PdfFlyerCopy.fields()) {
                String textSource = PdfFlyerCopy.source(field.id);
                String text = values.containsKey(ArControl.source(textSource)) ? values.get(ArControl.source(textSource))
                        : ArabicCatalog.originalDefault(field.defaultText);
                String rawSize = values.get(UiFontUpdates.source(textSource));
                // A missing size, or one that parses to 0, falls back to the field's default size.
                int size = rawSize == null ? 0 : UiFontUpdates.parse(rawSize);
                defaults = defaults.with(field.id, text, size == 0 ? field.defaultSize : size);
            }
            PublicInvitationPdf.checkLayout(context, defaults);
        }
    }

    private static final class Storage implements UiTextResetPlan233.Store {
        /**
         * The lock is static, so all Storage instances in the process serialize their file access
         * on it.
         */
        private static final Object IO_LOCK = new Object();
        private final File file;
        private final AtomicFile atomic;
        Storage(Context context) throws Exception {
            File base = context.getFilesDir().getCanonicalFile();
            if (!base.isDirectory()) throw new IOException("پوشهٔ خصوصی برنامه در دسترس نیست.");
            // AtomicFile keeps sibling files next to this one, and paths() checks this file plus
            // its ".bak" and ".new" variants.
            file = new File(base, "ui-text-reset-ar235.json"); atomic = new AtomicFile(file);
            synchronized (IO_LOCK) { paths(); }
        }
        private void paths() throws Exception {
            for (String suffix : new String[]{"", ".bak", ".new"}) {
                File candidate = new File(file.getPath() + suffix);
                // Rejects a candidate whose canonical path differs from its absolute path, such as
                // a symbolic link. It also rejects an existing candidate that is not a regular
                // file or exceeds 32 MiB plus 4096 bytes.
                if (!candidate.getCanonicalFile().equals(candidate.getAbsoluteFile()) || candidate.exists()
                        && (!candidate.isFile() || candidate.length() > 32L * 1024L * 1024L + 4096L))
                    throw new IOException("فایل بازیابی معتبر نیست؛ پشتیبان قبلی حفظ شد.");
            }
        }
        @Override public String read() throws Exception {
            synchronized (IO_LOCK) {
                // Returns null only when neither the main file nor its backup exists; otherwise
                // AtomicFile.openRead is used to read it.
                paths(); if (!file.exists() && !new File(file.getPath() + ".bak").exists()) return null;
                JSONObject outer = new JSONObject(new String(UiTextReset233.read(atomic.openRead(), 32 * 1024 * 1024 + 4096), StandardCharsets.UTF_8));
                CharityAnnouncements.fields(outer, "v", "payload", "hash"); String payload = outer.getString("payload");
                // The wrapper must have version exactly 1, and the payload's recomputed hash must
                // equal the stored hash; otherwise nothing is returned.
                if (Ledger.exactLong(outer, "v") != 1 || !Ledger.hash(payload).equals(outer.getString("hash")))
                    throw new IOException("فایل بازیابی آسیب دیده است؛ پشتیبان قبلی دست‌نخورده ماند.");
                return payload;
            }
        }
        @Override public void write(String payload) throws Exception {
            synchronized (IO_LOCK) {
                // The payload is capped at 16 MiB of UTF-8, and the wrapper at the same 32 MiB
                // plus 4096 bytes that read and paths enforce.
                paths(); if (payload.getBytes(StandardCharsets.UTF_8).length > 16 * 1024 * 1024)
                    throw new IOException("Reset journal bound");
                byte[] data = new JSONObject().put("v", 1).put("payload", payload)
                        .put("hash", Ledger.hash(payload)).toString().getBytes(StandardCharsets.UTF_8);
                if (data.length > 32 * 1024 * 1024 + 4096) throw new IOException("Reset storage bound");
                FileOutputStream out = null;
                // Setting out to null after finishWrite means the finally block calls failWrite
                // only when writing or finishing threw. In that case the previous file stays as it
                // was.
                try { out = atomic.startWrite(); out.write(data); atomic.finishWrite(out); out = null; }
                finally { if (out != null) atomic.failWrite(out); }
            }
        }
    }

}
