/*
 * On API 35 and later, pads the root by the system bar and cutout insets, with the bottom taking
 * the larger of the bar and keyboard heights. The padding is applied on each insets dispatch and
 * on each frame of an insets animation, so content follows the keyboard as it slides. Below API 35
 * both methods do nothing.
 */
package org.dralara.app;

import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsAnimation;

import java.util.List;

final class JourneyKeyboardInsets {
    private JourneyKeyboardInsets() {
    }

    static void attach(View root) {
        if (Build.VERSION.SDK_INT < 35) return;
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            apply(view, insets);
            // Returning the insets unconsumed lets child views see them as well.
            return insets;
        });
        root.setWindowInsetsAnimationCallback(new WindowInsetsAnimation.Callback(
                WindowInsetsAnimation.Callback.DISPATCH_MODE_CONTINUE_ON_SUBTREE) {
            @Override
            public WindowInsets onProgress(WindowInsets insets,
                    List<WindowInsetsAnimation> animations) {
                apply(root, insets);
                return insets;
            }
        });
        // Triggers a first dispatch so the padding applies without waiting for a later insets
        // change.
        root.requestApplyInsets();
    }

    static void apply(View view, WindowInsets insets) {
        if (Build.VERSION.SDK_INT < 35) return;
        Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                | WindowInsets.Type.displayCutout());
        Insets keyboard = insets.getInsets(WindowInsets.Type.ime());
        // Takes the max rather than the sum: bars of 48 and a keyboard of 800 give 800, and a
        // hidden keyboard (0) gives 48.
        int bottom = Math.max(bars.bottom, keyboard.bottom);
        // Sets padding only when it differs, since setPadding can request a layout on each
        // animation frame.
        if (view.getPaddingLeft() != bars.left || view.getPaddingTop() != bars.top
                || view.getPaddingRight() != bars.right || view.getPaddingBottom() != bottom)
            view.setPadding(bars.left, bars.top, bars.right, bottom);
    }
}
