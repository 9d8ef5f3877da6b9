/*
 * Shows a scrollable, right-to-left preview of the two-sided invitation sheet. Once the view is
 * attached, load() starts a worker thread. That thread refreshes the download route, renders the
 * PDF into two bitmaps and posts them to the UI thread, which adds them under headings and hides
 * or rewrites the status line. The volatile closed flag is read inside those posted callbacks, so
 * bitmaps that arrive after close() are recycled instead of shown. Only close() releases bitmaps
 * that were already displayed.
 */
package org.dralara.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

final class InvitationPreview extends ScrollView {
    /**
     * pages is assigned only in the posted callback after a successful render. started is never
     * reset, so a failed load is not retried by the same instance.
     */
    private final LinearLayout body; private final TextView status; private Bitmap[] pages; private boolean started; private volatile boolean closed;
    InvitationPreview(Context context){this(context,true);}
    /**
     * When showGuide is true, the guide sits above the title labels, because label() appends to
     * body in call order.
     */
    InvitationPreview(Context context,boolean showGuide){
        super(context); setTag("invitation-preview-scroll"); setFillViewport(true);
        CommunityTheme.preserveDesign(this);
        body=new LinearLayout(context); body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(14),dp(12),dp(14),dp(20)); addView(body,new FrameLayout.LayoutParams(-1,-2));
        if(showGuide)body.addView(new CitizenMissionGuide(context), new LinearLayout.LayoutParams(-1,-2));
        label("پیش‌نمایش برگهٔ دورو · A5",17,true);
        label("فایل با تاریخ شمسی امروز ساخته می‌شود. برای چاپ، اندازهٔ واقعی و چاپ دورو از لبهٔ بلند را انتخاب کنید.",12,false);
        // status is kept so the worker's result can later hide it or replace its text.
        status=label("در حال بررسی مسیر دریافت و ساخت پیش‌نمایش…",12,false);
    }
    /**
     * Loading waits for attachment because load() returns early while the view is detached.
     */
    @Override protected void onAttachedToWindow(){super.onAttachedToWindow();load();}
    void load(){
        // started is set before the thread starts, so any later call, such as after a
        // reattachment, does nothing.
        if(closed||started||!isAttachedToWindow())return;started=true;
        new Thread(()->{
            boolean resolved=false;
            // A failed route refresh is swallowed and rendering still goes ahead. resolved only
            // decides whether the status is hidden or replaced with the fallback notice.
            try{FlyerDownloadRoute.resolveFresh(getContext());resolved=true;}catch(Exception ignored){}
            Bitmap[] rendered=null;
            try{
                // safe and trusted are effectively final copies, which the posted lambda needs in
                // order to capture them.
                rendered=render(getContext(),System.currentTimeMillis());Bitmap[]safe=rendered;boolean trusted=resolved;
                // If close() ran before this callback, it saw pages as null and freed nothing, so
                // the bitmaps are recycled here instead.
                post(()->{if(closed){recycle(safe);return;}pages=safe;
                    if(trusted) status.setVisibility(GONE);
                    else ArabicText.setText(status,"این پیش‌نمایش از آخرین نشانی شناخته‌شده استفاده می‌کند؛ برای ذخیرهٔ برگه با QR بررسی‌شده، اینترنت را وصل و دوباره تلاش کنید.");
                    // Index 0 is labelled and tagged as the front and index 1 as the back.
                    // FIT_CENTER with adjustViewBounds scales each page to the full width while
                    // keeping its aspect ratio.
                    for(int i=0;i<safe.length;i++){label(i==0?"روی برگه · مأموریت شهروندی":"پشت برگه · مأموریت برنامه‌نویسان",14,true);ImageView image=new ImageView(getContext());image.setTag(i==0?"flyer-preview-front":"flyer-preview-back");image.setContentDescription(ArabicText.text(i==0?"پیش‌نمایش واقعی روی برگهٔ فراخوان":"پیش‌نمایش واقعی پشت برگهٔ فراخوان"));image.setAdjustViewBounds(true);image.setScaleType(ImageView.ScaleType.FIT_CENTER);image.setImageBitmap(safe[i]);LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(-1,-2);params.setMargins(0,dp(5),0,dp(16));body.addView(image,params);}
                    label("QR این برگه از مسیر دریافتِ تأییدشده هنگام تهیهٔ همین نسخه ساخته شده است. QR کاغذِ چاپ‌شده بعداً تغییر نمی‌کند.",11,false);});
            }catch(Exception e){if(rendered!=null)recycle(rendered);post(()->{if(!closed)ArabicText.setText(status,"مسیر معتبر دریافت پیدا نشد؛ اینترنت را بررسی کنید و این صفحه را دوباره باز کنید.");});}
        },"charity-flyer-preview").start();
    }
    // Writes the duplex PDF to a temp file and rasterizes both pages at twice their size; bitmaps are recycled on any failure.
    static Bitmap[] render(Context context,long nowMillis)throws Exception{File file=File.createTempFile("invitation-preview-",".pdf",context.getCacheDir());Bitmap[]pages=new Bitmap[2];boolean done=false;try{try(OutputStream out=new FileOutputStream(file)){PublicInvitationPdf.write(context,out,nowMillis);}try(ParcelFileDescriptor fd=ParcelFileDescriptor.open(file,ParcelFileDescriptor.MODE_READ_ONLY);PdfRenderer renderer=new PdfRenderer(fd)){if(renderer.getPageCount()!=2)throw new IOException("Expected duplex invitation");for(int i=0;i<2;i++)try(PdfRenderer.Page page=renderer.openPage(i)){Bitmap bitmap=Bitmap.createBitmap(page.getWidth()*2,page.getHeight()*2,Bitmap.Config.ARGB_8888);pages[i]=bitmap;bitmap.eraseColor(Color.WHITE);page.render(bitmap,null,null,PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);}}done=true;return pages;}finally{file.delete();if(!done)recycle(pages);}}
    /**
     * Views are removed before recycling so that no ImageView can draw a recycled bitmap. This
     * also removes the guide and the labels.
     */
    void close(){closed=true;if(pages!=null){body.removeAllViews();recycle(pages);pages=null;}}
    /**
     * Null entries and bitmaps that are already recycled are skipped, so a half-filled array from
     * a failed render, or a second call, is handled.
     */
    private static void recycle(Bitmap[]items){if(items!=null)for(Bitmap item:items)if(item!=null&&!item.isRecycled())item.recycle();}
    private TextView label(String text,int size,boolean strong){TextView view=new TextView(getContext());ArabicText.setText(view,text);view.setTextSize(size);view.setTextColor(strong?0xFFF1F7FA:0xFFA9BBD2);view.setTypeface(AppTypography.font(getContext(),strong));view.setGravity(Gravity.RIGHT);view.setTextDirection(View.TEXT_DIRECTION_RTL);view.setLineSpacing(dp(2),1.05f);view.setPadding(0,dp(5),0,dp(7));body.addView(view,new LinearLayout.LayoutParams(-1,-2));return view;}
    /**
     * Rounds to whole pixels, for example 14 dp at density 2.75 gives 38.5, which becomes 39 px.
     */
    private int dp(int value){return Math.round(value*getResources().getDisplayMetrics().density);}
}
