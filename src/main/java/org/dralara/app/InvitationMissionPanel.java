/*
 * Builds an invitation card that shows a QR code, send and copy actions, and a link that starts
 * hidden. The caller passes in the link, the QR bitmap and three callbacks, which run when their
 * buttons are tapped. The purpose picks the heading and guide text, and the sample flag adds an
 * extra note. The only state the panel keeps is the raw-link view, which the reveal button's
 * lambda captures and toggles.
 */
package org.dralara.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class InvitationMissionPanel extends MissionCard {
    InvitationMissionPanel(Context context, String link, Bitmap qr,
                           QrPurpose purpose, boolean sample, Runnable sendQr,
                           Runnable copy, Runnable sendLink) {
        super(context, true);
        setTag("invitation-mission-panel"); MissionFlowUi.setup(this, 0xff7fe7b5);
        // PERSONAL and GROUP get fixed texts here. Any other purpose falls back to its own title,
        // and the next line makes the same three-way choice for the guide text using
        // purpose.explanation.
        boolean newJoiner = purpose == QrPurpose.PERSONAL; MissionFlowUi.text(this, newJoiner ? "یک نفر تازه را همراه کنید" : purpose == QrPurpose.GROUP ? "گروه خود را تکمیل کنید" : purpose.title, 19, true, 0xff7fe7b5);
        MissionFlowUi.text(this, newJoiner ? "این دعوت را برای یک نفر تازه بفرستید تا با همین لینک برنامه را نصب کند و وارد همراهی شود. وقتی ورود واقعی او ثبت شود، دعوت شما انجام می‌شود." : purpose == QrPurpose.GROUP ? "این دعوت را برای همراهانتان بفرستید؛ آن‌ها با بازکردن لینک، عضو همین گروه می‌شوند تا ظرفیت گروه تکمیل شود." : purpose.explanation, 13, false, 0xffddeff0).setTag("invitation-purpose-guide"); if (sample) MissionFlowUi.text(this, "نمونهٔ نمایشی است؛ عضو واقعی ثبت نمی‌کند.", 11, true, 0xff79c8ff);
        ImageView qrView = new ImageView(context); qrView.setTag("invitation-qr"); qrView.setImageBitmap(qr); qrView.setScaleType(ImageView.ScaleType.FIT_CENTER); qrView.setContentDescription(ArabicText.text("کد دعوت؛ برای اسکن با گوشی دیگر"));
        // -1 is MATCH_PARENT, so the QR spans the card's width at a fixed 164dp height, and
        // FIT_CENTER keeps it undistorted inside that box.
        LinearLayout.LayoutParams qrLp = new LinearLayout.LayoutParams(-1, MissionGuideChrome.dp(context,164)); qrLp.topMargin=MissionGuideChrome.dp(context,8); qrLp.bottomMargin=MissionGuideChrome.dp(context,6); addView(qrView,qrLp);
        MissionFlowUi.text(this,"کنار هم هستید؟ کد را با گوشی دیگر اسکن کنید.\nاز راه دور؟ یکی از روش‌های زیر را بزنید.",11,false,0xffb6c9c7);
        GroupMissionButton qrSend=MissionGuideChrome.action(this,"ارسال QR و لینک دعوت",0xff7fe7b5,sendQr); qrSend.setTag("invitation-send-qr");
        // In the right-to-left row, the first button added (send link) sits on the right and copy
        // sits to its left.
        LinearLayout row=new LinearLayout(context); row.setOrientation(LinearLayout.HORIZONTAL); row.setLayoutDirection(View.LAYOUT_DIRECTION_RTL); addView(row,new LinearLayout.LayoutParams(-1,-2));
        option(row,"ارسال فقط لینک","invitation-send-link",sendLink); option(row,"کپی لینک","invitation-copy-link",copy);
        MissionFlowUi.text(this,"ارسال: یک پیام‌رسان انتخاب کنید. کپی: لینک را در پیام دلخواه خود بچسبانید.",11,false,0xffb6c9c7).setTag("invitation-option-help");
        // The link is forced left-to-right so the URL is not reordered inside the right-to-left
        // layout. It stays GONE until the reveal button is tapped.
        TextView raw=MissionFlowUi.text(this,link,10,false,0xff79c8ff); raw.setTag("invitation-raw-link"); raw.setTextDirection(View.TEXT_DIRECTION_LTR); raw.setLayoutDirection(View.LAYOUT_DIRECTION_LTR); raw.setTextIsSelectable(true); raw.setVisibility(View.GONE);
        // Each tap flips the link between GONE and VISIBLE.
        GroupMissionButton reveal=MissionGuideChrome.action(this,"نمایش لینک دعوت",0xff79c8ff,()->raw.setVisibility(raw.getVisibility()==View.GONE?View.VISIBLE:View.GONE)); reveal.setMotionEnabled(false); reveal.setTag("invitation-reveal-link");
    }
    /**
     * Width 0 with weight 1 gives each option an equal share of the row, with 3dp side gaps and
     * 8dp above.
     */
    private void option(LinearLayout row,String label,String tag,Runnable action){GroupMissionButton b=new GroupMissionButton(getContext(),true); ArabicText.setText(b,label); b.setTextSize(12); b.setMissionAccent(0xff79c8ff); b.setOnClickListener(v->action.run()); b.setTag(tag); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,MissionGuideChrome.dp(getContext(),48),1); lp.setMargins(MissionGuideChrome.dp(getContext(),3),MissionGuideChrome.dp(getContext(),8),MissionGuideChrome.dp(getContext(),3),0); row.addView(b,lp);}}
