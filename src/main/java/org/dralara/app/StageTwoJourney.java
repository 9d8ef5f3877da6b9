/*
 * Builds the stage-2 journey view on top of StageVerseJourney, passing a StageMap for stage 2 with
 * five requirement messages, the first two empty. Only the group-based constructor computes the
 * member's invitation progress and loads it into the map.
 */
package org.dralara.app;

import android.content.Context;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

final class StageTwoJourney extends StageVerseJourney {
    StageTwoJourney(Context context, Ledger.Group group, String state, Consumer<String> open, IntConsumer explicitCount, Runnable back) {
        super(context, new StageMap(context, 2, new String[]{"", "", "همه اعضا باید دعوت موفق داشته باشند.", "همه اعضا باید نیت کمک خود را مشخص کنند.", "همه اعضا باید نیت کمک خود را مشخص کنند."}, explicitCount));
        stages.setEmbeddedJourney(true);
        // Progress is computed for the member identified by state within the given group.
        InvitationProgress progress = InvitationProgress.forMember(group, state);
        stages.setProgress(progress.ratio(), progress.value(), "دعوت‌های موفق من");
        // The same ratio drives both the progress display and the starting point of the animation.
        stages.prepareAnimation(false, progress.ratio());
    }

    StageTwoJourney(Context context, List<String> members, Map<String, String> pledges, Map<String, String> payments, String state, int paid, int capacity, Consumer<String> open, IntConsumer explicitCount, Runnable back) {
        super(context, new StageMap(context, 2, new String[]{"", "", "همه اعضا باید دعوت موفق داشته باشند.", "همه اعضا باید نیت کمک خود را مشخص کنند.", "همه اعضا باید نیت کمک خود را مشخص کنند."}, explicitCount));
        stages.setEmbeddedJourney(true);
    }
}
