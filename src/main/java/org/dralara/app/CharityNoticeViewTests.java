/*
 * Runs layout and behaviour checks on CharityNoticeView, always on the main thread, and throws an
 * Exception whose message names the failing variant. The compact pass covers font scales 1.0 and
 * 1.3, widths of 270, 320 and 360 dp, and compact on and off, with the height left free. The
 * expanded pass then tries each width and font scale at fixed heights of 260 and 420 dp. Each
 * variant feeds one long announcement, a read toggle, a replacement and an empty notice to a fresh
 * view. It counts clicks through the view's callback and uses within to check that every visible
 * child fits its parent.
 */
package org.dralara.app;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

final class CharityNoticeViewTests {
    /**
     * When the caller is already on the main looper, the checks run inline. Posting the task and
     * then blocking on get from that same thread would wait forever, because the queued task could
     * never run.
     */
    static void run(final Context context) throws Exception {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            layouts(context);
            return;
        }
        FutureTask<Void> layouts = new FutureTask<>(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                layouts(context);
                return null;
            }
        });
        // Handler.post returns false when the main looper cannot accept the task, so nothing would
        // ever complete the FutureTask.
        if (!new Handler(Looper.getMainLooper()).post(layouts))
            throw new Exception("Notice checks could not reach the UI thread");
        // A failed check comes back wrapped in an ExecutionException. A hang surfaces as a
        // TimeoutException after 30 seconds instead of blocking the caller forever.
        layouts.get(30, TimeUnit.SECONDS);
    }

    private static void layouts(Context context) throws Exception {
        // The body is a heading line, 180 repeated sentences and a distinct closing line. It is
        // far longer than the 310 dp preview bound, so the equality checks prove the preview never
        // shortens the text it keeps.
        StringBuilder body = new StringBuilder("محل تحویل کمک‌ها\n");
        for (int paragraph = 0; paragraph < 180; ++paragraph)
            body.append("همراهان عزیز، اطلاعات فوری را با دقت بخوانید. ");
        String announcement = body.append("\nپایان کامل اطلاعیه؛ $1234.56").toString();
        for (float fontScale : new float[] {1.0f, 1.3f}) {
            for (int visibleWidth : new int[] {270, 320, 360}) {
                for (boolean compact : new boolean[] {false, true}) {
                    // The current configuration is copied before its font scale is changed, so
                    // each variant gets its own scaled context.
                    Configuration configuration = new Configuration(context.getResources().getConfiguration());
                    configuration.fontScale = fontScale;
                    Context themed = context.createConfigurationContext(configuration);
                    float density = themed.getResources().getDisplayMetrics().density;
                    // Widths are given in dp and converted to pixels. For example, 320 dp at
                    // density 2.0 gives 640 px.
                    int widthSpec = Math.round(visibleWidth * density);
                    // A one-element array lets the click lambda change the counter that the checks
                    // later read.
                    int[] taps = new int[] {0};
                    CharityNoticeView preview = new CharityNoticeView(themed, () -> ++taps[0]);
                    preview.setCompact(compact);
                    // A freshly built view with no notice must be non-clickable and not unread,
                    // and must have an empty body.
                    check(!preview.isClickable() && !preview.isUnread() && preview.noticeBody().isEmpty(),
                            "An empty notice must remain a placeholder");
                    preview.performClick();
                    check(taps[0] == 0, "An empty placeholder opened a message");
                    // A null title is passed here, yet a specific title is expected below, so the
                    // view must supply the title itself.
                    preview.setNotice(null, announcement, true);
                    measure(preview, widthSpec);
                    String variant = " [width=" + visibleWidth + ", font=" + fontScale + ", compact=" + compact + "]";
                    check(preview.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL, "Notice must use RTL order" + variant);
                    check(preview.noticeTitle().equals("اطلاعات فوری") &&
                                preview.noticeBody().equals(announcement), "Full announcement was changed by preview layout" + variant);
                    check(preview.getContentDescription().toString().contains(announcement) && preview.isUnread(),
                            "Full message or unread state is inaccessible" + variant);
                    // The preview height is capped at 310 dp in pixels, for example 930 px at
                    // density 3.0, despite the very long body.
                    check(preview.getHeight() <= Math.round(density * 310), "Notice preview became an unbounded dashboard" + variant);
                    within(preview, variant);
                    // After the first click the counter must be exactly 1, which shows one
                    // announcement triggers the callback once.
                    preview.performClick();
                    check(taps[0] == 1, "Notice tap must open exactly one full message" + variant);
                    preview.setUnread(false);
                    check(!preview.isUnread() && preview.noticeBody().equals(announcement),
                            "Marking read changed the announcement" + variant);
                    // A body of only a newline and spaces must count as empty even with unread set
                    // to true. The unchanged counter shows the old click action was removed.
                    preview.setNotice("پیام خیریه", "\n  ", true);
                    measure(preview, widthSpec);
                    check(!preview.isClickable() && !preview.isUnread(), "Whitespace-only notice must stay empty" + variant);
                    preview.performClick();
                    check(taps[0] == 1, "Empty replacement retained a stale announcement action" + variant);
                }
            }
        }
        expandedLayouts(context, announcement);
    }

    private static void expandedLayouts(Context context, String announcement) throws Exception {
        for (float fontScale : new float[] {1.0f, 1.3f}) {
            for (int visibleWidth : new int[] {270, 320, 360}) {
                Configuration configuration = new Configuration(context.getResources().getConfiguration());
                configuration.fontScale = fontScale;
                Context themed = context.createConfigurationContext(configuration);
                float density = themed.getResources().getDisplayMetrics().density;
                int widthSpec = Math.round(visibleWidth * density);
                // The value -1 marks that no smaller height has been measured yet for this width
                // and font scale. The 420 dp pass is then compared against the 260 dp pass.
                int previousBodyHeight = -1;
                for (int logicalEmptySpace : new int[] {260, 420}) {
                    // These heights are exact pixel sizes. At density 2.0, 260 dp gives 520 px and
                    // 420 dp gives 840 px.
                    int heightSpec = Math.round(logicalEmptySpace * density);
                    int[] taps = new int[] {0};
                    CharityNoticeView preview = new CharityNoticeView(themed, () -> ++taps[0]);
                    preview.setExpanded(true);
                    preview.setNotice(null, announcement, true);
                    measureFixed(preview, widthSpec, heightSpec);
                    String variant = " [expanded, width=" + visibleWidth + ", height=" + logicalEmptySpace + ", font=" + fontScale + "]";
                    check(preview.getHeight() == heightSpec && preview.getWidth() == widthSpec,
                            "Expanded notice did not fill its assigned space" + variant);
                    check(preview.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL, "Expanded notice must remain RTL" + variant);
                    within(preview, variant);
                    // Child index 1 is taken to be the message TextView. The text-direction and
                    // fit checks below depend on that position.
                    TextView body = (TextView) preview.getChildAt(1);
                    check(body.getHeight() > 0 && body.getLayout() != null, "Expanded notice lost its message area" + variant);
                    check(body.getTextDirection() == View.TEXT_DIRECTION_RTL, "Expanded body must remain RTL" + variant);
                    // The full text layout must fit inside the body's padded content height, with
                    // one pixel allowed for rounding.
                    check(body.getLayout().getHeight() <= body.getHeight() - body.getPaddingTop() - body.getPaddingBottom() + 1,
                            "Expanded message is clipped instead of fitting its available height" + variant);
                    // Of the 160 dp added between the two heights, at least 150 dp must reach the
                    // body.
                    if (previousBodyHeight >= 0)
                        check(body.getHeight() - previousBodyHeight >= Math.round(150 * density),
                                "Expanded notice did not give additional screen height to its body" + variant);
                    previousBodyHeight = body.getHeight();
                    check(preview.noticeBody().equals(announcement) &&
                                preview.getContentDescription().toString().contains(announcement),
                            "Expanded preview discarded part of the original announcement" + variant);
                    check(preview.isUnread(), "Expanded unread message was prematurely marked read" + variant);
                    // performClick returns true only when a click listener ran. Together with the
                    // counter, this requires exactly one callback.
                    check(preview.performClick() && taps[0] == 1, "Expanded notice did not open exactly one complete message" + variant);
                    preview.setUnread(false);
                    // The view is measured again after the read change, so the bounds and clipping
                    // checks see any layout that depends on read state.
                    measureFixed(preview, widthSpec, heightSpec);
                    within(preview, variant);
                    check(!preview.isUnread() && preview.noticeBody().equals(announcement),
                            "Read state altered expanded announcement content" + variant);

                    String newerTitle = "اطلاعات فوری";
                    String newerBody = "اطلاعیهٔ تازه\nمتن اطلاعیهٔ بعدی برای همهٔ اعضا.";
                    // A new notice after the old one was read must become unread again and replace
                    // the body exactly. The next click must raise the counter to 2.
                    preview.setNotice(newerTitle, newerBody, true);
                    measureFixed(preview, widthSpec, heightSpec);
                    within(preview, variant);
                    check(preview.isUnread() && preview.noticeBody().equals(newerBody),
                            "Expanded notice did not show a new message after reading the previous one" + variant);
                    preview.performClick();
                    check(taps[0] == 2, "Expanded replacement retained an incorrect native action" + variant);

                    // An empty body with unread false must clear both the click action and the
                    // unread state.
                    preview.setNotice(null, "", false);
                    measureFixed(preview, widthSpec, heightSpec);
                    within(preview, variant);
                    check(!preview.isClickable() && !preview.isUnread(),
                            "Expanded empty notice retained its notification state" + variant);
                    preview.performClick();
                    check(taps[0] == 2, "Expanded placeholder opened the previous message" + variant);
                }
            }
        }
    }

    /**
     * The width is fixed exactly and the height is left unspecified, so the view reports its
     * natural height. It is then laid out at that height.
     */
    private static void measure(View view, int width) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, width, view.getMeasuredHeight());
    }

    private static void measureFixed(View view, int width, int height) {
        int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
        // Measure and layout run twice with the same exact specs, and the checks see the result of
        // the second pass.
        for (int pass = 0; pass < 2; ++pass) {
            view.measure(widthSpec, heightSpec);
            view.layout(0, 0, width, height);
        }
    }

    /**
     * Child bounds are relative to the parent, so each nested group is checked against its own
     * size. GONE children are skipped because they take no space. The clipping message quotes the
     * first 28 characters, fewer for short text, along with the layout and view heights and the
     * line counts.
     */
    private static void within(ViewGroup root, String variant) throws Exception {
        for (int index = 0; index < root.getChildCount(); ++index) {
            View child = root.getChildAt(index);
            if (child.getVisibility() == View.GONE)
                continue;
            check(child.getLeft() >= 0 && child.getTop() >= 0 &&
                        child.getRight() <= root.getWidth() && child.getBottom() <= root.getHeight(),
                    "Notice content exceeds its surface" + variant);
            if (child instanceof TextView) {
                TextView text = (TextView) child;
                // A TextView must have a layout, and its text height may exceed the view height by
                // at most one pixel.
                check(text.getLayout() != null && text.getLayout().getHeight() <= text.getHeight() + 1,
                        "Notice text is vertically clipped" + variant + " [field=" + text.getText().toString().substring(
                                0, Math.min(28, text.getText().length())) + ", layout=" +
                                (text.getLayout() == null ? -1 : text.getLayout().getHeight()) +
                                ", view=" + text.getHeight() + ", lines=" +
                                (text.getLayout() == null ? -1 : text.getLayout().getLineCount()) +
                                ", max=" + text.getMaxLines() + "]");
            }
            if (child instanceof ViewGroup)
                within((ViewGroup) child, variant);
        }
    }

    /**
     * Throws a plain Exception, which aborts all remaining variants on the first failure.
     */
    private static void check(boolean condition, String message) throws Exception {
        if (!condition)
            throw new Exception(message);
    }

    /**
     * The class only holds static helpers and is never instantiated.
     */
    private CharityNoticeViewTests() {}
}
