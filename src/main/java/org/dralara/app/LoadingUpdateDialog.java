/*
 * Builds a full-window update dialog: an image in a scroll view takes the spare height, with a
 * control panel below. The panel holds install and retry side by side in a right-to-left row and a
 * full-width re-download button under them. The constructor builds the view tree and onCreate
 * installs it as content. getButton maps the positive and negative ids to install and retry, so
 * code that looks up AlertDialog buttons receives these custom buttons. No click listeners are
 * attached here.
 */
package org.dralara.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

final class LoadingUpdateDialog extends AlertDialog {
    final LinearLayout shell;
    final LinearLayout controls;
    final Button install;
    final Button retry;
    final Button fresh;

    LoadingUpdateDialog(Activity activity, AccessLoadingView image) {
        super(activity);
        // Window features must be requested before any content is set, which happens later in
        // onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        shell = new LinearLayout(activity);
        shell.setOrientation(LinearLayout.VERTICAL);
        shell.setBackgroundColor(0xFF020609);
        ScrollView imageScroll = new ScrollView(activity);
        // fillViewport stretches a short image to the scroll view's height.
        imageScroll.setFillViewport(true);
        imageScroll.addView(image, new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        // Zero height with weight 1 gives the image area all the height left after the controls.
        shell.addView(imageScroll, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        controls = new LinearLayout(activity);
        controls.setOrientation(LinearLayout.VERTICAL);
        controls.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        // A 14dp padding converted to pixels; at density 2.0 it is 28 pixels.
        int pad = Math.round(14 * activity.getResources()
                .getDisplayMetrics().density);
        controls.setPadding(pad, pad, pad, pad);
        // Install and retry share one right-to-left row; the re-download
        // button spans the full width below it.
        LinearLayout row = new LinearLayout(activity);
        row.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        install = new Button(activity);
        retry = new Button(activity);
        fresh = new Button(activity);
        // Button labels are set through ArabicText rather than Button.setText.
        ArabicText.setText(install, "\u062f\u0631\u06cc\u0627\u0641\u062a \u0648 \u0646\u0635\u0628");
        ArabicText.setText(retry, "\u0628\u0631\u0631\u0633\u06cc \u062f\u0648\u0628\u0627\u0631\u0647");
        ArabicText.setText(fresh,
                "\u062f\u0627\u0646\u0644\u0648\u062f \u062f\u0648\u0628\u0627\u0631\u0647\u0654 \u0641\u0627\u06cc\u0644");
        for (Button button : new Button[]{install, retry, fresh}) {
            GradientDrawable shape = new GradientDrawable();
            shape.setColor(0xFF0D2027);
            shape.setCornerRadius(2 * activity.getResources()
                    .getDisplayMetrics().density);
            // The stroke is about 1dp (pad/14) but never under one pixel; a pad of 28 gives a
            // 2-pixel border.
            shape.setStroke(Math.max(1, pad / 14), 0xFF2C5D67);
            button.setBackground(shape);
            button.setAllCaps(false);
            button.setMinHeight(Math.round(48 * activity.getResources()
                    .getDisplayMetrics().density));
            button.setTypeface(AppTypography.font(activity, true));
        }
        // Zero width with equal weights splits the row evenly between install and retry.
        for (Button button : new Button[]{install, retry}) {
            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(0,
                            LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            params.setMargins(pad / 3, 0, pad / 3, 0);
            row.addView(button, params);
        }
        controls.addView(row, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams freshParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        freshParams.setMargins(pad / 3, pad / 2, pad / 3, 0);
        controls.addView(fresh, freshParams);
        shell.addView(controls, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // The custom view fills the whole dialog window.
        setContentView(shell, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public Button getButton(int whichButton) {
        if (whichButton == Dialog.BUTTON_POSITIVE) return install;
        if (whichButton == Dialog.BUTTON_NEGATIVE) return retry;
        return null;
    }
}
