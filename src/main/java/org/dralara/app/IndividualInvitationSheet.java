/*
 * Checks that a link is an https URL with a host and no user info. It then builds a right-to-left
 * dialog with a title, an explanation, the link on a tinted plate and a share button. The button
 * wraps shareIntent in a system chooser, and shareIntent can also be called alone to build the
 * send intent. Views carry string tags so they can be found by tag, and the dialog is styled only
 * after it is shown.
 */
package org.dralara.app;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URI;

/** Dialog that shows and shares a personal invitation link. */
final class IndividualInvitationSheet {
    private static final int INK = 0xFF0B1424;
    private static final int MUTED = 0xFF52677B;
    private static final int MINT = 0xFFC6F5DE;

    private IndividualInvitationSheet() { }

    /**
     * Converts dp to pixels with the screen density, rounded; at density 2.75, 20 dp becomes 55
     * px.
     */
    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    private static void requireLink(String value) {
        try {
            URI uri = new URI(value);
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
                    || uri.getHost().isEmpty() || uri.getRawUserInfo() != null
                    || value.length() > 131072) {
                throw new IllegalArgumentException("لینک دعوت معتبر نیست.");
            }
        } catch (Exception source) {
            throw new IllegalArgumentException("لینک دعوت معتبر نیست.", source);
        }
    }

    /**
     * Validates again, so callers using this directly get the same check. The extra text goes
     * through ArabicText.text, while the clip data holds the body as returned by shareText.
     */
    static Intent shareIntent(String url) {
        requireLink(url);
        String body = QrPurpose.PERSONAL.shareText(url);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, ArabicText.text(body));
        intent.setClipData(ClipData.newPlainText(ArabicText.text("دعوت میرزای حرم"), body));
        return intent;
    }

    /**
     * Shared label factory: right-to-left, centered, unlimited lines and no ellipsis so long text
     * wraps in full; the link label overrides these settings.
     */
    private static TextView text(Context context, String value, int sp, int color, boolean bold) {
        TextView view = new TextView(context);
        ArabicText.setText(view, value);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setTypeface(AppTypography.font(context, bold));
        view.setTextDirection(View.TEXT_DIRECTION_RTL);
        view.setGravity(Gravity.CENTER);
        view.setIncludeFontPadding(false);
        view.setLineSpacing(dp(context, 2), 1.15f);
        view.setMaxLines(Integer.MAX_VALUE);
        view.setEllipsize(null);
        return view;
    }

    static AlertDialog show(MainActivity activity, String url) {
        // An invalid link throws here, before any view is built.
        requireLink(url);
        LinearLayout column = new LinearLayout(activity);
        column.setTag("individual-invitation-sheet");
        column.setOrientation(LinearLayout.VERTICAL);
        column.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        column.setPadding(dp(activity, 20), dp(activity, 22), dp(activity, 20), dp(activity, 8));
        CommunityTheme.preserveDesign(column);

        TextView title = text(activity, "دعوت یک نفر", 20, INK, true);
        title.setTag("individual-invitation-title");
        column.addView(title, new LinearLayout.LayoutParams(-1, -2));

        TextView explanation = text(activity, QrPurpose.PERSONAL.explanation, 13, MUTED, false);
        LinearLayout.LayoutParams explanationParams = new LinearLayout.LayoutParams(-1, -2);
        explanationParams.topMargin = dp(activity, 8);
        column.addView(explanation, explanationParams);

        LinearLayout plate = new LinearLayout(activity);
        plate.setTag(UiTextWindows.SKIP);
        plate.setPadding(dp(activity, 10), dp(activity, 2), dp(activity, 10), dp(activity, 2));
        plate.setBackground(CommunityWorkflowChrome.plate(activity, 0xFFE3EDF4, 0, 16));
        TextView link = text(activity, url, 12, 0xFF2F6B89, false);
        link.setTag("individual-invitation-url");
        // Keep the URL left-to-right on one line, shortened in the middle.
        link.setTextDirection(View.TEXT_DIRECTION_LTR);
        link.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        link.setSingleLine(true);
        link.setHorizontallyScrolling(true);
        link.setMaxLines(1);
        link.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        link.setTextIsSelectable(false);
        // The visible text may be cut in the middle, so the full URL is exposed as the content
        // description.
        link.setContentDescription(ArabicText.text(url));
        link.setMinimumHeight(dp(activity, 48));
        plate.addView(link, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout.LayoutParams plateParams = new LinearLayout.LayoutParams(-1, -2);
        plateParams.topMargin = dp(activity, 16);
        column.addView(plate, plateParams);

        Button share = new Button(activity);
        share.setTag("individual-invitation-share");
        ArabicText.setText(share, "اشتراک لینک دعوت");
        share.setAllCaps(false);
        share.setTextSize(16f);
        share.setTextColor(INK);
        share.setTypeface(AppTypography.font(activity, true));
        share.setTextDirection(View.TEXT_DIRECTION_RTL);
        share.setGravity(Gravity.CENTER);
        share.setMaxLines(Integer.MAX_VALUE);
        share.setEllipsize(null);
        share.setMinHeight(dp(activity, 52));
        share.setMinimumHeight(dp(activity, 52));
        share.setPadding(dp(activity, 12), dp(activity, 12), dp(activity, 12), dp(activity, 12));
        // Clearing the tint list lets the mint plate drawable show without a theme tint drawn over
        // it.
        share.setBackgroundTintList(null);
        share.setBackground(CommunityWorkflowChrome.plate(activity, MINT, 0, 26));
        // Only a missing share target is caught and reported with a toast; other errors from
        // startActivity propagate.
        share.setOnClickListener(view -> {
            try {
                activity.startActivity(Intent.createChooser(shareIntent(url),
                        ArabicText.text("ارسال دعوت با پیام\u200cرسان")));
            } catch (ActivityNotFoundException missing) {
                Toast.makeText(activity, ArabicText.text("برنامه\u200cای برای اشتراک لینک پیدا نشد."),
                        Toast.LENGTH_LONG).show();
            }
        });
        CommunityTheme.preserveDesign(share);
        CommunityTheme.preserveColors(share);
        JourneyMotion203.press(share);
        LinearLayout.LayoutParams shareParams = new LinearLayout.LayoutParams(-1, -2);
        shareParams.topMargin = dp(activity, 16);
        column.addView(share, shareParams);

        // A null listener leaves the close button to the dialog's default dismissal.
        AlertDialog dialog = new UiTextDialogBuilder(activity).setView(column)
                .setNegativeButton(ArabicText.text("بستن"), null).create();
        dialog.show();
        // Styling runs after show(), once the dialog window and its buttons exist.
        CommunityWorkflowChrome.dialog(dialog, 0xFF2F6B89);
        return dialog;
    }
}
