/*
 * Runs a given Runnable as a back callback on API 33 and later, keeping it registered only while
 * the root view is attached to a window; below API 33 attach does nothing. The nested class holds
 * every reference to the API 33 window types, so attach touches them only after the version check.
 */
package org.dralara.app;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

final class JourneyBack221 {
    private JourneyBack221() {
    }

    static void attach(Activity activity, View root, Runnable back) {
        if (Build.VERSION.SDK_INT >= 33) Api33.attach(activity, root, back);
    }

    private static final class Api33 {
        static void attach(Activity activity, View root, Runnable back) {
            OnBackInvokedDispatcher dispatcher = activity.getOnBackInvokedDispatcher();
            // A single callback instance is used so that unregister removes the same object that
            // register added.
            OnBackInvokedCallback callback = back::run;
            // The listener's initializer registers right away if root is already attached, because
            // no attach event would follow.
            root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                // Tracks registration so that repeated attach or detach events never register
                // twice or unregister twice.
                boolean registered;

                { if (root.isAttachedToWindow()) register(); }

                private void register() {
                    if (registered) return;
                    dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                            callback); registered = true;
                }

                @Override public void onViewAttachedToWindow(View ignored) { register(); }

                @Override public void onViewDetachedFromWindow(View ignored) {
                    if (!registered) return;
                    dispatcher.unregisterOnBackInvokedCallback(callback); registered = false;
                }
            });
        }
    }
}
