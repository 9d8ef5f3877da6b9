/*
 * Checks the ledger's campaign and invitation rules and returns a PASS summary only if every check
 * succeeds. Replay builds unsigned event lists and feeds them to reconstructGroups to test
 * capacity, delegation, stage gates, money and restart rules. run() first drives the other test
 * suites, then uses real Ledger instances in per-test storage to test invite-link validation,
 * creator binding, identity and snapshot integrity, and merge order. encode and payload convert
 * between invite links and their deflated JSON, so tests can tamper with a valid invite and
 * re-encode it. Any failed check throws AssertionError, which ends the run.
 */
package org.dralara.app;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.zip.InflaterInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import static org.dralara.app.Ledger.b64;
import static org.dralara.app.Ledger.hash;
import static org.dralara.app.Ledger.obj;
import static org.dralara.app.Ledger.reconstructGroups;
import static org.dralara.app.Ledger.un64;

public final class LedgerWorkflowTests {
    /**
     * Lets lambdas that throw checked exceptions, such as constructors and decode calls, be passed
     * to rejects.
     */
    interface Action { void run() throws Exception; }
    static void check(boolean value, String message) { if (!value) throw new AssertionError(message); }
    /**
     * Passes when the action throws any Exception and fails when it completes normally. An
     * AssertionError is an Error, not an Exception, so it is not caught here and still propagates.
     */
    static void rejects(Action action, String message) throws Exception {
        try { action.run(); } catch (Exception expected) { return; }
        throw new AssertionError(message);
    }
    /**
     * Inverse of payload(): deflates the JSON's UTF-8 bytes and base64-encodes them into the data
     * parameter of a dralara invite link.
     */
    static String encode(JSONObject payload) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Closing the deflater in try-with-resources finishes the compressed stream, so the bytes
        // read afterwards are complete.
        try (java.util.zip.DeflaterOutputStream stream =
                     new java.util.zip.DeflaterOutputStream(output)) {
            stream.write(payload.toString().getBytes(StandardCharsets.UTF_8));
        }
        return "dralara://invite?data=" + b64(output.toByteArray());
    }
    /**
     * Reads the data query parameter through Uri, un64-decodes it, inflates it in 2048-byte chunks
     * until read returns -1, and parses the UTF-8 text as JSON.
     */
    static JSONObject payload(String link) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (InflaterInputStream stream = new InflaterInputStream(
                new ByteArrayInputStream(un64(
                        android.net.Uri.parse(link).getQueryParameter("data"))))) {
            byte[] buffer = new byte[2048];
            for (int read; (read = stream.read(buffer)) != -1; )
                output.write(buffer, 0, read);
        }
        return new JSONObject(output.toString("UTF-8"));
    }
    /**
     * Builds a body for round 0 with a random nonce and signs the exact UTF-8 bytes of that body
     * string with the signer's key using SHA256withECDSA. The envelope carries the body string,
     * the signer's public key and the base64 signature.
     */
    static JSONObject signed(Ledger signer, String type, String group, long time,
                             JSONObject data) throws Exception {
        String body = obj("type", type, "group", group, "round", 0,
                "who", signer.me, "time", time, "nonce", UUID.randomUUID().toString(),
                "data", data).toString();
        java.security.Signature signature =
                java.security.Signature.getInstance("SHA256withECDSA");
        signature.initSign(signer.secret);
        signature.update(body.getBytes(StandardCharsets.UTF_8));
        return obj("body", body, "key", signer.publicKey,
                "signature", b64(signature.sign()));
    }
    static void replayTests() throws Exception {
        // The Replay constructor already fills every seat. The five joins by new identities and
        // the repeated join by members[1] must therefore leave the member count at capacity and
        // the stage at 2.
        for (int capacity : new int[]{10, 50, 100}) {
            Replay replay = new Replay(capacity);
            for (int i = 0; i < 5; i++)
                replay.event("join", hash("over-capacity-" + i), 0, obj());
            replay.event("join", replay.members[1], 0, obj());
            check(replay.state().members.size() == capacity && replay.state().stage() == 2,
                    "Shared invitation capacity is exact and duplicate joins do not consume seats");
        }

        Replay replay = new Replay(10);
        Ledger.Group before = replay.state();
        long scheduledStart = before.started;
        String newcomer = hash("helper-own-success");
        replay.event("arrival", newcomer, 0, obj(
                "owner", replay.members[0], "token", before.token(replay.members[0])));
        // event() increments the clock before stamping it, so this delegate is timed one
        // millisecond before the 48-hour mark. members[0] already has an arrival, so it qualifies
        // as a helper.
        replay.clock = scheduledStart + 48L * 60L * 60L * 1000L - 2L;
        replay.event("delegate", replay.members[0], 0, obj("owner", replay.members[1]));
        check(replay.members[0].equals(replay.state().helpers.get(replay.members[1])),
                "Completed helper can volunteer before 48 hours");
        // This delegate is stamped just after the 48-hour mark, and members[2] has had no arrival,
        // so no helper may be recorded for members[3].
        replay.clock = scheduledStart + 48L * 60L * 60L * 1000L;
        replay.event("delegate", replay.members[2], 0, obj("owner", replay.members[3]));
        check(!replay.state().helpers.containsKey(replay.members[3]),
                "Helper must first complete own invitation");
        // Uses the token read before the delegation. The check expects it to be refused, leaving
        // only the arrival from the earlier step.
        String delegated = hash("delegated-newcomer");
        replay.event("arrival", delegated, 0, obj(
                "owner", replay.members[1], "token", before.token(replay.members[1])));
        check(replay.state().invites.size() == 1,
                "Previous invitation token is invalidated by delegation");
        // The same newcomer, now with the current token for members[1], raises the count to 2.
        replay.event("arrival", hash("delegated-newcomer"), 0, obj(
                "owner", replay.members[1], "token", replay.state().token(replay.members[1])));
        check(replay.state().invites.size() == 2, "Delegated invitation counts for original owner");
        // Reusing that installation for members[2] in the same round must leave the count at 2.
        replay.event("arrival", hash("delegated-newcomer"), 0, obj(
                "owner", replay.members[2], "token", replay.state().token(replay.members[2])));
        check(replay.state().invites.size() == 2,
                "One installation cannot satisfy two obligations in a round");

        // A fresh replay with no arrivals yet, so a pledge must be ignored.
        replay = new Replay(10);
        replay.event("pledge", replay.members[0], 0, obj("cents", 100));
        check(replay.state().pledges.isEmpty(), "Stage 3 cannot be entered early");

        // Gives each member an arrival whose token is hash(group:round:member), which completes
        // the invitation stage.
        replay.arrivals(0);
        replay.event("pledge", replay.members[0], 0, obj("cents", 100.9));
        replay.event("pledge", replay.members[0], 0, obj("cents", "100"));
        check(replay.state().pledges.isEmpty(), "Fractional and string cents are rejected");
        // Nine members pledge and only members[0] pledges a positive amount. The consent that
        // follows comes before members[9] has answered, so it must be ignored.
        for (int i = 0; i < 9; i++)
            replay.event("pledge", replay.members[i], 0, obj("cents", i == 0 ? 100 : 0));
        replay.event("lotteryConsent", replay.members[0], 0, obj());
        check(replay.state().stage() == 3 && replay.state().consents.isEmpty(),
                "Every member must answer before lottery");
        replay.event("pledge", replay.members[9], 0, obj("cents", 0));
        for (String member : replay.members) replay.event("lotteryConsent", member, 0, obj());
        // A draw by anyone other than the creator is ignored. The creator's draw below names
        // members[1] as amin.
        replay.event("draw", replay.members[2], 0, obj("amin", replay.members[2]));
        check(replay.state().amin == null, "Only creator may publish lottery result");
        replay.event("draw", replay.members[0], 0, obj("amin", replay.members[1]));
        // members[0] pledged 100 and nothing has been received yet, so this full confirmation must
        // not take effect.
        replay.event("full", replay.members[1], 0, obj());
        check(!replay.state().full,
                "Full receipt requires every positive donor to be confirmed");
        // Donor and Amin state different receipts. Amin's latest actual
        // confirmation is what counts.
        replay.event("paid", replay.members[0], 0, obj("cents", 100));
        // The check expects a negative amount to leave the received map empty.
        replay.event("received", replay.members[1], 0, obj("donor", replay.members[0], "cents", -1));
        check(replay.state().received.isEmpty(), "Negative actual receipt is rejected");
        replay.event("received", replay.members[1], 0,
                obj("donor", replay.members[0], "cents", 99));
        check(replay.state().receivedTotal() == 99L,
                "Amin actual amount may differ from the donor intention");
        // A later receipt of 100 replaces the 99. Together with the explicit full confirmation, it
        // moves the round to stage 5.
        replay.event("received", replay.members[1], 0,
                obj("donor", replay.members[0], "cents", 100));
        replay.event("full", replay.members[1], 0, obj());
        check(replay.state().stage() == 5,
                "Corrected actual receipt and explicit full confirmation unlock payment instructions");
        // The first notice is kept. Once finalAmin is recorded, a later notice must not replace
        // it.
        replay.event("notice", replay.charity, 0, obj("text", "approved location"));
        replay.event("finalAmin", replay.members[1], 0, obj("cents", 100));
        replay.event("notice", replay.charity, 0, obj("text", "changed after confirmation"));
        check(replay.state().notice.equals("approved location"),
                "Payment instructions freeze after first final confirmation");
        // finalCharity completes the round at stage 6, after which notices are still ignored.
        replay.event("finalCharity", replay.charity, 0, obj("cents", 100));
        replay.event("notice", replay.charity, 0, obj("text", "changed after completion"));
        check(replay.state().stage() == 6 &&
                        replay.state().notice.equals("approved location"),
                "Completed round cannot be mutated");
        // With only nine of ten approvals, the round must stay at 0.
        for (int i = 0; i < 9; i++)
            replay.event("continue", replay.members[i], 0, obj());
        check(replay.state().round == 0, "Restart requires unanimous member approval");
        // The tenth approval starts round 1. Its time is kept so the check can compare it with the
        // new round's start.
        long startedAt = replay.event("continue", replay.members[9], 0, obj()).getLong("time");
        replay.clock += 999_999_999L;
        // An outsider and duplicate approvals cannot postpone the
        // deadline.
        replay.event("continue", hash("outsider"), 0, obj());
        replay.event("continue", replay.members[0], 0, obj());
        // deliveredHistory of 100 reflects the round-0 receipt carried forward. The check expects
        // it unchanged after the outsider's approval and members[0]'s repeated approval.
        check(replay.state().round == 1 && replay.state().started == startedAt &&
                        replay.state().deliveredHistory == 100,
                "Outsider and duplicate approvals cannot postpone the next deadline or alter receipts");

        // Each iteration plays a complete zero-pledge round and then unanimous continues. After
        // 120 iterations the round is 120, and stage 2 is expected because no arrivals exist yet.
        Replay long100 = new Replay(10);
        for (int round = 0; round < 120; round++) {
            long100.completed(round);
            for (String member : long100.members)
                long100.event("continue", member, round, obj());
        }
        check(long100.state().round == 120 && long100.state().stage() == 2,
                "Campaign continues beyond 100 rounds");
    }
    public static String run(android.content.Context context) throws Exception {
        replayTests();
        VotingTests.run();
        CollectionTests.run();
        GroupCreationTests.run(context);
        LedgerDelegationTests.run(context);
        // A random id keys every PilotTests.isolated store in this run, each under its own label.
        String testId = UUID.randomUUID().toString();

        // Per-group creation through the creator's own ledger.
        Ledger routePhone = new Ledger(PilotTests.isolated(
                context, testId, "qr-source"));
        String routeGroup = routePhone.create(10);
        String routeInvite = routePhone.invite(
                routePhone.groups().get(routeGroup), routePhone.me);
        Ledger routeReceiver = new Ledger(PilotTests.isolated(
                context, testId, "qr-destination"));
        // Checks that the new identifier has a fixed length and ends with the creator's own id.
        check(routeGroup.length() == 83 && routeGroup.endsWith(routePhone.me),
                "New group identifier is bound to creator");

        Ledger foreignCreator = new Ledger(PilotTests.isolated(
                context, testId, "foreign-creator"));
        // Signs a create for the same group as another identity, with an early timestamp. The
        // merge must accept zero events and keep the original creator and capacity.
        JSONObject foreignCreate = signed(foreignCreator, "create", routeGroup, 1L,
                obj("capacity", 100, "charity", foreignCreator.me));
        check(routePhone.merge(new JSONArray().put(foreignCreate).toString()) == 0 &&
                        routePhone.groups().get(routeGroup).creator.equals(routePhone.me) &&
                        routePhone.groups().get(routeGroup).capacity == 10,
                "Earlier signed create by another identity cannot hijack creator-bound group");

        // Overwrites the stored public key with a different identity's key. The constructor must
        // then throw, and the sealed secret must stay byte-identical.
        Ledger damagedIdentity = new Ledger(PilotTests.isolated(
                context, testId, "identity-integrity"));
        String originalSealed = damagedIdentity.context.getSharedPreferences(
                "identity", Context.MODE_PRIVATE).getString("sealedSecret", "");
        check(damagedIdentity.context.getSharedPreferences("identity",
                        Context.MODE_PRIVATE).edit().putString(
                        "public", foreignCreator.publicKey).commit(),
                "Isolated identity corruption fixture stored");
        rejects(() -> new Ledger(damagedIdentity.context),
                "Mismatched saved identity must fail before producing unverifiable events");
        check(damagedIdentity.context.getSharedPreferences("identity",
                        Context.MODE_PRIVATE).getString("sealedSecret", "")
                        .equals(originalSealed),
                "Invalid saved identity is preserved for recovery");

        // An older shared invite is created directly with a UUID group,
        // proving UUID wire compatibility.
        String legacyGroup = UUID.randomUUID().toString();
        // Creates a group keyed by a plain UUID through add, then decodes its invite on another
        // ledger.
        Ledger legacyOwner = new Ledger(PilotTests.isolated(
                context, testId, "legacy-creator"));
        legacyOwner.add("create", legacyGroup, 0, obj(
                "capacity", 10, "charity", ""));
        String legacyInvite = legacyOwner.invite(
                legacyOwner.groups().get(legacyGroup), legacyOwner.me);
        Ledger legacyReceiver = new Ledger(PilotTests.isolated(
                context, testId, "legacy-receiver"));
        check(legacyReceiver.decode(legacyInvite).getString("group").equals(legacyGroup),
                "Existing UUID invitation remains compatible");

        // Link-shape checks: a different scheme, a second data parameter and a fragment must each
        // be refused.
        rejects(() -> routeReceiver.decode(
                        routeInvite.replace("dralara://invite", "https://invite")),
                "Other URI schemes must be rejected");
        rejects(() -> routeReceiver.decode(routeInvite + "&data=other"),
                "Repeated query parameters must be rejected");
        rejects(() -> routeReceiver.decode(routeInvite + "#fragment"),
                "Fragments must be rejected");

        // Changes the group and recomputes the token as hash(group:0:owner), the same formula
        // Replay.arrivals uses. Only the mismatch with the signed create should cause the
        // rejection.
        JSONObject mismatched = payload(routeInvite);
        mismatched.put("group", UUID.randomUUID().toString());
        mismatched.put("token", hash(mismatched.getString("group") + ":0:"
                + routePhone.me));
        rejects(() -> routeReceiver.decode(encode(mismatched)),
                "Signed creation must match invitation group");

        // Swaps the owner and recomputes a matching token, so the rejection comes only from the
        // owner not being the signed creator.
        JSONObject wrongOwner = payload(routeInvite);
        wrongOwner.put("owner", hash("different-owner"));
        wrongOwner.put("token", hash(routeGroup + ":0:" +
                wrongOwner.getString("owner")));
        rejects(() -> routeReceiver.decode(encode(wrongOwner)),
                "Shared invitation must belong to signed creator");

        JSONObject unknownMode = payload(routeInvite);
        unknownMode.put("mode", "unexpected");
        rejects(() -> routeReceiver.decode(encode(unknownMode)),
                "Unknown invitation mode must be rejected");

        JSONObject fractionalRound = payload(routeInvite);
        fractionalRound.put("round", 0.5);
        rejects(() -> routeReceiver.decode(encode(fractionalRound)),
                "Fractional invitation round must be rejected");

        // A 90,001-character raw string must be refused before any base64 or inflate work.
        char[] huge = new char[90_001];
        Arrays.fill(huge, 'x');
        rejects(() -> routeReceiver.decode(new String(huge)),
                "Huge raw invitation must be rejected before decoding");

        // The padding compresses to a small link but inflates to a large payload, so the rejection
        // shows the inflated size is bounded.
        JSONObject largeText = payload(routeInvite);
        char[] padding = new char[66_000];
        Arrays.fill(padding, 'x');
        largeText.put("padding", new String(padding));
        rejects(() -> routeReceiver.decode(encode(largeText)),
                "Compressed expansion must be bounded");
        // All the rejections above must leave the receiver with no events and no ledger.json file.
        check(routeReceiver.events.isEmpty() &&
                        !new java.io.File(routeReceiver.context.getFilesDir(),
                                "ledger.json").exists(),
                "Every rejected invitation leaves ledger and disk unchanged");

        // The unmodified invite decodes in group mode and stores exactly one event.
        check(routeReceiver.decode(routeInvite).getString("mode").equals("group") &&
                        routeReceiver.events.size() == 1,
                "Existing shared QR remains compatible");

        // An old personal invitation is still accepted.
        JSONObject oldPersonal = payload(routeInvite);
        oldPersonal.put("mode", "single");
        oldPersonal.put("owner", hash("personal-owner"));
        oldPersonal.put("token", hash(routeGroup + ":0:" +
                oldPersonal.getString("owner")));
        check(routeReceiver.decode(encode(oldPersonal))
                        .getString("mode").equals("single"),
                "Existing personal invitation remains compatible pending group synchronization");

        // Mutating the envelope returned by add must not change what export produces.
        JSONObject testEvent = routePhone.add("test", routeGroup, 0, obj());
        String snapshot = routePhone.export();
        testEvent.put("body", "mutated by caller");
        check(routePhone.export().equals(snapshot),
                "Returned envelope cannot mutate stored signed records");

        // The events list holds the same objects that event() returned. The puts below therefore
        // make the second pledge share the first pledge's time and nonce inside the replayed
        // history.
        Replay ordering = new Replay(10);
        ordering.arrivals(0);
        JSONObject firstPledge = ordering.event("pledge", ordering.members[0], 0, obj("cents", 100));
        JSONObject duplicateTimePledge = ordering.event("pledge", ordering.members[0], 0, obj("cents", 200));
        duplicateTimePledge.put("time", firstPledge.getLong("time"));
        duplicateTimePledge.put("nonce", firstPledge.getString("nonce"));
        // Both ledgers receive the same bodies directly, in opposite orders, keyed by hash of the
        // body. groups() must resolve the tie to the same pledge.
        Ledger forward = new Ledger(PilotTests.isolated(context, testId, "merge-order-a"));
        Ledger reverse = new Ledger(PilotTests.isolated(context, testId, "merge-order-b"));
        for (JSONObject event : ordering.events)
            forward.events.put(hash(event.toString()), obj("body", event.toString()));
        List<JSONObject> inverse = new ArrayList<>(ordering.events);
        Collections.reverse(inverse);
        for (JSONObject event : inverse)
            reverse.events.put(hash(event.toString()), obj("body", event.toString()));
        check(forward.groups().get(ordering.group).pledges.get(ordering.members[0]).equals(
                        reverse.groups().get(ordering.group).pledges.get(ordering.members[0])),
                "Equal time and nonce produce identical state regardless of merge order");

        // Writes a snapshot containing one valid event and one non-envelope string. Loading must
        // throw, and the file must stay byte-for-byte unchanged.
        java.io.File storage = new java.io.File(
                routeReceiver.context.getFilesDir(), "ledger.json");
        JSONArray damaged = new JSONArray()
                .put(payload(routeInvite).getJSONArray("events").getJSONObject(0))
                .put("invalid signed envelope");
        try (java.io.FileOutputStream output = new java.io.FileOutputStream(storage)) {
            output.write(damaged.toString().getBytes(StandardCharsets.UTF_8));
        }
        rejects(() -> new Ledger(routeReceiver.context),
                "Damaged stored snapshot must fail rather than silently drop records");
        check(new String(Ledger.read(storage), StandardCharsets.UTF_8)
                        .equals(damaged.toString()),
                "Damaged stored snapshot is preserved for recovery");
        return "PASS: capacity, immutable actual candidate voting at 10/50/100, 24-hour abstentions and tied-candidate runoffs, signed 48-hour handover allowance, separate intentions and donor claims with authoritative corrected amin receipts, positive-donor completion gates and actual final totals, preserved legacy history, early voluntary and balanced automatic invitation delegation, stage gates, exact money, frozen instructions, unanimous restart beyond 100 rounds and strict nonmutating QR validation.";
    }

    // Accelerated replay of unsigned event bodies for the entire campaign.
    static final class Replay {
        /**
         * Each replay gets its own group id, and the charity id is fixed.
         */
        final String group = UUID.randomUUID().toString();
        final String charity = hash("workflow-charity");
        final List<JSONObject> events = new ArrayList<>();
        /**
         * event() pre-increments the clock, so the first event is stamped 1001 and times strictly
         * increase unless a test moves the clock.
         */
        long clock = 1_000L;
        final String[] members;
        /**
         * Creates the group as members[0] and joins all the others, so every replay starts with
         * all capacity seats filled.
         */
        Replay(int capacity) throws Exception {
            members = new String[capacity];
            for (int i = 0; i < capacity; i++) members[i] = hash("workflow-member-" + i);
            event("create", members[0], 0, obj("capacity", capacity, "charity", charity));
            for (int i = 1; i < capacity; i++)
                event("join", members[i], 0, obj());
        }
        /**
         * Builds an unsigned body with name set to who and appends it. The same object is
         * returned, so a caller's later edits change the history that state() replays.
         */
        JSONObject event(String type, String who, int round, JSONObject data)
                throws Exception {
            JSONObject value = obj("type", type, "group", group, "who", who, "round", round,
                    "name", who, "time", ++clock, "nonce", UUID.randomUUID().toString(), "data", data);
            events.add(value);
            return value;
        }
        /**
         * Re-reduces the whole event list on every call, so each check sees all events appended so
         * far.
         */
        Ledger.Group state() { return reconstructGroups(events).get(group); }
        void arrivals(int round) throws Exception {
            for (int i = 0; i < members.length; i++) {
                String fresh = hash("fresh-" + round + "-" + i);
                event("arrival", fresh, round, obj("owner", members[i],
                        "token", hash(group + ":" + round + ":" + members[i])));
            }
        }
        /**
         * Plays one full round in stage order: arrivals, zero pledges, consents, draw, full,
         * notice and both final confirmations. Zero pledges mean full needs no received entries.
         */
        void completed(int round) throws Exception {
            arrivals(round);
            for (String member : members) event("pledge", member, round, obj("cents", 0));
            for (String member : members) event("lotteryConsent", member, round, obj());
            event("draw", members[0], round, obj("amin", members[1]));
            event("full", members[1], round, obj());
            event("notice", charity, round, obj("text", "approved location"));
            event("finalAmin", members[1], round, obj("cents", 0));
            event("finalCharity", charity, round, obj("cents", 0));
        }
    }
}
