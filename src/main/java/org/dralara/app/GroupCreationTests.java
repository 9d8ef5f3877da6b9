/*
 * Exercises the rule that one identity may choose a group capacity only once, using Ledger
 * instances rooted in isolated contexts from PilotTests. For each capacity 10, 50 and 100 it
 * builds a fresh ledger and shows that an unsupported value leaves it unchosen. It then shows that
 * a second create call, a hand-built create event and a create after reopening are each refused.
 * After every refusal, unchanged compares the export string and the raw bytes of ledger.json with
 * snapshots taken right after the one allowed creation. A last scenario merges a signed create
 * event for the same identity and checks that both groups stay readable while new creation is
 * refused.
 */
package org.dralara.app;

import android.content.Context;

import java.io.File;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONArray;

final class GroupCreationTests {
    static void run(Context c) throws Exception {
        String user = UUID.randomUUID().toString();
        // Each supported capacity is chosen by a fresh, isolated identity.
        for (int capacity : new int[]{10, 50, 100}) {
            Context root = PilotTests.isolated(c, user, "capacity-" + capacity);
            Ledger ledger = new Ledger(root);
            check(!ledger.hasCreatedGroup(), "Fresh identity has no capacity selection");
            // 5 is not among the supported values, so create must throw, and the next check proves
            // it threw before any event was recorded.
            rejects(() -> ledger.create(5), "Unsupported capacity is rejected before first selection");
            check(!ledger.hasCreatedGroup() && ledger.events.isEmpty(),
                    "Failed choice does not consume first selection");
            String id = ledger.create(capacity);
            check(ledger.hasCreatedGroup()
                            && ledger.groups().get(id).capacity == capacity
                            && ledger.groups().size() == 1,
                    "Every supported capacity can be chosen by a fresh identity");
            // Snapshots taken right after the one permitted creation; every later rejection is
            // compared against both the in-memory export and the bytes on disk.
            String stableExport = ledger.export();
            byte[] durable = Ledger.read(new File(root.getFilesDir(), "ledger.json"));
            // Picks a supported capacity other than the chosen one, so the refusal can only come
            // from the one-group rule: 10 tries 50, while 50 and 100 try 10.
            int repeatedCapacity = capacity == 10 ? 50 : 10;
            rejects(() -> ledger.create(repeatedCapacity),
                    "Second capacity choice is rejected");
            // Skips create and feeds a create event straight into add, with an id ending in the
            // local identity, to show the rule also holds at the event level.
            String forgedId = "g2-" + UUID.randomUUID() + "-" + ledger.me;
            rejects(() -> ledger.add("create", forgedId, 0, Ledger.obj(
                            "capacity", 10, "charity", "", "votingVersion", 2)),
                    "Direct create event cannot bypass one-group rule");
            unchanged(ledger, stableExport, durable,
                    "Rejected repeat creation preserves memory and durable records");
            // A new Ledger over the same root reloads from storage, so this proves the selection
            // survives a restart.
            Ledger reopened = new Ledger(root);
            rejects(() -> reopened.create(10), "Restart cannot reopen capacity selection");
            unchanged(reopened, stableExport, durable,
                    "Restart rejection preserves original capacity and records");
        }
        // Imported groups signed by the same identity stay readable, but block further local creation.
        Ledger history = new Ledger(PilotTests.isolated(c, user, "historical-multiple"));
        String current = history.create(10);
        String old = UUID.randomUUID().toString();
        // The imported event is signed for this ledger's identity and stamped one millisecond
        // after now, then merged as a one-element JSON array.
        history.merge(new JSONArray().put(LedgerWorkflowTests.signed(
                history, "create", old, System.currentTimeMillis() + 1L,
                Ledger.obj("capacity", 50, "charity", ""))).toString());
        check(history.groups().size() == 2
                        && history.groups().get(current).capacity == 10
                        && history.groups().get(old).capacity == 50,
                "Historical multiple groups signed by the same identity remain readable");
        String beforeReject = history.export();
        byte[] beforeRejectBytes = Ledger.read(new File(history.context.getFilesDir(), "ledger.json"));
        rejects(() -> history.create(100), "Imported creator history also blocks new local creation");
        unchanged(history, beforeReject, beforeRejectBytes,
                "Historical groups are preserved when further creation is rejected");
    }
    interface Action { void run() throws Exception; }
    /**
     * Passes when the action throws any Exception and fails with the message when it returns
     * normally; an AssertionError raised inside the action is an Error, so it escapes instead of
     * counting as a rejection.
     */
    static void rejects(Action a, String message) throws Exception {
        try { a.run(); } catch (Exception expected) { return; }
        throw new AssertionError(message);
    }
    static void check(boolean ok, String message) {
        if (!ok) throw new AssertionError(message);
    }
    /**
     * Checks both the export string and the ledger.json bytes, so a change to either memory or
     * disk fails.
     */
    static void unchanged(
            Ledger ledger, String stableExport, byte[] durableBytes, String message) throws Exception {
        check(ledger.export().equals(stableExport)
                        && Arrays.equals(Ledger.read(
                        new File(ledger.context.getFilesDir(), "ledger.json")), durableBytes),
                message);
    }
}
