/*
 * Builds and runs the Bluetooth status dialog: the constructor creates the widgets,
 * BluetoothUi.dashboard arranges them, and open() shows them inside a scroll view and registers
 * the dialog as the owner's details dialog. refresh() reads the radio state, MainActivity's static
 * transport and the counters stored by BluetoothMetrics, writes them into the labels and passes
 * the live flag and link count to the Radar. A self-rescheduling Runnable repeats refresh once a
 * second until the dialog is dismissed.
 */
package org.dralara.app;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

/**
 * The live Bluetooth status dialog. BluetoothUi.dashboard lays out the fields below; while the
 * dialog is shown they are refreshed once a second from the adapter, the app's transport and
 * BluetoothMetrics.
 */
final class BluetoothDashboard {
    final MainActivity owner;
    final LinearLayout content;
    final TextView sync, radio, connections, records, packets, receivedPackets, bytes, last, hints, guide;
    final Radar radar;
    AlertDialog dialog;
    /**
     * Reschedules itself only while the dialog is showing, so the one-second loop ends on its own
     * after dismissal even before the callbacks are removed.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (dialog == null || !dialog.isShowing()) return;
            refresh();
            content.postDelayed(this, 1000L);
        }
    };

    private BluetoothDashboard(MainActivity owner) {
        this.owner = owner;
        content = BluetoothUi.column(owner);
        sync = BluetoothUi.label(owner, "", 14, BluetoothUi.PAPER, true);
        radio = BluetoothUi.label(owner, "", 12, BluetoothUi.MINT, false);
        connections = new TextView(owner);
        records = new TextView(owner);
        packets = new TextView(owner);
        receivedPackets = new TextView(owner);
        bytes = BluetoothUi.label(owner, "", 12, BluetoothUi.MUTED, false);
        last = BluetoothUi.label(owner, "", 12, BluetoothUi.MUTED, false);
        hints = BluetoothUi.label(owner, "", 12, BluetoothUi.INK, false);
        guide = BluetoothUi.label(owner, "راهنما: بلوتوث هر دو گوشی را روشن کنید، برنامه را در هر دو باز "
                + "نگه دارید و گوشی‌ها را نزدیک هم بگذارید. تبادل خودکار است و فقط رکوردهای امضاشده منتقل می‌شوند.",
                13, BluetoothUi.PAPER, false);
        radar = new Radar(owner);
    }

    static void open(MainActivity owner) {
        BluetoothDashboard dashboard = new BluetoothDashboard(owner);
        BluetoothUi.dashboard(dashboard);
        dashboard.refresh();
        ScrollView scroll = new ScrollView(owner);
        scroll.addView(dashboard.content, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        AlertDialog dialog = new UiTextDialogBuilder(owner)
                .setView(BluetoothUi.shell(owner, scroll)).create();
        dashboard.dialog = dialog;
        // Held as the details dialog so other prompts wait until it is closed.
        owner.detailsDialog = dialog;
        // Removes the pending tick and clears owner.detailsDialog only if it still points at this
        // dialog, so a newer dialog stored there is left alone.
        dialog.setOnDismissListener(ignored -> {
            dashboard.content.removeCallbacks(dashboard.tick);
            if (owner.detailsDialog == dialog) owner.detailsDialog = null;
        });
        dialog.show();
        BluetoothUi.dialog(dialog);
        // The first tick comes one second after show, because refresh has already filled the
        // fields once.
        dashboard.content.postDelayed(dashboard.tick, 1000L);
    }

    /** Adapter present and switched on; a missing permission counts as off. */
    static boolean radioEnabled(Context context) {
        try {
            BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
            return adapter != null && adapter.isEnabled();
        } catch (SecurityException denied) {
            return false;
        }
    }

    /** "کارت احیا": saves the printable citizen card (flyer PDF with the live host code). */
    void chooseCard() throws Exception {
        PublicRescueFiles.choose(owner, true);
    }

    void refresh() {
        boolean on = radioEnabled(owner);
        Transport transport = MainActivity.transport;
        boolean running = transport != null && transport.running;
        // No transport means zero connections and not running, so the labels fall back to the off
        // and inactive wording.
        int active = transport == null ? 0 : transport.activeConnections();
        SharedPreferences metrics = BluetoothMetrics.state(owner);
        // 0 as the last argument, as DrillTest passes it: a real time there reads as a conflict.
        NetworkSyncIndicator.apply(sync, GlobalCampaignSummary.freshness(owner, 0));
        ArabicText.setText(radio, !on ? "بلوتوث گوشی خاموش است"
                : !running ? "بلوتوث روشن است؛ ارتباط برنامه هنوز فعال نشده"
                : "بلوتوث فعال: " + transport.lastMessage);
        ArabicText.setText(connections, String.valueOf(active));
        ArabicText.setText(records, String.valueOf(metrics.getLong("successfulExchanges", 0)));
        ArabicText.setText(packets, String.valueOf(metrics.getLong("sentPackets", 0)));
        ArabicText.setText(receivedPackets, String.valueOf(metrics.getLong("receivedPackets", 0)));
        ArabicText.setText(bytes, "ارسال " + kilobytes(metrics.getLong("sentBytes", 0))
                + " کیلوبایت · دریافت " + kilobytes(metrics.getLong("receivedBytes", 0)) + " کیلوبایت");
        // A stored 0 means no exchange has happened yet.
        long lastTransfer = metrics.getLong("lastTransfer", 0);
        ArabicText.setText(last, lastTransfer <= 0 ? "هنوز تبادلی انجام نشده است"
                : "آخرین تبادل: " + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                        .format(new Date(lastTransfer)));
        ArabicText.setText(hints, !on || !running ? "برای شروع، دکمهٔ فعال‌سازی بلوتوث را بزنید."
                : active > 0 ? "در حال تبادل با گوشی نزدیک؛ برنامه را باز نگه دارید."
                : "در جست‌وجوی گوشی‌های نزدیک؛ در گوشی دیگر هم بلوتوث برنامه را فعال کنید.");
        // These volatile fields are read by the Radar's next frame.
        radar.live = on && running;
        radar.links = active;
    }

    private static long kilobytes(long value) {
        // Rounds up to whole kilobytes: 1 byte shows as 1, 1024 as 1, 1025 as 2, and 0 stays 0.
        return (value + 1023) / 1024;
    }

    /** Rings with a sweeping beam while the transport runs, and one dot per live link. */
    static final class Radar extends BluetoothAnimatedView {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        volatile boolean live;
        volatile int links;

        Radar(Context context) {
            super(context);
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float cx = getWidth() / 2f, cy = getHeight() / 2f;
            float radius = Math.min(cx, cy) * .86f;
            // Skips drawing when the view has no size yet.
            if (radius <= 0) return;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(radius * .012f + 1f);
            paint.setColor(0x558FE3D0);
            for (int ring = 1; ring <= 3; ring++) canvas.drawCircle(cx, cy, radius * ring / 3f, paint);
            // One turn every 2.4 s, measured on the uptime clock so it keeps turning across frames.
            double angle = (SystemClock.uptimeMillis() % 2400L) / 2400.0 * 2 * Math.PI;
            if (live) {
                paint.setStrokeWidth(radius * .03f + 1f);
                paint.setColor(BluetoothUi.MINT);
                canvas.drawLine(cx, cy, cx + (float) Math.cos(angle) * radius,
                        cy + (float) Math.sin(angle) * radius, paint);
                paint.setStyle(Paint.Style.FILL);
                // At most eight dots; stepping 2.4 radians from 0.7 spreads them around a ring at
                // 66% of the radius.
                for (int i = 0; i < Math.min(links, 8); i++) {
                    double at = i * 2.4 + .7;
                    canvas.drawCircle(cx + (float) Math.cos(at) * radius * .66f,
                            cy + (float) Math.sin(at) * radius * .66f, radius * .06f, paint);
                }
            }
            // The centre glyph is drawn whether the transport is live or not.
            glyph(canvas, paint, cx, cy, radius * .5f);
        }
    }
}
