/*
 * Keeps the reset journal as one JSON string in a Store; all server and catalog access goes
 * through Environment. Call prepareReset() or prepareUndo() first: each reads the live state,
 * computes a target value per source, orders the changes, validates them, and then replaces the
 * journal. run() then publishes the open tasks and rewrites the journal after each one. status()
 * summarises the journal for the window. The baseline id ties a journal to the bundled originals
 * it was planned against; when they differ, resume, undo and run are all refused.
 */
package org.dralara.app;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Journalled "reset every Arabic text to original mode" and its undo. A plan is written to the
 * store before anything is published: the baseline id, the pre-reset snapshot (signed envelopes),
 * and one task per changed source with its base revision and command id. run() publishes the open
 * tasks in order and records each success, so an interrupted run resumes with the same command ids.
 */
final class UiTextResetPlan233 {
    /**
     * read() returns null when no journal exists; write() always replaces the whole payload.
     */
    interface Store {
        String read() throws Exception;
        void write(String payload) throws Exception;
    }

    interface Environment {
        boolean active();
        Map<String, Record> snapshot(boolean fresh) throws Exception;
        boolean eligible(String source);
        String fallback(String source) throws Exception;
        Set<String> resetSources();
        String resetValue(String source, String value);
        String fallbackSnapshot(Map<String, Record> snapshot, String source) throws Exception;
        /**
         * Turns a stored envelope back into a Record; records() uses it to rebuild the pre-reset
         * snapshot.
         */
        Record verify(JSONObject envelope) throws Exception;
        Record publish(String source, String value, long baseRevision, String commandId) throws Exception;
        void validate(Map<String, String> values) throws Exception;
    }

    interface Progress {
        void step(int done, int total);
    }

    static final class Baseline {
        final String id;
        final Map<String, ?> extra;
        Baseline(String originalCatalogId, Map<String, ?> extra) {
            // A null id becomes an empty string, so the equals() checks against journal baselines
            // never throw.
            id = originalCatalogId == null ? "" : originalCatalogId;
            this.extra = extra == null ? Collections.emptyMap() : Collections.unmodifiableMap(new TreeMap<>(extra));
        }
    }

    static final class Record {
        final String source, value, id;
        final long revision;
        final JSONObject envelope;
        Record(String source, String value, long revision, String id, JSONObject envelope) {
            this.source = source; this.value = value; this.revision = revision; this.id = id; this.envelope = envelope;
        }
        /** The signed event, as Ledger.merge takes it. */
        Object wire() { return envelope; }
    }

    /** Journal state: kind "" (none), "reset" or "undo"; done of total tasks published. */
    static final class Status {
        final String kind;
        final int done, total;
        final boolean baselineMatches;
        Status(String kind, int done, int total, boolean baselineMatches) {
            this.kind = kind; this.done = done; this.total = total; this.baselineMatches = baselineMatches;
        }
        /**
         * A changed baseline blocks resuming: done 2 of total 5 is pending only while the baseline
         * matches.
         */
        boolean pending() { return baselineMatches && done < total; }
        /** A reset that has published anything can be undone while the bundled originals are unchanged. */
        boolean undoAvailable() { return baselineMatches && "reset".equals(kind) && done > 0; }
    }

    private final Store store;
    private final Environment env;
    private final Baseline baseline;

    UiTextResetPlan233(Store store, Environment env, Baseline baseline) {
        this.store = store; this.env = env; this.baseline = baseline;
    }

    private JSONObject journal() throws Exception {
        String payload = store.read();
        if (payload == null) return null;
        JSONObject j = new JSONObject(payload);
        // optInt() returns 0 when "v" is missing, so a journal without a version is rejected as
        // well.
        if (j.optInt("v") != 1) throw new IOException("فایل بازیابی معتبر نیست.");
        return j;
    }

    private static int done(JSONArray tasks) throws Exception {
        int done = 0;
        // getBoolean() throws when a task has no "done" flag, so a damaged task list fails
        // status() and run().
        for (int i = 0; i < tasks.length(); i++) if (tasks.getJSONObject(i).getBoolean("done")) done++;
        return done;
    }

    Status status() throws Exception {
        JSONObject j = journal();
        // With no journal the status is empty, 0 of 0, with a matching baseline, so nothing is
        // pending or undoable.
        if (j == null) return new Status("", 0, 0, true);
        JSONArray tasks = j.getJSONArray("tasks");
        return new Status(j.getString("kind"), done(tasks), tasks.length(), baseline.id.equals(j.getString("baseline")));
    }

    private void check() throws IOException {
        if (!env.active()) throw new IOException("نشست آزمایشگاه پایان یافته است؛ دوباره وارد شوید.");
    }

    /** True when the live value already equals the target (no patch means the bundled fallback shows). */
    private boolean current(Map<String, Record> live, String source, String target) throws Exception {
        Record record = live.get(source);
        return record != null ? record.value.equals(target) : target.equals(env.fallback(source));
    }

    boolean prepareReset() throws Exception {
        check();
        JSONObject old = journal();
        Map<String, Record> live = env.snapshot(true);
        // An unfinished reset keeps its own pre-reset snapshot, so undo still reaches the original state.
        boolean resume = old != null && "reset".equals(old.getString("kind")) && baseline.id.equals(old.getString("baseline"))
                && done(old.getJSONArray("tasks")) < old.getJSONArray("tasks").length();
        Map<String, Record> before = resume ? records(old.getJSONArray("snapshot")) : live;
        Set<String> reset = env.resetSources();
        // Covers every source that has a live value, plus the reset sources; the TreeSet keeps
        // them in sorted order.
        Set<String> sources = new TreeSet<>(live.keySet());
        sources.addAll(reset);
        Map<String, String> targets = new TreeMap<>();
        for (String source : sources) {
            if (!env.eligible(source)) continue;
            String fallback = env.fallback(source);
            // Reset sources get resetValue() applied to their fallback; all other eligible sources
            // go back to their plain fallback.
            targets.put(source, reset.contains(source) ? env.resetValue(source, fallback) : fallback);
        }
        // Validation runs before anything is written, so a failure leaves the old journal as it
        // was.
        env.validate(targets);
        List<String> order = new ArrayList<>();
        for (Map.Entry<String, String> e : targets.entrySet())
            if (!current(live, e.getKey(), e.getValue()) && !UiTextOriginal244.isMarker(e.getKey())) order.add(e.getKey());
        // The marker is switched on last, once every text it covers is in place.
        for (String source : targets.keySet())
            if (UiTextOriginal244.isMarker(source) && !current(live, source, targets.get(source))) order.add(source);
        // Tasks the unfinished reset already published stay in the journal, so undo covers them too.
        JSONArray carried = new JSONArray();
        // Done tasks of the unfinished reset come before the new ones. A done task whose source is
        // in order again is dropped, because its new task replaces it.
        if (resume) for (int i = 0; i < old.getJSONArray("tasks").length(); i++) {
            JSONObject task = old.getJSONArray("tasks").getJSONObject(i);
            if (task.getBoolean("done") && !order.contains(task.getString("source"))) carried.put(task);
        }
        return write("reset", before, live, targets, order, carried);
    }

    boolean prepareUndo() throws Exception {
        check();
        JSONObject old = journal();
        // Undo needs a reset journal with the same baseline and at least one published task;
        // otherwise it returns false and leaves the journal unchanged.
        if (old == null || !"reset".equals(old.getString("kind")) || !baseline.id.equals(old.getString("baseline"))
                || done(old.getJSONArray("tasks")) == 0) return false;
        Map<String, Record> before = records(old.getJSONArray("snapshot"));
        Map<String, Record> live = env.snapshot(true);
        JSONArray touched = old.getJSONArray("tasks");
        Map<String, String> targets = new TreeMap<>();
        // Goes over every task of the reset, done or not, so a source planned but never sent can
        // still be put back if it changed since.
        for (int i = 0; i < touched.length(); i++) {
            String source = touched.getJSONObject(i).getString("source");
            if (!env.eligible(source)) continue;
            Record was = before.get(source);
            // A source with no snapshot record takes the fallback computed from that snapshot.
            targets.put(source, was != null ? was.value : env.fallbackSnapshot(before, source));
        }
        env.validate(targets);
        List<String> order = new ArrayList<>();
        // The marker goes back first, so the restored texts show as soon as they arrive.
        for (String source : targets.keySet())
            if (UiTextOriginal244.isMarker(source) && !current(live, source, targets.get(source))) order.add(source);
        for (Map.Entry<String, String> e : targets.entrySet())
            if (!current(live, e.getKey(), e.getValue()) && !UiTextOriginal244.isMarker(e.getKey())) order.add(e.getKey());
        // An undo starts with an empty task list; the reset's tasks are replaced when the journal
        // is written.
        return write("undo", before, live, targets, order, new JSONArray());
    }

    private Map<String, Record> records(JSONArray wires) throws Exception {
        Map<String, Record> map = new TreeMap<>();
        for (int i = 0; i < wires.length(); i++) {
            Record r = env.verify(wires.getJSONObject(i));
            // A later envelope for the same source replaces the earlier one.
            map.put(r.source, r);
        }
        return map;
    }

    private boolean write(String kind, Map<String, Record> before, Map<String, Record> live, Map<String, String> targets,
                          List<String> order, JSONArray tasks) throws Exception {
        // Checked again, because reading the snapshot and validating may take long enough for the
        // lab to end.
        check();
        // Nothing to publish: the journal is left as it is, so an earlier reset stays undoable.
        if (order.isEmpty()) return false;
        JSONArray snapshot = new JSONArray();
        for (Record r : before.values()) snapshot.put(r.wire());
        for (String source : order) {
            Record record = live.get(source);
            tasks.put(new JSONObject().put("source", source).put("value", targets.get(source))
                    .put("base", record == null ? 0 : record.revision)
                    .put("command", UUID.randomUUID().toString()).put("done", false));
        }
        // Replaces the whole journal; any earlier journal and its snapshot are lost from this
        // point on.
        store.write(new JSONObject().put("v", 1).put("kind", kind).put("baseline", baseline.id)
                .put("created", System.currentTimeMillis()).put("snapshot", snapshot).put("tasks", tasks).toString());
        return true;
    }

    /** Publishes every open task of the journal; stops at once when the lab is no longer active. */
    void run(boolean admin, Progress progress) throws Exception {
        if (!admin) throw new IOException("فقط مدیر می‌تواند متن‌ها را بازیابی کند.");
        JSONObject j = journal();
        // No journal means nothing to publish, so run() returns without reporting progress.
        if (j == null) return;
        if (!baseline.id.equals(j.getString("baseline")))
            throw new IOException("متن‌های اصلی برنامه تغییر کرده‌اند؛ بازیابی را دوباره آماده کنید.");
        JSONArray tasks = j.getJSONArray("tasks");
        int done = done(tasks);
        // The first step reports the work already done; a resumed run with 3 of 10 done starts at
        // 3.
        if (progress != null) progress.step(done, tasks.length());
        for (int i = 0; i < tasks.length(); i++) {
            JSONObject task = tasks.getJSONObject(i);
            if (task.getBoolean("done")) continue;
            check();
            String source = task.getString("source"), value = task.getString("value");
            Record published = env.publish(source, value, task.getLong("base"), task.getString("command"));
            // If the server's record differs from what was sent, run() throws before the task is
            // marked done. The next run sends it again with the same command id.
            if (!source.equals(published.source) || !value.equals(published.value))
                throw new IOException("تأیید سرور با متن فرستاده‌شده یکی نیست.");
            task.put("done", true).put("revision", published.revision).put("id", published.id);
            // Writing after each task means an interruption leaves at most the current task open.
            store.write(j.toString());
            if (progress != null) progress.step(++done, tasks.length());
        }
    }
}
