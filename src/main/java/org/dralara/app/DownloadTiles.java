/*
 * Builds a right-to-left row of two equal-width panels. One panel runs the given mission runnable
 * when tapped; the other holds a share button and a print button, each limited by a cooldown. The
 * verifier flag chooses the layout: bordered mission cards with headings and notes, or compact
 * plain panels. In compact mode the second panel is wrapped in a timed view that switches between
 * a title and its buttons. Both buttons read one CitizenMissionCooldown, using the key "share" or
 * "print" on each refresh and click.
 */
package org.dralara.app;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

/** Mission shortcuts: a developer panel and a citizen panel side by side. */
final class DownloadTiles extends LinearLayout {
    /**
     * Both action buttons read this cooldown. It must be assigned before addAction runs, which the
     * last constructor does on its first line.
     */
    private final CitizenMissionCooldown cooldown;
    final LinearLayout rescue, flyer;

    /**
     * Defaults verifier to false, so the panels use the compact layout with the cycling citizen
     * panel.
     */
    DownloadTiles(Context c, Runnable mission, Runnable share) { this(c, mission, share, false); }

    DownloadTiles(Context c, Runnable mission, Runnable share, boolean verifier) {
        // The default share-app action opens PublicRescueFiles when the context is an Activity.
        // Otherwise it falls back to the share runnable, so both citizen buttons then run the same
        // action.
        this(c, mission, share, verifier, () -> { if (c instanceof Activity) PublicRescueFiles.open((Activity) c, true, "share"); else share.run(); });
    }
    DownloadTiles(Context c, Runnable mission, Runnable share, boolean verifier, Runnable shareApp) {
        // Creates a fresh cooldown from the context; the next constructor accepts one supplied by
        // the caller.
        this(c, mission, share, verifier, shareApp, new CitizenMissionCooldown(c));
    }
    DownloadTiles(Context c, Runnable mission, Runnable share, boolean verifier, Runnable shareApp, CitizenMissionCooldown cooldown) {
        super(c); this.cooldown = cooldown;
        // In a horizontal layout set to right-to-left, the first child added (rescue) sits on the
        // right and flyer sits on the left.
        setOrientation(HORIZONTAL); setLayoutDirection(LAYOUT_DIRECTION_RTL);
        // The whole rescue panel is clickable and runs the mission. In verifier mode the button
        // added below runs the same runnable.
        rescue = panel(verifier, 0xFF70C8FF); rescue.setTag("developer-mission"); rescue.setOnClickListener(v->mission.run()); rescue.setClickable(true); rescue.setFocusable(true);
        rescue.setContentDescription(ArabicText.text("\u0645\u0623\u0645\u0648\u0631\u06cc\u062a \u0628\u0631\u0627\u06cc \u0628\u0631\u0646\u0627\u0645\u0647\u200c\u0646\u0648\u06cc\u0633\u0627\u0646\u061b \u0631\u0627\u0647\u0646\u0645\u0627\u06cc \u0645\u06cc\u0632\u0628\u0627\u0646\u06cc \u0648 \u067e\u0634\u062a\u06cc\u0628\u0627\u0646\u06cc \u0632\u06cc\u0631\u0633\u0627\u062e\u062a"));
        TextView rescueTitle = heading(rescue,"\u0645\u0623\u0645\u0648\u0631\u06cc\u062a \u0628\u0631\u0627\u06cc \u0628\u0631\u0646\u0627\u0645\u0647\u200c\u0646\u0648\u06cc\u0633\u0627\u0646",0xFF70C8FF,verifier); rescueTitle.setTag("mission-role");
        if (verifier) {
            // Zero height with weight 1 lets the note take whatever height is left between the
            // heading and the button.
            TextView rescueHint = note("\u0628\u0627 \u0647\u0627\u0633\u062a \u06cc\u0627 VPS \u0648 \u062f\u0627\u0645\u0646\u0647\u0654 \u0634\u062e\u0635\u06cc\u060c \u0645\u06cc\u0632\u0628\u0627\u0646 \u0634\u0628\u06a9\u0647 \u0628\u0627\u0634\u06cc\u062f."); rescue.addView(rescueHint,new LayoutParams(-1,0,1));
            GroupMissionButton rescueButton = new GroupMissionButton(c, true);
            rescueButton.setTag("developer-mission-action"); rescueButton.setMissionAccent(0xFF70C8FF); ArabicText.setText(rescueButton,"\u0645\u0623\u0645\u0648\u0631\u06cc\u062a \u0631\u0627 \u0627\u0646\u062c\u0627\u0645 \u062f\u0647\u06cc\u062f"); rescueButton.setMaxLines(2); rescueButton.setPadding(dp(3),0,dp(3),0); rescueButton.setAutoSizeTextTypeUniformWithConfiguration(10,12,1,2); rescueButton.setOnClickListener(v->mission.run());
            // The button height grows with the font scale through textDp, so larger text is not
            // clipped.
            LayoutParams rescueParams=new LayoutParams(-1,textDp(44)); rescueParams.topMargin=dp(6); rescue.addView(rescueButton,rescueParams);
        }

        flyer = panel(verifier, 0xFFD39AFF); flyer.setTag("public-mission");
        if (verifier) {
            // Replaces the textDp(42) height that heading() just set, giving this title a shorter
            // fixed height.
            TextView citizenTitle = heading(flyer,"\u0645\u0623\u0645\u0648\u0631\u06cc\u062a \u0628\u0631\u0627\u06cc \u0634\u0647\u0631\u0648\u0646\u062f\u0627\u0646",0xFFD39AFF,true); citizenTitle.setTag("citizen-fixed-title"); citizenTitle.getLayoutParams().height=textDp(32);
            TextView citizenDescription = note("\u0628\u0627 \u0627\u0646\u062a\u0634\u0627\u0631 \u0628\u0631\u0646\u0627\u0645\u0647 \u0648 \u0628\u0631\u06af\u0647\u0654 \u0641\u0631\u0627\u062e\u0648\u0627\u0646\u060c \u062f\u06cc\u06af\u0631\u0627\u0646 \u0631\u0627 \u0647\u0645\u0631\u0627\u0647 \u06a9\u0646\u06cc\u062f."); citizenDescription.setTag("citizen-fixed-description"); flyer.addView(citizenDescription,new LayoutParams(-1,0,1));
        }
        // Share is added before print. In compact mode, addAction gives a top margin only to
        // children after the first, so only the print button is offset.
        addAction(flyer,"\u0627\u067e\u0644\u06cc\u06a9\u06cc\u0634\u0646 \u0631\u0627 \u0646\u0634\u0631 \u062f\u0647\u06cc\u062f","citizen-share-mission",shareApp,verifier);
        addAction(flyer,"\u0628\u0631\u06af\u0647\u0654 \u0641\u0631\u0627\u062e\u0648\u0627\u0646 \u0631\u0627 \u0646\u0634\u0631 \u062f\u0647\u06cc\u062f","citizen-print-mission",share,verifier);
        // This must run after both addAction calls, because it moves the children that already
        // exist in flyer.
        if (!verifier) cycleCitizenCard(false);
        // Margins use absolute sides. Rescue is on the right and gets a 9 dp left margin; flyer
        // gets a 9 dp right margin, so the gap between them is 18 dp.
        LayoutParams ls=new LayoutParams(0,-1,1); ls.setMargins(dp(9),0,0,0); addView(rescue,ls);
        LayoutParams lj=new LayoutParams(0,-1,1); lj.setMargins(0,0,dp(9),0); addView(flyer,lj);
    }
    private LinearLayout panel(boolean verifier,int accent){
        // The cast to MissionCard below is valid only because verifier mode creates that class
        // here.
        LinearLayout panel = verifier ? new MissionCard(getContext(), true) : new LinearLayout(getContext());
        panel.setOrientation(VERTICAL); panel.setGravity(Gravity.CENTER);
        // Padding is 6×8 dp in verifier mode and 3×1 dp in compact mode.
        panel.setPadding(dp(verifier?6:3),dp(verifier?8:1),dp(verifier?6:3),dp(verifier?8:1));
        if (verifier) ((MissionCard) panel).setMissionAccent(accent);
        else {
            GradientDrawable background = new GradientDrawable(); background.setColor(0xF2000000); background.setCornerRadius(dp(3));
            // Keeps the accent's RGB and replaces its alpha with 0xB0; for example, 0xFF70C8FF
            // becomes 0xB070C8FF.
            background.setStroke(dp(1),0xB0000000 | (accent & 0xFFFFFF)); panel.setBackground(background);
        }
        return panel;
    }
    /**
     * Adds the heading to the panel and returns it so callers can tag it or resize it. Auto-size
     * runs from 10 up to 14 sp (verifier) or 13 sp in steps of 1, where unit 2 is sp. Height is
     * textDp(42) in verifier mode; otherwise it matches the parent.
     */
    private TextView heading(LinearLayout panel,String text,int accent,boolean verifier){TextView value=new GlowingRole(getContext(),accent);ArabicText.setText(value,text);value.setTextColor(accent);value.setShadowLayer(dp(4),0,0,accent);value.setTypeface(AppTypography.font(getContext(),true));value.setGravity(Gravity.CENTER);value.setIncludeFontPadding(false);value.setMaxLines(3);value.setAutoSizeTextTypeUniformWithConfiguration(10,verifier?14:13,1,2);
        panel.addView(value,new LayoutParams(-1,verifier?textDp(42):-1)); return value;}
    /**
     * Returns the note without adding it, so the caller chooses its layout parameters. The fixed
     * size of 11 is overridden by auto-size between 9 and 11 sp.
     */
    private TextView note(String text){TextView value=new TextView(getContext());ArabicText.setText(value,text);value.setTextColor(0xFFD9D8E8);value.setTextSize(11);value.setGravity(Gravity.CENTER);value.setTypeface(AppTypography.font(getContext(),false));value.setMaxLines(5);value.setAutoSizeTextTypeUniformWithConfiguration(9,11,1,2);return value;}
    private void addAction(LinearLayout panel,String base,String tag,Runnable action,boolean verifier){
        Context context = getContext();
        GroupMissionButton button=new GroupMissionButton(context,true);button.setMissionAccent(0xFFD39AFF);ArabicText.setText(button,base);button.setTag(tag);button.setContentDescription(ArabicText.text(base));button.setMaxLines(2);button.setIncludeFontPadding(false);button.setPadding(dp(2),0,dp(2),0);button.setAutoSizeTextTypeUniformWithConfiguration(8,verifier?12:10,1,2);
        // Only the tag "citizen-print-mission" selects the "print" key; any other tag uses
        // "share".
        CitizenMissionCooldown missionCooldown=cooldown; boolean cooldownPdf=tag.equals("citizen-print-mission"); String cooldownKey=cooldownPdf?"print":"share";
        // A button is available only when the remaining cooldown is exactly 0. The lambda swaps
        // the label and description and enables motion only when available. It returns true for
        // the print button even during cooldown, so that button stays enabled and its tap opens
        // saved exports instead.
        BooleanSupplier refresh=()->{long remaining=missionCooldown.remaining(cooldownKey);boolean available=remaining==0;ArabicText.setText(button,available?base:cooldownPdf?"\u0627\u0646\u062c\u0627\u0645 \u0634\u062f \u00b7 \u0633\u0627\u0628\u0642\u0647\u0654 PDF":"\u0627\u0646\u062c\u0627\u0645 \u0634\u062f");button.setContentDescription(ArabicText.text(available?base:cooldownPdf?"\u0645\u0623\u0645\u0648\u0631\u06cc\u062a \u0627\u0646\u062c\u0627\u0645 \u0634\u062f\u061b \u0628\u0631\u0627\u06cc \u0645\u0634\u0627\u0647\u062f\u0647\u060c \u0627\u0634\u062a\u0631\u0627\u06a9 \u0648 \u0686\u0627\u067e \u0628\u0631\u06af\u0647\u200c\u0647\u0627\u06cc \u0630\u062e\u06cc\u0631\u0647\u200c\u0634\u062f\u0647 \u0628\u0632\u0646\u06cc\u062f":"\u0645\u0623\u0645\u0648\u0631\u06cc\u062a \u0627\u0646\u062c\u0627\u0645 \u0634\u062f"));button.setMotionEnabled(available);return available||cooldownPdf;};
        // Evaluates the state once for the initial enabled flag and also hands the supplier to the
        // button.
        button.setEnabled(refresh.getAsBoolean());button.setAvailability(refresh);
        // During a print cooldown with an Activity context, the tap opens the export history. With
        // a non-Activity context, print still runs its action. The share button does nothing while
        // its cooldown is running.
        button.setOnClickListener(v->{if(cooldownPdf&&missionCooldown.remaining(cooldownKey)>0&&getContext() instanceof Activity)SavedExportActions.history((Activity)getContext());else if(cooldownPdf||missionCooldown.remaining(cooldownKey)==0)action.run();});
        // In verifier mode buttons have a fixed textDp(40) height. In compact mode they use height
        // 0 with weight 1, so they split the panel height equally.
        LayoutParams params=new LayoutParams(-1,verifier?textDp(40):0,verifier?0:1);
        if(verifier) params.topMargin=dp(5); else if(panel.getChildCount()>0) params.topMargin=dp(2);
        panel.addView(button,params);
    }

    /**
     * A view can have only one parent, so each child is removed from flyer before it is added to
     * actions. This leaves flyer empty for the cycle view. The flag only changes the title's
     * maximum auto-size.
     */
    private void cycleCitizenCard(boolean verifier) {
        LinearLayout actions = new LinearLayout(getContext()); actions.setOrientation(VERTICAL);
        while (flyer.getChildCount() > 0) { View child = flyer.getChildAt(0); flyer.removeViewAt(0); actions.addView(child); }
        TextView title = new GlowingRole(getContext(), 0xFFD39AFF); ArabicText.setText(title, "\u0645\u0623\u0645\u0648\u0631\u06cc\u062a \u0628\u0631\u0627\u06cc \u0634\u0647\u0631\u0648\u0646\u062f\u0627\u0646");
        title.setTag("citizen-cycle-title"); title.setTextColor(0xFFD39AFF); title.setShadowLayer(dp(4),0,0,0xFFD39AFF);
        title.setTypeface(AppTypography.font(getContext(), true)); title.setGravity(Gravity.CENTER); title.setIncludeFontPadding(false);
        title.setMaxLines(3); title.setAutoSizeTextTypeUniformWithConfiguration(10, verifier ? 14 : 13, 1, 2);
        CitizenCycle cycle = new CitizenCycle(getContext(), title, actions); cycle.setTag("citizen-mission-cycle");
        flyer.addView(cycle, new LayoutParams(-1,-1));
    }

    /** Owns the 2 s title / 4 s action period and stops it off-screen. */
    static final class CitizenCycle extends FrameLayout {
        /**
         * One full cycle is 6000 ms: title for 0–1999 ms, actions for 2000–5999 ms.
         */
        static final long TITLE_MS = 2_000L, ACTIONS_MS = 4_000L, PERIOD_MS = TITLE_MS + ACTIONS_MS;
        final TextView title; final LinearLayout actions;
        private long started;
        private final Runnable tick = this::update;
        CitizenCycle(Context context, TextView title, LinearLayout actions) {
            super(context); this.title = title; this.actions = actions;
            addView(title, new LayoutParams(-1,-1)); addView(actions, new LayoutParams(-1,-1));
            // Shows the title first until the view is attached and timing starts.
            applyPhase(0);
            // Tapping the title shifts the start back by TITLE_MS, so elapsed lands at the 2000 ms
            // boundary and the actions appear at once.
            title.setOnClickListener(v -> { started = SystemClock.uptimeMillis() - TITLE_MS; update(); });
        }
        void applyPhase(long elapsed) {
            // floorMod maps any elapsed value, including a negative one, into the 6000 ms period.
            // For example, 7500 becomes 1500, so the title shows.
            boolean showTitle = Math.floorMod(elapsed, PERIOD_MS) < TITLE_MS;
            title.setVisibility(showTitle ? VISIBLE : INVISIBLE);
            actions.setVisibility(showTitle ? INVISIBLE : VISIBLE);
        }
        private void update() {
            // tick is still null only if update runs during the superclass constructor, before
            // field initializers run.
            if (tick == null) return;
            // Several callbacks call update, so any pending tick is removed first to keep at most
            // one scheduled.
            removeCallbacks(tick); long elapsed = Math.max(0, SystemClock.uptimeMillis() - started); applyPhase(elapsed);
            // When the view is hidden, detached or unfocused, no tick is posted and the phase
            // stays fixed until another callback calls update.
            if (isAttachedToWindow() && isShown() && hasWindowFocus()) {
                // Waits until the next phase boundary. At phase 500 the delay is 1500; at phase
                // 3000 it is 3000. The delay never drops below 16 ms.
                long phase = elapsed % PERIOD_MS; long delay = phase < TITLE_MS ? TITLE_MS - phase : PERIOD_MS - phase;
                postDelayed(tick, Math.max(16, delay));
            }
        }
        /**
         * Resets the start on every attach, so each attach begins with the title.
         */
        @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); started = SystemClock.uptimeMillis(); update(); }
        @Override protected void onDetachedFromWindow() { removeCallbacks(tick); super.onDetachedFromWindow(); }
        @Override public void onWindowFocusChanged(boolean hasFocus) { super.onWindowFocusChanged(hasFocus); update(); }
        @Override protected void onWindowVisibilityChanged(int visibility) { super.onWindowVisibilityChanged(visibility); update(); }
    }

    /** Role heading with a pulsing glow while it is visible and focused. */
    private static final class GlowingRole extends TextView {
        /**
         * The accent is reused as the shadow colour on every animation frame.
         */
        private final int accent;
        private ValueAnimator light;
        GlowingRole(Context context, int accent) { super(context); this.accent = accent; }
        private void update() {
            // The pulse also stays off when the system has disabled animator durations.
            boolean active = isAttachedToWindow() && isShown() && hasWindowFocus()
                    && getWindowVisibility() == VISIBLE && ValueAnimator.areAnimatorsEnabled();
            if (!active) {
                // When inactive, the animator is dropped and alpha is restored to fully opaque.
                if (light != null) { light.cancel(); light = null; }
                setAlpha(1f); return;
            }
            // Keeps the existing animator, so repeated focus or visibility callbacks do not start
            // a second one.
            if (light != null) return;
            // Runs from 0 to 1 over 900 ms and reverses forever, so one bright-dim pulse takes
            // 1800 ms.
            light = ValueAnimator.ofFloat(0f,1f); light.setDuration(900); light.setRepeatCount(ValueAnimator.INFINITE); light.setRepeatMode(ValueAnimator.REVERSE);
            // Alpha ranges from 0.58 to 1.0 and the glow radius from 3 to 9 dp, converted to
            // pixels. At p = 0.5 the alpha is 0.79 and the radius is 6 dp.
            light.addUpdateListener(a -> { float p=(float)a.getAnimatedValue(); setAlpha(0.58f+0.42f*p); setShadowLayer((3+6*p)*getResources().getDisplayMetrics().density,0,0,accent); });
            light.start();
        }
        @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); update(); }
        @Override protected void onDetachedFromWindow() { if (light != null) { light.cancel(); light=null; } super.onDetachedFromWindow(); }
        @Override public void onWindowFocusChanged(boolean hasFocus) { super.onWindowFocusChanged(hasFocus); update(); }
        @Override protected void onWindowVisibilityChanged(int visibility) { super.onWindowVisibilityChanged(visibility); update(); }
    }

    /**
     * Scales by the font scale clamped to the range 1–1.5. With density 2 and a value of 44:
     * fontScale 2 gives 88 × 1.5 = 132 px, while 0.85 stays at 88.
     */
    private int textDp(int value) { return Math.round(dp(value) * Math.max(1f,Math.min(1.5f,getResources().getConfiguration().fontScale))); }
    /**
     * Converts dp to pixels and rounds to the nearest pixel.
     */
    private int dp(int v){return Math.round(v*getResources().getDisplayMetrics().density);}
}
