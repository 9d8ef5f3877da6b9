/*
 * Replays voting event sequences through Replay and checks the group state derived from them;
 * check throws an AssertionError carrying its message on the first failure. run covers these
 * scenarios in order: full ballots of 10, 50 and 100 members, silence at the deadline counted as
 * abstentions, a tie runoff, a ballot with no votes, legacy migration, and completed legacy
 * history.
 */
package org.dralara.app;

import org.dralara.app.LedgerWorkflowTests.Replay;

import java.util.Arrays;
import java.util.LinkedHashSet;

final class VotingTests {
  static void check(boolean ok, String message) {
    if (!ok) throw new AssertionError(message);
  }

  /**
   * Marks the first recorded event as voting version 2 before members arrive, then has every
   * member pledge zero cents; the first check in run expects this to leave a version-2 ballot open
   * at stage 4.
   */
  static Replay ballot(int members) throws Exception {
    Replay replay = new Replay(members);
    replay.events.get(0).getJSONObject("data").put("votingVersion", 2);
    replay.arrivals(0);
    for (String id : replay.members) replay.event("pledge", id, 0, Ledger.obj("cents", 0));
    return replay;
  }

  /**
   * Voter and candidate are indexes into replay.members, and round is the ballot number.
   */
  static void vote(Replay replay, int voter, int candidate, int round) throws Exception {
    replay.event("vote", replay.members[voter], 0,
        Ledger.obj("candidate", replay.members[candidate], "ballot", round));
  }

  static void close(Replay replay, int closer, int round) throws Exception {
    replay.event("closeVoting", replay.members[closer], 0, Ledger.obj("ballot", round));
  }

  static void run() throws Exception {
    // Initial ballot: exact numbered candidates, immutable first vote, early full winner.
    for (int members : new int[] {10, 50, 100}) {
      Replay replay = ballot(members);
      Ledger.Group group = replay.state();
      check(group.stage() == 4 && group.votingV2 &&
          group.votingStarted == replay.clock &&
          group.votingCandidates.size() == members,
          "Final financial response starts a full numbered ballot");
      // 86400000 ms is 24 hours.
      check(group.votingDeadline() - group.votingStarted == 86400000L,
          "Voting deadline is exactly 24 hours");
      // Candidate numbers are 1-based: member 0 is number 1.
      for (int ordinal = 0; ordinal < members; ordinal++) {
        check(replay.members[ordinal].equals(group.candidateAtNumber(ordinal + 1)) &&
            group.candidateNumber(replay.members[ordinal]) == ordinal + 1,
            "Every candidate keeps the actual member number");
      }
      check(group.candidateAtNumber(0) == null &&
          group.candidateAtNumber(members + 1) == null &&
          group.candidateNumber("outsider") == 0, "Invalid candidate numbers are absent");
      // This close comes before the deadline with no votes, so it must not pick a winner or open a
      // new round.
      close(replay, 0, 0);
      check(replay.state().amin == null && replay.state().ballotRound == 0,
          "Cannot close an incomplete ballot before deadline");
      replay.event("vote", Ledger.hash("outsider"), 0,
          Ledger.obj("candidate", replay.members[1], "ballot", 0));
      replay.event("vote", replay.members[0], 0,
          Ledger.obj("candidate", Ledger.hash("outsider"), "ballot", 0));
      check(replay.state().votes.isEmpty(), "Outsider voters and unknown candidates are rejected");
      // Member 0 votes for 1, then 2, then 1 again; only the first vote may remain.
      vote(replay, 0, 1, 0); vote(replay, 0, 2, 0); vote(replay, 0, 1, 0);
      check(replay.state().votes.size() == 1 &&
          replay.members[1].equals(replay.state().votes.get(replay.members[0])),
          "A member's first vote cannot be replaced or doubled");
      // Members 1 to members-3 choose candidate 1 and the last two choose candidate 2; with member
      // 0's vote, candidate 1 gets members-2, which is 8 of 10.
      for (int ordinal = 1; ordinal < members; ordinal++)
        vote(replay, ordinal, ordinal < members - 2 ? 1 : 2, 0);
      Ledger.Group full = replay.state();
      check(full.votingReadyToClose(replay.clock) &&
          full.voteTally().get(replay.members[1]) == members - 2,
          "All members permit early closure and tally includes actual selections");
      replay.event("closeVoting", Ledger.hash("outsider"), 0, Ledger.obj("ballot", 0));
      check(replay.state().amin == null, "Nonmember cannot publish closure");
      // The closer is the last member, showing that any member may settle the ballot.
      close(replay, members - 1, 0);
      Ledger.Group closed = replay.state();
      check(closed.votingClosed && replay.members[1].equals(closed.amin) &&
          closed.abstentionCount() == 0, "Highest actual tally wins, any member may settle, and no abstentions with full participation");
      vote(replay, 0, 2, 0); close(replay, 0, 0);
      check(replay.members[1].equals(replay.state().amin) && replay.state().votes.size() == members,
          "Closed voting cannot be changed by a vote or duplicate close");
    }

    // Silence after the universal deadline becomes explicit abstentions.
    Replay silent = ballot(10);
    vote(silent, 0, 4, 0); vote(silent, 1, 4, 0); vote(silent, 2, 5, 0);
    // The clock moves to one millisecond before the deadline; the check after it expects member
    // 3's vote to be rejected, leaving three votes.
    silent.clock = silent.state().votingDeadline() - 1;
    vote(silent, 3, 5, 0);
    check(silent.state().votes.size() == 3, "A vote stamped exactly at the deadline is rejected");
    // Three votes and seven silent members: candidate 4 has 2 votes against 1, with 7 abstentions.
    close(silent, 7, 0);
    Ledger.Group silentClosed = silent.state();
    check(silentClosed.votingClosed && silentClosed.abstentionCount() == 7 &&
        silent.members[4].equals(silentClosed.amin), "Missing votes abstain after 24 hours and unique highest candidate wins");

    // Exact tie opens one predeclared runoff of top candidates only.
    Replay tie = ballot(10);
    // Members 0 to 4 choose candidate 2 and members 5 to 9 choose candidate 7, a 5 to 5 tie.
    for (int i = 0; i < 10; i++) vote(tie, i, i < 5 ? 2 : 7, 0);
    close(tie, 3, 0);
    Ledger.Group runoff = tie.state();
    check(runoff.amin == null && runoff.ballotRound == 1 && runoff.votes.isEmpty() &&
        runoff.votingCandidates.equals(new LinkedHashSet<>(
        Arrays.asList(tie.members[2], tie.members[7]))) &&
        runoff.votingStarted == tie.clock, "Tie opens a fresh 24-hour vote only among top tied candidates");
    // Candidate 1 is not a finalist, and the second vote names the stale round 0.
    vote(tie, 0, 1, 1); vote(tie, 0, 2, 0);
    check(tie.state().votes.isEmpty(), "Nonfinalist and stale ballot votes are rejected");
    // Six votes for candidate 7 and four for candidate 2 in round 1.
    for (int i = 0; i < 10; i++) vote(tie, i, i < 6 ? 7 : 2, 1);
    close(tie, 9, 0);
    check(tie.state().amin == null, "Old-round close cannot settle runoff");
    close(tie, 9, 1);
    check(tie.members[7].equals(tie.state().amin) && tie.state().ballotRound == 1,
        "Every member may vote again once in runoff and highest tally wins");

    // A ballot without any votes reopens for all candidates instead of picking a winner.
    Replay unanimous = ballot(50);
    // At the deadline with no votes at all, the close must reopen the ballot with all 50
    // candidates.
    unanimous.clock = unanimous.state().votingDeadline();
    close(unanimous, 0, 0);
    Ledger.Group unresolved = unanimous.state();
    check(unresolved.amin == null && unresolved.ballotRound == 1 &&
        unresolved.votingCandidates.size() == 50 &&
        unresolved.abstentionCount() == 50 &&
        unresolved.votingDeadline() == unanimous.clock + 86400000L,
        "No votes produce no arbitrary amin; all candidates enter a fresh ballot with a fresh deadline");

    // Legacy groups can migrate after every member consents, but stop arbitrary selection.
    Replay migration = new Replay(10);
    migration.arrivals(0);
    for (String id : migration.members) migration.event("pledge", id, 0, Ledger.obj("cents", 0));
    migration.event("startVoting", Ledger.hash("outsider"), 0, Ledger.obj());
    check(!migration.state().votingV2, "Outsider cannot migrate an unfinished legacy round");
    for (String id : migration.members) migration.event("lotteryConsent", id, 0, Ledger.obj());
    migration.event("startVoting", migration.members[5], 0, Ledger.obj());
    long migrationStart = migration.state().votingStarted;
    // The legacy draw names member 0, but amin must stay null and the repeated start must keep the
    // original start time.
    migration.event("draw", migration.members[0], 0, Ledger.obj("amin", migration.members[0]));
    migration.event("startVoting", migration.members[0], 0, Ledger.obj());
    check(migration.state().votingV2 && migration.state().votingStarted == migrationStart &&
        migration.state().amin == null,
        "Member migration is signed, old arbitrary draw is disabled, and repeated starts cannot extend deadline");
    // Every member chooses candidate 8, so it must win after migration.
    for (int i = 0; i < 10; i++) vote(migration, i, 8, 0);
    close(migration, 4, 0);
    check(migration.members[8].equals(migration.state().amin),
        "Migrated group selects highest actual vote");

    // Completed pre-V2 history remains readable without re-running a winner.
    Replay historic = new Replay(10);
    // The check expects a completed history at stage 6 with member 1 as amin.
    historic.completed(0);
    check(historic.state().stage() == 6 && historic.members[1].equals(historic.state().amin),
        "Already completed legacy charity history stays readable");
  }
}
