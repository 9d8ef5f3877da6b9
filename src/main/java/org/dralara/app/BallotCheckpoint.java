/*
 * Validates a signed "checkpoint" ledger event that records the ballot-finality result for one
 * group, round and ballot. It can then overwrite a group's voting state with that result. verify()
 * checks the verified body's fields, the signer identity, the timestamp, the campaign profile and
 * the internal consistency of the result before building an instance. Callers then use applies()
 * to confirm it matches the group's current round, ballot and members before apply() mutates that
 * group.
 */
package org.dralara.app;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class BallotCheckpoint {
    final String group;
    final long round;
    final long time;
    final String closureHash;
    /**
     * A null value means the ballot produced no amin, in which case verify requires nextBallot to
     * be ballot + 1.
     */
    final String amin;
    final long ballot;
    final long nextBallot;
    final long sequence;
    final Set<String> voteHashes;
    final Set<String> candidates;

    /**
     * Reads from the already verified body, and any missing or mistyped field throws.
     */
    private BallotCheckpoint(JSONObject event) throws Exception {
        JSONObject data = event.getJSONObject("data");
        group = event.getString("group");
        round = Ledger.exactLong(event, "round");
        time = Ledger.exactLong(event, "time");
        closureHash = data.getString("closureHash");
        amin = data.isNull("amin") ? null : data.getString("amin");
        ballot = Ledger.exactLong(data, "ballot");
        nextBallot = Ledger.exactLong(data, "nextBallot");
        sequence = Ledger.exactLong(data, "sequence");
        voteHashes = strings(data.getJSONArray("voteHashes"), false);
        candidates = strings(data.getJSONArray("candidates"), true);
    }

    /**
     * Allows at most 100 entries, and a required array must also be non-empty. Each entry must
     * pass Ledger.identityShape and be unique, and a duplicate throws. Insertion order is kept.
     */
    static Set<String> strings(JSONArray values, boolean required) throws Exception {
        if (values.length() > 100 || required && values.length() == 0)
            throw new IOException("Checkpoint array limit exceeded");
        Set<String> result = new LinkedHashSet<>();
        for (int index = 0; index < values.length(); index++) {
            String value = values.getString(index);
            if (!Ledger.identityShape(value) || !result.add(value))
                throw new IOException("Checkpoint hash or candidate invalid");
        }
        return result;
    }

    static BallotCheckpoint verify(JSONObject event, String signer, String profile)
            throws Exception {
        JSONObject body = new JSONObject(Ledger.verifiedBody(event));
        EnrollmentLink.fields(body, "type", "group", "round", "who", "name", "time",
                "nonce", "data");
        // The event key must equal the signer, who must be the signer's hash, and name must equal
        // the fixed string. The group and nonce must be well formed, and time may be at most 300 s
        // in the future.
        if (!signer.equals(event.getString("key")) || !"checkpoint".equals(body.getString("type")) ||
                !Ledger.hash(signer).equals(body.getString("who")) ||
                !"\u062e\u06cc\u0631\u06cc\u0647".equals(body.getString("name")) ||
                !Ledger.groupIdShape(body.getString("group")) ||
                !EnrollmentLink.uuid(body.getString("nonce")) ||
                Ledger.exactLong(body, "time") > System.currentTimeMillis() + 300_000L)
            throw new IOException("Checkpoint authority invalid");
        JSONObject data = body.getJSONObject("data");
        EnrollmentLink.fields(data, "v", "profile", "kind", "closureHash", "ballot",
                "amin", "nextBallot", "candidates", "voteHashes", "sequence");
        if (Ledger.exactLong(data, "v") != 1 || !profile.equals(data.getString("profile")) ||
                !EnrollmentLink.uuid(profile) || !"ballot-finality".equals(data.getString("kind")) ||
                !Ledger.identityShape(data.getString("closureHash")))
            throw new IOException("Checkpoint campaign invalid");
        BallotCheckpoint result = new BallotCheckpoint(body);
        // With ballot 3 and no amin, nextBallot must be 4, while an amin requires nextBallot 3 and
        // that amin must be one of the candidates. The Integer.MAX_VALUE bounds make the int cast
        // in apply exact.
        if (result.sequence < 1 || result.ballot < 0 || result.ballot > Integer.MAX_VALUE ||
                result.nextBallot != (result.amin == null ? result.ballot + 1 : result.ballot) ||
                result.nextBallot > Integer.MAX_VALUE ||
                result.amin != null && !result.candidates.contains(result.amin))
            throw new IOException("Checkpoint result invalid");
        return result;
    }

    String scope() {
        return scope(group, round, ballot);
    }

    /**
     * For example, group "g1", round 2 and ballot 3 give "g1:2:3".
     */
    static String scope(String group, long round, long ballot) {
        return group + ":" + round + ":" + ballot;
    }

    /**
     * Every candidate, and the amin if present, must already be a member of the group.
     */
    boolean applies(Ledger.Group groupState) {
        return group.equals(groupState.id) && round == groupState.round &&
                ballot == groupState.ballotRound && groupState.members.keySet().containsAll(candidates) &&
                (amin == null || groupState.members.containsKey(amin));
    }

    void apply(Ledger.Group groupState) {
        // Abstentions are capacity minus votes, floored at 0. For example, capacity 10 with 7 vote
        // hashes gives 3.
        groupState.votingAbstentions = Math.max(0, groupState.capacity - voteHashes.size());
        groupState.votingCandidates.clear();
        groupState.votingCandidates.addAll(candidates);
        groupState.votingLastVoteTime = 0;
        // With no amin, the votes are cleared and the next ballot opens at the checkpoint time.
        // With an amin, voting closes and collection starts at that time.
        if (amin == null) {
            groupState.amin = null;
            groupState.votes.clear();
            groupState.ballotRound = (int) nextBallot;
            groupState.votingStarted = time;
            groupState.votingClosed = false;
        } else {
            groupState.amin = amin;
            groupState.votingClosed = true;
            groupState.collectionStarted = time;
            groupState.collectionLastEventTime = time;
        }
    }
}
