/*
 * Replays a mission text as a typewriter animation: the whole text stays laid out while a
 * transparent span hides everything past the reveal point. The reveal point moves one grapheme at
 * a time, with a keypress sound, then holds and starts over. revealOffsets splits the text into
 * grapheme end offsets, and Cycle walks those offsets and picks each delay. A Loop local to start
 * reposts itself on the TextView. It stops and shows the full text whenever the view loses focus,
 * detaches, changes text or animation is disabled. start snapshots the text it animates, so it
 * must run after the text is set.
 */
package org.dralara.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.TextView;

import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Locale;

final class MissionTyping {
    /**
     * Pause on the fully revealed text before the cycle restarts; KEY_MILLIS is the gap between
     * graphemes.
     */
    static final int HOLD_MILLIS = 1_000;
    static final int KEY_MILLIS = 45;

    /** Grapheme end offsets, with trailing marks and joiners kept on the preceding character. */
    static int[] revealOffsets(String text) {
        ArrayList<Integer> offsets = new ArrayList<>();
        // Character breaks use a Persian locale, and the loop below then pushes each break further
        // so marks stay with their base letter.
        BreakIterator it = BreakIterator.getCharacterInstance(new Locale("fa"));
        it.setText(text);
        int previous = 0;
        for (int end = it.next(); end != BreakIterator.DONE; end = it.next()) {
            // Moves the boundary past any non-spacing or spacing combining marks and zero-width
            // non-joiners. A zero-width joiner also pulls in the code point after it, so joined
            // characters appear together. Example: if the iterator reports 1 for "a" + ZWJ + "b",
            // end moves to 2 for the joiner, then to 3 for "b".
            while (end < text.length()) {
                int code = text.codePointAt(end);
                int type = Character.getType(code);
                if (type == Character.NON_SPACING_MARK || type == Character.COMBINING_SPACING_MARK
                        || code == 0x200C) {
                    end += Character.charCount(code);
                } else if (code == 0x200D) {
                    end += Character.charCount(code);
                    if (end < text.length()) end += Character.charCount(text.codePointAt(end));
                } else break;
            }
            // Extended ends can pass later iterator breaks, so only ends beyond the last stored
            // one are kept. Offsets are therefore strictly increasing, and for non-empty text the
            // last equals text.length(); empty text gives an empty array.
            if (end > previous) { previous = end; offsets.add(previous); }
        }
        int[] result = new int[offsets.size()];
        for (int i = 0; i < result.length; i++) result[i] = offsets.get(i);
        return result;
    }

    /**
     * Lets the text wrap centred over two or more lines with no ellipsis, adds density-scaled line
     * spacing, and sets 6dp top and bottom padding while keeping the side padding.
     */
    static void fitInsideCard(TextView missionText) {
        float density = missionText.getResources().getDisplayMetrics().density;
        missionText.setGravity(Gravity.CENTER);
        missionText.setIncludeFontPadding(true);
        missionText.setMinLines(2);
        missionText.setMaxLines(Integer.MAX_VALUE);
        missionText.setEllipsize(null);
        missionText.setHorizontallyScrolling(false);
        missionText.setLineSpacing(2f * density, 1.08f);
        missionText.setPadding(missionText.getPaddingLeft(), Math.round(6f * density),
                missionText.getPaddingRight(), Math.round(6f * density));
    }

    static void start(MainActivity owner, TextView missionText) {
        if (missionText.getParent() instanceof MissionCard) {
            fitInsideCard(missionText);
        }
        // Editable fields and disabled system animations get no animation. Neither do texts
        // shorter than 12 or longer than 600 chars, or texts with fewer than two reveal steps.
        if (missionText instanceof EditText || !ValueAnimator.areAnimatorsEnabled()) return;
        String mission = missionText.getText().toString();
        if (mission.length() < 12 || mission.length() > 600) return;
        Cycle cycle = new Cycle(mission);
        if (cycle.offsets.length < 2) return;

        // Restyles the text before animating: a fixed colour, the typeface from
        // AppTypography.font, a size of at least 12sp and a soft shadow glow.
        missionText.setTextColor(0xFFF0FFF7);
        missionText.setTypeface(AppTypography.font(owner, true));
        missionText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                Math.max(missionText.getTextSize(),
                        12f * missionText.getResources().getDisplayMetrics().scaledDensity));
        missionText.setShadowLayer(1.5f * missionText.getResources().getDisplayMetrics().density,
                0f, 0f, 0x6056E8BC);
        // Hides the unrevealed tail. It also clears the shadow layer, so hidden glyphs leave no
        // glow behind.
        ForegroundColorSpan hidden = new ForegroundColorSpan(Color.TRANSPARENT) {
            @Override public void updateDrawState(TextPaint paint) {
                super.updateDrawState(paint);
                paint.clearShadowLayer();
            }
        };
        // Rewraps the text as a SpannableString with BufferType.SPANNABLE so getText returns a
        // Spannable that reveal can put the span on.
        missionText.setText(new SpannableString(missionText.getText()), TextView.BufferType.SPANNABLE);

        // One runnable drives the ticks and also listens for attach, detach and window focus, so
        // it can stop or restart itself.
        final class Loop implements Runnable, View.OnAttachStateChangeListener,
                ViewTreeObserver.OnWindowFocusChangeListener {
            /**
             * observed keeps the exact observer the focus listener was added to, so detach removes
             * it from that one; listening prevents a second registration.
             */
            ViewTreeObserver observed;
            boolean listening;
            /**
             * Uptime of the last keypress sound, used to keep sounds at least 80 ms apart.
             */
            long lastSound;

            /**
             * Moves the single hidden span to cover visible..end. At the full length the span is
             * only removed; a non-spannable text is left alone.
             */
            void reveal(int visible) {
                CharSequence value = missionText.getText();
                if (!(value instanceof Spannable)) return;
                Spannable content = (Spannable) value;
                content.removeSpan(hidden);
                if (visible < mission.length()) {
                    content.setSpan(hidden, visible, mission.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }

            /**
             * Ticks run only while the view is attached, shown and focused, the activity is not
             * finishing, animators are on and the scenario state (if any) allows animation. The
             * view must also still show the same string, so replacing the text stops the loop.
             */
            boolean allowed() {
                ScenarioState state = owner.studioState();
                return missionText.isAttachedToWindow()
                        && missionText.isShown()
                        && missionText.hasWindowFocus()
                        && !owner.isFinishing()
                        && ValueAnimator.areAnimatorsEnabled()
                        && (state == null || state.animate)
                        && mission.contentEquals(missionText.getText());
            }

            /**
             * Drops any queued tick first so only one chain of posts exists. It then restarts from
             * an empty reveal after 160 ms, or shows the full text if running isn't allowed.
             */
            void resume() {
                missionText.removeCallbacks(this);
                if (!allowed()) { reveal(mission.length()); return; }
                cycle.reset();
                reveal(0);
                missionText.postDelayed(this, 160L);
            }

            void listen() {
                if (!listening && missionText.getViewTreeObserver().isAlive()) {
                    observed = missionText.getViewTreeObserver();
                    observed.addOnWindowFocusChangeListener(this);
                    listening = true;
                }
            }

            /**
             * Reveals up to the next offset and plays a keypress, unless the last revealed char is
             * whitespace or a sound played under 80 ms ago. It then reposts itself with the
             * cycle's delay. A next of 0 means the cycle wrapped: everything is hidden and no
             * sound plays.
             */
            @Override public void run() {
                if (!allowed()) { reveal(mission.length()); return; }
                int next = cycle.next();
                reveal(next);
                long now = SystemClock.uptimeMillis();
                if (next > 0 && now - lastSound >= 80L
                        && !Character.isWhitespace(mission.charAt(next - 1))) {
                    AudioManager audio = (AudioManager) missionText.getContext()
                            .getSystemService(Context.AUDIO_SERVICE);
                    if (audio != null) audio.playSoundEffect(AudioManager.FX_KEYPRESS_STANDARD);
                    lastSound = now;
                }
                missionText.postDelayed(this, cycle.delay());
            }

            /**
             * Losing focus stops the ticks and shows the full text; regaining it restarts from the
             * beginning.
             */
            @Override public void onWindowFocusChanged(boolean focused) {
                if (focused) resume();
                else { missionText.removeCallbacks(this); reveal(mission.length()); }
            }

            @Override public void onViewAttachedToWindow(View view) {
                listen();
                resume();
            }

            /**
             * Clears the flags after unregistering from the saved observer, if it is still alive,
             * so a later attach registers again.
             */
            @Override public void onViewDetachedFromWindow(View view) {
                missionText.removeCallbacks(this);
                reveal(mission.length());
                if (listening) {
                    if (observed != null && observed.isAlive())
                        observed.removeOnWindowFocusChangeListener(this);
                }
                listening = false;
                observed = null;
            }
        }
        // If the view is already attached, no attach callback will come, so the loop is started
        // directly.
        Loop loop = new Loop();
        missionText.addOnAttachStateChangeListener(loop);
        if (missionText.isAttachedToWindow()) {
            loop.listen();
            loop.resume();
        }
    }

    /**
     * Walks the offsets in order, then yields 0 once to restart. delay is read after next, so only
     * the fully revealed state waits HOLD_MILLIS. Example with offsets {2,5}: next gives 2, 5, 0,
     * 2 and the delays after them are 45, 1000, 45, 45.
     */
    static final class Cycle {
        final int[] offsets;
        int index;

        Cycle(String text) { offsets = revealOffsets(text); }

        int delay() { return index == offsets.length ? HOLD_MILLIS : KEY_MILLIS; }

        int next() {
            if (index >= offsets.length) {
                index = 0;
                return 0;
            }
            return offsets[index++];
        }

        void reset() { index = 0; }
    }
}
