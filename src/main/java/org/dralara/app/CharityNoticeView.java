/*
 * Builds a right-to-left card that shows one charity notice: a header row with a drawn emblem, the
 * title and a "new" badge, then a body preview and a "see full text" hint. setNotice is where
 * text, visibility, clickability and the spoken description are rewritten, and setUnread reuses it
 * with the stored title and body. setCompact and setExpanded retune sizes and margins. In expanded
 * mode the body takes the leftover height, and onMeasure trims its line count to the lines that
 * fully fit. Both sizing methods find the emblem as the header's child 0, so it must stay the
 * header's first child.
 */
package org.dralara.app;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.Layout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

final class CharityNoticeView extends LinearLayout {
    /**
     * INK colours live text, MUTED the placeholder body, and ACCENT the badge and open hint.
     */
    private static final int INK = 0xffe4f0ed, MUTED = 0xffacc4c6, ACCENT = 0xff8ad7c8;
    private final GradientDrawable plate;
    private final LinearLayout header;
    private final TextView heading, unreadBadge, body, openHint;
    /**
     * An empty fullBody is the "no notice yet" state: the hint and badge are hidden and clicks are
     * ignored.
     */
    private String fullTitle = "اطلاعات فوری", fullBody = "";
    private boolean unread, compact, expanded;

    /**
     * opener is run on click only when a non-blank body is shown, and it may be null.
     */
    CharityNoticeView(Context context, Runnable opener) {
        super(context); setOrientation(VERTICAL); setLayoutDirection(LAYOUT_DIRECTION_RTL);
        setGravity(Gravity.TOP);
        setFocusable(true); setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        plate = new CommandPanel(context, 0xb80f241b);
        setBackground(new RippleDrawable(ColorStateList.valueOf(0x240b9992), plate, null));
        header = new LinearLayout(context); header.setOrientation(HORIZONTAL);
        header.setLayoutDirection(LAYOUT_DIRECTION_RTL); header.setGravity(Gravity.CENTER_VERTICAL);
        addView(header, new LayoutParams(-1, -2));
        NoticeEmblem emblem = new NoticeEmblem(context);
        LayoutParams emblemParams = new LayoutParams(dp(34), dp(34));
        // The emblem is added before anything else, which is what lets setCompact and setExpanded
        // fetch it with header.getChildAt(0).
        emblemParams.setMarginEnd(dp(9)); header.addView(emblem, emblemParams);
        heading = label(16, INK, true); heading.setMaxLines(2);
        heading.setEllipsize(TextUtils.TruncateAt.END); header.addView(heading, new LayoutParams(0, -2, 1f));
        unreadBadge = label(10, ACCENT, true); ArabicText.setText(unreadBadge, "جدید");
        unreadBadge.setGravity(Gravity.CENTER); unreadBadge.setPadding(dp(8), dp(3), dp(8), dp(3));
        GradientDrawable badge = new GradientDrawable(); badge.setColor(0xff28534f); badge.setCornerRadius(dp(12));
        unreadBadge.setBackground(badge);
        LayoutParams badgeParams = new LayoutParams(-2, -2); badgeParams.setMarginStart(dp(7));
        header.addView(unreadBadge, badgeParams);
        body = label(15, INK, false); body.setLineSpacing(dp(3), 1f);
        body.setEllipsize(TextUtils.TruncateAt.END); LayoutParams bodyParams = new LayoutParams(-1, -2);
        bodyParams.topMargin = dp(10); addView(body, bodyParams);
        openHint = label(11, ACCENT, true); ArabicText.setText(openHint, "مشاهدهٔ متن کامل  ←"); openHint.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        LayoutParams ctaParams = new LayoutParams(-1, -2); ctaParams.topMargin = dp(8);
        addView(openHint, ctaParams);
        // This guard repeats setClickable(hasBody), so a click that arrives anyway still cannot
        // open an empty notice.
        setOnClickListener(v -> { if (!fullBody.trim().isEmpty() && opener != null) opener.run(); });
        // Applies the regular sizes first, then shows the placeholder body with the badge and hint
        // hidden.
        setCompact(false); setNotice(fullTitle, "", false);
    }

    private TextView label(int sp, int color, boolean semibold) {
        TextView text = new TextView(getContext());
        text.setTypeface(AppTypography.font(getContext(), semibold));
        text.setTextSize(sp); text.setTextColor(color); text.setTextDirection(View.TEXT_DIRECTION_RTL);
        text.setGravity(Gravity.TOP | Gravity.RIGHT); text.setIncludeFontPadding(false);
        // Child labels stay silent for accessibility because the card's own content description
        // reads out the title and the full body.
        text.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        return text;
    }

    /**
     * Converts dp to pixels rounded to the nearest pixel, for example 16 dp at density 2.75 gives
     * 44 px.
     */
    private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    void setNotice(String title, String noticeBody, boolean fresh) {
        // A null or blank title falls back to the default heading, and titles are trimmed, but the
        // body is stored exactly as given.
        fullTitle = title == null || title.trim().isEmpty() ? "اطلاعات فوری" : title.trim();
        fullBody = noticeBody == null ? "" : noticeBody; unread = fresh;
        boolean hasBody = !fullBody.trim().isEmpty();
        ArabicText.setText(heading, fullTitle);
        String preview = fullBody;
        // The count is in code points so a surrogate pair is never split. A 1200-code-point body
        // shows its first 1000 plus an ellipsis, while the content description keeps the whole
        // body.
        int len = fullBody.codePointCount(0, fullBody.length());
        if (len > 1000) preview = fullBody.substring(0, fullBody.offsetByCodePoints(0, 1000)) + "…";
        ArabicText.raw(body, hasBody ? preview : "پیام خیریه در این بخش نمایش داده می‌شود.");
        body.setTextColor(hasBody ? INK : MUTED);
        // The badge needs both a body and the fresh flag, so an unread placeholder never shows it.
        unreadBadge.setVisibility(hasBody && unread ? VISIBLE : GONE); openHint.setVisibility(hasBody ? VISIBLE : GONE);
        setClickable(hasBody);
        setContentDescription(fullTitle + "؛ " + (hasBody ? (unread ? "پیام تازه؛ " : "") + fullBody + "؛ برای خواندن متن کامل بزنید" : "هنوز اطلاعیه‌ای دریافت نشده است"));
    }

    /** Adds a history button to the header row. */
    void setHistoryAction(Runnable opener) {
        // Each call appends another button after the badge. Nothing removes earlier ones, so
        // repeated calls add duplicates.
        NewsHistoryButton button = new NewsHistoryButton(getContext(), opener);
        header.addView(button, new LayoutParams(-2, dp(36)));
    }

    void setPageNewsStyle() {
        body.setTag(UiTextWindows.SKIP);
        PageUrgentNews.style(body);
    }

    /**
     * Re-runs setNotice with the stored title and body, so visibility and the description stay
     * consistent with the new flag.
     */
    void setUnread(boolean fresh) { setNotice(fullTitle, fullBody, fresh); }

    /**
     * Switches between two sets of sizes, for example 10 dp or 16 dp padding and 2 or 4 body
     * lines.
     */
    void setCompact(boolean value) {
        compact = value;
        int padding = dp(compact ? 10 : 16); setPadding(padding, padding, padding, padding);
        heading.setTextSize(compact ? 15f : 16f); body.setTextSize(compact ? 13f : 15f);
        body.setLineSpacing(dp(compact ? 1 : 3), 1f); body.setMaxLines(compact ? 2 : 4); openHint.setTextSize(compact ? 10f : 11f);
        LayoutParams emblemParams = (LayoutParams) header.getChildAt(0).getLayoutParams();
        emblemParams.width = emblemParams.height = dp(compact ? 28 : 34); header.getChildAt(0).setLayoutParams(emblemParams);
        LayoutParams bodyParams = (LayoutParams) body.getLayoutParams();
        bodyParams.topMargin = dp(compact ? 5 : 10); body.setLayoutParams(bodyParams);
        LayoutParams cta = (LayoutParams) openHint.getLayoutParams(); cta.topMargin = dp(compact ? 4 : 8);
        openHint.setLayoutParams(cta); setMinimumHeight(dp(compact ? 100 : 154));
    }

    void setExpanded(boolean value) {
        expanded = value;
        plate.setColors(expanded ? new int[]{0xb80f241b, 0xb80f241b} : new int[]{0xb80f241b, 0xb80f241b});
        // Leaving expanded mode restores wrap-content height and zero weight, then applies the
        // regular, non-compact sizes, so any earlier compact setting is lost.
        if (!expanded) {
            LayoutParams restore = (LayoutParams) body.getLayoutParams();
            restore.height = LayoutParams.WRAP_CONTENT; restore.weight = 0f; body.setLayoutParams(restore);
            setCompact(false);
            return;
        }
        // Starts from the regular sizes and then overrides them with the larger expanded values.
        setCompact(false); setGravity(Gravity.TOP); setPadding(dp(22), dp(24), dp(22), dp(20));
        heading.setTextSize(22f); body.setTextSize(18f); body.setGravity(Gravity.TOP | Gravity.RIGHT);
        body.setLineSpacing(dp(6), 1f); body.setMaxLines(100);
        LayoutParams bodyParams = (LayoutParams) body.getLayoutParams();
        // Zero height with weight 1 makes the body fill whatever vertical space the header and
        // hint leave in this vertical layout.
        bodyParams.height = 0; bodyParams.weight = 1f; bodyParams.topMargin = dp(24); body.setLayoutParams(bodyParams);
        openHint.setTextSize(13f); LayoutParams emblemParams = (LayoutParams) header.getChildAt(0).getLayoutParams();
        emblemParams.width = emblemParams.height = dp(42); header.getChildAt(0).setLayoutParams(emblemParams);
        setMinimumHeight(0);
    }

    /** In expanded mode, limits the body to the lines that fully fit its measured height. */
    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        if (expanded) {
            // Reset the limit so the fresh measure lays out all lines.
            body.setMaxLines(100);
        }
        super.onMeasure(widthSpec, heightSpec);
        if (!expanded || body.getLayout() == null) return;
        // The body's measured height minus its padding is the room its text lines may occupy.
        int available = Math.max(0, body.getMeasuredHeight() - body.getCompoundPaddingTop()
            - body.getCompoundPaddingBottom());
        // Counts the leading lines whose bottom fits. With 300 px available and line bottoms at
        // 40, 80, 120 and so on, seven lines fit (280), and the eighth at 320 does not.
        int visible = 0;
        Layout layout = body.getLayout();
        while (visible < layout.getLineCount() && layout.getLineBottom(visible) <= available) visible++;
        // At least one line stays visible, even when the body has almost no height.
        visible = Math.max(1, visible);
        // A second measure pass happens only when the limit changed, so a stable layout is
        // measured once.
        if (body.getMaxLines() != visible) {
            body.setMaxLines(visible);
            super.onMeasure(widthSpec, heightSpec);
        }
    }

    String noticeTitle() { return fullTitle; }
    String noticeBody() { return fullBody; }
    /**
     * Reports unread only while a non-blank body is shown, matching when the badge is visible.
     */
    boolean isUnread() { return unread && !fullBody.trim().isEmpty(); }

    /**
     * Draws a speech bubble with two text lines on a filled circle, designed on a 34-unit square.
     */
    private static final class NoticeEmblem extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path outline = new Path();
        NoticeEmblem(Context context) {
            super(context);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Scales the 34-unit drawing to the smaller side and centres it, so a non-square view
            // still gets a round, undistorted emblem.
            float edge = Math.min(getWidth(), getHeight());
            canvas.save();
            canvas.translate((getWidth() - edge) / 2f, (getHeight() - edge) / 2f);
            canvas.scale(edge / 34f, edge / 34f);
            paint.setStyle(Paint.Style.FILL); paint.setColor(0xff27675e);
            canvas.drawCircle(17f, 17f, 17f, paint);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.65f);
            paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setColor(0xfff1ffff);
            outline.reset(); outline.moveTo(9, 9); outline.lineTo(25, 9); outline.lineTo(25, 23);
            outline.lineTo(18, 23); outline.lineTo(13, 27); outline.lineTo(13, 23); outline.lineTo(9, 23);
            outline.close(); canvas.drawPath(outline, paint);
            canvas.drawLine(12, 14, 22, 14, paint); canvas.drawLine(12, 18, 20, 18, paint);
            canvas.restore();
        }
    }
}
