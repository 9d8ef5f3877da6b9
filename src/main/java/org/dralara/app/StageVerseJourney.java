/*
 * Lays out a vertical view with a StageMap on top and a 56 dp verse panel below it. The map gets
 * zero height with weight 1, so it fills whatever height the panel leaves. The whole view keeps a
 * 310 dp minimum height.
 */
package org.dralara.app;

import android.content.Context;
import android.widget.LinearLayout;

class StageVerseJourney extends LinearLayout {
    static final int MEMBER_TOP_DP = 254;
    static final int MIN_HERO_DP = 310;

    final QuranVersePanel memberPanel;
    final StageMap stages;

    StageVerseJourney(Context context, StageMap map) {
        super(context);
        setOrientation(VERTICAL);
        setMinimumHeight(dp(MIN_HERO_DP));
        stages = map;

        // The map takes the height above the 56 dp scripture band at the bottom.
        addView(map, new LayoutParams(
                LayoutParams.MATCH_PARENT,
                0, 1f));

        // The panel is built from the map's stage, so the map must be passed in first.
        memberPanel = new QuranVersePanel(context, map.stage);
        addView(memberPanel, new LayoutParams(
                LayoutParams.MATCH_PARENT,
                dp(56)));
    }

    /**
     * Converts dp to pixels with the screen density, rounded; at density 2.0, 56 dp becomes 112
     * px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
