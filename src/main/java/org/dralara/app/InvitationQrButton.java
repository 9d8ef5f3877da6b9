/*
 * Draws a round button with two states. A ready button is enabled and dark, while a finished one
 * is disabled and green. A ready button pulses its alpha between 0.92 and 1 through an infinite
 * reversing animator. updateLight starts or stops that animator whenever attachment, window focus,
 * visibility or the motion setting changes.
 */
package org.dralara.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;

final class InvitationQrButton extends Button {
    /**
     * ready is fixed at construction, and light is non-null only while the pulse is running.
     */
    private final boolean ready; private ValueAnimator light; private boolean motionEnabled=true;
    InvitationQrButton(Context context,boolean ready){
        super(context); this.ready=ready;
        // The newline together with setMaxLines(2) keeps each label on exactly two lines.
        setText(ready?"مأموریت\nفعال":"انجام\nشد");
        setTextSize(ready?10:12); setMaxLines(2); setIncludeFontPadding(false); setTypeface(AppTypography.font(context,true));
        setTextColor(0xFFFFFFFF); setAllCaps(false); setPadding(0,0,0,0);
        // Both the TextView and View minimum sizes are zeroed so the parent can size the circle
        // below Button's default minimums.
        setMinHeight(0); setMinimumHeight(0); setMinWidth(0); setMinimumWidth(0);
        GradientDrawable surface=new GradientDrawable(GradientDrawable.Orientation.TL_BR,ready
                ? new int[]{0xFF233B4B, 0xFF315568}
                : new int[]{0xFF27A785, 0xFF087B65});
        surface.setShape(GradientDrawable.OVAL); surface.setStroke(dp(1), ready ? 0xFFAABBB4 : 0xFFB3E8D7);
        ColorStateList ripple=ColorStateList.valueOf(0x50FFFFFF);
        // With a null mask, the ripple is clipped to the oval surface. Disabling the finished
        // state makes it ignore taps.
        setBackground(new RippleDrawable(ripple,surface,null)); setElevation(0f); setEnabled(ready);
        setContentDescription(ready?"مأموریت فعال؛ بزنید تا دعوت خود یا دعوت واگذارشده را انجام دهید":"دعوتتان انجام شده است");
    }
    /**
     * setMotionEnabled re-evaluates at once, so turning motion off cancels the pulse and restores
     * alpha to 1.
     */
    private int dp(float value){return Math.round(value*getResources().getDisplayMetrics().density);}    void setMotionEnabled(boolean enabled){motionEnabled=enabled;updateLight();}
    // Pulses the alpha only while a ready button is actually visible and animations are enabled.
    private void updateLight(){boolean running=ready&&motionEnabled&&isAttachedToWindow()&&isShown()&&hasWindowFocus()&&getWindowVisibility()==VISIBLE&&ValueAnimator.areAnimatorsEnabled();if(!running){if(light!=null){light.cancel();light=null;}setAlpha(1f);setScaleX(1f);setScaleY(1f);return;}if(light!=null)return;light=ValueAnimator.ofFloat(0f,1f);light.setDuration(2400);light.setRepeatCount(ValueAnimator.INFINITE);light.setRepeatMode(ValueAnimator.REVERSE);light.setInterpolator(new AccelerateDecelerateInterpolator());light.addUpdateListener(animator->{float value=(float)animator.getAnimatedValue();setAlpha(.92f+value*.08f);setScaleX(1f);setScaleY(1f);setElevation(0f);});light.start();}
    /**
     * Attaching must re-check, because updateLight refuses to run while the view is detached.
     */
    @Override protected void onAttachedToWindow(){super.onAttachedToWindow();updateLight();}
    /**
     * The animator is dropped here, and a fresh one is created by updateLight after any
     * reattachment.
     */
    @Override protected void onDetachedFromWindow(){if(light!=null){light.cancel();light=null;}super.onDetachedFromWindow();}
    @Override public void onWindowFocusChanged(boolean hasWindowFocus){super.onWindowFocusChanged(hasWindowFocus);updateLight();}
    /**
     * Hiding the view or an ancestor stops the pulse, and showing it again restarts it.
     */
    @Override protected void onVisibilityChanged(View changedView,int visibility){super.onVisibilityChanged(changedView,visibility);updateLight();}
}
