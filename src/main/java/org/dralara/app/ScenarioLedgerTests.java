/*
 * Runs a self-contained check suite against ScenarioLedger and ScenarioState and returns a
 * one-line PASS or FAIL report instead of throwing. run first copies the real "identity" and
 * "settings" preferences and the real ledger.json bytes. It then builds a wrapper Context that
 * sends file and preference access to a random sandbox, and drives stage, delegation, payment,
 * voting, capacity-choice and collection scenarios through that wrapper. At the end it checks that
 * the real storage is unchanged. Every check goes through expect or rejects, which share one
 * static counter; run resets that counter before any check.
 */
package org.dralara.app;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static members; run is the single entry point, and the three private scenario groups
 * it calls rely on the sandbox Context that run builds.
 */
final class ScenarioLedgerTests {
    /**
     * Counts every expect call, including the ones rejects makes, so the PASS report shows how
     * many assertions ran; run resets it to zero at the start.
     */
    private static int checks;

    /**
     * The counter goes up before the condition is tested, so a failing check is counted too; the
     * AssertionError is caught by run's Throwable handler and becomes the FAIL text carrying this
     * message.
     */
    private static void expect(boolean condition, String message) {
        checks++;
        if (!condition) throw new AssertionError(message);
    }

    /**
     * A functional interface whose method may throw checked exceptions, so lambdas calling
     * ScenarioLedger methods that declare Exception can be passed to rejects, which Runnable would
     * not allow.
     */
    private interface Attempt { void run() throws Exception; }

    /**
     * Passes only when the attempt throws IOException or IllegalArgumentException; if the attempt
     * completes normally the expectation fails, and any other exception type is not caught here,
     * so it escapes and ends run as a FAIL.
     */
    private static void rejects(Attempt run, String message) throws Exception {
        boolean rejected = false;
        try { run.run(); }
        catch (IOException | IllegalArgumentException expected) { rejected = true; }
        expect(rejected, message);
    }

    /**
     * Returns a report string in both outcomes; every Throwable, assertion failures included, is
     * turned into "FAIL: <type>: <message>", so callers never see an exception from this method.
     */
    static String run(Context base) {
        checks = 0;
        try {
            Context appContext = base.getApplicationContext();
            // The preference contents are copied into new HashMaps so the comparison at the end
            // works against a fixed snapshot of the values taken before any scenario ran.
            Map<String, ?> identityBefore = new HashMap<>(appContext.getSharedPreferences("identity", Context.MODE_PRIVATE).getAll());
            Map<String, ?> settingsBefore = new HashMap<>(appContext.getSharedPreferences("settings", Context.MODE_PRIVATE).getAll());
            File realLedger = new File(appContext.getFilesDir(), "ledger.json");
            // null records that no real ledger existed, and the final check then requires that the
            // file is still absent rather than comparing bytes.
            byte[] ledgerBefore = realLedger.exists() ? Ledger.read(realLedger) : null;

            // A random prefix gives each run its own preference files, so leftover sample
            // snapshots from an earlier run cannot affect decode results in this one.
            String shadowName = "scenario_adapter_test_" + UUID.randomUUID().toString() + "_";
            // A fresh random folder under the real files directory serves as the sandbox files
            // directory; mkdirs returns false if the folder could not be created, and the run
            // stops with an IOException before any scenario runs.
            File filesDir = new File(appContext.getFilesDir(), "audit-studio-adapter/" + UUID.randomUUID());
            if (!filesDir.mkdirs()) throw new IOException("test sample folder");
            // Sandbox context: files and preferences are redirected away from the real app storage.
            Context context = new ContextWrapper(appContext) {
                @Override public File getFilesDir() { return filesDir; }
                // Every preference name is prefixed, so a request for "settings" opens shadowName
                // + "settings" and never the real file.
                @Override public SharedPreferences getSharedPreferences(String name, int mode) {
                    return appContext.getSharedPreferences(shadowName + name, mode);
                }
                // Returning the wrapper itself means code that asks this context for its
                // application context still gets redirected storage instead of reaching the real
                // appContext.
                @Override public Context getApplicationContext() { return this; }
            };
            // Each capacity is combined with every stage from 1 to 6 below, giving 30 adapter
            // builds, each checked for status maps, money flags and the absence of real events.
            int[] capacities = {3, 5, 10, 50, 100};
            for (int capacityIndex = 0; capacityIndex < capacities.length; capacityIndex++) {
                int capacity = capacities[capacityIndex];
                ScenarioState state = new ScenarioState();
                // resize is called with the same value for both arguments, and the group checks
                // below expect group.capacity to equal that value.
                state.resize(capacity, capacity);
                for (int stage = 1; stage <= 6; stage++) {
                    state.preset(stage);
                    // A new adapter is built from the same state after every preset, so each
                    // rendering reflects only the stage just set.
                    ScenarioLedger adapter = new ScenarioLedger(context, state);
                    Ledger.Group group = adapter.groups().get("studio-sample");
                    expect(group.stage() == stage && group.capacity == capacity, "stage and arbitrary capacity");
                    // The rendered group's map sizes must match the state's counters exactly:
                    // invites against successful(), pledges against responses(), and consents
                    // against votes().
                    expect(group.members.size() == state.members.size()
                            && group.invites.size() == state.successful()
                            && group.pledges.size() == state.responses()
                            && group.consents.size() == state.votes(), "rendered status maps");
                    expect(group.total() == state.total() && group.receivedTotal() == state.paidTotal()
                            && group.full == state.aminComplete
                            && group.finalAmin == state.finalAmin
                            && group.finalCharity == state.finalCharity, "money and final maps");
                    // An export of "[]", empty bodies and a files directory different from the
                    // real one together show that rendering a sample writes no ledger events and
                    // touches no real storage.
                    expect(!adapter.context.getFilesDir().equals(appContext.getFilesDir())
                            && adapter.export().equals("[]")
                            && adapter.bodies().isEmpty(), "no real storage or exported events");
                }
            }

            // Three members at stage 2, with the member at list index 2, which the adapter reports
            // as "member-3", marked overdue; overdueMembers must list that id.
            ScenarioState expiryState = new ScenarioState();
            expiryState.resize(3, 3);
            expiryState.preset(2);
            expiryState.members.get(2).overdue = true;
            ScenarioLedger expiryAdapter = new ScenarioLedger(context, expiryState);
            expect(expiryAdapter.overdueMembers().contains("member-3"), "individual expiry");
            Ledger.Group sampleGroup = expiryAdapter.groups().get("studio-sample");
            String preview = expiryAdapter.invite(sampleGroup, "member-1");
            expect(preview.startsWith("dralara-preview://"), "non-installing sample QR");

            // Delegation is refused while the own member has not been invited, and the helpers
            // list must stay empty after the refusal.
            rejects(() -> expiryAdapter.add("delegate", sampleGroup.id, 0,
                    Ledger.obj("owner", "member-2")), "unfinished own invite cannot delegate");
            expect(expiryAdapter.state.helpers().isEmpty(), "failed delegation preserves sample");
            // Setting invited by hand makes the same delegate call valid; member-2's helper
            // becomes "member-1", and a second identical call must be rejected instead of
            // overwriting it.
            expiryAdapter.state.own().invited = true;
            expiryAdapter.add("delegate", sampleGroup.id, 0,
                    Ledger.obj("owner", "member-2"));
            expect("member-1".equals(expiryAdapter.state.find("member-2").helper), "eligible delegation");
            rejects(() -> expiryAdapter.add("delegate", sampleGroup.id, 0,
                    Ledger.obj("owner", "member-2")), "assignment cannot overwrite");

            // The state is moved to stage 3 before the pledge; a pledge of 125 cents must set
            // pledgeSet and make the group total exactly 125.
            expiryAdapter.state.preset(3);
            expiryAdapter.add("pledge", sampleGroup.id, 0, Ledger.obj("cents", 125L));
            expect(expiryAdapter.state.own().pledgeSet && expiryAdapter.groups().get(sampleGroup.id).total() == 125L,
                    "exact cents update");
            // The new name must appear both in the own member of the state and in the adapter's
            // name field.
            expiryAdapter.setName("نام نمونه");
            expect("نام نمونه".equals(expiryAdapter.state.own().name) && "نام نمونه".equals(expiryAdapter.name),
                    "name sample only");
            // Read through the sandbox context, so the real preference file is shadowName +
            // "studio-main-preview"; if no snapshot was written, the "" default makes the
            // JSONObject constructor throw and the run reports FAIL.
            SharedPreferences mainScenario = context.getSharedPreferences("studio-main-preview", Context.MODE_PRIVATE);
            ScenarioState roundTrip = ScenarioState.decode(new JSONObject(mainScenario.getString("snapshot", "")));
            expect(roundTrip.own().cents == 125L && mainScenario.getBoolean("active", false),
                    "only sample snapshot persistence");
            // Each real-ledger entry point (merge, QR decode, create(3), "arrival", markSynced)
            // must throw one of the two exception types rejects accepts.
            rejects(() -> expiryAdapter.merge("[]"), "network import rejected");
            rejects(() -> expiryAdapter.decode("dralara://invite?data=test"), "real QR import rejected");
            rejects(() -> expiryAdapter.create(3), "real group creation rejected");
            rejects(() -> expiryAdapter.add("arrival", sampleGroup.id, 0, Ledger.obj()),
                    "real successful install event rejected");
            rejects(() -> expiryAdapter.markSynced("[]"), "real sync marking rejected");
            // No automatic delegation may fire, and the adapter's events list must stay empty
            // after all of the above.
            expect(expiryAdapter.autoDelegateDue() == 0 && expiryAdapter.events.isEmpty(),
                    "no signed or automatic events");
            // No preset is applied; stage 1 is forced directly, and an invite is then expected to
            // fail because all three slots are already filled.
            ScenarioState compactState = new ScenarioState();
            compactState.resize(3, 3);
            compactState.forcedStage = 1;
            ScenarioLedger compactAdapter = new ScenarioLedger(context, compactState);
            rejects(() -> compactAdapter.invite(compactAdapter.groups().get("studio-sample"), "member-1"),
                    "forced stage 1 cannot invite into a full group");

            // Stage 4 with "member-1" as amin and every member voting for "member-1" sets up the
            // payment flow in which the own member is also the receiving amin.
            ScenarioState paidState = new ScenarioState();
            paidState.resize(3, 3);
            paidState.preset(4);
            paidState.amin = "member-1";
            for (ScenarioState.Member member : paidState.members) paidState.setVote(member, "member-1");
            ScenarioLedger paidAdapter = new ScenarioLedger(context, paidState);
            // A "paid" event only announces the payment: the member joins paid but not received,
            // the own paid flag stays false, and receivedTotal stays 0.
            paidAdapter.add("paid", "studio-sample", 0, Ledger.obj("cents", 1000L));
            Ledger.Group pendingSample = paidAdapter.groups().get("studio-sample");
            expect(pendingSample.paid.contains("member-1") && !pendingSample.received.contains("member-1")
                    && !paidAdapter.state.own().paid && pendingSample.receivedTotal() == 0L,
                    "payment announcement does not confirm receipt");
            // The new adapter is built from the same state object, which simulates a reload; the
            // announcement must still show as pending.
            ScenarioLedger reloadedPending = new ScenarioLedger(context, paidAdapter.state);
            Ledger.Group reloadedPendingGroup = reloadedPending.groups().get("studio-sample");
            expect(reloadedPendingGroup.paid.contains("member-1")
                    && !reloadedPendingGroup.received.contains("member-1"),
                    "pending payment persists across reload");
            // "full" must fail while a receipt is unconfirmed, and the failure must leave
            // aminComplete false and receivedTotal at 0.
            rejects(() -> reloadedPending.add("full", "studio-sample", 0, Ledger.obj()),
                    "full delivery requires confirmed receipts");
            expect(!reloadedPending.state.aminComplete
                    && reloadedPending.groups().get("studio-sample").receivedTotal() == 0L,
                    "failed full confirmation preserves pending payment");
            // The receipt names the donor and the amount; after it, the own paid flag is set and
            // receivedTotal is exactly 1000.
            reloadedPending.add("received", "studio-sample", 0,
                    Ledger.obj("donor", "member-1", "cents", 1000L));
            Ledger.Group confirmedSample = reloadedPending.groups().get("studio-sample");
            expect(reloadedPending.state.own().paid && confirmedSample.received.contains("member-1")
                    && confirmedSample.receivedTotal() == 1000L, "amin confirmation creates receipt");
            ScenarioLedger reloadedConfirmed = new ScenarioLedger(context, reloadedPending.state);
            Ledger.Group reloadedConfirmedGroup = reloadedConfirmed.groups().get("studio-sample");
            // After a rebuild, the receipt must remain while the snapshot's
            // "sampleAnnouncedPayments" array is empty, which shows that confirmation clears the
            // pending record.
            expect(reloadedConfirmedGroup.received.contains("member-1")
                    && new JSONObject(reloadedConfirmed.snapshot()).getJSONArray("sampleAnnouncedPayments").length() == 0,
                    "confirmed receipt persists and pending flag clears");
            // The three groups run in this order on the shared sandbox context, and each builds
            // its own states, so none depends on the state left by the others.
            votingChecks(context);
            capacityChoiceChecks(context);
            collectionChecks(context);
            expect(identityBefore.equals(appContext.getSharedPreferences("identity", Context.MODE_PRIVATE).getAll())
                    && settingsBefore.equals(appContext.getSharedPreferences("settings", Context.MODE_PRIVATE).getAll()),
                    "real identity/settings preserved");
            // With no ledger at the start, the file must still be absent; otherwise its bytes must
            // be identical to the copy taken at the start.
            boolean ledgerUnchanged = ledgerBefore == null
                    ? !realLedger.exists()
                    : realLedger.exists() && Arrays.equals(ledgerBefore, Ledger.read(realLedger));
            expect(ledgerUnchanged, "real ledger bytes preserved");
            return "PASS: " + checks + " isolated normal-renderer adapter checks; "
                    + "capacities 3/5/10/50/100, all six stages, exact status/money maps, "
                    + "delegation eligibility, sample QR, preview-only updates, immutable "
                    + "candidate votes, 24-hour abstentions, tied-only runoff, 48-hour "
                    + "final-winner collection anchor, distinct declared and actual receipt "
                    + "amounts, zero contributions, complete-receipt gate, one-time capacity "
                    + "selection, rejected imports and real storage preserved.";
        } catch (Throwable throwable) {
            // getMessage can be null, in which case string concatenation prints "null" after the
            // exception's simple name.
            return "FAIL: " + throwable.getClass().getSimpleName() + ": " + throwable.getMessage();
        }
    }

    /**
     * Builds a fresh stage-4 adapter with every slot filled, so each voting scenario starts from
     * the same clean ballot state.
     */
    private static ScenarioLedger sampleVoteLedger(Context context, int capacity) throws Exception {
        ScenarioState state = new ScenarioState();
        state.resize(capacity, capacity);
        state.preset(4);
        return new ScenarioLedger(context, state);
    }

    /**
     * Exercises the collection phase: the deadline arithmetic, declared versus received amounts,
     * zero pledges, receipt corrections, the full-completion gate, final payments and legacy
     * snapshot migration.
     */
    private static void collectionChecks(Context context) throws Exception {
        // now is read once so the expected deadline is exact: the start is now minus 172801000, so
        // a 48-hour deadline of 172800000 ms lands at now - 1000 and the remaining time is 0.
        long now = System.currentTimeMillis();
        // 48 hours and one second ago
        long collectionStart = now - 172801000L;
        ScenarioState state = new ScenarioState();
        state.resize(3, 3);
        state.preset(4);
        state.amin = "member-1";
        state.votingClosed = true;
        state.collectionStarted = collectionStart;
        // The test expects each pledge to default to 1000 cents; with member-3 set to zero, there
        // are 2 donors and pendingPledges is 1000 + 1000 = 2000.
        state.find("member-3").cents = 0L;
        ScenarioLedger adapter = new ScenarioLedger(context, state);
        Ledger.Group sample = adapter.groups().get("studio-sample");
        expect(sample.collectionStarted == collectionStart
                && sample.collectionDeadline() == now - 1000L
                && sample.collectionRemaining(System.currentTimeMillis()) == 0L,
                "sample collection deadline expires without restarting");
        expect(sample.collectionDonorCount() == 2 && sample.collectionReceivedCount() == 0
                && adapter.state.pendingPledges() == 2000L,
                "zero pledge has no delivery mission or receipt requirement");
        // Even after the deadline has passed, "full" is refused without confirmed receipts, and
        // collectionStarted must keep its original value instead of restarting.
        rejects(() -> adapter.add("full", sample.id, 0, Ledger.obj()),
                "elapsed collection deadline cannot bypass confirmed receipts");
        expect(adapter.state.collectionStarted == collectionStart && !adapter.state.aminComplete,
                "failed full confirmation preserves durable collection start");
        // A receipt for member-1 is refused until member-1 has announced a payment.
        rejects(() -> adapter.add("received", sample.id, 0,
                        Ledger.obj("donor", "member-1", "cents", 600L)),
                "amin receipt still requires a donor announcement");
        // The declared 800 is stored in paidAmounts, while the own intention stays 1000 and no
        // money counts as received yet.
        adapter.add("paid", sample.id, 0, Ledger.obj("cents", 800L));
        Ledger.Group pending = adapter.groups().get(sample.id);
        expect(pending.paidAmounts.get("member-1") == 800L && pending.receivedTotal() == 0L
                && adapter.state.own().cents == 1000L,
                "donor declared amount remains separate from intention and receipt");
        ScenarioLedger reloaded = new ScenarioLedger(context, adapter.state);
        Ledger.Group reloadedGroup = reloaded.groups().get(sample.id);
        expect(reloadedGroup.paidAmounts.get("member-1") == 800L
                        && reloaded.state.collectionStarted == collectionStart,
                "declared amount and collection start survive pending reload");
        // The receipt of 600 sets the received totals, while total() stays 2000, which is the sum
        // of the intentions 1000 + 1000 + 0.
        reloaded.add("received", sample.id, 0,
                Ledger.obj("donor", "member-1", "cents", 600L));
        Ledger.Group confirmed = reloaded.groups().get(sample.id);
        expect(confirmed.receivedTotal() == 600L && confirmed.receivedAmounts.get("member-1") == 600L
                        && confirmed.paidAmounts.get("member-1") == 800L && confirmed.total() == 2000L,
                "amin actual receipt controls totals without changing intention or declaration");
        // unreceivedPledgeTotal is 1000 because it counts the pledge of member-2, the one
        // unconfirmed donor, rather than 2000 - 600; displayedActual is 600 and displayedPotential
        // is 1000.
        expect(confirmed.collectionReceivedCount() == 1 && confirmed.unreceivedPledgeTotal() == 1000L
                        && reloaded.state.displayedActual() == 600L && reloaded.state.displayedPotential() == 1000L,
                "potential amount excludes confirmed donor rather than subtracting actual receipt");
        // Before completion a second receipt replaces the first, so the total becomes 750 and not
        // 1350.
        reloaded.add("received", sample.id, 0,
                Ledger.obj("donor", "member-1", "cents", 750L));
        expect(reloaded.groups().get(sample.id).receivedTotal() == 750L
                        && reloaded.state.collectionStarted == collectionStart,
                "amin can correct a confirmed receipt before full completion");
        // A negative amount is refused, and the earlier 750 must stay in place.
        rejects(() -> reloaded.add("received", sample.id, 0,
                        Ledger.obj("donor", "member-1", "cents", -1L)),
                "negative actual receipt rejected");
        expect(reloaded.groups().get(sample.id).receivedTotal() == 750L,
                "failed amount correction preserves the prior actual amount");
        // member-3 pledged zero, so it has no receipt action at all, and a receipt for it is
        // refused even with 0 cents.
        rejects(() -> reloaded.add("received", sample.id, 0,
                        Ledger.obj("donor", "member-3", "cents", 0L)),
                "declined financial response has no receipt action");
        // member-2 still has an unconfirmed positive pledge, so completion stays blocked even
        // though the corrected totals are consistent.
        rejects(() -> reloaded.add("full", sample.id, 0, Ledger.obj()),
                "remaining positive donor blocks full completion despite corrected totals");
        // member-2's announcement is set directly on the state instead of through a "paid" event,
        // and then a receipt of 0 confirms it; the two donors count once each and receivedTotal
        // stays 750.
        reloaded.state.find("member-2").announcedCents = 900L;
        reloaded.add("received", sample.id, 0,
                Ledger.obj("donor", "member-2", "cents", 0L));
        Ledger.Group confirmedAll = reloaded.groups().get(sample.id);
        expect(confirmedAll.collectionDonorCount() == 2 && confirmedAll.collectionReceivedCount() == 2
                        && confirmedAll.receivedTotal() == 750L && confirmedAll.unreceivedPledgeTotal() == 0L,
                "explicit zero actual receipt is confirmed and all donors count once");
        // After an encode and decode round trip, the receipt amounts 750 and 0 must survive, and
        // so must the declarations 800 and 900.
        ScenarioState decoded = ScenarioState.decode(new JSONObject(reloaded.snapshot()));
        ScenarioLedger decodedAdapter = new ScenarioLedger(context, decoded);
        Ledger.Group roundTrip = decodedAdapter.groups().get(sample.id);
        expect(decoded.collectionStarted == collectionStart && decoded.own().receiptCents == 750L
                        && decoded.find("member-2").receiptCents == 0L && roundTrip.receivedTotal() == 750L,
                "actual receipt amounts including zero persist through snapshots");
        expect(roundTrip.paidAmounts.get("member-1") == 800L
                        && roundTrip.paidAmounts.get("member-2") == 900L,
                "claims remain available after receipt confirmation");
        // Completion succeeds with every positive donor confirmed, even though 750 received
        // differs from the 2000 pledged, and the stage becomes 5.
        decodedAdapter.add("full", sample.id, 0, Ledger.obj());
        expect(decodedAdapter.state.stage() == 5 && decodedAdapter.state.aminComplete,
                "complete donor receipts unlock stage five even when actual sum differs from intentions");
        // Once complete, receipts are frozen and a new amount for member-1 is refused.
        rejects(() -> decodedAdapter.add("received", sample.id, 0,
                        Ledger.obj("donor", "member-1", "cents", 1000L)),
                "receipt corrections freeze after full confirmation");
        // After a notice, a final payment of 2000, the pledged sum, is refused; only the received
        // 750 is accepted, for both final confirmations, which gives stage 6, displayedActual 0
        // and paidTotal 750.
        decodedAdapter.add("notice", sample.id, 0, Ledger.obj("text", "محل پرداخت نمونه"));
        rejects(() -> decodedAdapter.add("finalAmin", sample.id, 0, Ledger.obj("cents", 2000L)),
                "final payment cannot use original intention sum");
        decodedAdapter.add("finalAmin", sample.id, 0, Ledger.obj("cents", 750L));
        decodedAdapter.add("finalCharity", sample.id, 0, Ledger.obj("cents", 750L));
        expect(decodedAdapter.state.stage() == 6 && decodedAdapter.state.displayedActual() == 0L
                        && decodedAdapter.state.paidTotal() == 750L,
                "dual final confirmation uses exact actual received amount");

        // Builds a legacy-shaped snapshot by removing collectionStarted and the per-member receipt
        // and announcement fields from a fresh stage-5 encoding.
        ScenarioState migration = new ScenarioState();
        migration.resize(3, 3);
        migration.preset(5);
        migration.votingStarted = 200000L;
        JSONObject legacy = migration.encode();
        legacy.remove("collectionStarted");
        // Of the two closures, the last one, 300000, must become collectionStarted; with no
        // receipt fields, paidTotal falls back to the pledges, 3 × 1000 = 3000.
        legacy.put("votingHistory", new JSONArray()
                .put(Ledger.obj("closed", 250000L))
                .put(Ledger.obj("closed", 300000L)));
        for (int index = 0; index < 3; index++) {
            legacy.getJSONArray("members").getJSONObject(index).remove("receiptCents");
            legacy.getJSONArray("members").getJSONObject(index).remove("announcedCents");
        }
        ScenarioState legacyState = ScenarioState.decode(legacy);
        expect(legacyState.collectionStarted == 300000L && legacyState.paidTotal() == 3000L,
                "legacy snapshot uses final recorded closure and pledged receipt fallback");
        // Encoding the migrated state and decoding it again must keep 300000, so the migrated
        // value is written out and not derived again on each load.
        expect(ScenarioState.decode(legacyState.encode()).collectionStarted == 300000L,
                "legacy collection migration persists once and cannot restart on load");
        // With no history, the fallback is votingStarted, 200000; an explicit collectionStarted
        // such as 123456 takes precedence over both.
        legacy.remove("votingHistory");
        expect(ScenarioState.decode(legacy).collectionStarted == 200000L,
                "legacy snapshot without history uses recorded voting start");
        legacy.put("collectionStarted", 123456L);
        expect(ScenarioState.decode(legacy).collectionStarted == 123456L,
                "explicit collection start takes precedence over older voting time");

        // copyVoting must carry collectionStarted along; resetVoting and prepareCapacityChoice
        // must clear it to 0, and prepareCapacityChoice must also reset the own receipt and
        // announcement to -1.
        ScenarioState snapshotPair = new ScenarioState();
        snapshotPair.copyVoting(legacyState);
        expect(snapshotPair.collectionStarted == 300000L,
                "sample rollback copies collection start");
        legacyState.resetVoting();
        expect(legacyState.collectionStarted == 0L, "new ballot clears old collection clock");
        legacyState.prepareCapacityChoice();
        expect(legacyState.collectionStarted == 0L && legacyState.own().receiptCents == -1L
                        && legacyState.own().announcedCents == -1L,
                "fresh sample capacity choice clears receipts and collection clock");

        // With all three pledges at zero there are no donors and nothing to receive, so "full"
        // goes straight to stage 5.
        ScenarioState allDeclined = new ScenarioState();
        allDeclined.resize(3, 3);
        allDeclined.preset(4);
        allDeclined.amin = "member-1";
        allDeclined.collectionStarted = collectionStart;
        for (ScenarioState.Member member : allDeclined.members) member.cents = 0L;
        ScenarioLedger declinedAdapter = new ScenarioLedger(context, allDeclined);
        Ledger.Group declined = declinedAdapter.groups().get(sample.id);
        expect(declined.collectionDonorCount() == 0 && declined.collectionReceivedCount() == 0
                        && declined.receivedTotal() == 0L,
                "all declined sample has no payment missions");
        declinedAdapter.add("full", sample.id, 0, Ledger.obj());
        expect(declinedAdapter.state.stage() == 5,
                "all declined financial responses permit explicit zero full confirmation");
    }

    /**
     * Covers the first-screen capacity choice for capacities 10, 50 and 100: the fresh state, its
     * round trip, rejection of 3, and one-time selection.
     */
    private static void capacityChoiceChecks(Context context) throws Exception {
        int[] capacities = {10, 50, 100};
        for (int capacity : capacities) {
            ScenarioState fresh = new ScenarioState();
            // No resize is done; preset(6) followed by prepareCapacityChoice must leave one member
            // and every workflow flag and counter reset.
            fresh.preset(6);
            fresh.prepareCapacityChoice();
            expect(fresh.capacityChoice && fresh.members.size() == 1 && !fresh.own().invited
                            && !fresh.own().pledgeSet && fresh.amin.isEmpty() && fresh.votes() == 0
                            && fresh.votingStarted == 0L && !fresh.aminComplete && !fresh.finalAmin
                            && !fresh.finalCharity,
                    "fresh first capacity preview clears previous workflow");
            ScenarioState decoded = ScenarioState.decode(fresh.encode());
            expect(decoded.capacityChoice && decoded.members.size() == 1,
                    "first capacity preview flag round trip");
            ScenarioLedger adapter = new ScenarioLedger(context, decoded);
            expect(adapter.groups().isEmpty(), "no sample group before capacity chosen");
            // 3 is not one of the capacities offered on the first screen, so create(3) is refused,
            // and the choice screen stays with no group; a pledge before the choice is also
            // refused.
            rejects(() -> adapter.create(3), "non-product sample capacity rejected on first screen");
            expect(adapter.state.capacityChoice && adapter.groups().isEmpty(),
                    "invalid capacity leaves first screen intact");
            rejects(() -> adapter.add("pledge", "studio-sample", 0,
                            Ledger.obj("cents", 1000L)),
                    "sample workflow cannot start before capacity choice");
            // create returns the group id "studio-sample", and the new group must be at stage 1
            // with one member.
            expect("studio-sample".equals(adapter.create(capacity)),
                    "product capacity creates isolated sample group");
            Ledger.Group selected = adapter.groups().get("studio-sample");
            expect(!adapter.state.capacityChoice && selected != null && selected.capacity == capacity
                            && selected.members.size() == 1 && selected.stage() == 1,
                    "selected sample enters first stage with one member");
            // A second choice always uses a capacity different from the first (50 after 10,
            // otherwise 10) and must be refused without changing the stored capacity.
            rejects(() -> adapter.create(capacity == 10 ? 50 : 10),
                    "sample capacity selected exactly once");
            expect(adapter.groups().get(selected.id).capacity == capacity,
                    "second selection cannot replace sample capacity");
            ScenarioState reloadedState = ScenarioState.decode(new JSONObject(adapter.snapshot()));
            ScenarioLedger reloaded = new ScenarioLedger(context, reloadedState);
            expect(!reloadedState.capacityChoice
                            && reloaded.groups().get(selected.id).capacity == capacity
                            && reloaded.groups().get(selected.id).members.size() == 1,
                    "selected sample capacity and flag persist");
            // Choosing a capacity must leave export, bodies and events empty, so the choice never
            // emits ledger events.
            boolean ledgerClean = adapter.export().equals("[]")
                    && adapter.bodies().isEmpty() && adapter.events.isEmpty();
            expect(ledgerClean, "sample capacity selection cannot emit real events");
        }
    }

    /**
     * Covers the ballot rules: numbered candidates, immutable votes, early closure, the 24-hour
     * abstention timeout, tie runoffs, all-zero ties and the legacy "voted" flag.
     */
    private static void votingChecks(Context context) throws Exception {
        for (int capacity : new int[]{3, 5, 10, 50, 100}) {
            ScenarioLedger adapter = sampleVoteLedger(context, capacity);
            // The opened ballot must be version 2, round 0, with one candidate per member, and
            // open at the current time.
            Ledger.Group voting = adapter.beginVoting("studio-sample");
            expect(voting.votingV2 && voting.ballotRound == 0
                            && voting.votingCandidates.size() == capacity
                            && voting.votingOpen(System.currentTimeMillis()),
                    "sample numbered initial ballot opens");
            // Candidates are numbered from 1 in member order, so "member-N" is number N and number
            // N maps back to "member-N".
            expect(voting.candidateNumber("member-" + capacity) == capacity
                            && ("member-" + capacity).equals(voting.candidateAtNumber(capacity)),
                    "stable sample candidate numbering");
            // The own vote goes to the last member; a second vote is refused and the first choice
            // is kept.
            adapter.castVote(voting, "member-" + capacity);
            expect(("member-" + capacity).equals(adapter.state.own().voteFor)
                            && adapter.groups().get(voting.id).votes.size() == 1,
                    "sample candidate choice persisted");
            final Ledger.Group duplicateVoting = voting;
            rejects(() -> adapter.castVote(duplicateVoting, "member-1"),
                    "sample duplicate vote immutable");
            expect(("member-" + capacity).equals(adapter.state.own().voteFor),
                    "failed replacement keeps sample vote");
            // A rebuild from the same state must keep the start time, round and votes, and a
            // direct "draw" event choosing an amin is refused.
            ScenarioLedger resumed = new ScenarioLedger(context, adapter.state);
            Ledger.Group resumedVoting = resumed.groups().get(voting.id);
            expect(resumedVoting.votingStarted == voting.votingStarted && resumedVoting.ballotRound == 0
                            && resumedVoting.votes.equals(adapter.groups().get(voting.id).votes),
                    "sample target and deadline survive reload");
            rejects(() -> resumed.add("draw", voting.id, 0, Ledger.obj("amin", "member-1")),
                    "sample arbitrary draw forbidden");
        }

        // With only member-1's vote cast and the deadline not reached, settleVoting returns false;
        // after member-2 votes "member-2" and member-3 votes "member-1", the count is 2 to 1, so
        // "member-2" wins with no abstentions.
        ScenarioLedger early = sampleVoteLedger(context, 3);
        Ledger.Group earlyVoting = early.beginVoting("studio-sample");
        early.castVote(earlyVoting, "member-2");
        expect(!early.settleVoting(earlyVoting), "sample cannot close before all votes or deadline");
        early.state.setVote(early.state.find("member-2"), "member-2");
        early.state.setVote(early.state.find("member-3"), "member-1");
        expect(early.settleVoting(earlyVoting) && "member-2".equals(early.state.amin)
                        && early.state.votingClosed && early.state.votingAbstentions == 0,
                "sample early closure selects highest votes");
        // Winning the vote leaves the stage at 4 with aminComplete false, so the receipt gate
        // still applies; a later vote, made through the overload that takes a group id, is
        // refused.
        expect(early.state.stage() == 4 && !early.state.aminComplete,
                "sample voting does not bypass full receipt");
        rejects(() -> early.castVote("studio-sample", "member-3"),
                "sample vote after closure rejected");

        // One vote for member-2, then the start is moved back past 24 hours; finalizeVotingDue
        // returns 1 and the two missing voters count as abstentions.
        ScenarioLedger timeout = sampleVoteLedger(context, 3);
        timeout.castVote("studio-sample", "member-2");
        // 24 hours and 50 ms ago
        timeout.state.votingStarted = System.currentTimeMillis() - 86400050L;
        // Read before finalizing, so a collection start set at closure must be at least this value
        // and must differ from the backdated votingStarted.
        long collectionStarted = System.currentTimeMillis();
        expect(timeout.finalizeVotingDue() == 1 && "member-2".equals(timeout.state.amin)
                        && timeout.state.votingAbstentions == 2,
                "sample missing votes abstain after exact 24h");
        ScenarioState closedState = ScenarioState.decode(new JSONObject(timeout.snapshot()));
        expect(closedState.votingClosed && closedState.votingAbstentions == 2
                        && closedState.votingHistory.size() == 1,
                "sample closed ballot status and history snapshot");
        expect(closedState.collectionStarted >= collectionStarted
                        && closedState.collectionStarted == closedState.votingHistory.get(0).getLong("closed")
                        && closedState.collectionStarted != closedState.votingStarted,
                "collection clock begins at final winner rather than ballot start");

        // member-1 votes "member-2", member-2 votes "member-1" and member-3 abstains; the 1-to-1
        // tie opens round 1 with only the two tied candidates, every vote cleared and 1
        // abstention.
        ScenarioLedger runoff = sampleVoteLedger(context, 3);
        Ledger.Group firstVoting = runoff.beginVoting("studio-sample");
        runoff.castVote(firstVoting, "member-2");
        runoff.state.setVote(runoff.state.find("member-2"), "member-1");
        runoff.state.votingStarted = System.currentTimeMillis() - 86400050L;
        expect(runoff.finalizeVotingDue() == 1 && runoff.state.amin.isEmpty()
                        && runoff.state.ballotRound == 1 && runoff.state.votes() == 0
                        && runoff.state.votingCandidates.size() == 2
                        && !runoff.state.votingCandidates.contains("member-3"),
                "sample tie starts restricted runoff and clears all old votes");
        Ledger.Group runoffVoting = runoff.groups().get(firstVoting.id);
        expect(runoffVoting.votingOpen(System.currentTimeMillis()) && runoff.state.votingAbstentions == 1,
                "sample runoff has fresh 24h window and prior abstention count");
        // The round-0 group object is stale and must be refused, as is a vote for member-3, who is
        // not a tied candidate.
        final Ledger.Group staleVoting = firstVoting;
        rejects(() -> runoff.castVote(staleVoting, "member-1"), "sample stale ballot rejected");
        rejects(() -> runoff.castVote("studio-sample", "member-3"),
                "sample non-tied candidate rejected");
        // All three members vote "member-1" in the runoff, giving 3 votes, a winner and a second
        // history entry.
        runoff.castVote("studio-sample", "member-1");
        runoff.state.setVote(runoff.state.find("member-2"), "member-1");
        runoff.state.setVote(runoff.state.find("member-3"), "member-1");
        expect(runoff.finalizeVotingDue() == 1 && "member-1".equals(runoff.state.amin)
                        && runoff.state.votingHistory.size() == 2 && runoff.state.votes() == 3,
                "every sample member can vote again in runoff");

        // With five members and no votes, all five tie at zero; the runoff keeps every candidate,
        // counts 5 abstentions, and chooses no amin.
        ScenarioLedger zeroVotes = sampleVoteLedger(context, 5);
        zeroVotes.state.votingStarted = System.currentTimeMillis() - 86400050L;
        expect(zeroVotes.finalizeVotingDue() == 1 && zeroVotes.state.amin.isEmpty()
                        && zeroVotes.state.ballotRound == 1
                        && zeroVotes.state.votingCandidates.size() == 5
                        && zeroVotes.state.votingAbstentions == 5,
                "sample zero votes tie all without arbitrary amin");
        // A tied round must not start the collection clock, so collectionStarted stays 0 and the
        // remaining collection time is 0.
        expect(zeroVotes.state.collectionStarted == 0L
                        && zeroVotes.groups().get("studio-sample").collectionRemaining(
                                System.currentTimeMillis()) == 0L,
                "tied round cannot begin a collection deadline before the final winner");

        // A legacy snapshot has no candidate list, and the first member has voted=true instead of
        // voteFor; decode must map this to "member-1" and count one vote.
        ScenarioState legacySingle = new ScenarioState();
        legacySingle.resize(3, 3);
        legacySingle.preset(4);
        JSONObject legacy = legacySingle.encode();
        legacy.remove("votingCandidates");
        legacy.getJSONArray("members").getJSONObject(0).remove("voteFor");
        legacy.getJSONArray("members").getJSONObject(0).put("voted", true);
        ScenarioState decoded = ScenarioState.decode(legacy);
        expect("member-1".equals(decoded.own().voteFor) && decoded.votes() == 1,
                "legacy sample voted flag maps to explicit sample candidate");
    }
}
