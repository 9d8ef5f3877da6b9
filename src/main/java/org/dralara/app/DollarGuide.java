/*
 * Builds an explanatory panel and a tappable button that opens it. button() returns a styled
 * TextView in one of two variants, and a tap calls open(). open() shows the panel only when the
 * context is an Activity, building a fresh card through panel() each time. panel() fills a
 * MissionCard with a title and the fixed BODY text through the MissionFlowUi helpers, using the
 * same accent color as the buttons.
 */
package org.dralara.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

final class DollarGuide {
    static final String SOURCE = "https://www.federalreserve.gov"
            + "/econres/notes/feds-notes/the-international-role-of-the-u-s-dollar-2025-edition-20250718.html";
    static final String BODY = "\u062f\u0644\u0627\u0631 \u062f\u0631 \u0645\u0628\u0627\u062f\u0644\u0627\u062a \u0628\u06cc\u0646\u200c\u0627\u0644\u0645\u0644\u0644\u06cc \u06a9\u0627\u0631\u0628\u0631\u062f \u06af\u0633\u062a\u0631\u062f\u0647\u200c\u0627\u06cc \u062f\u0627\u0631\u062f. "
            + "\u062f\u0631 \u0627\u06cc\u0646 \u0628\u0631\u0646\u0627\u0645\u0647 \u0627\u0632 \u0622\u0646 \u0628\u0647\u200c\u0639\u0646\u0648\u0627\u0646 \u06cc\u06a9 \u0648\u0627\u062d\u062f \u0645\u0634\u062a\u0631\u06a9 \u0627\u0633\u062a\u0641\u0627\u062f\u0647 \u0645\u06cc\u200c\u06a9\u0646\u06cc\u0645 \u062a\u0627 \u0646\u06cc\u062a\u200c\u0647\u0627\u06cc \u067e\u0634\u062a\u06cc\u0628\u0627\u0646\u06cc \u0628\u0627 \u0647\u0645 \u062c\u0645\u0639 \u0648 "
            + "\u0628\u0631\u0627\u06cc \u0645\u062e\u0627\u0637\u0628\u0627\u0646 \u0645\u062e\u062a\u0644\u0641 \u0642\u0627\u0628\u0644 \u0641\u0647\u0645 \u0634\u0648\u0646\u062f." + "\n\n"
            + "\u0639\u062f\u062f \u062b\u0628\u062a\u200c\u0634\u062f\u0647 \u0641\u0642\u0637 \u0646\u06cc\u062a \u0647\u0645\u0631\u0627\u0647\u06cc \u0634\u0645\u0627\u0633\u062a\u061b \u067e\u0648\u0644 \u062f\u0631\u06cc\u0627\u0641\u062a \u0646\u0645\u06cc\u200c\u0634\u0648\u062f \u0648 \u062e\u0631\u06cc\u062f \u0627\u0633\u06a9\u0646\u0627\u0633\u060c "
            + "\u0634\u0631\u0637 \u0639\u0636\u0648\u06cc\u062a \u06cc\u0627 \u062b\u0628\u062a \u0646\u06cc\u062a \u0646\u06cc\u0633\u062a." + "\n\n"
            + "\u0627\u06af\u0631 \u0628\u0627 \u062a\u0635\u0645\u06cc\u0645 \u062e\u0648\u062f\u062a\u0627\u0646 \u0628\u0631\u0627\u06cc \u067e\u0634\u062a\u06cc\u0628\u0627\u0646\u06cc \u0627\u0633\u06a9\u0646\u0627\u0633 \u062f\u0644\u0627\u0631 \u062a\u0647\u06cc\u0647 \u06a9\u0631\u062f\u06cc\u062f\u060c \u0622\u0646 \u0631\u0627 \u0646\u0632\u062f \u062e\u0648\u062f\u062a\u0627\u0646 "
            + "\u0646\u06af\u0647 \u062f\u0627\u0631\u06cc\u062f. \u062f\u0631 \u0627\u06cc\u0646 \u0645\u0631\u062d\u0644\u0647 \u0642\u0631\u0627\u0631 \u0646\u06cc\u0633\u062a \u067e\u0648\u0644\u06cc \u0628\u0647 \u0628\u0631\u0646\u0627\u0645\u0647 \u06cc\u0627 \u0641\u0631\u062f \u062f\u06cc\u06af\u0631\u06cc \u062a\u062d\u0648\u06cc\u0644 \u0628\u062f\u0647\u06cc\u062f\u061b \u0627\u0633\u062a\u0641\u0627\u062f\u0647\u0654 \u0627\u062d\u062a\u0645\u0627\u0644\u06cc\u0650 "
            + "\u0628\u0639\u062f\u06cc \u0627\u0632 \u0622\u0646 \u062f\u0631 \u0627\u062e\u062a\u06cc\u0627\u0631 \u062e\u0648\u062f\u062a\u0627\u0646 \u0627\u0633\u062a." + "\n\n"
            + "\u06a9\u0627\u0631\u0628\u0631\u062f \u0628\u06cc\u0646\u200c\u0627\u0644\u0645\u0644\u0644\u06cc \u062f\u0644\u0627\u0631 \u0628\u0647 \u0645\u0639\u0646\u06cc \u067e\u0630\u06cc\u0631\u0641\u062a\u0647\u200c\u0634\u062f\u0646 \u0622\u0646 \u062f\u0631 \u0647\u0645\u0647\u0654 \u06a9\u0634\u0648\u0631\u0647\u0627 \u0648 \u0641\u0631\u0648\u0634\u06af\u0627\u0647\u200c\u0647\u0627 \u0646\u06cc\u0633\u062a\u061b "
            + "\u0627\u0645\u06a9\u0627\u0646 \u062a\u0628\u062f\u06cc\u0644 \u06cc\u0627 \u062e\u0631\u062c\u200c\u06a9\u0631\u062f\u0646 \u0622\u0646 \u0628\u0647 \u0645\u062d\u0644 \u0648 \u0634\u0631\u0627\u06cc\u0637 \u0628\u0633\u062a\u06af\u06cc \u062f\u0627\u0631\u062f.";

    /**
     * Each call builds a new card. setup applies the accent color first, then the title is added
     * at 20 and bold before the body at 14 and not bold, so changing the order of these calls
     * changes the layout order.
     */
    static MissionCard panel(Context context) {
        MissionCard card = new MissionCard(context, true);
        // The tag shares the why-dollar prefix with the two button tags set below, while staying
        // distinct from both.
        card.setTag("why-dollar-panel");
        MissionFlowUi.setup(card, 0xff79c8ff);
        MissionFlowUi.text(card, "چرا دلار؟", 20, true, 0xff79c8ff);
        MissionFlowUi.text(card, BODY, 14, false, 0xffddeff0);
        return card;
    }

    /**
     * Only an Activity is passed on to MissionFlowUi.show. For any other Context, such as an
     * application context, a tap does nothing, and no card is built because panel() runs only
     * inside the branch.
     */
    static void open(Context context) {
        if (context instanceof Activity) MissionFlowUi.show((Activity) context, panel(context));
    }

    /**
     * isAmount selects the variant. True gives a compact "!" badge with 16 rounded corners. False
     * gives a labeled chip at 13sp with 5 rounded corners. Both variants share colors, font,
     * content description and tap behavior.
     */
    static TextView button(Context context, boolean isAmount) {
        TextView view = new TextView(context);
        ArabicText.setText(view, isAmount ? "!" : ("چرا دلار؟  ⓘ"));
        view.setTextColor(0xff79c8ff);
        view.setTextSize(isAmount ? 17 : 13);
        if (isAmount) {
            // Drop the font padding so autosizing works within the row height.
            view.setIncludeFontPadding(false);
            view.setPadding(0, 0, 0, 0);
            // Keep the amount on one line and shrink it to fit the width.
            view.setSingleLine(true);
            // Autosizing tries every whole size from 8 to 17 sp in steps of 1. Its upper bound
            // matches the setTextSize(17) above, so a wide enough row keeps the full size, and a
            // narrow row shrinks the badge to as little as 8sp.
            view.setAutoSizeTextTypeUniformWithConfiguration(8, 17, 1,
                    TypedValue.COMPLEX_UNIT_SP);
        }
        view.setGravity(Gravity.CENTER);
        view.setTypeface(AppTypography.font(context, true));
        view.setContentDescription(ArabicText.text("\u0686\u0631\u0627 \u0645\u0628\u0644\u063a\u200c\u0647\u0627 \u0628\u0647 \u062f\u0644\u0627\u0631 \u0647\u0633\u062a\u0646\u062f\u061f \u062a\u0648\u0636\u06cc\u062d \u0628\u06cc\u0634\u062a\u0631"));
        // Each variant gets its own tag, so the two kinds of button stay distinguishable from each
        // other and from the panel.
        view.setTag(isAmount ? "why-dollar-total" : "why-dollar-input");
        // The listener captures the context passed to button(), not the clicked view's, so whether
        // the panel appears depends on that context being an Activity.
        view.setOnClickListener(button -> open(context));
        // setOnClickListener already makes the view clickable. Setting focusable as well lets
        // keyboard and accessibility focus reach the button.
        view.setFocusable(true);
        view.setClickable(true);
        // Each button gets its own GradientDrawable with a dark fill and a 1-unit outline. The
        // stroke width and corner radius both pass through MissionGuideChrome.dp, and isAmount
        // picks 16 or 5 for the corners.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(0xff10222b);
        drawable.setStroke(MissionGuideChrome.dp(context, 1), 0xff5386a0);
        drawable.setCornerRadius(MissionGuideChrome.dp(context, isAmount ? 16 : 5));
        view.setBackground(drawable);
        return view;
    }
}
