package org.dralara.app;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

/** Qur'an strip with source references and expanded reading. */
final class QuranVersePanel extends FrameLayout {
    static final int DEFAULT_HEIGHT_DP = 56;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = this::advance;
    private final TextView text;
    private final int stage;
    private long due;
    private boolean attached;
    private boolean compactReading;
    private boolean topBandReading;
    private float preferredTextPixels;
    private String passageLabel = "";
    private String translationName =
            "التفسير الميسر — مجمع الملك فهد لطباعة المصحف الشريف";
    private String lastValue = "";
    private int displayed = -1;
    private List<QuranVerses.Slide> slides = Collections.emptyList();

    QuranVersePanel(Context context) {
        this(context, 1);
    }

    QuranVersePanel(Context context, int stage) {
        super(context);
        this.stage = stage;
        setTag(UiTextWindows.SKIP);
        setBackground(OrganizationChrome.plate(context, Color.BLACK, 3));
        text = new TextView(context);
        text.setTextColor(0xFFA6FFC0);
        text.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        text.setTextDirection(View.TEXT_DIRECTION_RTL);
        text.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        text.setIncludeFontPadding(false);
        text.setSingleLine(true);
        text.setMarqueeRepeatLimit(1);
        text.setHorizontalFadingEdgeEnabled(true);
        text.setFadingEdgeLength(dp(8));
        text.setShadowLayer(dp(3), 0, 0, 0xE032FF70);
        text.setPadding(dp(14), 0, dp(14), 0);
        text.setTranslationY(dp(2));
        addView(text, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        text.setOnClickListener(view -> {
            if (getContext() instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) getContext();
                if (mainActivity.textLab != null && mainActivity.textLab.active()) {
                    mainActivity.textLab.openQuranCatalog(stage);
                    return;
                }
            }
            showFullReading();
        });
        refresh();
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    void setCompactReadingStyle() {
        compactReading = true;
        text.setTranslationY(0);
        text.setGravity(Gravity.CENTER);
        text.setIncludeFontPadding(true);
        text.setPadding(dp(12), 0, dp(12), 0);
        present(Math.max(0, displayed));
        schedule();
    }

    /** Keeps one Arabic line inside the top band without clipping it. */
    void setTopBandReadingStyle() {
        setCompactReadingStyle();
        topBandReading = true;
        preferredTextPixels = text.getTextSize();
        fitTopBandText();
    }

    private void fitTopBandText() {
        if (!topBandReading || preferredTextPixels <= 0) {
            return;
        }
        int visibleHeight = text.getHeight() > 0 ? text.getHeight() : text.getMeasuredHeight();
        float maxHeight = visibleHeight - text.getCompoundPaddingTop()
                - text.getCompoundPaddingBottom() - dp(2);
        if (maxHeight <= 0) {
            return;
        }
        Paint paint = new Paint(text.getPaint());
        paint.setTextSize(preferredTextPixels);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float lineHeight = Math.max(metrics.bottom - metrics.top,
                metrics.descent - metrics.ascent);
        if (lineHeight <= 0) {
            return;
        }
        float fittedPixels = preferredTextPixels * Math.min(1f, maxHeight / lineHeight);
        if (Math.abs(text.getTextSize() - fittedPixels) > 0.1f) {
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, fittedPixels);
        }
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        fitTopBandText();
    }

    private boolean active() {
        return attached && getWindowVisibility() == VISIBLE && hasWindowFocus() && isShown();
    }

    private String value(String source, String fallback) {
        UiTextUpdates.Patch patch = UiTextUpdates.current(getContext())
                .get(UiTextUpdates.key(ArControl.source(source)));
        String original = UiTextOriginal244.replacement(getContext(), true, source,
                patch == null ? null : patch.value);
        if (original != null) {
            return original;
        }
        return patch == null ? fallback : patch.value;
    }

    private void refresh() {
        String arabic = value(QuranVerses.sourceForStage(stage), QuranVerses.initial(stage));
        String meaning = value(QuranVerses.meaningSourceForStage(stage), arabic.equals(
                QuranVerses.initial(stage)) ? QuranVerses.meaning(stage) : "");
        passageLabel = QuranVerses.label(stage);
        translationName = "التفسير الميسر — مجمع الملك فهد لطباعة المصحف الشريف";
        UiTextUpdates.Patch selected = UiTextUpdates.current(getContext())
                .get(UiTextUpdates.key(ArControl.source(QuranCatalog.selectionSource(stage))));
        if (selected != null) {
            try {
                QuranCatalog catalog = QuranCatalog.get(getContext());
                QuranCatalog.Verse verse = catalog.find(selected.value);
                if (verse != null) {
                    arabic = catalog.displayArabic(verse);
                    meaning = verse.meaning;
                    passageLabel = catalog.label(verse);
                    translationName = catalog.translation;
                }
            } catch (Exception unavailable) {
                Log.w("QuranCatalog",
                        "Selected Quran reference could not be loaded; previous defaults retained.");
            }
        }
        String cacheKey = arabic + "\u0000" + meaning + "\u0000" + passageLabel;
        if (!lastValue.equals(cacheKey)) {
            lastValue = cacheKey;
            slides = QuranVerses.bilingual(arabic, meaning);
            displayed = -1;
            due = 0L;
        }
        if (displayed < 0) {
            present(0);
        }
        schedule();
    }

    private void present(int index) {
        text.setSelected(false);
        due = 0L;
        if (slides.isEmpty()) {
            index = -1;
        }
        displayed = index;
        boolean meaningShown = displayed >= 0 && slides.get(displayed).persian;
        text.setTag(meaningShown ? "quran-meaning" : "quran-verse");
        boolean originalShown = displayed >= 0
                && UiTextOriginal244.enabled(getContext(), true)
                && UiTextOriginal244.phrase(true).equals(slides.get(displayed).text);
        text.setTypeface(meaningShown || originalShown ? AppTypography.font(getContext(), false)
                : AppTypography.quran(getContext()));
        text.setTextSize(UiFontUpdates.effective(getContext(),
                meaningShown ? QuranVerses.meaningSourceForStage(stage)
                        : QuranVerses.sourceForStage(stage),
                meaningShown ? (compactReading ? 16 : 18) : (compactReading ? 21 : 25)));
        preferredTextPixels = text.getTextSize();
        ArabicText.raw(text, displayed < 0 ? "" : slides.get(displayed).text);
        text.setContentDescription(ArabicText.trustedText(passageLabel + "؛ " + (meaningShown
                ? translationName + "؛ " : "نص الآية؛ ")
                + text.getText() + "؛ اضغط لقراءة النص كاملًا"));
        fitTopBandText();
    }

    private void advance() {
        if (!active() || slides.size() < 2) {
            return;
        }
        present((displayed + 1) % slides.size());
        schedule();
    }

    private void schedule() {
        boolean active = active();
        boolean animated = active && ValueAnimator.areAnimatorsEnabled();
        handler.removeCallbacks(tick);
        text.setEllipsize(animated ? TextUtils.TruncateAt.MARQUEE : TextUtils.TruncateAt.END);
        text.setSelected(animated);
        if (!active || slides.size() < 2) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        if (due == 0L) {
            float width = text.getWidth() - text.getCompoundPaddingLeft()
                    - text.getCompoundPaddingRight();
            if (width <= 0) {
                width = dp(280);
            }
            due = now + QuranVerses.readingDuration(text.getPaint().measureText(
                    ArabicText.trustedText(text.getText()).toString()), width,
                    getResources().getDisplayMetrics().density);
        }
        handler.postDelayed(tick, Math.max(100, due - now));
    }

    private void stop() {
        handler.removeCallbacks(tick);
        text.setSelected(false);
        due = 0L;
    }

    private void showFullReading() {
        if (slides.isEmpty()) {
            return;
        }
        ScrollView scroller = new ScrollView(getContext());
        LinearLayout body = new LinearLayout(getContext());
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(18), dp(12), dp(18), dp(12));
        scroller.addView(body);
        for (QuranVerses.Slide item : slides) {
            TextView line = new TextView(getContext());
            line.setTag(UiTextWindows.SKIP);
            ArabicText.raw(line, item.persian ? translationName + "\n" + item.text : item.text);
            line.setTextSize(UiFontUpdates.effective(getContext(),
                    item.persian ? QuranVerses.meaningSourceForStage(stage)
                            : QuranVerses.sourceForStage(stage),
                    item.persian ? 18f : 27f));
            line.setTextColor(0xFFA6FFC0);
            line.setTypeface(item.persian ? AppTypography.font(getContext(), false)
                    : AppTypography.quran(getContext()));
            line.setTextDirection(View.TEXT_DIRECTION_RTL);
            line.setGravity(Gravity.RIGHT);
            line.setLineSpacing(dp(5), 1.1f);
            line.setPadding(0, dp(8), 0, dp(12));
            body.addView(line, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        TextView references = new TextView(getContext());
        ArabicText.setText(references, "نص الآيات: مشروع تنزيل\n"
                + "https://tanzil.net\n"
                + "التفسير الميسر: مجمع الملك فهد لطباعة المصحف الشريف\n"
                + "https://qurancomplex.gov.sa/quran-dev/");
        references.setTextColor(0xFF91B69E);
        references.setTextSize(11f);
        Linkify.addLinks(references, Linkify.WEB_URLS);
        references.setMovementMethod(LinkMovementMethod.getInstance());
        body.addView(references);
        AlertDialog reading = new AlertDialog.Builder(getContext())
                .setTitle(ArabicText.text(passageLabel))
                .setView(scroller)
                .setPositiveButton(ArabicText.text("إغلاق"), null)
                .create();
        reading.show();
        OrganizationChrome.dialog(reading);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        refresh();
    }

    @Override
    protected void onDetachedFromWindow() {
        attached = false;
        stop();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (handler != null && text != null) {
            if (visibility == VISIBLE) {
                refresh();
            } else {
                stop();
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            refresh();
        } else {
            stop();
        }
    }
}
