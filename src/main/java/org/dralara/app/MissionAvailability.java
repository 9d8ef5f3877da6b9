/*
 * A member may act only if they belong to the living group and haven't voted there. Normal voting
 * also needs a voting group with the same round and ballot round, at stage 4, open at now, that
 * lists the member and holds no vote from them.
 */
package org.dralara.app;

/** Whether a member may currently vote, or refuse a mission, in the given groups. */
final class MissionAvailability {
    static boolean voting(Ledger.Group living, Ledger.Group voting, String self,
                          boolean missionRefusal, long now) {
        if (living == null || !living.members.containsKey(self) ||
                living.votes.containsKey(self)) return false;
        if (!missionRefusal)
            return voting != null && voting.round == living.round &&
                    voting.ballotRound == living.ballotRound &&
                    voting.stage() == 4 &&
                    !voting.votes.containsKey(self) &&
                    voting.members.containsKey(self) && voting.votingOpen(now);
        // Refusal needs the living group itself at stage 4 with no amin assigned.
        return living.stage() == 4 && living.amin == null;
    }
}
