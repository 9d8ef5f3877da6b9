/*
 * Builds a clickable footer card with a header row and an excerpt below it. The header holds a
 * heading, which shows the unread count when it is positive, and can later receive a history
 * button. The excerpt takes the remaining height, and onMeasure cuts its line limit to what fits,
 * hiding it when not even one line fits. A click runs open, and the content description joins the
 * heading and excerpt texts.
 */
package org.dralara.app;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Footer card with the urgent news heading and an excerpt trimmed to the lines that fit. */
final class FooterNewsCard extends LinearLayout {
    final TextView heading;
    final TextView excerpt;
    private final LinearLayout header;

    FooterNewsCard(Context c, String excerptSource, String headline,
                   int unread, Runnable open) {
        super(c);
        setOrientation(VERTICAL); setLayoutDirection(LAYOUT_DIRECTION_RTL);
        setGravity(Gravity.TOP);
        setPadding(dp(12), dp(5), dp(12), dp(5));
        setBackground(OrganizationChrome.plate(c, Color.BLACK, 3));

        header = new LinearLayout(c); header.setGravity(Gravity.CENTER_VERTICAL);
        header.setLayoutDirection(LAYOUT_DIRECTION_RTL);
        addView(header, new LayoutParams(-1, -2));
        heading = new TextView(c);
        // The count appears only when above zero; zero or a negative count shows the plain
        // heading.
        ArabicText.setText(heading, unread > 0 ? "اخبار فوری  •  " + unread + " تازه"
                : "اخبار فوری");
        heading.setTextSize(12); heading.setTextColor(0xFF9EF2BA);
        heading.setTypeface(AppTypography.font(c, true));
        heading.setIncludeFontPadding(false); heading.setSingleLine(true);
        header.addView(heading, new LayoutParams(0, -2, 1));

        excerpt = new TextView(c);
        String text;
        // A blank or null headline shows the placeholder whatever excerptSource holds. The source
        // only prefixes a non-blank headline, and only the source goes through ArabicCatalog.
        if (headline == null || headline.trim().isEmpty()) {
            text = ArabicCatalog.text("هنوز خبر تازه‌ای دریافت نشده است");
        } else if (excerptSource != null && !excerptSource.trim().isEmpty()) {
            text = ArabicCatalog.text(excerptSource) + " — " + headline;
        } else {
            text = headline;
        }
        ArabicText.raw(excerpt, text);
        excerpt.setTextSize(11); PageUrgentNews.style(excerpt);
        // 100 is only a starting cap; onMeasure replaces it.
        excerpt.setIncludeFontPadding(false); excerpt.setMaxLines(100);
        excerpt.setGravity(Gravity.TOP | Gravity.RIGHT); excerpt.setEllipsize(TextUtils.TruncateAt.END);
        // Zero height with weight 1 lets the excerpt take the vertical space left under the
        // header.
        LayoutParams excerptLayout = new LayoutParams(-1, 0, 1);
        excerptLayout.topMargin = dp(3); addView(excerpt, excerptLayout);

        setClickable(true); setFocusable(true);
        // Built from the texts as they are at construction.
        setContentDescription(heading.getText() + "؛ " + excerpt.getText()
                + "؛ برای خواندن متن کامل لمس کنید");
        setOnClickListener(view -> open.run());
    }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        // The space is the measured height minus padding, header and the 3 dp top margin. For
        // example, 100 px minus 10 + 10 padding, a 30 px header and a 6 px margin leaves 44; with
        // 20 px lines the excerpt gets 2 lines. With only 15 px left it is hidden and keeps 1
        // line.
        int available = getMeasuredHeight() - getPaddingTop() - getPaddingBottom()
                - header.getMeasuredHeight() - dp(3);
        // The floor of 1 avoids division by zero.
        int line = Math.max(1, excerpt.getLineHeight());
        int visibility = (available >= line) ? VISIBLE : GONE;
        int lines = Math.max(1, available / line);
        // It re-measures only when visibility or the line limit changed, so an unchanged pass does
        // not measure twice.
        if (excerpt.getVisibility() != visibility || excerpt.getMaxLines() != lines) {
            excerpt.setVisibility(visibility); excerpt.setMaxLines(lines);
            super.onMeasure(widthSpec, heightSpec);
        }
    }

    /**
     * Each call appends another button after the heading.
     */
    void setHistoryAction(Runnable openHistory) {
        header.addView(new NewsHistoryButton(getContext(), openHistory),
                new LayoutParams(-2, dp(32)));
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
