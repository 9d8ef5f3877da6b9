/*
 * Tests how invitation obligations in a ledger group are handed to helpers, both by voluntary
 * "delegate" records and by automatic "autoDelegate" processing. A fixture fills a ten-member
 * group through signed create and join records. It collects every record in one array that each
 * member merges on sync, and reads group state from member 0. The run feeds delegations and
 * arrivals in order and checks the helpers and invites maps after each step. The checks cover
 * eligibility, the deadline, the even split, token changes, merge order, retransmission, reload
 * and batch size. Any false check throws AssertionError, ending the run.
 */
package org.dralara.app;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LedgerDelegationTests {
    /**
     * Throws explicitly, so each check runs whether or not JVM assertions are enabled.
     */
    static void check(boolean ok, String message) {
        if (!ok) throw new AssertionError(message);
    }

    /**
     * Scans every stored body for the largest "time", giving 0 for an empty ledger or bodies
     * without that field; later arrivals are timestamped just past this value.
     */
    static long latest(Ledger ledger) {
        long max = 0;
        for (JSONObject body : ledger.bodies())
            max = Math.max(max, body.optLong("time"));
        return max;
    }

    /**
     * Builds a signed join without a Ledger identity: "who" is the hash of the base64 public key,
     * round is 0 and data is empty. The body stays a string, so the signature covers exactly the
     * bytes that travel in the record.
     */
    static JSONObject softwareJoin(KeyPair pair, String group,
                                   long time) throws Exception {
        String key = Ledger.b64(pair.getPublic().getEncoded());
        String body = Ledger.obj("type", "join", "group", group, "round", 0,
                "who", Ledger.hash(key), "time", time,
                "nonce", UUID.randomUUID().toString(), "data", Ledger.obj())
                .toString();
        Signature sign = Signature.getInstance(
                "SHA256withECDSA");
        sign.initSign(pair.getPrivate());
        sign.update(body.getBytes(StandardCharsets.UTF_8));
        return Ledger.obj("body", body, "key", key,
                "signature", Ledger.b64(sign.sign()));
    }

    public static void run(Context appContext) throws Exception {
        // Ten members means the group is full after the constructor's joins.
        Fixture f = new Fixture(appContext, 10);
        Ledger.Group created = f.state();
        long started = created.started;
        // 48 hours after the group started
        long deadline = started + 172800000L;

        // No invitation has succeeded yet, so no member qualifies as a helper and processing
        // assigns nothing.
        check(f.members.get(0).autoDelegateDue() == 0
                        && f.state().helpers.isEmpty(),
                "Expired group without an eligible helper stays pending without records");

        // Arrivals for members 0 and 1 complete their own invitations, making both eligible
        // helpers.
        f.success(appContext, 0, 1020);
        f.success(appContext, 1, 1021);
        String helper0 = f.members.get(0).me;
        String helper1 = f.members.get(1).me;
        String volunteer = f.members.get(2).me;
        // Member 0 takes over member 2's invitation; "owner" names the obligation being accepted.
        f.record(f.members.get(0), "delegate", 1022,
                Ledger.obj("owner", volunteer));
        f.sync();
        check(helper0.equals(f.state().helpers.get(volunteer)),
                "Signed voluntary acceptance works immediately after own invitation succeeds");

        // Member 3 has no successful invitation of its own, so it cannot volunteer.
        f.record(f.members.get(3), "delegate", 1023,
                Ledger.obj("owner", f.members.get(4).me));
        f.sync();
        check(!f.state().helpers.containsKey(f.members.get(4).me),
                "Signed volunteer without own success is rejected");

        // One millisecond before the deadline, so the assignment is too early even though helper1
        // is eligible.
        f.record(f.members.get(3), "autoDelegate", 172799999L + started,
                Ledger.obj("owner", f.members.get(4).me, "helper", helper1));
        f.sync();
        check(!f.state().helpers.containsKey(f.members.get(4).me),
                "Automatic assignment cannot precede 48-hour deadline");

        // Both records fail for different reasons in one sync: the stranger is not a member, and
        // member 3 names itself as helper without its own success.
        Ledger stranger = f.newcomer(appContext, "outsider");
        f.record(stranger, "autoDelegate", deadline,
                Ledger.obj("owner", f.members.get(4).me, "helper", helper1));
        f.record(f.members.get(3), "autoDelegate",
                172800001L + started,
                Ledger.obj("owner", f.members.get(4).me, "helper",
                        f.members.get(3).me));
        f.sync();
        check(!f.state().helpers.containsKey(f.members.get(4).me),
                "Automatic event requires a group member author and an eligible balanced helper");

        // Worked count: members 0 and 1 are complete and member 2 already has a helper, leaving
        // members 3 to 9, which makes 7 obligations.
        check(f.members.get(3).autoDelegateDue() == 7,
                "Automatic processing assigns every remaining unassigned obligation");
        // Member 3 wrote the automatic records into its own ledger, so its export is spread to
        // every member before state() reads member 0.
        for (Ledger ledger : f.members)
            ledger.merge(f.members.get(3).export());
        Ledger.Group processed = f.state();
        // 8 = 1 voluntary + 7 automatic; the volunteer's mapping to helper0 must stay.
        check(processed.helpers.size() == 8
                        && helper0.equals(processed.helpers.get(volunteer)),
                "Automatic assignments preserve an existing voluntary helper");

        Map<String, Integer> counts = new HashMap<>();
        // A helper must itself appear in invites (own success) and never be mapped to its own
        // obligation.
        for (Map.Entry<String, String> entry : processed.helpers.entrySet()) {
            check(processed.invites.containsKey(entry.getValue())
                            && !entry.getKey().equals(entry.getValue()),
                    "Only completed helpers receive other members' obligations");
            counts.put(entry.getValue(),
                    counts.getOrDefault(entry.getValue(), 0) + 1);
        }
        // helper0 already held 1 voluntary obligation, so 3 of the 7 automatic ones go to it and 4
        // to helper1, giving 4 each.
        check(counts.size() == 2
                        && counts.get(helper0) == 4
                        && counts.get(helper1) == 4,
                "Eight pending invitations are split evenly between two eligible helpers");

        // Later arrivals use times past every stored record.
        long time0 = latest(f.members.get(0));
        Ledger delegated = f.newcomer(appContext, "delegated-arrival");
        // The token taken from the snapshot before delegation must now fail, leaving invites at 2.
        f.members.get(0).merge(new JSONArray().put(LedgerWorkflowTests.signed(
                delegated, "arrival", f.group, time0 + 10,
                Ledger.obj("owner", volunteer,
                        "token", created.token(volunteer)))).toString());
        check(f.state().invites.size() == 2,
                "A delegated invitation rejects the old personal token");
        // The token from the post-delegation state is accepted, and the invitation is credited to
        // the volunteer, not to the helper.
        f.members.get(0).merge(new JSONArray().put(LedgerWorkflowTests.signed(
                delegated, "arrival", f.group, time0 + 11,
                Ledger.obj("owner", volunteer,
                        "token", processed.token(volunteer)))).toString());
        check(f.state().invites.size() == 3
                        && delegated.me.equals(f.state().invites.get(volunteer)),
                "Delegated successful installation credits the original owner");
        // Member 1 tries to take an invitation that is both completed and already assigned to
        // helper0.
        f.members.get(0).merge(new JSONArray().put(LedgerWorkflowTests.signed(
                f.members.get(1), "delegate", f.group, time0 + 12,
                Ledger.obj("owner", volunteer))).toString());
        check(helper0.equals(f.state().helpers.get(volunteer)),
                "Completed or previously assigned invitations cannot be overwritten");

        // A fresh replica receives member 0's records last-to-first, and its maps must still
        // match.
        JSONArray exported = new JSONArray(f.members.get(0).export());
        JSONArray reversed = new JSONArray();
        for (int index = exported.length() - 1; index >= 0; index--)
            reversed.put(exported.getJSONObject(index));
        Ledger reverse = f.newcomer(appContext, "reverse-replica");
        reverse.merge(reversed.toString());
        check(reverse.groups().get(f.group).helpers.equals(f.state().helpers)
                        && reverse.groups().get(f.group).invites
                        .equals(f.state().invites),
                "Signed delegation state converges regardless of merge arrival order");
        // Every record is already present, so the check expects merge to report zero.
        check(reverse.merge(exported.toString()) == 0,
                "Retransmission adds no duplicate automatic records");

        // A new Ledger over member 0's context reads only persisted state.
        Ledger reloaded = new Ledger(f.members.get(0).context);
        check(reloaded.groups().get(f.group).helpers.equals(f.state().helpers),
                "Automatic obligation survives durable reload");

        // A separate group whose only success is stamped 86,400,000 ms (24 hours) ahead of the
        // device clock.
        Fixture future = new Fixture(appContext, 10);
        future.success(appContext, 0, System.currentTimeMillis() + 86400000L);
        check(future.members.get(0).autoDelegateDue() == 0
                        && future.state().helpers.isEmpty(),
                "Future-dated success cannot trigger a current automatic assignment");

        // A 100-capacity group: bounded creates it and 99 software joins at times 1001 to 1099
        // fill it.
        Ledger bounded = f.newcomer(appContext, "bounded-creator");
        String largeGroup = UUID.randomUUID().toString();
        JSONArray largeRecords = new JSONArray()
                .put(LedgerWorkflowTests.signed(bounded, "create", largeGroup,
                        1000, Ledger.obj("capacity", 100, "charity", "")));
        // Each join gets a fresh P-256 key, so each one is a distinct member.
        KeyPairGenerator generator = KeyPairGenerator
                .getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        for (int index = 1; index < 100; index++)
            largeRecords.put(softwareJoin(generator.generateKeyPair(),
                    largeGroup, 1000 + index));
        bounded.merge(largeRecords.toString());
        Ledger.Group pending = bounded.groups().get(largeGroup);
        // This arrival completes bounded's own invitation, making it the only helper for 99
        // pending obligations; one processing call must assign just 32.
        bounded.merge(new JSONArray().put(LedgerWorkflowTests.signed(delegated,
                "arrival", largeGroup, 1200,
                Ledger.obj("owner", bounded.me,
                        "token", pending.token(bounded.me)))).toString());
        check(bounded.autoDelegateDue() == 32
                        && bounded.groups().get(largeGroup).helpers.size()
                        == 32,
                "One automatic processing batch is bounded to 32 signed obligations");
    }

    /**
     * Shares one run id so that all member and newcomer contexts are isolated together. records
     * accumulates every record ever written, and sync re-merges the whole array, relying on merge
     * to skip what a ledger already holds.
     */
    static final class Fixture {
        final String run = UUID.randomUUID().toString();
        final String group = UUID.randomUUID().toString();
        final List<Ledger> members = new ArrayList<>();
        final JSONArray records = new JSONArray();

        /**
         * Member 0 creates at time 1000 and members 1 to capacity-1 join at 1001 onward, after
         * which one sync gives every member the full group.
         */
        Fixture(Context appContext, int capacity) throws Exception {
            for (int index = 0; index < capacity; index++)
                members.add(new Ledger(PilotTests.isolated(appContext, run,
                        "delegation-member-" + index)));
            record(members.get(0), "create", 1000,
                    Ledger.obj("capacity", capacity, "charity", ""));
            for (int index = 1; index < capacity; index++)
                record(members.get(index), "join", 1000 + index, Ledger.obj());
            sync();
        }

        /**
         * Signs for the fixture's group and queues the record; nothing reaches any ledger until
         * sync.
         */
        void record(Ledger ledger, String type, long time, JSONObject data)
                throws Exception {
            records.put(LedgerWorkflowTests.signed(ledger, type, group,
                    time, data));
        }

        void sync() throws Exception {
            String encoded = records.toString();
            for (Ledger ledger : members) ledger.merge(encoded);
        }

        /**
         * Reads member 0's view, so the records must be synced or merged there first.
         */
        Ledger.Group state() {
            return members.get(0).groups().get(group);
        }

        Ledger newcomer(Context appContext, String name) throws Exception {
            return new Ledger(PilotTests.isolated(appContext, run, name));
        }

        /**
         * Completes member index's invitation: a new identity sends an arrival carrying the token
         * from the current state, then it syncs.
         */
        void success(Context appContext, int index, long time) throws Exception {
            Ledger.Group current = state();
            Ledger newcomer = newcomer(appContext, "newcomer-" + index);
            record(newcomer, "arrival", time,
                    Ledger.obj("owner", members.get(index).me,
                            "token", current.token(members.get(index).me)));
            sync();
        }
    }
}
