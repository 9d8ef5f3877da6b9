/*
 * Builds mission dialogs and prepares MissionCard instances. show wraps the caller's content in a
 * height-capped scroll view, appends a closing action button and styles the dialog window.
 */
package org.dralara.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class MissionFlowUi {
    static final int BLUE = 0xff79c8ff;
    static final int GREEN = 0xff7fe7b5;
    static final int TEXT = 0xffddeff0;

    static TextView text(LinearLayout parent, String value, int size,
                         boolean bold, int color) {
        TextView view = MissionGuideChrome.text(parent, value, size, bold, color);
        view.setGravity(Gravity.CENTER);
        return view;
    }

    static AlertDialog show(Activity activity, LinearLayout content) {
        return show(activity, content, "بستن");
    }

    static AlertDialog show(Activity activity, LinearLayout content, String action) {
        AlertDialog dialog = new AlertDialog.Builder(activity).create();
        // The button is appended to the end of content and dismisses the dialog; its animation is
        // switched off.
        GroupMissionButton close = MissionGuideChrome.action(content, action,
                BLUE, dialog::dismiss);
        close.setMotionEnabled(false);
        ScrollView scroller = new ScrollView(activity) {
            @Override
            protected void onMeasure(int widthSpec, int heightSpec) {
                // Height is capped at 80% of the screen so long content scrolls: a 2000 px screen
                // allows at most 1600 px.
                super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(
                        (int) (getResources().getDisplayMetrics().heightPixels * .8f),
                        MeasureSpec.AT_MOST));
            }
        };
        scroller.setFillViewport(false);
        scroller.addView(content, new FrameLayout.LayoutParams(-1, -2));
        CommunityTheme.follow(content);
        dialog.setView(scroller, 0, 0, 0, 0);
        dialog.show();
        Window window = dialog.getWindow();
        // Window changes follow show(). The background is transparent so only the content's own
        // backgrounds show, and the width is 94% of the screen: 1080 px gives 1015 px.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setDimAmount(.72f);
        window.setLayout((int) (activity.getResources().getDisplayMetrics()
                .widthPixels * .94f), -2);
        UiTextWindows.attach(activity, window);
        AppTypography.apply(content);
        return dialog;
    }

    static void setup(MissionCard card, int accent) {
        Context context = card.getContext();
        card.setMissionAccent(accent);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        int side = MissionGuideChrome.dp(context, 14);
        int top = MissionGuideChrome.dp(context, 4);
        int bottom = MissionGuideChrome.dp(context, 12);
        // On a decorated card, MissionCard.setPadding adds 43dp to the 4dp top given here, so
        // content starts 47dp down, below the tab.
        card.setPadding(side, top, side, bottom);
    }
}
