/*
 * Enrolls the local ledger identity in individual participation, but only after several gates
 * pass. Each refusal throws an IOException. It returns false when the identity is already a
 * participant and true after a fresh join.
 */
package org.dralara.app;

import android.content.Context;

import java.io.IOException;

final class AutomaticParticipation222 {
    private AutomaticParticipation222() {
    }

    static boolean join(Context context, Ledger ledger) throws Exception {
        // Preview contexts, scenario ledgers and contexts that InvitationAssignments does not
        // accept as real are all refused.
        if (!InvitationAssignments.realContext(context, ledger) ||
                ledger.context instanceof Ledger.LegacyPreviewContext || ledger instanceof ScenarioLedger)
            throw new IOException("\u067e\u06cc\u0634\u200c\u0646\u0645\u0627\u06cc\u0634\u060c \u0639\u0636\u0648\u06cc\u062a \u0648\u0627\u0642\u0639\u06cc \u0627\u06cc\u062c\u0627\u062f \u0646\u0645\u06cc\u200c\u06a9\u0646\u062f.");
        // A non-empty pending invitation in either preference file blocks automatic joining,
        // because that invitation is expected to record the membership instead.
        if (!context.getSharedPreferences("short-invitation-entry", Context.MODE_PRIVATE)
                .getString("pending", "").isEmpty() ||
                !context.getSharedPreferences("pending-install-invitation", Context.MODE_PRIVATE)
                        .getString("pending", "").isEmpty())
            throw new IOException("\u062f\u0639\u0648\u062a \u0634\u0645\u0627 \u062f\u0631 \u0627\u0646\u062a\u0638\u0627\u0631 \u0628\u0631\u0631\u0633\u06cc \u0627\u0633\u062a\u061b \u0647\u0645\u0631\u0627\u0647\u06cc \u0627\u0632 \u0647\u0645\u0627\u0646 \u062f\u0639\u0648\u062a \u062b\u0628\u062a \u0645\u06cc\u200c\u0634\u0648\u062f.");
        IndividualProtocol.Projection projection = IndividualParticipation.projection(context);
        // An identity listed as retired in the current projection cannot rejoin here.
        if (projection.retired.contains(ledger.me))
            throw new IOException("\u0634\u0646\u0627\u0633\u0647\u0654 \u0642\u0628\u0644\u06cc \u0627\u06cc\u0646 \u0646\u0635\u0628 \u06a9\u0646\u0627\u0631 \u06af\u0630\u0627\u0634\u062a\u0647 \u0634\u062f\u0647 \u0627\u0633\u062a\u061b \u0628\u0631\u0627\u06cc \u0634\u0631\u0648\u0639 \u062a\u0627\u0632\u0647 \u0628\u0627\u06cc\u062f \u062f\u0627\u062f\u0647\u0654 \u0647\u0645\u0627\u0646 \u0646\u0635\u0628 \u0628\u0627\u0632\u0646\u0634\u0627\u0646\u06cc \u0634\u0648\u062f.");
        if (projection.people.containsKey(ledger.me)) return false;
        IndividualParticipation.join(context, ledger, null);
        return true;
    }

    /**
     * A pure predicate, true only for started, not retired, not a participant and invitation
     * ready. For example, (true, false, false, true) gives true, and flipping any single argument
     * gives false.
     */
    static boolean eligible(boolean started, boolean retired, boolean participant,
                            boolean invitationReady) {
        return started && !retired && !participant && invitationReady;
    }
}
