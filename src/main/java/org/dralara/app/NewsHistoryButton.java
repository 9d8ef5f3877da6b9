/*
 * A small rounded button that runs the given opener when tapped. Its text, colours, padding and
 * ripple background are all set in the constructor, so callers only add it to a layout.
 */
package org.dralara.app;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/** Small header button that opens the news history. */
final class NewsHistoryButton extends TextView {
    NewsHistoryButton(Context context, Runnable opener) {
        super(context);
        ArabicText.setText(this, "سابقهٔ اخبار");
        setTextSize(11); setTextColor(0xff8ad7c8);
        setTypeface(AppTypography.font(context, true));
        setTextDirection(View.TEXT_DIRECTION_RTL); setGravity(Gravity.CENTER);
        setIncludeFontPadding(false); setSingleLine(true);
        // dp is the display density rounded to a whole number, so a density of 1.5 gives 2 and the
        // side padding becomes 20 px. The corner radius and stroke width scale the same way.
        int dp = Math.round(getResources().getDisplayMetrics().density);
        setPadding(10 * dp, 0, 10 * dp, 0);
        GradientDrawable plate = new GradientDrawable();
        plate.setColor(0xff1d3f3b); plate.setCornerRadius(14 * dp); plate.setStroke(dp, 0x668ad7c8);
        setBackground(new RippleDrawable(ColorStateList.valueOf(0x338ad7c8), plate, null));
        setContentDescription(ArabicText.text("سابقهٔ اخبار؛ برای دیدن همهٔ اخبار بزنید"));
        setClickable(true); setFocusable(true);
        // A null opener leaves the button clickable and focusable, but a tap then does nothing.
        setOnClickListener(view -> { if (opener != null) opener.run(); });
    }
}
