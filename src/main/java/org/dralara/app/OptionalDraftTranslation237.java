/*
 * Adds an optional Persian-to-Arabic machine translation panel above an Arabic output editor, with
 * a checkbox, a Persian source field, a status line, an attribution badge and a help link. Typing
 * in the source field (re)schedules a delayed job, which masks the input, sends it to a lazily
 * created provider, and writes the restored result into the output editor on the main thread. Each
 * job carries a ticket from a shared epoch, and every later step checks that ticket against the
 * epoch before acting. A manual edit of the output, unchecking the box, disabling the editor or
 * closing the panel cancels pending work; close must be the last call.
 */
package org.dralara.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.util.function.BooleanSupplier;

/**
 * Holds all of its state on the main thread. The output editor and the permission check are
 * supplied by the caller, while the provider, bitmap and pending callbacks belong to this panel
 * and are released in close.
 */
final class OptionalDraftTranslation237 extends LinearLayout {
    private final Activity owner;
    private final EditText result;
    private final BooleanSupplier allowed;
    private final String canonical;
    private final int maximum;
    private final CheckBox automatic;
    private final EditText source;
    private final TextView status;
    private final LinearLayout attribution;
    private final ImageView badge;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Issues tickets for scheduled jobs and records whether the current Arabic text may be
     * published; readyToPublish asks it directly.
     */
    private final DraftTranslationCore237.Epoch epoch = new DraftTranslationCore237.Epoch();
    /**
     * Stays null when the attribution asset cannot be read or decoded, which keeps the checkbox
     * disabled and the badge hidden.
     */
    private Bitmap badgeBitmap;
    private DraftTranslationProvider237 provider;
    /**
     * The in-flight provider request, kept only so that cancelWork can cancel it.
     */
    private DraftTranslationProvider237.Request request;
    /**
     * The pending delayed job, or null once it has run or been removed.
     */
    private Runnable due;
    /**
     * applying is true only while completed writes the output, so resultWatcher can tell that
     * write apart from a user edit; machineResultVisible keeps the badge shown after the checkbox
     * is turned off.
     */
    private boolean closed, applying, machineResultVisible;
    private boolean editorEnabled = true;

    OptionalDraftTranslation237(Activity activity, EditText output, BooleanSupplier active, String canonicalRegion, int maxLength) {
        // Clamps the length limit to 1..12000, so 0 becomes 1, 20000 becomes 12000 and 500 stays
        // 500; the same limit caps the source field and both the masking and the restoring steps.
        super(activity); owner = activity; result = output; allowed = active; canonical = canonicalRegion; maximum = Math.max(1, Math.min(12000, maxLength));
        result.setImeHintLocales(LocaleList.forLanguageTags("ar"));
        setOrientation(VERTICAL); setLayoutDirection(LAYOUT_DIRECTION_RTL); setTag(UiTextWindows.SKIP); setPadding(dp(10), dp(8), dp(10), dp(8));
        automatic = new CheckBox(activity);
        OwnerUi237.setText(automatic, "\u062a\u0631\u062c\u0645\u0647\u0654 \u062e\u0648\u062f\u06a9\u0627\u0631 \u0641\u0627\u0631\u0633\u06cc \u0628\u0647 \u0639\u0631\u0628\u06cc \u0628\u0627 Google");
        automatic.setTextColor(0xffe2edf5); automatic.setTextSize(14); automatic.setChecked(false); automatic.setMinHeight(dp(48));
        addView(automatic, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(label("\u0627\u062e\u062a\u06cc\u0627\u0631\u06cc \u0627\u0633\u062a\u061b \u0645\u062a\u0646 \u0639\u0631\u0628\u06cc \u0631\u0627 \u0645\u06cc\u200c\u062a\u0648\u0627\u0646\u06cc\u062f \u0645\u0633\u062a\u0642\u06cc\u0645 \u0628\u0646\u0648\u06cc\u0633\u06cc\u062f. \u0646\u062e\u0633\u062a\u06cc\u0646 \u0627\u0633\u062a\u0641\u0627\u062f\u0647 \u062d\u062f\u0648\u062f \u06f6\u06f0 \u0645\u06af\u0627\u0628\u0627\u06cc\u062a \u0645\u062f\u0644 \u062f\u0631\u06cc\u0627\u0641\u062a \u0645\u06cc\u200c\u06a9\u0646\u062f\u061b \u0627\u0633\u062a\u0641\u0627\u062f\u0647 \u0627\u0632 \u0627\u06cc\u0646\u062a\u0631\u0646\u062a \u0647\u0645\u0631\u0627\u0647 \u0645\u062c\u0627\u0632 \u0634\u062f\u0647 \u0627\u0633\u062a. \u0645\u062a\u0646 \u0631\u0648\u06cc \u06af\u0648\u0634\u06cc \u062a\u0631\u062c\u0645\u0647 \u0645\u06cc\u200c\u0634\u0648\u062f.",12), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        source = new EditText(activity); source.setSaveEnabled(false); source.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS); source.setInputType(131073); source.setImeHintLocales(LocaleList.forLanguageTags("fa"));
        source.setMinLines(2); source.setMaxLines(6); source.setTextColor(0xff183044); source.setBackgroundColor(0xfff3f7fa); source.setTextSize(16); source.setTextDirection(TEXT_DIRECTION_RTL);
        source.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maximum)});
        OwnerUi237.setHint(source, "\u0645\u062a\u0646 \u0641\u0627\u0631\u0633\u06cc \u0628\u0631\u0627\u06cc \u062a\u0631\u062c\u0645\u0647 \u0631\u0627 \u0627\u06cc\u0646\u062c\u0627 \u0628\u0646\u0648\u06cc\u0633\u06cc\u062f\u2026");
        source.setVisibility(GONE); addView(source, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        status = label("\u062a\u0631\u062c\u0645\u0647\u0654 \u062e\u0648\u062f\u06a9\u0627\u0631 \u062e\u0627\u0645\u0648\u0634 \u0627\u0633\u062a\u061b \u0645\u062a\u0646 \u0639\u0631\u0628\u06cc \u0641\u0639\u0644\u06cc \u062f\u0633\u062a\u200c\u0646\u062e\u0648\u0631\u062f\u0647 \u0645\u06cc\u200c\u0645\u0627\u0646\u062f.", 12);
        addView(status, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        attribution = new LinearLayout(activity); attribution.setOrientation(VERTICAL); attribution.setGravity(Gravity.CENTER); attribution.setPadding(dp(8), dp(6), dp(8), dp(6)); attribution.setBackgroundColor(0xffffffff);
        badge = new ImageView(activity); badge.setScaleType(ImageView.ScaleType.FIT_CENTER); badge.setContentDescription(OwnerUi237.text("\u062a\u0631\u062c\u0645\u0647 \u0628\u0627 Google Translate")); badgeBitmap=null;
        // Any failure to open or decode the asset is swallowed here and only leaves badgeBitmap
        // null; the checks below handle that case.
        try (InputStream in=owner.getAssets().open("google-translate-attribution.png")) { badgeBitmap=BitmapFactory.decodeStream(in); if(badgeBitmap!=null) badge.setImageBitmap(badgeBitmap); } catch(Exception ignored) {}
        attribution.addView(badge, new LinearLayout.LayoutParams(dp(176), dp(16)));
        attribution.setVisibility(GONE); addView(attribution, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        TextView info=label("\u062f\u0631\u0628\u0627\u0631\u0647\u0654 \u062a\u0631\u062c\u0645\u0647", 13); info.setGravity(Gravity.CENTER); info.setMinHeight(dp(48)); info.setClickable(true); info.setOnClickListener(v->help());
        addView(info, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Both watchers stay attached until close removes them, because the output editor is owned
        // by the caller and outlives this panel.
        source.addTextChangedListener(sourceWatcher); result.addTextChangedListener(resultWatcher);
        // Also fires when resultWatcher unchecks the box. Each toggle drops pending work and
        // resets the epoch to manual; turning it on translates existing source text at once, and
        // turning it off also releases the provider.
        automatic.setOnCheckedChangeListener((b, on)->{ if(closed) return;
            source.setVisibility(on?VISIBLE:GONE); cancelWork(); epoch.manual();
            if(on){ OwnerUi237.setText(status,"\u0645\u062a\u0646 \u0641\u0627\u0631\u0633\u06cc \u0631\u0627 \u0628\u0646\u0648\u06cc\u0633\u06cc\u062f\u061b \u0646\u062a\u06cc\u062c\u0647\u0654 \u0639\u0631\u0628\u06cc \u067e\u06cc\u0634 \u0627\u0632 \u0627\u0646\u062a\u0634\u0627\u0631 \u0642\u0627\u0628\u0644 \u0628\u0627\u0632\u0628\u06cc\u0646\u06cc \u0648 \u0627\u0635\u0644\u0627\u062d \u0627\u0633\u062a.");if(!source.getText().toString().trim().isEmpty())schedule();} else { closeProvider(); OwnerUi237.setText(status,"\u062a\u0631\u062c\u0645\u0647\u0654 \u062e\u0648\u062f\u06a9\u0627\u0631 \u062e\u0627\u0645\u0648\u0634 \u0627\u0633\u062a\u061b \u0645\u062a\u0646 \u0639\u0631\u0628\u06cc \u0641\u0639\u0644\u06cc \u062d\u0641\u0638 \u0634\u062f.");} showAttribution(); });
        // Without the badge the panel offers manual entry only, and setEditorEnabled keeps the
        // checkbox disabled in that state.
        if(badgeBitmap==null){ automatic.setEnabled(false); OwnerUi237.setText(status,"\u0645\u062a\u0631\u062c\u0645 \u062f\u0631 \u0627\u06cc\u0646 \u0646\u0635\u0628 \u0622\u0645\u0627\u062f\u0647 \u0646\u06cc\u0633\u062a\u061b \u0645\u062a\u0646 \u0639\u0631\u0628\u06cc \u0631\u0627 \u0645\u06cc\u200c\u062a\u0648\u0627\u0646\u06cc\u062f \u0645\u0633\u062a\u0642\u06cc\u0645 \u0628\u0646\u0648\u06cc\u0633\u06cc\u062f."); }
    }
    /**
     * Converts dp to pixels with rounding; 10 dp at density 2.75 gives 27.5, which rounds to 28.
     */
    private int dp(int value){return Math.round(value*getResources().getDisplayMetrics().density);} private TextView label(String s,int size){TextView t=new TextView(owner);OwnerUi237.setText(t,s);t.setTextSize(size);t.setTextColor(0xffbbd0df);t.setTextDirection(TEXT_DIRECTION_RTL);t.setPadding(0,dp(5),0,dp(5));t.setMaxLines(Integer.MAX_VALUE);t.setEllipsize(null);return t;}
    /**
     * Rechecked before any result is applied, because the activity may have been finished, the
     * editor disabled or the caller's condition changed while the delay or the request was
     * pending.
     */
    private boolean active(){return !closed&&editorEnabled&&result.isEnabled()&&allowed.getAsBoolean()&&!owner.isFinishing()&&!owner.isDestroyed();}
    /**
     * Clears the fields before cancelling, so a callback that re-enters sees no pending job or
     * request.
     */
    private void cancelWork(){if(due!=null){main.removeCallbacks(due);due=null;}DraftTranslationProvider237.Request r=request;request=null;if(r!=null)r.cancel();}
    /**
     * Only drops the provider; translate builds a new one on next use.
     */
    private void closeProvider(){DraftTranslationProvider237 p=provider;provider=null;if(p!=null)p.close();}
    /**
     * The badge shows while the box is checked or a machine result is still in the output, and
     * never without a decoded bitmap.
     */
    private void showAttribution(){attribution.setVisibility((automatic.isChecked()||machineResultVisible)&&badgeBitmap!=null?VISIBLE:GONE);}
    // Waits 750 ms after the last keystroke before translating.
    private void schedule(){cancelWork();final String input=source.getText().toString();if(input.trim().isEmpty()){epoch.manual();OwnerUi237.setText(status,"\u0645\u062a\u0646 \u0641\u0627\u0631\u0633\u06cc \u062e\u0627\u0644\u06cc \u0627\u0633\u062a\u061b \u0645\u062a\u0646 \u0639\u0631\u0628\u06cc \u0641\u0639\u0644\u06cc \u062d\u0641\u0638 \u0634\u062f\u0647 \u0627\u0633\u062a.");return;}final long ticket=epoch.begin();OwnerUi237.setText(status,"\u062f\u0631 \u0627\u0646\u062a\u0638\u0627\u0631 \u067e\u0627\u06cc\u0627\u0646 \u062a\u0627\u06cc\u067e \u0641\u0627\u0631\u0633\u06cc\u2026");due=()->{due=null;if(active()&&automatic.isChecked()&&epoch.accepts(ticket))translate(ticket,input);};main.postDelayed(due,750);}
    /**
     * Runs from the job that schedule posts after its delay. When a canonical region is set, the
     * input is canonicalised first; protect then yields masked text for the provider plus the
     * state needed to restore it, and any exception here is reported through failed with the same
     * ticket.
     */
    private void translate(final long ticket,String input){final DraftTranslationCore237.Prepared prepared;try{prepared=DraftTranslationCore237.protect(canonical!=null?ArControl.editorCanonical(input):input,maximum);}catch(Exception e){failed(ticket,e);return;}
        OwnerUi237.setText(status,"\u062f\u0631 \u062d\u0627\u0644 \u0622\u0645\u0627\u062f\u0647\u200c\u0633\u0627\u0632\u06cc \u0645\u062a\u0631\u062c\u0645 \u06cc\u0627 \u062a\u0631\u062c\u0645\u0647\u0654 \u0645\u062a\u0646\u2026 \u062f\u0631 \u0646\u062e\u0633\u062a\u06cc\u0646 \u0627\u0633\u062a\u0641\u0627\u062f\u0647\u060c \u062f\u0631\u06cc\u0627\u0641\u062a \u0645\u062f\u0644 \u0645\u0645\u06a9\u0646 \u0627\u0633\u062a \u06a9\u0645\u06cc \u0632\u0645\u0627\u0646 \u0628\u0628\u0631\u062f.");
        // The application context lets the provider outlive a single activity instance.
        try{if(provider==null)provider=new MlKitDraftTranslation237(owner.getApplicationContext());
            // Both callbacks are posted to the main handler, so completed and failed run on the
            // main thread whatever thread the provider answers on.
            DraftTranslationProvider237.Request r=provider.translate(prepared.masked,new DraftTranslationProvider237.Callback(){public void success(String text){main.post(()->completed(ticket,prepared,text));}public void failure(final Exception error){main.post(()->failed(ticket,error));}});
            // If the ticket went stale or the panel closed during the translate call itself, the
            // new request is cancelled at once instead of being stored.
            if(epoch.accepts(ticket)&&!closed)request=r;else if(r!=null)r.cancel();
        }catch(Exception e){failed(ticket,e);}}
    /**
     * Restores the masked parts within the length limit, converts back to display form when a
     * canonical region is set, then writes the output with applying set so resultWatcher ignores
     * it. The finally block clears the flag even if setText throws, and any restore failure goes
     * to failed.
     */
    private void completed(long ticket,DraftTranslationCore237.Prepared prepared,String translation){if(!active()||!automatic.isChecked()||!epoch.accepts(ticket))return;try{String restored=prepared.restore(translation,maximum);if(canonical!=null)restored=ArControl.editorDisplay(restored);applying=true;try{result.setText(restored);}finally{applying=false;}request=null;epoch.success(ticket);machineResultVisible=true;showAttribution();OwnerUi237.setText(status,"\u062a\u0631\u062c\u0645\u0647\u0654 \u0639\u0631\u0628\u06cc \u0622\u0645\u0627\u062f\u0647 \u0627\u0633\u062a\u061b \u067e\u06cc\u0634 \u0627\u0632 \u0627\u0646\u062a\u0634\u0627\u0631 \u0622\u0646 \u0631\u0627 \u0628\u0631\u0631\u0633\u06cc \u0648 \u062f\u0631 \u0635\u0648\u0631\u062a \u0646\u06cc\u0627\u0632 \u0627\u0635\u0644\u0627\u062d \u06a9\u0646\u06cc\u062f.");}catch(Exception e){failed(ticket,e);}}
    /**
     * Leaves the current Arabic text untouched and only records the failure for this ticket, and
     * only while that ticket is still accepted.
     */
    private void failed(long ticket,Exception error){if(!active()||!epoch.accepts(ticket))return;request=null;epoch.failure(ticket);OwnerUi237.setText(status,"\u062a\u0631\u062c\u0645\u0647 \u06a9\u0627\u0645\u0644 \u0646\u0634\u062f\u061b \u0645\u062a\u0646 \u0639\u0631\u0628\u06cc \u0642\u0628\u0644\u06cc \u062d\u0641\u0638 \u0634\u062f. \u0627\u062a\u0635\u0627\u0644 \u0631\u0627 \u0628\u0631\u0631\u0633\u06cc \u06a9\u0646\u06cc\u062f\u060c \u0641\u0627\u0631\u0633\u06cc \u0631\u0627 \u062f\u0648\u0628\u0627\u0631\u0647 \u0648\u06cc\u0631\u0627\u06cc\u0634 \u06a9\u0646\u06cc\u062f \u06cc\u0627 \u062a\u0631\u062c\u0645\u0647\u0654 \u062e\u0648\u062f\u06a9\u0627\u0631 \u0631\u0627 \u062e\u0627\u0645\u0648\u0634 \u06a9\u0646\u06cc\u062f \u0648 \u0639\u0631\u0628\u06cc \u0631\u0627 \u062f\u0633\u062a\u06cc \u0628\u0646\u0648\u06cc\u0633\u06cc\u062f.");}
    /**
     * Callers use this as a publish gate: it is false once closed, and when the epoch is not ready
     * it also shows a status message explaining why.
     */
    boolean readyToPublish(){if(closed)return false;if(epoch.ready())return true;OwnerUi237.setText(status,"\u0628\u0631\u0627\u06cc \u0627\u0646\u062a\u0634\u0627\u0631\u060c \u0627\u0628\u062a\u062f\u0627 \u062a\u0631\u062c\u0645\u0647 \u0628\u0627\u06cc\u062f \u06a9\u0627\u0645\u0644 \u0634\u0648\u062f. \u0645\u06cc\u200c\u062a\u0648\u0627\u0646\u06cc\u062f \u062a\u0631\u062c\u0645\u0647\u0654 \u062e\u0648\u062f\u06a9\u0627\u0631 \u0631\u0627 \u062e\u0627\u0645\u0648\u0634 \u06a9\u0646\u06cc\u062f \u0648 \u0645\u062a\u0646 \u0639\u0631\u0628\u06cc \u0631\u0627 \u062f\u0633\u062a\u06cc \u0628\u0631\u0631\u0633\u06cc \u06a9\u0646\u06cc\u062f."); return false;}
    /**
     * The checkbox can only be enabled again when the badge loaded. Disabling cancels the timer
     * and request but keeps any ready state, so an already finished translation can still be
     * published.
     */
    void setEditorEnabled(boolean enabled){editorEnabled=enabled;automatic.setEnabled(enabled&&badgeBitmap!=null);source.setEnabled(enabled);if(!enabled){cancelWork();epoch.cancelKeepingReady();} }
    /**
     * Runs at most once. Setting closed first makes every listener and posted callback return
     * early; the bitmap is detached from the view before it is recycled.
     */
    void close(){if(closed)return;closed=true;cancelWork();epoch.close();source.removeTextChangedListener(sourceWatcher);result.removeTextChangedListener(resultWatcher);closeProvider();badge.setImageDrawable(null);if(badgeBitmap!=null&&!badgeBitmap.isRecycled())badgeBitmap.recycle();badgeBitmap=null;}
    /**
     * Detaching closes the panel for good; attaching it again does not bring translation back.
     */
    @Override protected void onDetachedFromWindow(){close();super.onDetachedFromWindow();}
    /**
     * The positive button opens the service's site in an external viewer, and a toast replaces it
     * when no app can handle the intent.
     */
    private void help(){new OwnerUi237.Builder(owner).setTitle("\u062f\u0631\u0628\u0627\u0631\u0647\u0654 \u062a\u0631\u062c\u0645\u0647 \u0628\u0627 Google").setMessage("\u062a\u0631\u062c\u0645\u0647 \u0645\u0627\u0634\u06cc\u0646\u06cc \u0627\u0633\u062a\u061b \u062f\u0642\u062a \u0648 \u06a9\u0627\u0645\u0644\u200c\u0628\u0648\u062f\u0646 \u0622\u0646 \u062a\u0636\u0645\u06cc\u0646 \u0646\u0645\u06cc\u200c\u0634\u0648\u062f. \u0645\u062a\u0646 \u0639\u0631\u0628\u06cc \u0631\u0627 \u067e\u06cc\u0634 \u0627\u0632 \u0627\u0646\u062a\u0634\u0627\u0631 \u0628\u0631\u0631\u0633\u06cc \u0648 \u0627\u0635\u0644\u0627\u062d \u06a9\u0646\u06cc\u062f.").setNegativeButton("\u0628\u0633\u062a\u0646",null).setPositiveButton("Google Translate",(d,w)->{try{owner.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://translate.google.com")));}catch(Exception e){OwnerUi237.toast(owner,"\u0628\u0631\u0646\u0627\u0645\u0647\u200c\u0627\u06cc \u0628\u0631\u0627\u06cc \u0628\u0627\u0632\u06a9\u0631\u062f\u0646 \u067e\u06cc\u0648\u0646\u062f \u067e\u06cc\u062f\u0627 \u0646\u0634\u062f.",1).show();}}).show();}
    /**
     * Each source change calls schedule, which cancels the previous job, so keys typed 200 ms
     * apart produce one translation 750 ms after the last key.
     */
    private final TextWatcher sourceWatcher=new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int c){}public void onTextChanged(CharSequence s,int a,int b,int c){if(!closed&&automatic.isChecked()&&editorEnabled)schedule();}public void afterTextChanged(Editable s){}};
    // A manual edit of the Arabic text turns automatic translation off.
    private final TextWatcher resultWatcher=new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int c){}public void onTextChanged(CharSequence s,int a,int b,int c){if(closed||applying)return;cancelWork();epoch.manual();machineResultVisible=false;if(automatic.isChecked())automatic.setChecked(false);else showAttribution();OwnerUi237.setText(status,"\u0648\u06cc\u0631\u0627\u06cc\u0634 \u062f\u0633\u062a\u06cc \u0639\u0631\u0628\u06cc \u062d\u0641\u0638 \u0634\u062f\u061b \u062a\u0631\u062c\u0645\u0647\u0654 \u062e\u0648\u062f\u06a9\u0627\u0631 \u062e\u0627\u0645\u0648\u0634 \u0627\u0633\u062a.");}public void afterTextChanged(Editable s){}};
}
