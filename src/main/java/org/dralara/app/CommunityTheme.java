/*
 * Restyles view trees and dialogs into one rounded, tinted look, but only while two appearance
 * preferences are both on. apply walks a view and every descendant. It remaps text colours through
 * ink and gives buttons, text views that have a background, and linear layouts that have a
 * background a rounded plate. follow repeats that walk on every global layout pass. Three weak
 * maps, shared by all callers, record which plate each view got, which text colours to keep and
 * which subtrees to skip, so entries go away with their views.
 */
package org.dralara.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.WeakHashMap;

final class CommunityTheme{
    static final WeakHashMap<View,Drawable>styled=new WeakHashMap<>();
    static final WeakHashMap<View,Boolean>semanticColors=new WeakHashMap<>();
    static final WeakHashMap<View,Boolean>designedViews=new WeakHashMap<>();

    /**
     * Each flag defaults to true, so theming is on until one of them is stored as false.
     */
    static boolean enabled(Context c){return c.getSharedPreferences("appearance",Context.MODE_PRIVATE).getBoolean("guided",true)&&c.getSharedPreferences("appearance",Context.MODE_PRIVATE).getBoolean("community",true);}

    static int dp(Context c,int v){return Math.round(v*c.getResources().getDisplayMetrics().density);}

    static GradientDrawable plate(Context c,int color){
        GradientDrawable d=new GradientDrawable();d.setColor(color);d.setCornerRadius(dp(c,16));d.setStroke(dp(c,1),0xFFCCDDD1);return d;
    }

    /**
     * Sorts a colour into a few hue families by channel ratios, testing blue first. For example,
     * 0xFF2060C0 has r=32, g=96, b=192; b exceeds both 35.2 and 100.8, so the blue ink is
     * returned. Greys and near-equal channels fall through to the dark default.
     */
    static int ink(int color){
        int r=Color.red(color),g=Color.green(color),b=Color.blue(color);
        if(b>r*1.10&&b>g*1.05)return 0xFF246892;
        if(r>g*1.15&&b>g*1.10)return 0xFF74438B;
        if(r>g*1.30)return 0xFF9C4934;
        if(g>r*1.10)return 0xFF087E68;
        return 0xFF183044;
    }

    static void background(View v,int color){
        // Returns early when the current background is the plate recorded here, so repeated layout
        // passes don't rebuild drawables; a replaced background no longer matches and gets a new
        // plate. A view with no background and no record also matches, since both are null, and is
        // left without a plate.
        if(v.getBackground()==styled.get(v))return;
        // Clearing the tint lets the plate show its own colour; the stored drawable is what the
        // next call compares against.
        v.setBackgroundTintList(null);v.setBackground(plate(v.getContext(),color));styled.put(v,v.getBackground());
    }

    static void preserveDesign(View v){designedViews.put(v,true);}
    static void preserveColors(TextView v){semanticColors.put(v,true);}

    static void apply(View v){
        // A preserved view returns before the child loop, so its whole subtree is left as it is.
        if(!enabled(v.getContext())||designedViews.containsKey(v))return;
        Context c=v.getContext();
        if(v instanceof TextView){
            TextView text=(TextView)v;
            if(!semanticColors.containsKey(v)){
                int nextInk=ink(text.getCurrentTextColor());
                if(nextInk!=text.getCurrentTextColor())text.setTextColor(nextInk);
            }
            if(text.getShadowRadius()>0f)text.setShadowLayer(0,0,0,0);
            boolean input=text instanceof EditText;
            if(input)text.setHintTextColor(0xFF698577);
            // Buttons get the fixed green text colour even when marked in semanticColors.
            if(text instanceof Button){background(text,0xFFE4F1EA);text.setTextColor(0xFF087E68);}
            else if(text.getBackground()!=null&&!input){background(text,0xFFF0F5EF);}
        }else if(v instanceof LinearLayout&&v.getBackground()!=null&&!(v.getBackground()instanceof GlobeFlagBackground)){
            // Layouts already drawing a GlobeFlagBackground keep it; other layouts with a
            // background get a nearly opaque white plate.
            background(v,0xF5FFFFFF);
        }
        if(v instanceof ViewGroup){ViewGroup group=(ViewGroup)v;for(int i=0;i<group.getChildCount();i++)apply(group.getChildAt(i));}
    }

    static void follow(View root){
        if(!enabled(root.getContext()))return;
        // Each call adds another listener, and each layout pass reruns the full walk over the
        // tree.
        apply(root);root.getViewTreeObserver().addOnGlobalLayoutListener(()->apply(root));
    }

    static void dialog(AlertDialog value){
        Window window=value.getWindow();
        if(window==null)return;
        // The window is attached to its activity and given its background, RTL direction and
        // typography before the theme walk, so the walk sees the final text settings.
        Activity activity=UiTextWindows.activity(value.getContext());
        if(activity!=null)UiTextWindows.attach(activity,window);
        window.setBackgroundDrawable(plate(value.getContext(),0xFFF7F9F4));
        window.getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        AppTypography.apply(window.getDecorView());
        apply(window.getDecorView());follow(window.getDecorView());
    }

    static final class Builder extends AlertDialog.Builder{
        Builder(Context context){super(context);}

        @Override public AlertDialog create(){
            AlertDialog value=super.create();
            // enabled is checked when the dialog is shown, so a preference change between create
            // and show still takes effect.
            value.setOnShowListener(dialog->{if(enabled(value.getContext()))dialog(value);});
            return value;
        }
    }
}
