/*
 * Supplies a fixed palette and helpers for a rounded, bordered workflow look: card panels,
 * state-aware buttons, a shell that layers a slowly moving flag drawing behind a card, and dialog
 * restyling. Cards, buttons and shells are registered with CommunityTheme.preserveDesign, so
 * CommunityTheme.apply skips them and everything inside them. Buttons and dialog titles are also
 * registered with preserveColors, which keeps their text colour. dialog needs the dialog's window
 * and buttons, so it belongs after the dialog has been shown.
 */
package org.dralara.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

final class CommunityWorkflowChrome{
    static final int BG=0xFFF1F7FA;
    static final int MUTED=0xFF5B6E7B;
    static final int BLUE=0xFF2F6B89;
    static final int PURPLE=0xFF715A95;
    static final int INK=0xFF17283D;

    private CommunityWorkflowChrome(){}

    static int dp(Context context,float value){return Math.round(value*context.getResources().getDisplayMetrics().density);}

    static GradientDrawable plate(Context context,int fill,int border,int radius){
        GradientDrawable shape=new GradientDrawable();
        shape.setColor(fill);
        shape.setCornerRadius(dp(context,radius));
        // A border of 0 means no stroke, which is how primary buttons end up unbordered.
        if(border!=0)shape.setStroke(dp(context,1),border);
        return shape;
    }

    static void card(View view,int accent){
        Context context=view.getContext();
        view.setBackgroundTintList(null);
        view.setBackground(plate(context,0xF5F4F8FC,0xFFD2DFE8,20));
        view.setPadding(dp(context,14),dp(context,12),dp(context,14),dp(context,12));
        // Marked so later theme passes leave the card and its contents as set here.
        CommunityTheme.preserveDesign(view);
    }

    static void styleButton(Button button,int accent,boolean primary){
        Context context=button.getContext();
        button.setAllCaps(false);
        button.setTypeface(AppTypography.font(context,true));
        button.setTextSize(14);
        // Line limits and ellipsis are lifted and auto-size is turned off, so long labels wrap at
        // 14sp instead of shrinking or being cut.
        button.setMaxLines(Integer.MAX_VALUE);button.setEllipsize(null);button.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_NONE);
        button.setMinHeight(dp(context,48));button.setMinimumHeight(dp(context,48));
        button.setPadding(dp(context,10),dp(context,8),dp(context,10),dp(context,8));
        // A leftover theme tint would recolour the state backgrounds set below.
        button.setBackgroundTintList(null);
        GradientDrawable disabled=plate(context,0xFFE8EDF0,0xFFC6D2DA,12);
        // Primary buttons are filled with accent and have no border; others are pale with an
        // accent border and accent text.
        GradientDrawable enabled=plate(context,primary?accent:0xFFEDF4F9,primary?0:accent,16);
        StateListDrawable states=new StateListDrawable();
        // The disabled entry comes first because a StateListDrawable uses the first matching
        // entry, and the empty state set matches everything.
        states.addState(new int[]{-android.R.attr.state_enabled},disabled);
        states.addState(new int[0],enabled);
        button.setBackground(states);
        button.setTextColor(new ColorStateList(
                new int[][]{new int[]{-android.R.attr.state_enabled},new int[0]},
                new int[]{MUTED,primary?Color.WHITE:accent}));
        button.setElevation(0);
        // Removing the animator stops the platform's pressed elevation change, keeping the flat
        // look from setElevation(0).
        button.setStateListAnimator(null);
        CommunityTheme.preserveDesign(button);
        CommunityTheme.preserveColors(button);
    }

    static FrameLayout wrap(Context context,View card,int seed){
        FrameLayout shell=new FrameLayout(context){
            @Override protected void onMeasure(int width,int height){
                // Content-driven sizing applies only in the two-child form wrap builds, with the
                // flag at index 0 and the card at index 1. For example, a card measuring 320×200
                // yields a 320×200 shell.
                if(getChildCount()!=2){super.onMeasure(width,height);return;}
                View content=getChildAt(1);
                measureChild(content,width,height);
                setMeasuredDimension(resolveSize(content.getMeasuredWidth(),width),resolveSize(content.getMeasuredHeight(),height));
                // The flag layer takes the content's size instead of affecting it.
                getChildAt(0).measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(),MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(getMeasuredHeight(),MeasureSpec.EXACTLY));
            }
        };
        shell.setTag("community-workflow-shell");
        // Clipping to the outline keeps the flag layer inside the shell's 28dp rounded corners.
        shell.setBackground(plate(context,BG,0xFFC5D7E3,28));shell.setClipToOutline(true);
        CommunityTheme.preserveDesign(shell);
        View globe=new View(context);
        globe.setTag("community-workflow-flag");globe.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        int[]colors={BG,0xFFEBF3ED};
        GlobeFlagBackground art=new GlobeFlagBackground(context,colors,seed);
        // Drawable alpha runs from 0 to 255, so 88 lets the shell colour show strongly through the
        // drawing.
        art.setPhotoVisible(false);art.setAlpha(88);globe.setBackground(art);
        shell.addView(globe,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        // Drives the drawing's phase through art::setPhase, tied to the globe view.
        new CommunityMotion(globe,32000,art::setPhase);
        // addView throws if the card still has a parent, so it is detached first.
        if(card.getParent()instanceof android.view.ViewGroup)((android.view.ViewGroup)card.getParent()).removeView(card);
        shell.addView(card,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        return shell;
    }

    static void dialog(AlertDialog value,int accent){
        Window window=value.getWindow();if(window==null)return;
        Context context=value.getContext();
        window.setBackgroundDrawable(plate(context,BG,0xFFC5D7E3,28));
        // getButton returns null before the dialog is created and for buttons it doesn't have, and
        // those are skipped. Only the positive button is styled as primary.
        for(int which:new int[]{DialogInterface.BUTTON_POSITIVE,DialogInterface.BUTTON_NEUTRAL,DialogInterface.BUTTON_NEGATIVE}){
            Button button=value.getButton(which);
            if(button!=null)styleButton(button,accent,which==DialogInterface.BUTTON_POSITIVE);
        }
        // The title is looked up by the framework's id name; a result of 0 means the platform
        // doesn't define it, and the title is left alone.
        int titleId=context.getResources().getIdentifier("alertTitle","id","android");
        View title=titleId==0?null:window.getDecorView().findViewById(titleId);
        if(title instanceof TextView){
            TextView text=(TextView)title;
            text.setTextColor(INK);text.setTypeface(AppTypography.font(context,true));
            text.setMaxLines(Integer.MAX_VALUE);text.setEllipsize(null);
            CommunityTheme.preserveColors(text);
        }
    }
}
