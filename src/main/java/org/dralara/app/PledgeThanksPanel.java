/*
 * Shows the closing card after a pledge answer. A positive cents value shows the amount, formatted
 * with PledgeMissionPanel.label, with pledge-specific thanks; zero or less shows a thank-you for
 * answering without an amount. A Seal view draws a glowing check badge at the top of the card.
 */
package org.dralara.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

final class PledgeThanksPanel extends MissionCard
{
    PledgeThanksPanel(Context c, long cents)
    {
        super(c, false); setTag("pledge-thanks-panel"); MissionFlowUi.setup(this, 0xFF79C8FF);
        addView(new Seal(c), new LinearLayout.LayoutParams(-1, MissionGuideChrome.dp(c,76)));
        TextView title = MissionFlowUi.text(this, cents > 0 ? "سپاس از همراهی شما!" : "سپاس؛ پاسخ شما ثبت شد", 21, true, 0xFF7FE7B5); title.setShadowLayer(MissionGuideChrome.dp(c,5),0,0,0x887FE7B5); title.setTag("pledge-thanks-title");
        // The formatted amount is also registered with UiTextWindows.template and forced
        // left-to-right so the "$" stays before the digits inside right-to-left text.
        if(cents > 0) { MissionFlowUi.text(this, "نیت پشتیبانی شما", 12, false, 0xFFB9D5DD); TextView amount=MissionFlowUi.text(this, PledgeMissionPanel.label(cents), 32, true, 0xFF79C8FF); UiTextWindows.template(amount, "{نیت ثبت‌شده}", "نیت ثبت‌شده", PledgeMissionPanel.label(cents)); amount.setTextDirection(View.TEXT_DIRECTION_LTR); amount.setLayoutDirection(View.LAYOUT_DIRECTION_LTR); }
        MissionFlowUi.text(this, cents > 0 ? "با ثبت این نیت، سهم خود را از پشتیبانی مردمی اعلام کردید. همین همراهی‌های کوچک و بزرگ، زنجیرهٔ اتحاد را گام‌به‌گام کامل می‌کند.\n\nممنون که در این مشارکت کنار دیگران ایستادید." : "همراهی شما فقط به کمک مالی خلاصه نمی‌شود. از اینکه پاسخ دادید و در کنار دیگران هستید، سپاسگزاریم.", 14, false, 0xFFDDEFF0);
        MissionFlowUi.text(this, "پاسخ شما ثبت شد؛ در این مرحله هیچ پولی پرداخت نشده است.", 11, true, 0xFFB6D2D7).setTag("pledge-thanks-status");
    }
    // Glowing badge with a check mark and a ring of eight dots
    static final class Seal extends View {
        /**
         * The paint and the check path are reused on every draw; the path is reset each time
         * before the check is redrawn.
         */
        final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG); final Path check=new Path(); Seal(Context c){super(c); setContentDescription("ثبت موفق");}
        /**
         * All sizes scale by density around the view's centre: a 24dp disc, a glow reaching 36dp
         * (72dp across, which fits the 76dp height the panel gives this view), and eight dots on a
         * 34dp circle, each π/4 (45°) apart and inside the glow. The shader is cleared before the
         * solid disc, otherwise the gradient would replace its colour.
         */
        protected void onDraw(Canvas canvas){float d=getResources().getDisplayMetrics().density; float x=getWidth()/2f, y=getHeight()/2f, r=24f*d; paint.setShader(new RadialGradient(x,y,r*1.5f,new int[]{0x5579C8FF,0x0079C8FF},null,Shader.TileMode.CLAMP)); paint.setStyle(Paint.Style.FILL); canvas.drawCircle(x,y,r*1.5f,paint); paint.setShader(null); paint.setColor(0xFF122E38); canvas.drawCircle(x,y,r,paint); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.3f*d); paint.setColor(0xFF79C8FF); canvas.drawCircle(x,y,r,paint); paint.setColor(0xFF7FE7B5); paint.setStrokeWidth(3f*d); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND); check.reset(); check.moveTo(x-10f*d,y); check.lineTo(x-3f*d,y+7f*d); check.lineTo(x+12f*d,y-8f*d); canvas.drawPath(check,paint); paint.setStrokeWidth(d); paint.setColor(0xFF709CA9); for(int i=0;i<8;i++){double a=i*Math.PI/4; canvas.drawCircle(x+(float)Math.cos(a)*34f*d,y+(float)Math.sin(a)*34f*d,1.1f*d,paint);} }
    }
}
