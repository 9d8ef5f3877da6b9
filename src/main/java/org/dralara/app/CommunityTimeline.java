/*
 * Draws a four-step progress strip laid out right to left, where each card holds a drawn numbered
 * marker and a label, and tapping a card hands its step id to the caller. Step ids come from
 * STEPS, so the fourth card reports 5 while showing the number 4. actual decides which steps count
 * as done, current or not yet reached, and selected decides which one is highlighted. The strip's
 * own onDraw paints connectors between the cards, and a CommunityMotion callback updates phase and
 * redraws so a dot travels along the connector leaving the current step. One Paint is shared by
 * the strip and every Marker.
 */
package org.dralara.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.IntConsumer;

final class CommunityTimeline extends LinearLayout{
    /**
     * Ids are compared with actual and selected using < and >, so they must stay ascending.
     */
    static final int[]STEPS={1,2,3,5};
    static final String[]NAMES={"ساخت گروه","دعوت شخص تازه","اعلام مبلغ","آماده\u0654 حرکت"};
    final int actual;
    final int selected;
    /**
     * Shared with every Marker. Each draw sets the style and colour it uses, but settings a marker
     * leaves behind, such as stroke cap, typeface and text size, carry into later draws.
     */
    final Paint ink=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
    final CommunityMotion motion;
    float phase;

    CommunityTimeline(Context context,int actual,int selected,IntConsumer select){
        super(context);
        this.actual=actual;this.selected=selected;
        setOrientation(HORIZONTAL);setLayoutDirection(View.LAYOUT_DIRECTION_RTL);setGravity(Gravity.CENTER_HORIZONTAL|Gravity.TOP);
        // A LinearLayout skips onDraw unless setWillNotDraw(false) is called, and then no
        // connectors would appear.
        setMinimumHeight(dp(48));setWillNotDraw(false);
        GradientDrawable p=new GradientDrawable();
        p.setColor(0xFAF8FAFC);p.setCornerRadius(dp(16));p.setStroke(dp(1),0xFFD9E2EA);
        setBackground(p);
        for(int i=0;i<STEPS.length;i++){
            int step=STEPS[i],number=i+1;
            LinearLayout card=new LinearLayout(context);
            card.setOrientation(VERTICAL);card.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.TOP);card.setPadding(0,0,0,dp(2));
            card.setMinimumHeight(dp(48));
            card.addView(new Marker(context,number,step),new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(28)));
            TextView name=new TextView(context);name.setTag("community-stage-title-"+step);ArabicText.setText(name,NAMES[i]);name.setTextColor(step==selected?0xFF087E68:0xFF344E62);
            name.setTypeface(AppTypography.font(context,step==selected));name.setGravity(Gravity.CENTER);name.setIncludeFontPadding(false);name.setMaxLines(Integer.MAX_VALUE);name.setEllipsize(null);
            // Unit 2 is TypedValue.COMPLEX_UNIT_SP: the label shrinks from 12sp to 11sp in 1sp
            // steps when it doesn't fit.
            name.setTextSize(12);name.setAutoSizeTextTypeUniformWithConfiguration(11,12,1,2);
            card.addView(name,new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
            card.setTag("community-stage-"+step);
            // The spoken state follows actual: later steps are described as not yet active but
            // viewable, the equal step as current, earlier ones as done.
            card.setContentDescription(ArabicText.text("قدم "+number+"، "+NAMES[i]+"، "+
                    (step>actual?"هنوز فعال نشده؛ لمس برای مشاهده":step==actual?"قدم فعلی":"انجام شده")));
            card.setClickable(true);card.setFocusable(true);card.setOnClickListener(v->select.accept(step));
            addView(card,new LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,1));
        }
        // Each value from the motion updates phase and invalidates, which redraws the moving dot.
        motion=new CommunityMotion(this,4600,value->{phase=value;invalidate();});
    }

    int dp(float value){return Math.round(value*getResources().getDisplayMetrics().density);}

    @Override protected void onDraw(Canvas canvas){
        super.onDraw(canvas);
        // The cards share the width equally, so each is a quarter wide. y matches the marker
        // circle centre, which sits dp(14) below the top of each card.
        float cell=getWidth()/4f,y=dp(14);
        for(int i=0;i<3;i++){
            // Because the layout is RTL, card i is centred at width-(i+0.5)*cell. The line runs
            // from 13dp left of that centre to 13dp right of the next card's centre, clearing the
            // 11dp circles. At width 400 and density 1, i=0 gives start 337 and end 263.
            float start=getWidth()-(i+0.5f)*cell-dp(13),end=getWidth()-(i+1.5f)*cell+dp(13);
            // With actual 3, the connectors into steps 2 and 3 are solid and the one into step 5
            // is dashed.
            boolean complete=actual>=STEPS[i+1];
            ink.setStyle(Paint.Style.STROKE);ink.setStrokeWidth(dp(1.6f));ink.setColor(complete?0xFF74B69D:0xFFCADBD0);ink.setPathEffect(complete?null:new DashPathEffect(new float[]{dp(3),dp(3)},0));
            canvas.drawLine(start,y,end,y,ink);ink.setPathEffect(null);ink.setStyle(Paint.Style.FILL);
            // The triangle's tip is on its left, pointing toward the next step in RTL order.
            float x=(start+end)*.5f;Path arrow=new Path();arrow.moveTo(x-dp(3),y);arrow.lineTo(x+dp(2),y-dp(3));arrow.lineTo(x+dp(2),y+dp(3));arrow.close();canvas.drawPath(arrow,ink);
            // Only the connector leaving the current step gets a dot, placed at fraction phase
            // from start toward end; when actual is 5 no dot is drawn.
            if(actual==STEPS[i]){ink.setColor(0xFF087E68);canvas.drawCircle(start+(end-start)*phase,y,dp(2.4f),ink);}
        }
    }

    final class Marker extends View{
        final int number;final int step;
        Marker(Context context,int number,int step){
            super(context);this.number=number;this.step=step;setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override protected void onDraw(Canvas canvas){
            TextLabDrawing.clear(this);
            float x=getWidth()/2f,y=dp(14);
            // The selected step is solid green with a white number, passed steps are pale green,
            // and the rest use the palest fill.
            ink.setStyle(Paint.Style.FILL);ink.setColor(step==selected?0xFF087E68:step<actual?0xFFD4EBDE:0xFFEEF3EE);
            canvas.drawCircle(x,y,dp(11),ink);
            ink.setColor(step==selected?Color.WHITE:0xFF344E62);ink.setTypeface(AppTypography.font(getContext(),true));ink.setTextAlign(Paint.Align.CENTER);ink.setTextSize(dp(12));
            TextLabDrawing.template(this,canvas,"{شماره مرحله}",x,y+dp(4),ink,"شماره مرحله",CommunityJourneyScreen.persian(number));
            // Steps after actual get a small padlock badge at the upper right, passed steps get a
            // white check in a green circle, and the current step gets no badge.
            if(step>actual){
                float lx=x+dp(13),ly=dp(7);ink.setColor(0xFFFFF0CF);canvas.drawCircle(lx,ly,dp(7),ink);
                ink.setStyle(Paint.Style.STROKE);ink.setColor(0xFF936C31);ink.setStrokeWidth(dp(1));canvas.drawArc(lx-dp(2),ly-dp(4),lx+dp(2),ly+dp(1),180,180,false,ink);
                ink.setStyle(Paint.Style.FILL);canvas.drawRoundRect(lx-dp(3),ly-dp(1),lx+dp(3),ly+dp(3),dp(1),dp(1),ink);
            }else if(step<actual){
                float cx=x+dp(13),cy=dp(7);ink.setStyle(Paint.Style.FILL);ink.setColor(0xFF087E68);canvas.drawCircle(cx,cy,dp(7),ink);
                ink.setStyle(Paint.Style.STROKE);ink.setColor(Color.WHITE);ink.setStrokeWidth(dp(1.7f));ink.setStrokeCap(Paint.Cap.ROUND);ink.setStrokeJoin(Paint.Join.ROUND);
                Path check=new Path();check.moveTo(cx-dp(3),cy);check.lineTo(cx-dp(1),cy+dp(2));check.lineTo(cx+dp(3),cy-dp(3));canvas.drawPath(check,ink);ink.setStyle(Paint.Style.FILL);
            }
        }
    }
}
