/*
 * Runs a self-contained check suite over ScenarioState and returns a one-line PASS or FAIL summary
 * instead of throwing. For each capacity it resizes a fresh state, walks the six stage presets
 * with an encode/decode round trip after each, and toggles invitation and delegation flags. It
 * then builds a three-member money sample to check cent totals, a forced stage, national statistic
 * overrides and persistence. It ends with inputs that must be rejected. The static counter is
 * reset at the start of each run, so the reported count covers only that run.
 */
package org.dralara.app;

import java.util.List;

import org.json.JSONObject;

final class ScenarioTests {
    /**
     * Number of expect calls made in the current run; it feeds the PASS message.
     */
    private static int checks;

    /**
     * Counts the check before testing it, so a failing check is included in the count.
     */
    private static void expect(boolean ok, String message) {
        checks++;
        if (!ok) {
            throw new AssertionError(message);
        }
    }

    /**
     * The flag stays true only if the work throws IllegalArgumentException. Normal completion
     * clears it and fails the check. Any other exception escapes to run and becomes a FAIL result.
     */
    private static void rejected(Runnable work, String message) {
        boolean rejected = true;
        try {
            work.run();
            rejected = false;
        } catch (IllegalArgumentException expected) {
        }
        expect(rejected, message);
    }

    /**
     * Every Throwable, including AssertionError from expect, is caught below, so callers always
     * receive a string.
     */
    static String run() {
        checks = 0;
        try {
            int[] sizes = {3, 5, 10, 50, 100};
            for (int size : sizes) {
                ScenarioState state = new ScenarioState();
                state.resize(size, size);
                expect(state.members.size() == size && state.own() != null, "exact arbitrary capacity");
                // After each preset, forcedStage must be zero, so the stage shown comes from the
                // member data rather than from an override.
                for (int stage = 1; stage <= 6; stage++) {
                    state.preset(stage);
                    expect(state.forcedStage == 0 && state.stage() == stage, "natural stage preset " + stage);
                    ScenarioState parsed = ScenarioState.decode(state.encode());
                    expect(parsed.stage() == stage && parsed.members.size() == state.members.size(),
                            "round trip stage/capacity");
                }
                // Stage 2 with only the own member invited, then delegated to self, must yield
                // exactly one own assignment. Inviting everyone must clear it again.
                state.preset(2);
                state.own().invited = true;
                state.assignToMe();
                expect(state.ownAssignments() == 1, "delegation creates own obligation");
                state.setAllInvited(true);
                expect(state.successful() == size && state.ownAssignments() == 0,
                        "successful invitations clear assignments");
                state.setAllInvited(false);
                expect(state.successful() == 0, "incomplete invitations reversible");
                List<ScenarioState.Member> members = state.members;
                // Editing through the list alias and through state.members must hit the same last
                // entry, which must survive decode.
                members.get(size - 1).name = "آخرین عضو " + size;
                state.members.get(size - 1).overdue = true;
                state.members.get(size - 1).helper = "member-1";
                ScenarioState edited = ScenarioState.decode(state.encode());
                expect(edited.members.get(size - 1).overdue
                                && edited.members.get(size - 1).name.endsWith(Integer.toString(size)),
                        "last member retained");
                // Shrinking from, say, 100 members back to 3 must still leave an own member.
                state.resize(3, 3);
                expect(state.members.size() == 3 && state.own() != null, "resize retains own identity");
            }

            ScenarioState money = new ScenarioState();
            money.resize(3, 3);
            money.preset(3);
            money.members.get(0).pledgeSet = true;
            money.members.get(0).cents = 101L;
            money.members.get(0).paid = true;
            money.members.get(1).pledgeSet = true;
            money.members.get(1).cents = 0L;
            money.members.get(2).pledgeSet = true;
            money.members.get(2).cents = 999L;
            // Worked totals: 101 + 0 + 999 = 1100 cents pledged, only member 0 is paid so 101. All
            // three answered, two pledged more than zero, and one has paid.
            expect(money.total() == 1100L && money.paidTotal() == 101L
                            && money.responses() == 3 && money.donors() == 2 && money.received() == 1,
                    "exact cents, zero pledge and paid totals");
            // Forcing stage 6 changes stage() while derivedStage() still reports 4, as computed
            // from the data.
            money.forcedStage = 6;
            expect(money.stage() == 6 && money.derivedStage() == 4, "forced preview independent of completion");

            money.automaticStats = false;
            money.nationalGroups = 17L;
            money.nationalMembers = 1_000_000L;
            money.nationalActual = 123_456L;
            money.nationalPotential = 654_321L;
            expect(money.displayedGroups() == 17L && money.displayedMembers() == 1_000_000L
                            && money.displayedActual() == 123_456L && money.displayedPotential() == 654_321L,
                    "national statistics overrides");
            // Converting to a string and parsing again checks that the encoded form survives plain
            // JSON text.
            ScenarioState restored = ScenarioState.decode(new JSONObject(money.encode().toString()));
            expect(restored.forcedStage == 6 && restored.total() == 1100L
                            && restored.nationalMembers == 1_000_000L,
                    "persistent sample reconstruction");
            // These bounds must be refused: capacity 0 or 101, more than the capacity, no own
            // member, negative money, and money above its cap.
            rejected(() -> money.resize(0, 1), "zero capacity rejected");
            rejected(() -> money.resize(101, 1), "oversized capacity rejected");
            rejected(() -> money.resize(3, 4), "over capacity rejected");
            rejected(() -> money.resize(3, 0), "no own member rejected");
            rejected(() -> ScenarioState.bounded(-1L, 100L), "negative money rejected");
            rejected(() -> ScenarioState.bounded(101L, 100L), "money maximum enforced");
            return "PASS: " + checks + " isolated studio checks; capacities 3/5/10/50/100, "
                    + "all six stages, fill/reset, own and delegated invitations, expiry, exact "
                    + "dollar cents, sample persistence and bounds.";
        } catch (Throwable failure) {
            // Only the exception's simple class name and message are reported, not the stack.
            return "FAIL: " + failure.getClass().getSimpleName() + ": " + failure.getMessage();
        }
    }
}
