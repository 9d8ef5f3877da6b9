/*
 * A vertical view showing a status line above a row of rendered flyer page images. On attach it
 * starts one FlyerPreviewWorker220 task that first tries to refresh the flyer download route
 * within 45 s. It then renders the pages and hands them to target, which runs on the main thread
 * through main::post. The task field marks the only run whose result is accepted, and shown owns
 * the displayed bitmaps until detach recycles them. A failed route refresh still renders, and the
 * status line is then kept with a warning.
 */
package org.dralara.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The two real flyer pages (rendered by InvitationPreview.render on FlyerPreviewWorker220), small
 * and side by side when compact, one under the other otherwise. Detaching cancels the work and
 * recycles the pages.
 */
final class FlyerPreview220 extends LinearLayout {
    private final boolean compact;
    private TextView status;
    private final LinearLayout pagesRow;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * The running task. A result from any other task is ignored by target.
     */
    private FlyerPreviewWorker220.Task task;
    /**
     * The pages on screen. Their bitmaps are recycled through close() on detach.
     */
    private Pages shown;

    /**
     * Returned by the worker. close() recycles each bitmap that is not null and not yet recycled,
     * so calling it twice does nothing harmful.
     */
    private static final class Pages implements FlyerPreviewWorker220.Resource {
        final Bitmap[] bitmaps;
        /**
         * True only when resolveFresh completed without throwing.
         */
        final boolean trusted;
        Pages(Bitmap[] bitmaps, boolean trusted) { this.bitmaps = bitmaps; this.trusted = trusted; }
        @Override public void close() {
            for (Bitmap b : bitmaps) if (b != null && !b.isRecycled()) b.recycle();
        }
    }

    /**
     * Returns true only when the pages were shown and are now held in shown. A stale task,
     * detachment, an error or a result of the wrong type returns false.
     */
    private final FlyerPreviewWorker220.Target target = (done, result, error) -> {
        if (done != task || !isAttachedToWindow()) return false;
        task = null;
        // On failure the status line shows a failure message and no pages are added.
        if (error != null || !(result instanceof Pages)) {
            ArabicText.setText(status, "پیش‌نمایش برگه آماده نشد؛ اینترنت را بررسی کنید و این صفحه را دوباره باز کنید.");
            return false;
        }
        show((Pages) result);
        return true;
    };

    FlyerPreview220(Context context, boolean compact) {
        super(context);
        this.compact = compact;
        setOrientation(VERTICAL);
        setTag("flyer-preview220");
        status = new TextView(context);
        ArabicText.setText(status, "در حال ساخت پیش‌نمایش برگهٔ دورو…");
        status.setTextSize(compact ? 11 : 12);
        status.setTextColor(0xFFA9BBD2);
        status.setTypeface(AppTypography.font(context, false));
        status.setGravity(Gravity.CENTER);
        status.setTextDirection(View.TEXT_DIRECTION_RTL);
        // -1 and -2 are the MATCH_PARENT and WRAP_CONTENT layout constants.
        addView(status, new LayoutParams(-1, -2));
        pagesRow = new LinearLayout(context);
        // Compact mode places the pages side by side, and otherwise stacks them.
        pagesRow.setOrientation(compact ? HORIZONTAL : VERTICAL);
        pagesRow.setLayoutDirection(LAYOUT_DIRECTION_RTL);
        addView(pagesRow, new LayoutParams(-1, -2));
    }

    /**
     * Converts dp to pixels, for example dp(3) at density 2.0 is 6 px.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A running task or pages already on screen prevent a second start. Detaching clears both,
        // so reattaching renders again.
        if (shown != null || task != null) return;
        Context app = getContext();
        // The token lets the Cancellation below close the route lookup's connections.
        BoundedHttps.CancelToken network = new BoundedHttps.CancelToken();
        task = FlyerPreviewWorker220.create(() -> {
            boolean trusted = false;
            try {
                // The refresh must finish within 45 s from now. If it throws, trusted stays false
                // and rendering continues with the route already known.
                FlyerDownloadRoute.resolveFresh(app, System.currentTimeMillis() + 45_000, network, InvitationHostRoute::resolve);
                trusted = true;
            } catch (Exception ignored) {
                // The last known address still gives a preview; the status line says so.
            }
            // A cancel that interrupts the worker during the lookup stops the task before
            // rendering.
            if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
            return new Pages(InvitationPreview.render(app, System.currentTimeMillis()), trusted);
        }, new FlyerPreviewWorker220.Cancellation() {
            @Override public boolean request() { return true; }
            @Override public void closeConnections() { network.cancel(); }
        }, target, main::post);
        task.start();
    }

    @Override protected void onDetachedFromWindow() {
        // Cancelling and nulling task makes any late delivery fail the done != task check.
        if (task != null) task.cancel();
        task = null;
        // The image views are removed before their bitmaps are recycled, so no view keeps a
        // recycled bitmap.
        pagesRow.removeAllViews();
        if (shown != null) shown.close();
        shown = null;
        super.onDetachedFromWindow();
    }

    private void show(Pages pages) {
        shown = pages;
        // A trusted preview hides the status line, and otherwise the line is replaced with a
        // warning.
        if (pages.trusted) status.setVisibility(GONE);
        else ArabicText.setText(status, "این پیش‌نمایش از آخرین نشانی شناخته‌شده استفاده می‌کند؛ برای برگه با QR بررسی‌شده، اینترنت را وصل کنید.");
        for (int i = 0; i < pages.bitmaps.length; i++) {
            ImageView image = new ImageView(getContext());
            // Index 0 is tagged as the front page and every later index as the back.
            image.setTag(i == 0 ? "flyer-preview-front" : "flyer-preview-back");
            image.setContentDescription(ArabicText.text(i == 0 ? "پیش‌نمایش واقعی روی برگهٔ فراخوان" : "پیش‌نمایش واقعی پشت برگهٔ فراخوان"));
            image.setAdjustViewBounds(true);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setImageBitmap(pages.bitmaps[i]);
            // In compact mode a width of 0 with weight 1 splits the row equally between the pages.
            LayoutParams params = compact ? new LayoutParams(0, -2, 1f) : new LayoutParams(-1, -2);
            params.setMargins(dp(3), dp(5), dp(3), dp(compact ? 5 : 12));
            pagesRow.addView(image, params);
        }
    }
}
