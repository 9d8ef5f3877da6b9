/*
 * Builds the editor dialog that publishes a news text for one page. Page 0 counts as all pages, as
 * its save tag shows. The constructor builds the views, open() shows them, and the save button
 * calls submit(). submit() copies the entered values into the pending fields and sends them
 * through a Sender on a worker thread. On the UI thread it then clears them on success or keeps
 * them for a retry. The busy and pending fields decide what controls() enables. An expired session
 * leads to reauthenticate(), which logs in and calls submit() again. close() stops all later
 * callbacks.
 */
package org.dralara.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.UUID;
import java.util.function.BooleanSupplier;

final class PageNewsEditor {
    /**
     * Publishing goes through this interface so the second constructor can supply its own. level
     * arrives as 1 to 5, from the slider's progress plus one.
     */
    interface Sender { void send(String title,String text,boolean alarm,int level)throws Exception; }
    final Activity owner; final int page; final Runnable completed;
    final LinearLayout content; final EditText input; final CheckBox alarm;
    final TextView volumeLabel; final SeekBar volume; final TextView feedback; final Button save;
    private OptionalDraftTranslation237 bodyTranslation;
    /**
     * ownSession becomes true only when reauthenticate() creates a session. close() closes the
     * session only in that case.
     */
    private AdminClient.Session session; private boolean ownSession;
    private Sender sender; private BooleanSupplier valid; private AlertDialog dialog,loginDialog;
    /**
     * busy is true only while the send thread runs. closed is set by close() and checked by every
     * asynchronous callback before it touches the views.
     */
    private boolean busy,pendingAlarm,closed;
    // Values of a submission that has not been confirmed yet; a retry sends them unchanged.
    private String pendingText,pendingArabicCommand; private int pendingLevel;
    /**
     * The sender lambda reads the session field at call time, so a session swapped in by
     * reauthenticate() is used on the next send. It also reads pendingArabicCommand, which
     * submit() always sets before starting the thread.
     */
    PageNewsEditor(Activity a,Ledger ledger,AdminClient.Session s,int pageIndex,Runnable done){
        this(a,pageIndex,done); session=s;
        valid=()->session!=null&&session.valid();
        sender=(t,b,loud,v)->AdminClient.publishArabicNews(a.getApplicationContext(),ledger,session,t,b,
                loud,v,pendingArabicCommand);
    }
    /**
     * Takes the sender and validity check directly instead of deriving them from an AdminClient
     * session.
     */
    PageNewsEditor(Activity a,int pageIndex,Runnable done,Sender senderForTest,BooleanSupplier validForTest){
        this(a,pageIndex,done); sender=senderForTest; valid=validForTest;
    }
    private PageNewsEditor(Activity a,int pageIndex,Runnable done){
        PageUrgentNews.source(pageIndex); owner=a; page=pageIndex; completed=done;
        content=AdminNewsChrome.column(a,"admin-page-news-editor",14);
        // Excluded from window-wide text translation; the fields below handle their own.
        content.setTag(UiTextWindows.SKIP); content.setBackgroundColor(0xFFFCFDF9);
        LinearLayout cards=AdminNewsChrome.column(a,"admin-page-news-fields",0);
        LinearLayout intro=AdminNewsChrome.card(a,"admin-page-news-intro",true);
        AdminNewsChrome.heading(intro,page==0?"یک خبر برای هر چهار صفحه":"خبر اختصاصی همین صفحه",page==0
                ?"با یک بار ثبت، خبر روی هر چهار صفحه قرار می‌گیرد و هر گوشی پس از دریافت فقط یک اعلان می‌گیرد. خبر اختصاصیِ جدیدتر فقط متن همان صفحه را تغییر می‌دهد."
                :"این متن برای همهٔ کاربران در همین صفحه به‌روزرسانی می‌شود. اعلان پس از دریافت خبر نمایش داده می‌شود.",true);
        AdminNewsChrome.add(cards,intro,0);
        LinearLayout msgCard=AdminNewsChrome.card(a,"admin-page-news-writing",false);
        AdminNewsChrome.heading(msgCard,"متن خبر",null,false);
        input=new EditText(a); input.setTag("admin-page-news-input"); input.setSaveEnabled(false);
        input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        input.setInputType(android.text.InputType.TYPE_CLASS_TEXT|android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        input.setMinLines(4); input.setMaxLines(8);
        // Matches the 6000-character limit reported when validation fails.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6000)});
        // The field starts with the text already stored for this page.
        OwnerUi237.setText(input,PageUrgentNews.text(a,pageIndex));
        AdminNewsChrome.input(input,"خبر را اینجا بنویسید…",false); AdminNewsChrome.add(msgCard,input,10);
        AdminNewsChrome.add(msgCard,AdminNewsChrome.text(a,"ترجمهٔ اختیاری متن",12,0xFF526776,false),6);
        // The supplier lets the translation widget stop its work once the editor is closed or the
        // activity is finishing or destroyed.
        bodyTranslation=AdminNewsChrome.translation(a,input,()->!closed&&!a.isFinishing()&&!a.isDestroyed(),12000);
        AdminNewsChrome.add(msgCard,bodyTranslation,4); AdminNewsChrome.add(cards,msgCard,12);
        LinearLayout alarmCard=AdminNewsChrome.card(a,"admin-page-news-alerts",false);
        AdminNewsChrome.heading(alarmCard,"هشدار همراه خبر",null,false);
        alarm=new CheckBox(a); alarm.setTag("admin-page-news-alarm");
        OwnerUi237.setText(alarm,"همراه با آژیر و هشدار رنگی");
        AdminNewsChrome.alarm(alarm); AdminNewsChrome.add(alarmCard,alarm,6);
        volumeLabel=AdminNewsChrome.text(a,"شدت آژیر: ۶۰٪",13,0xFF0B1424,true);
        volumeLabel.setTag("admin-page-news-volume-label"); AdminNewsChrome.add(alarmCard,volumeLabel,5);
        // Five steps, 0 to 4, each shown as (p+1)*20 percent. The default progress 2 gives 60% and
        // a sent level of 3.
        volume=new SeekBar(a); volume.setTag("admin-page-news-volume"); volume.setMax(4); volume.setProgress(2);
        // The slider stays disabled until the alarm box is checked.
        volume.setEnabled(false);
        volume.setContentDescription(OwnerUi237.text(OwnerUi237.text("شدت آژیر گیرندگان، از بیست تا صد درصد")));
        AdminNewsChrome.volume(volume); AdminNewsChrome.add(alarmCard,volume,0);
        volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            @Override public void onProgressChanged(SeekBar s,int p,boolean u)
            {OwnerUi237.setText(volumeLabel,"شدت آژیر: "+((p+1)*20)+"٪");}
            @Override public void onStartTrackingTouch(SeekBar s){}
            @Override public void onStopTrackingTouch(SeekBar s){}
        });
        // Checking the box enables the slider only when no send is running and nothing is pending.
        // The dimming follows the checkbox alone.
        alarm.setOnCheckedChangeListener((b,c)->{volume.setEnabled(c&&!busy&&pendingText==null);
            volume.setAlpha(c?1f:.45f); volumeLabel.setAlpha(c?1f:.45f);});
        // Starts dimmed to match the unchecked alarm box.
        volumeLabel.setAlpha(.45f); volume.setAlpha(.45f);
        AdminNewsChrome.add(alarmCard,AdminNewsChrome.text(a,
            "آژیر تابع تنظیمات اعلان و صدای گوشی گیرنده است.",12,0xFF526776,false),5);
        AdminNewsChrome.add(cards,alarmCard,12);
        // Caps the scroller's height so the feedback line and save button below it stay visible.
        ScrollView scroll=new ScrollView(a){@Override protected void onMeasure(int widthMeasureSpec,int heightMeasureSpec){
            // Without a usable height from the parent, the fallback is the screen height minus
            // 140dp, with the screen taken as at least 320dp. For example, a 700dp screen gives
            // 560dp.
            int bounded=MeasureSpec.getSize(heightMeasureSpec);
            if(MeasureSpec.getMode(heightMeasureSpec)==MeasureSpec.UNSPECIFIED||bounded==0){
                int screen=getResources().getConfiguration().screenHeightDp;
                bounded=dp(Math.max(320,screen)-140);
            }
            int reserved=0;
            // Reserve the height of the visible siblings in the parent column.
            if(getParent() instanceof LinearLayout){LinearLayout p=(LinearLayout)getParent();
                for(int i=0;i<p.getChildCount();i++){View child=p.getChildAt(i);
                    if(child==this||child.getVisibility()==GONE)continue;
                    LinearLayout.LayoutParams clp=(LinearLayout.LayoutParams)child.getLayoutParams();
                    // Each sibling is measured with an unspecified height to get its natural
                    // height, whatever space is left.
                    child.measure(ViewGroup.getChildMeasureSpec(widthMeasureSpec,0,clp.width),
                        MeasureSpec.makeMeasureSpec(0,MeasureSpec.UNSPECIFIED));
                    reserved+=child.getMeasuredHeight()+clp.topMargin+clp.bottomMargin;
                }}
            // The result is clamped to between 0 and 480dp. For example, 560dp bounded with 100dp
            // of siblings gives 460dp. AT_MOST lets shorter content still wrap its height.
            int available=Math.max(0,Math.min(dp(480),bounded-reserved));
            super.onMeasure(widthMeasureSpec,MeasureSpec.makeMeasureSpec(
                available,MeasureSpec.AT_MOST));
        }};
        scroll.setTag("admin-page-news-scroll"); scroll.setScrollBarSize(dp(2));
        scroll.setScrollbarFadingEnabled(true); scroll.setClipToPadding(false);
        scroll.addView(cards,new FrameLayout.LayoutParams(-1,-2)); content.addView(scroll,
            new LinearLayout.LayoutParams(-1,-2));
        feedback=AdminNewsChrome.text(a,"",12,0xFF0B1424,false);
        feedback.setTag("admin-page-news-feedback"); feedback.setMinHeight(dp(22));
        // Status changes are announced by accessibility services.
        feedback.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        AdminNewsChrome.add(content,feedback,8);
        // The tag differs for the all-pages button and each single-page button.
        save=new Button(a); save.setTag(page==0?"admin-news-save-all-pages":"admin-news-save-page-"+page);
        OwnerUi237.setText(save,page==0?"ثبت خبر برای هر چهار صفحه":"ذخیره و ارسال اعلان");
        AdminNewsChrome.button(save,true); AdminNewsChrome.add(content,save,6);
        save.setOnClickListener(v->submit());
    }
    /**
     * Converts dp to pixels with the display density, rounded to the nearest pixel.
     */
    private int dp(int value){return Math.round(value*owner.getResources().getDisplayMetrics().density);}
    void open(){
        // nums is indexed by page, so a page above 4 would throw when the title is built.
        String[]nums={"","۱","۲","۳","۴"}; dialog=new OwnerUi237.Builder(owner)
            .setTitle(OwnerUi237.text(page==0?"خبر هر چهار صفحه":"خبر صفحهٔ "+nums[page]))
            .setView(content).setNegativeButton(OwnerUi237.text("بستن"),(d,w)->close()).create();
        // Cancelling with back or an outside touch runs the same close() as the negative button.
        dialog.setOnCancelListener(d->close());
        dialog.show();
        // Keep the editor out of screenshots and the recent-apps preview.
        dialog.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
        // Resize the dialog around the keyboard so the scroller shrinks instead of the controls being hidden.
        dialog.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams
            .SOFT_INPUT_ADJUST_RESIZE);
        AdminNewsChrome.dialog(dialog);
    }
    /**
     * Before open() the status only goes to the feedback line. After it the status is also shown
     * as a toast.
     */
    private void status(String s){OwnerUi237.setText(feedback,s);
        // Once the dialog is open, the status is also shown as a toast.
        if(dialog!=null)OwnerUi237.toast(owner,OwnerUi237.text(s),
            android.widget.Toast.LENGTH_LONG).show();}
    /**
     * idle means no send is running and no submission awaits confirmation. While something is
     * pending, the inputs stay locked so a retry cannot change the payload. Save still stays
     * enabled so the retry can be triggered. During a send the dialog cannot be cancelled or
     * closed.
     */
    private void controls(){boolean idle=!busy&&pendingText==null;
        if(bodyTranslation!=null)bodyTranslation.setEditorEnabled(idle);
        input.setEnabled(idle); alarm.setEnabled(idle); volume.setEnabled(idle&&alarm.isChecked()); save.setEnabled(!busy);
        if(dialog!=null){dialog.setCancelable(!busy);
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(!busy);}}
    /**
     * The checks run in order: closed, translation readiness, busy, session, validation. Only
     * after all of them pass is any pending state written.
     */
    void submit(){
        if(closed)return;
        // A new text waits until the optional translation is ready to publish.
        if(pendingText==null&&bodyTranslation!=null&&!bodyTranslation.readyToPublish())return;
        if(busy){status("ارسال در حال انجام است…");return;}
        // With a submission pending, its outcome is unknown, so no automatic re-login happens and
        // the user is told to check earlier announcements first. A fresh text instead triggers
        // re-login, but only once the dialog is open.
        if(!valid.getAsBoolean()){
            if(pendingText!=null)status("نشست مدیر تمام شده است. پیش از ارسال دوباره، فهرست اطلاعیه‌های قبلی را بررسی کنید؛ نتیجهٔ درخواست قبلی هنوز تأیید نشده است.");
            else {status("نشست مدیر پایان یافته است؛ متن حفظ شده است. دوباره وارد شوید.");
                if(dialog!=null)reauthenticate();}
            return;
        }
        String body,title=PageUrgentNews.title(page); boolean loud; int level;
        // A retry sends the stored values and ignores what the widgets currently show.
        if(pendingText!=null){body=pendingText;loud=pendingAlarm;level=pendingLevel;}
        else{body=input.getText().toString();loud=alarm.isChecked();
            level=volume.getProgress()+1;}
        // A rejected text returns before any command id or pending value is created.
        try{CharityAnnouncements.validateText(title,body);}
        catch(Exception e){status("متن اخبار را وارد کنید؛ حداکثر 6000 نویسه.");return;}
        // The command id is kept until a send succeeds, so a retry reuses it.
        if(pendingArabicCommand==null)
            pendingArabicCommand=UUID.randomUUID().toString();
        // Keep the submitted values so a retry sends the same payload.
        pendingText=body;pendingAlarm=loud;pendingLevel=level;
        busy=true; controls(); OwnerUi237.setText(save,"در حال ذخیره و ارسال…");
        status("در حال دریافت تأیید از سرور…");
        // A blank or null exception message is replaced by the exception's simple class name, so
        // the status never ends in an empty reason.
        new Thread(()->{String err=null;try{sender.send(title,body,loud,level);}
            catch(Exception e){String m=e.getMessage();err=(m==null||m.trim().isEmpty())?e.getClass().getSimpleName():m;}
            // busy is cleared before the closed check, so the flag is right even when nothing else
            // runs.
            String result=err;owner.runOnUiThread(()->{busy=false;
                if(closed||owner.isFinishing()||owner.isDestroyed())return;controls();
                // On failure the pending values and command id stay as they are, so pressing save
                // again resends the identical command.
                if(result!=null){OwnerUi237.setText(save,"بررسی نتیجه و تلاش دوباره");
                    status("ثبت تأیید نشد؛ متن شما حفظ شده است. "+result);return;}
                // controls() runs again here because the earlier call still saw pendingText set.
                // Clearing the command id makes the next text get a fresh one.
                pendingText=null;pendingArabicCommand=null;controls();
                OwnerUi237.setText(save,page==0?"ثبت خبر برای هر چهار صفحه":"ذخیره و ارسال اعلان");
                status(page==0?"خبر برای هر چهار صفحه ثبت شد؛ پس از دریافت روی گوشی‌ها نمایش داده می‌شود.":"ثبت و ارسال تأیید شد؛ اعلان پس از دریافت روی گوشی‌ها نمایش داده می‌شود.");
                // completed runs only after a confirmed send.
                if(completed!=null)completed.run();});},"page-news-publish").start();
    }
    private void reauthenticate(){
        // An already visible login dialog is reused rather than stacked.
        if(loginDialog!=null&&loginDialog.isShowing())return;
        EditText pin=new EditText(owner);pin.setInputType(android.text.InputType.TYPE_CLASS_NUMBER|
            android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD);pin.setSingleLine(true);
        pin.setSaveEnabled(false);pin.setImportantForAutofill(
            View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        pin.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12)});
        // The positive button gets no listener here. The listener is attached after show(), so an
        // invalid code does not auto-dismiss the dialog.
        loginDialog=new OwnerUi237.Builder(owner).setTitle(OwnerUi237.text("ورود دوباره؛ متن حفظ شده است"))
            .setView(pin).setNegativeButton(OwnerUi237.text("انصراف"),null)
            .setPositiveButton(OwnerUi237.text("ورود و ادامهٔ ارسال"),null).create();
        loginDialog.show();loginDialog.getWindow().addFlags(
            android.view.WindowManager.LayoutParams.FLAG_SECURE);
        loginDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{
            String code=pin.getText().toString();try{AdminClient.validateCode(code);}
            catch(Exception e){pin.setError(OwnerUi237.text(e.getMessage()));return;}
            // The button stays disabled while the login thread runs, so repeated taps cannot start
            // parallel logins.
            loginDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            new Thread(()->{AdminClient.Session newSession=null;String cause=null;
                try{newSession=AdminClient.login(owner.getApplicationContext(),code);}
                catch(Exception e){cause=e.getMessage();}
                AdminClient.Session ready=newSession;String failure=cause;
                // If the editor closed meanwhile, the new session has no owner, so it is closed at
                // once.
                owner.runOnUiThread(()->{if(closed){if(ready!=null)ready.close();return;}
                    loginDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    if(ready==null){pin.setError(OwnerUi237.text(failure==null?
                        "ورود انجام نشد؛ دوباره تلاش کنید.":failure));return;}
                    // The previous session is closed before being replaced. The new one is marked
                    // as owned by this editor.
                    if(session!=null)session.close();
                    session=ready;ownSession=true;OwnerUi237.setText(pin,"");
                    // Calling submit() again continues the send with the text still in the editor.
                    loginDialog.dismiss();submit();});},
                "page-news-relogin").start();
        });
    }
    void close(){
        // closed is set first, so send and login callbacks that finish later return without
        // touching the views.
        closed=true;if(bodyTranslation!=null)bodyTranslation.close();
        if(ownSession&&session!=null)session.close();
        if(loginDialog!=null)loginDialog.dismiss();
        if(dialog!=null)dialog.dismiss();
    }
}
