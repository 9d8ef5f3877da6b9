/*
 * Replays scripted ledger events through the collection phase and asserts each rule with `check`,
 * which throws `AssertionError`. The main scenario runs in order: voting picks an amin, which
 * starts the two-day allowance; donors announce amounts; the amin confirms exact receipts and then
 * full collection; final receipts follow, then continuation. Each step depends on the state left
 * by the previous events. Separate replays cover tied runoffs, no-vote ballots, legacy draws and
 * overflow near `Long.MAX_VALUE`.
 */
package org.dralara.app;

import org.json.JSONObject;

/** Handover timing and confirmation coverage. */
final class CollectionTests {
    static void check(boolean condition, String message) {
        if (!condition) throw new AssertionError(message);
    }

    /**
     * Pledges are 1234, 789 and 1 cents for members 0-2 and zero for the rest, so there are 3
     * donors and 2024 cents pledged. `votingVersion` 2 is patched into the first event's data.
     */
    static LedgerWorkflowTests.Replay collection(int members) throws Exception {
        LedgerWorkflowTests.Replay r = new LedgerWorkflowTests.Replay(members);
        r.events.get(0).getJSONObject("data").put("votingVersion", 2);
        r.arrivals(0);
        for (int i = 0; i < members; i++) r.event("pledge", r.members[i], 0,
                Ledger.obj("cents", i == 0 ? 1234 : i == 1 ? 789 : i == 2 ? 1 : 0));
        return r;
    }

    /**
     * Every member votes for `members[index]`, then member 0 closes that ballot.
     */
    static void select(LedgerWorkflowTests.Replay r, int index, int ballot) throws Exception {
        for (String member : r.members) r.event("vote", member, 0,
                Ledger.obj("candidate", r.members[index], "ballot", ballot));
        r.event("closeVoting", r.members[0], 0, Ledger.obj("ballot", ballot));
    }

    static void announce(LedgerWorkflowTests.Replay r, int donor, long amount) throws Exception {
        r.event("paid", r.members[donor], 0, Ledger.obj("cents", amount));
    }

    /**
     * Receipts are always posted by member 1, who is the amin once `select(r, 1, 0)` has run.
     */
    static void receive(LedgerWorkflowTests.Replay r, int donor, long amount) throws Exception {
        r.event("received", r.members[1], 0, Ledger.obj("donor", r.members[donor], "cents", amount));
    }

    static void run() throws Exception {
        // The same scenario is repeated for 10, 50 and 100 members.
        for (int count : new int[] {10, 50, 100}) {
            LedgerWorkflowTests.Replay r = collection(count);
            Ledger.Group preElection = r.state();
            check(preElection.amin == null && preElection.collectionStarted == 0
                    && preElection.collectionDeadline() == 0
                    && preElection.collectionRemaining(r.clock) == 0,
                    "No handover timer before a final voting winner");
            check(preElection.collectionDonorCount() == 3
                    && preElection.collectionReceivedCount() == 0
                    && preElection.unreceivedPledgeTotal() == 2024,
                    "Zero intentions need no handover; positive intentions remain potential");
            // This announcement is made before any amin exists, so it must be ignored.
            announce(r, 0, 1200);
            check(r.state().paid.isEmpty(), "No donor announcement is applied before an amin exists");
            select(r, 1, 0);
            // The allowance is expected to start at the replay clock of the closing event;
            // 172_800_000 ms is 48 hours.
            long selected = r.clock;
            Ledger.Group active = r.state();
            check(active.collectionStarted == selected
                            && active.collectionDeadline() == selected + 172_800_000L
                            && active.collectionRemaining(selected) == 172_800_000L,
                    "Final signed decision starts exactly two days of handover allowance");
            // Remaining time is capped at the full allowance before the start and reaches 0
            // exactly at the deadline.
            check(active.collectionRemaining(selected - 1) == 172_800_000L
                            && active.collectionRemaining(active.collectionDeadline() - 1) == 1
                            && active.collectionRemaining(active.collectionDeadline()) == 0,
                    "Countdown is bounded and ends at the actual signed deadline");
            r.event("closeVoting", r.members[0], 0, Ledger.obj("ballot", 0));
            check(r.state().collectionStarted == selected,
                    "Repeated closure cannot extend the handover allowance");
            // Rejected: the receipt comes before any donor announcement, and member 3 pledged
            // zero.
            receive(r, 0, 1200);
            announce(r, 3, 10);
            check(r.state().received.isEmpty() && !r.state().paid.contains(r.members[3]),
                    "A receipt requires donor announcement and a positive intention");
            // Rejected announcements: a negative amount, one above the bound, and a fractional
            // one.
            announce(r, 0, -1);
            announce(r, 0, 1_000_000_001L);
            r.event("paid", r.members[0], 0, Ledger.obj("cents", 1.5));
            check(r.state().paid.isEmpty(), "Invalid announced cents cannot enter the collection");
            announce(r, 0, 1300);
            Ledger.Group announced = r.state();
            check(announced.paid.contains(r.members[0])
                            && announced.paidAmounts.get(r.members[0]) == 1300
                            && announced.collectionReceivedCount() == 0
                            && announced.receivedTotal() == 0,
                    "Donor claim can differ from intention and is not an amin-confirmed receipt");
            // Rejected receipts: one from member 2, who is not the amin, a negative amount, one
            // above the bound, and cents given as a string.
            r.event("received", r.members[2], 0, Ledger.obj("donor", r.members[0], "cents", 1300));
            receive(r, 0, -1);
            receive(r, 0, 1_000_000_001L);
            r.event("received", r.members[1], 0,
                    Ledger.obj("donor", r.members[0], "cents", "1300"));
            check(r.state().received.isEmpty(),
                    "Only amin may confirm an exact, bounded integer receipt");
            receive(r, 0, 1200);
            Ledger.Group received = r.state();
            // 790 = 789 + 1, the pledges of members 1 and 2 that are not yet received; `total()`
            // still equals the 2024 pledged.
            check(received.receivedAmounts.get(r.members[0]) == 1200
                            && received.receivedTotal() == 1200
                            && received.collectionReceivedCount() == 1
                            && received.unreceivedPledgeTotal() == 790
                            && received.total() == 2024,
                    "Actual receipt, donor claim and intention remain distinct; outstanding intentions never subtract actual cash");
            // The repeated 1500 receipt replaces 1200 and counts once; the later 1800 announcement
            // changes only `paidAmounts`.
            receive(r, 0, 1500);
            receive(r, 0, 1500);
            announce(r, 0, 1800);
            check(r.state().receivedTotal() == 1500
                            && r.state().collectionReceivedCount() == 1
                            && r.state().paidAmounts.get(r.members[0]) == 1800,
                    "Amin correction replaces amount without double-counting; later donor claim cannot change actual total");
            announce(r, 1, 800);
            receive(r, 1, 900);
            // 1500 from member 0 plus 900 from member 1 gives 2400.
            check(r.state().receivedTotal() == 2400
                            && r.state().collectionReceivedCount() == 2,
                    "Amin can announce and confirm holding their own positive contribution");
            // Stage stays 4 because member 2 is still unconfirmed.
            r.event("full", r.members[1], 0, Ledger.obj());
            check(r.state().stage() == 4 && !r.state().full,
                    "Total exceeding intentions still cannot skip any unconfirmed donor");
            // Moving the clock past the deadline must change neither the totals nor the stage.
            r.clock = r.state().collectionDeadline() + 1;
            check(r.state().collectionRemaining(r.clock) == 0 && r.state().stage() == 4
                            && !r.state().full && r.state().receivedTotal() == 2400,
                    "Two-day expiry never invents a receipt or completes the collection");
            announce(r, 2, 1);
            // A zero receipt confirms member 2 (count 3) while the total stays 2400 and the
            // unreceived pledge total drops to 0.
            receive(r, 2, 0);
            check(r.state().collectionReceivedCount() == 3
                            && r.state().receivedTotal() == 2400
                            && r.state().unreceivedPledgeTotal() == 0
                            && r.state().stage() == 4,
                    "Late receipt of zero is explicit and valid, but full confirmation remains mandatory");
            r.event("full", r.members[0], 0, Ledger.obj());
            check(!r.state().full, "A donor cannot publish full collection confirmation");
            r.event("full", r.members[1], 0, Ledger.obj());
            check(r.state().stage() == 5 && r.state().receivedTotal() == 2400,
                    "All donors confirmed plus amin full confirmation unlocks stage five even when actual sum differs from intentions");
            // After stage 5, a further receipt must be ignored.
            receive(r, 0, 999);
            check(r.state().receivedTotal() == 2400,
                    "Actual receipts freeze after full collection confirmation");
            r.event("notice", r.charity, 0, Ledger.obj("text", "approved location"));
            // 2024 is the pledged total and is rejected; only the received 2400 is accepted later.
            r.event("finalAmin", r.members[1], 0, Ledger.obj("cents", 2024));
            r.event("finalCharity", r.charity, 0, Ledger.obj("cents", 2024));
            check(!r.state().finalAmin && !r.state().finalCharity,
                    "Final receipts must use actual total, not intentions");
            r.event("finalAmin", r.members[1], 0, Ledger.obj("cents", 2400));
            r.event("finalCharity", r.charity, 0, Ledger.obj("cents", 2400));
            check(r.state().stage() == 6, "Both final confirmations use the authoritative actual collection");
            // Every member continues, so round becomes 1; `historicPayers` holds only members 0
            // and 1, since member 2 was received at zero.
            for (String member : r.members) r.event("continue", member, 0, Ledger.obj());
            Ledger.Group continued = r.state();
            check(continued.round == 1 && continued.collectionStarted == 0
                            && continued.collectionDeadline() == 0
                            && continued.paidAmounts.isEmpty()
                            && continued.receivedAmounts.isEmpty()
                            && continued.deliveredHistory == 2400
                            && continued.historicPayers.size() == 2
                            && !continued.historicPayers.contains(r.members[2]),
                    "Continuation resets allowance and receipt maps while retaining actual historical cash and positive actual payers");
        }

        LedgerWorkflowTests.Replay runoff = collection(10);
        // Five votes each for members 1 and 2 make a tie that opens ballot round 1 without an
        // amin.
        for (int i = 0; i < 10; i++) runoff.event("vote", runoff.members[i], 0,
                Ledger.obj("candidate", runoff.members[i < 5 ? 1 : 2], "ballot", 0));
        runoff.event("closeVoting", runoff.members[0], 0, Ledger.obj("ballot", 0));
        long firstClose = runoff.clock;
        check(runoff.state().ballotRound == 1 && runoff.state().collectionStarted == 0
                        && runoff.state().collectionDeadline() == 0,
                "A tie and new ballot cannot start the handover allowance");
        select(runoff, 1, 1);
        check(runoff.state().collectionStarted == runoff.clock
                        && runoff.state().collectionStarted > firstClose,
                "Only the final runoff winner starts the allowance");

        // A ballot closed at its deadline with no votes.
        LedgerWorkflowTests.Replay abstained = VotingTests.ballot(10);
        abstained.clock = abstained.state().votingDeadline();
        VotingTests.close(abstained, 0, 0);
        check(abstained.state().amin == null && abstained.state().collectionStarted == 0,
                "No votes cannot create an amin or handover timer");
        // On ballot 1, `collectionDonorCount()` is expected to be 0, yet stage 4 still needs an
        // explicit `full`.
        select(abstained, 1, 1);
        check(abstained.state().collectionDonorCount() == 0
                        && abstained.state().collectionReceivedCount() == 0
                        && abstained.state().stage() == 4,
                "A zero-intention group still requires explicit amin completion");
        abstained.clock = abstained.state().collectionDeadline() + 1;
        abstained.event("full", abstained.members[1], 0, Ledger.obj());
        check(abstained.state().stage() == 5,
                "Zero-total collection may be explicitly confirmed after the allowance ends");

        LedgerWorkflowTests.Replay legacy = new LedgerWorkflowTests.Replay(10);
        // The start is expected to equal the time of the last `draw` event in the legacy replay.
        legacy.completed(0);
        long legacyDraw = 0;
        for (JSONObject event : legacy.events)
            if (event.getString("type").equals("draw")) legacyDraw = event.getLong("time");
        check(legacy.state().collectionStarted == legacyDraw
                        && legacy.state().collectionDeadline() == legacyDraw + 172_800_000L,
                "Historical legacy draw retains its signed handover start without resetting on replay");

        // A group built directly, with an amin set but `collectionStarted` left unset.
        Ledger.Group unknown = new Ledger.Group("extreme", "creator", 10, "", 0L);
        unknown.amin = "creator";
        check(unknown.collectionDeadline() == 0 && unknown.collectionRemaining(0) == 0,
                "An old sample with unknown winner time must not invent a deadline");
        // 100 ms below `Long.MAX_VALUE` plus 172_800_000 would overflow, so the deadline is
        // expected to clamp at `Long.MAX_VALUE`.
        unknown.collectionStarted = Long.MAX_VALUE - 100;
        check(unknown.collectionDeadline() == Long.MAX_VALUE
                        && unknown.collectionRemaining(Long.MAX_VALUE - 1) == 1
                        && unknown.collectionRemaining(Long.MAX_VALUE) == 0,
                "Signed time arithmetic cannot wrap the collection deadline");
    }
}
