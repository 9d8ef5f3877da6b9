/*
 * Runs one end-to-end scenario checking that an officially signed checkpoint fixes the voting
 * outcome for a group. An owner ledger in its own isolated storage, trusting one generated key
 * pair, creates a group, and nine further members join with authorizations signed by that key; all
 * ten then record an arrival and a pledge until the group reports stage 4. Every member votes for
 * the owner, settleVoting queues a closure without yet setting a winner, and a checkpoint signed
 * by the trusted key must set both winner and collection start. A later vote and a reload from the
 * same storage must both leave that outcome unchanged.
 */
package org.dralara.app;

import android.content.Context;

import java.security.KeyPair;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class LedgerCheckpointTests {
    static void run(Context base) throws Exception {
        String root = UUID.randomUUID().toString();
        String profile = UUID.randomUUID().toString();
        // The generated key pair acts as the trusted authority; its public key goes into the
        // owner's network preferences so signed authorizations and checkpoints verify against it.
        KeyPair trusted = EnrollmentLinkTests.keys();
        String trusted64 = Ledger.b64(trusted.getPublic().getEncoded());
        Context authority = PilotTests.isolated(base, root, "checkpoint-owner");
        authority.getSharedPreferences("network", 0).edit()
                .putString("trustKey", trusted64).commit();
        authority.getSharedPreferences("enrollment", 0).edit()
                .putString("profile", profile).commit();
        // Opened after both preferences are committed, so the ledger starts with the trust key and
        // profile in place.
        Ledger owner = LedgerEnrollmentTests.strict(authority);
        owner.setCharity(Ledger.hash(trusted64));
        String group = owner.create(10);
        JSONObject ownerCertificate = new JSONArray(owner.export())
                .getJSONObject(0);
        // The owner's own first exported event is authorized with the creator role before anyone
        // joins.
        owner.merge(new JSONArray().put(LedgerEnrollmentTests.authorization(
                ownerCertificate, trusted, profile, "creator")).toString());
        List<Ledger> members = new ArrayList<>();
        members.add(owner);
        // Members 1 to 9 each join from separate isolated storage, and every join is merged
        // together with its authorization for the member role.
        for (int i = 1; i < 10; i++) {
            Ledger member = new Ledger(PilotTests.isolated(
                    base, root, "member-" + i));
            members.add(member);
            JSONObject join = member.add("join", group, 0,
                    Ledger.obj("source", "groupQR"));
            owner.merge(new JSONArray().put(join).put(
                    LedgerEnrollmentTests.authorization(
                            join, trusted, profile, "member")).toString());
        }
        // Each arrival is written by a separate ledger and names member i together with the
        // group's token for that member, covering the owner at index 0 as well.
        for (int i = 0; i < 10; i++) {
            JSONObject arrival = new Ledger(PilotTests.isolated(
                    base, root, "arrival-" + i)).add("arrival", group, 0,
                    Ledger.obj("owner", members.get(i).me,
                            "token", owner.groups().get(group)
                                    .token(members.get(i).me)));
            owner.merge(new JSONArray().put(arrival).put(
                    LedgerEnrollmentTests.authorization(
                            arrival, trusted, profile, "arrival")).toString());
        }
        // Zero-cent pledges are merged without any authorization.
        for (Ledger member : members) {
            JSONObject pledge = member.add("pledge", group, 0,
                    Ledger.obj("cents", 0));
            owner.merge(new JSONArray().put(pledge).toString());
        }
        Ledger.Group ready = owner.groups().get(group);
        EnrollmentLinkTests.check(ready.stage() == 4,
                "Certified group did not reach voting");
        // The Lamport value at which voting started is kept to build the later vote.
        long closingLamport = ready.votingStarted;

        JSONArray voteHashes = new JSONArray();
        for (Ledger member : members) {
            // Each member first takes in the owner's full export so it can cast its vote on the
            // group's current state.
            member.merge(owner.export());
            JSONObject vote = member.castVote(group, owner.me);
            voteHashes.put(Ledger.hash(vote.getString("body")));
            owner.merge(new JSONArray().put(vote).toString());
        }
        // The first settle must queue a closure without choosing a winner, and a second settle
        // must queue nothing more.
        EnrollmentLinkTests.check(owner.settleVoting(owner.groups().get(group)),
                "Ready ballot did not queue closure");
        EnrollmentLinkTests.check(owner.groups().get(group).amin == null,
                "Uncertified local winner unlocked money handover");
        EnrollmentLinkTests.check(!owner.settleVoting(owner.groups().get(group)),
                "Provisional closure was queued repeatedly");
        JSONObject closure = null;
        // If several closeVoting events exist, the last one met in iteration order is kept.
        for (JSONObject row : owner.events.values()) {
            if (new JSONObject(row.getString("body")).optString("type")
                    .equals("closeVoting")) {
                closure = row;
            }
        }
        EnrollmentLinkTests.check(closure != null,
                "Closure event missing");
        // Checkpoint time is set 50ms past the current clock, so a collection start equal to it
        // must come from the checkpoint and not from local time.
        long time = System.currentTimeMillis() + 50L;
        // The finality payload binds the closure by its body hash, the winner, the group's member
        // list as candidates and the hashes of all ten votes.
        JSONObject ballot = Ledger.obj("v", 1,
                "profile", profile, "kind", "ballot-finality",
                "closureHash", Ledger.hash(closure.getString("body")),
                "ballot", 0, "amin", owner.me,
                "nextBallot", 0, "candidates",
                new JSONArray(owner.groups().get(group).members.keySet()),
                "voteHashes", voteHashes, "sequence", 1000);
        JSONObject checkpoint = EnrollmentLinkTests.sign(Ledger.obj(
                "type", "checkpoint", "group", group, "round", 0,
                "who", Ledger.hash(trusted64), "name", "\u062e\u06cc\u0631\u06cc\u0647",
                "time", time, "nonce",
                UUID.randomUUID().toString(), "data", ballot), trusted);
        owner.merge(new JSONArray().put(checkpoint).toString());
        Ledger.Group certified = owner.groups().get(group);
        EnrollmentLinkTests.check(owner.me.equals(certified.amin)
                && certified.collectionStarted
                == time,
                "Official checkpoint did not establish winner and authoritative collection start");

        // Signed with Lamport closingLamport + 1 and merged after finality, this vote for member 1
        // must not replace the winner or the collection start.
        JSONObject lateVote = LedgerWorkflowTests.signed(members.get(1),
                "vote", group, closingLamport + 1,
                Ledger.obj("ballot", 0,
                        "candidate", members.get(1).me));
        owner.merge(new JSONArray().put(lateVote).toString());
        EnrollmentLinkTests.check(owner.me.equals(
                        owner.groups().get(group).amin)
                        && owner.groups().get(group).collectionStarted
                        == time,
                "Fresh backdated vote rewrote accepted winner");
        // A new ledger over the same isolated storage must reload the winner, showing the
        // checkpoint outcome was persisted.
        Ledger reloaded = LedgerEnrollmentTests.strict(authority);
        EnrollmentLinkTests.check(owner.me.equals(
                        reloaded.groups().get(group).amin),
                "Finality fence did not survive reload");
    }
}
