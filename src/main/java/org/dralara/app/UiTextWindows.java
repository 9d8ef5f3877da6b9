/*
 * Rewrites text shown in app windows from verified interface-text patches and routes touches on
 * that text to the text laboratory. attach installs, once per window, a pre-draw listener that
 * calls apply on the decor view, a receiver that reapplies when announcements or the peer ledger
 * change, and a Window.Callback proxy for touches. apply walks the view tree, and bind records
 * each eligible TextView's source in a Binding. The resolved, template-formatted value is written
 * back only when it differs from what is shown. The weak maps hold per-view state, and setting a
 * template clears a live font and vice versa.
 */
package org.dralara.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

final class UiTextWindows {
    /**
     * Compared by identity with view tags. A view tagged with it, and everything under it, is
     * skipped by rewriting and target lookup, while controlAreaAt reports it as a hit.
     */
    static final Object SKIP = new Object();
    private static final WeakHashMap<TextView, Template> templates = new WeakHashMap<>();
    private static final WeakHashMap<TextView, String> liveFonts = new WeakHashMap<>();

    /**
     * A live-font view keeps its text: applyBound only updates its font, and bind uses the family
     * string as its source.
     */
    static void liveFont(TextView v, String family) { templates.remove(v); liveFonts.put(v, family); ArabicText.liveFont(v, family); }
    static boolean fontOnly(View v) { return v instanceof TextView && liveFonts.containsKey((TextView) v); }

    static void plain(TextView v, String s) { templates.remove(v); ArabicText.setText(v, s); }

    /**
     * The template is stored before rendering because the call reads it back through
     * templates.get, and every later apply reuses the same values.
     */
    static void template(TextView v, String source, String... pairs) {
        liveFonts.remove(v); templates.put(v, new Template(source, UiTextTemplates.values(pairs)));
        ArabicText.resolved(v, source, UiTextTemplates.format(
                UiTextUpdates.resolve(v.getContext(), source), templates.get(v).values), false);
    }

    static Map<String, String> values(View v) {
        Template t = v instanceof TextView ? templates.get((TextView) v) : null;
        return t == null ? Collections.emptyMap() : t.values;
    }

    static final class Template {
        final String source; final Map<String, String> values;
        Template(String s, Map<String, String> v) { source = s; values = v; }
    }
    static final class Binding {
        String source, applied; final boolean hint; final float baseSp;
        final int autoType, autoMin, autoMax, autoStep; boolean fontApplied;
        Binding(String source, boolean hint, TextView v) {
            this.source = source; this.hint = hint;
            // Size in sp from pixels: 42 px at a scaled density of 3 gives 14 sp. The autosize
            // settings are captured at the same moment and never refreshed.
            baseSp = v.getTextSize() / v.getResources().getDisplayMetrics().scaledDensity;
            autoType = v.getAutoSizeTextType(); autoMin = v.getAutoSizeMinTextSize();
            autoMax = v.getAutoSizeMaxTextSize(); autoStep = v.getAutoSizeStepGranularity();
        }
    }
    private static final WeakHashMap<TextView, Binding> bindings = new WeakHashMap<>();
    private static final WeakHashMap<Window, Boolean> installed = new WeakHashMap<>();

    /**
     * Walks from the view up through its View parents and stops at the first parent that is not a
     * View.
     */
    static boolean ignored(View v) {
        for (View x = v; x != null; x = x.getParent() instanceof View ? (View) x.getParent() : null)
            if (x.getTag() == SKIP) return true;
        return false;
    }

    /**
     * Non-TextViews report 16. An unbindable view reports its current size in sp, while a bound
     * one reports the size captured when its Binding was made.
     */
    static float originalFont(View v) {
        if (!(v instanceof TextView)) return 16;
        TextView t = (TextView) v; Binding b = bind(t);
        return b == null ? t.getTextSize() / t.getResources().getDisplayMetrics().scaledDensity : b.baseSp;
    }
    /**
     * Returns null for skipped or fully transparent views, for password fields, and for text
     * ArabicText marks as trusted unless a live font is set. Editable fields use their hint
     * instead of their text.
     */
    static Binding bind(TextView v) {
        if (ignored(v) || v.getAlpha() == 0) return null;
        boolean hint = v instanceof EditText;
        if (hint && (v.getInputType() & android.text.InputType.TYPE_MASK_VARIATION)
                == android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD) return null;
        CharSequence shown = hint ? v.getHint() : v.getText();
        Template template = templates.get(v); String source = liveFonts.get(v);
        if (source == null && ArabicText.isTrusted(shown)) return null;
        if (source == null) source = template == null ? ArabicText.original(v, hint, shown) : template.source;
        Binding b = bindings.get(v);
        // A binding is created, or replaced when the view switches between hint and text, only for
        // a non-empty source. Otherwise, a source that matches neither the stored source nor the
        // last written value replaces the stored one and clears applied, so text set on the view
        // after a rewrite is picked up as a new source.
        if (b == null || b.hint != hint) {
            if (source.isEmpty()) return null;
            bindings.put(v, b = new Binding(source, hint, v));
        } else if (!source.equals(b.applied) && !source.equals(b.source)) { b.source = source; b.applied = null; }
        return b;
    }
    static void apply(View v) {
        ArabicText.apply(v);
        applyBound(v);
    }
    private static void applyBound(View v) {
        // A skipped view returns before the recursion below, so its whole subtree is left alone.
        if (ignored(v)) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v; Binding b = bind(t);
            if (b != null) {
                if (!b.source.isEmpty()) {
                    // Live-font views skip the text step but still reach the font update below.
                    if (!fontOnly(v)) {
                        String value = UiTextTemplates.format(UiTextUpdates.resolve(v.getContext(), b.source), values(v));
                        CharSequence current = b.hint ? t.getHint() : t.getText();
                        // Text is set only when what it shows differs (the Arabic edition shows
                        // its own digits). apply runs on every pre-draw, and an unconditional set
                        // would trigger another layout and draw each frame.
                        if (current == null || !value.contentEquals(current)
                                && !ArabicText.shown(b.source, value).toString().contentEquals(current))
                            ArabicText.resolved(t, b.source, value, b.hint);
                        // Recorded even when nothing was set, so the next bind treats the shown
                        // value as this binding's own output, not as a new source.
                        b.applied = value;
                    }
                    UiFontUpdates.apply(t, b);
                }
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) applyBound(g.getChildAt(i));
        }
    }
    /**
     * Unwraps ContextWrapper layers until it finds an Activity. The self-reference check stops a
     * wrapper whose base is itself from looping, and null means no Activity is in the chain.
     */
    static Activity activity(Context c) {
        Context x = c;
        while (x instanceof ContextWrapper) {
            if (x instanceof Activity) return (Activity) x;
            Context base = ((ContextWrapper) x).getBaseContext();
            if (base == x) break; x = base;
        }
        return x instanceof Activity ? (Activity) x : null;
    }
    static void attach(Activity a, Window w) {
        // The installed map makes repeated calls for one window a no-op, so the listeners and the
        // proxy are added once.
        if (w == null || installed.containsKey(w)) return;
        installed.put(w, true); View decor = w.getDecorView();
        View.OnAttachStateChangeListener live = new View.OnAttachStateChangeListener() {
            // Tracks registration so repeated attach or detach events never register or unregister
            // the receiver twice.
            boolean registered;
            final BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent i) {
                    // Posting defers the rewrite to the decor's message queue, and invalidate
                    // forces a redraw so the pre-draw pass runs again even if nothing else
                    // changed.
                    decor.post(() -> { UiTextWindows.apply(decor); decor.invalidate(); });
                }
            };
            @Override
            public void onViewAttachedToWindow(View v) {
                if (registered) return;
                IntentFilter f = new IntentFilter("org.dralara.app.CHARITY_ANNOUNCEMENTS_CHANGED");
                f.addAction("org.dralara.app.PEER_LEDGER_CHANGED");
                // From API 33 the flagged overload is used, so the receiver is registered as not
                // exported.
                if (Build.VERSION.SDK_INT >= 33)
                    a.registerReceiver(receiver, f, Context.RECEIVER_NOT_EXPORTED);
                else a.registerReceiver(receiver, f);
                registered = true;
            }
            @Override
            public void onViewDetachedFromWindow(View v) {
                if (!registered) return;
                a.unregisterReceiver(receiver); registered = false;
            }
        };
        decor.addOnAttachStateChangeListener(live);
        // The listener reacts only to later attach events, so a decor that is already attached is
        // registered here directly.
        if (decor.isAttachedToWindow()) live.onViewAttachedToWindow(decor);
        // Returning true lets the frame draw after the rewrite.
        decor.getViewTreeObserver().addOnPreDrawListener(() -> { apply(decor); return true; });
        Window.Callback callback = w.getCallback();
        // Touches on editable text are redirected to the text laboratory while it is open.
        w.setCallback((Window.Callback) Proxy.newProxyInstance(
                Window.Callback.class.getClassLoader(), new Class[]{Window.Callback.class},
                (proxy, method, args) -> {
                    // Every callback method goes to the window's previous callback. The only
                    // exception is a touch that the lab resolves to a target.
                    try {
                        if (method.getName().equals("dispatchTouchEvent") && args != null
                                && args[0] instanceof MotionEvent) {
                            // MainActivity supplies its own lab field; other activities fall back
                            // to TextLaboratory.current().
                            TextLaboratory lab = a instanceof MainActivity
                                    ? ((MainActivity) a).textLab : TextLaboratory.current();
                            if (lab != null) {
                                TextLaboratory.Target target =
                                        lab.touch((MotionEvent) args[0], decor);
                                if (target != null) {
                                    // The previous callback receives a cancelled copy of the
                                    // event, so a gesture already in progress is ended before the
                                    // lab edits the target. The copy is recycled even if dispatch
                                    // throws, and returning true consumes the touch.
                                    MotionEvent cancel = MotionEvent.obtain((MotionEvent) args[0]);
                                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                                    try { method.invoke(callback, cancel); }
                                    finally { cancel.recycle(); }
                                    lab.edit(target); return true;
                                }
                            }
                        }
                        return method.invoke(callback, args);
                    } catch (InvocationTargetException e) {
                        // Reflection wraps exceptions thrown by the callback, so rethrowing the
                        // cause passes the original exception on to the caller.
                        throw e.getCause();
                    }
                }));
    }
    /**
     * Children are tested last to first, so the topmost drawn child goes first. Returns true as
     * soon as the point falls inside a visible view tagged SKIP.
     */
    static boolean controlAreaAt(View v, float x, float y) {
        if (v.getVisibility() != View.VISIBLE) return false;
        Rect r = new Rect();
        if (!v.getGlobalVisibleRect(r) || !r.contains((int) x, (int) y)) return false;
        if (v.getTag() == SKIP) return true;
        if (v instanceof ViewGroup) for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--)
            if (controlAreaAt(((ViewGroup) v).getChildAt(i), x, y)) return true;
        return false;
    }
    /**
     * Children are searched topmost first, and the deepest hit wins. A bound TextView yields its
     * source if that is at most MAX_TEXT characters; otherwise TextLabDrawing is asked for a drawn
     * label at the touch point.
     */
    static TextLaboratory.Target target(View v, float x, float y) {
        if (v.getVisibility() != View.VISIBLE || ignored(v)) return null;
        Rect r = new Rect();
        if (!v.getGlobalVisibleRect(r) || !r.contains((int) x, (int) y)) return null;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = g.getChildCount() - 1; i >= 0; i--) {
                TextLaboratory.Target t = target(g.getChildAt(i), x, y);
                if (t != null) return t;
            }
        }
        if (v instanceof TextView) {
            Binding b = bind((TextView) v);
            if (b != null) {
                if (!b.source.isEmpty() && b.source.length() <= UiTextUpdates.MAX_TEXT)
                    return new TextLaboratory.Target(v, b.source);
            }
        }
        // Converts to view-local coordinates: a view at screen position 100, 200 touched at 130,
        // 250 is tested at 30, 50.
        int[] pos = new int[2]; v.getLocationOnScreen(pos);
        TextLabDrawing.Label label = TextLabDrawing.hit(
                v, x - pos[0], y - pos[1]);
        if (label == null) return null;
        return new TextLaboratory.Target(v, label.original, label.fontSp, label.values);
    }
}
