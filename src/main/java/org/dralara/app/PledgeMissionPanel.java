/*
 * Builds the card where a user states a pledge amount in whole dollars, using a DollarRuler drag,
 * a typed number or one of three preset buttons. selectDollars and the text watcher keep the
 * ruler, the manual field and the large amount label in step, with the synchronizing flag stopping
 * them from feeding each other in a loop. Amounts are held as cents (dollars × 100) and capped at
 * MAX_CENTS. Submit and decline both go through commit, which checks the amount, hands the cents
 * to the Submit callback and shows any failure in the error view. When an existing amount is
 * given, the card only displays it and builds no input controls.
 */
package org.dralara.app;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

final class PledgeMissionPanel extends MissionCard
{
    /**
     * Receives the chosen amount in cents; commit catches any exception thrown here and shows its
     * message in the error view.
     */
    interface Submit
    {
        void accept(long amount) throws Exception;
    }

    static final String EXPLANATION = "در این مرحله هیچ پولی پرداخت نمی‌کنید. مبلغ فقط نیت پشتیبانی شماست؛ مجموع نیت‌ها، گسترهٔ همبستگی و همراهی مردم را نشان می‌دهد.";
    /**
     * Cap in cents, equal to 10,000,000 dollars; readDollars compares against MAX_CENTS / 100
     * because it works in dollars.
     */
    static final long MAX_CENTS = 1_000_000_000L;

    final DollarRuler dollars;
    final EditText manual;
    final TextView amount;
    final TextView error;
    /**
     * Set only while selectDollars writes into the manual field, so onTextChanged returns early
     * instead of pushing the same value back into the ruler.
     */
    private boolean synchronizing;

    /**
     * existing is an already recorded amount in cents; a non-null value builds a read-only card.
     */
    PledgeMissionPanel(Context c, Long existing, Submit submit)
    {
        super(c, existing == null);
        setTag("pledge-mission-panel");
        MissionFlowUi.setup(this, 0xFF7FE7B5);
        MissionFlowUi.text(this, existing == null ? "نیت پشتیبانی شما" : "نیت پشتیبانی ثبت شد", 19, true, 0xFF7FE7B5);
        MissionFlowUi.text(this, EXPLANATION, 13, false, 0xFFDDEFF0);
        TextView guide = DollarGuide.button(c, false); LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(-1, MissionGuideChrome.dp(c, 36)); gp.topMargin = MissionGuideChrome.dp(c, 4); addView(guide, gp);
        amount = MissionFlowUi.text(this, "", 27, true, 0xFF79C8FF);
        amount.setTextDirection(View.TEXT_DIRECTION_LTR);
        amount.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        amount.setTag(UiTextWindows.SKIP);
        error = MissionFlowUi.text(this, "", 12, true, 0xFFFFA4A4);
        error.setTag("pledge-error");
        error.setVisibility(View.GONE);
        // This early return leaves dollars and manual null, so value() and selectDollars must
        // never run on a read-only card.
        if (existing != null) { dollars = null; manual = null; ArabicText.setText(amount, label(existing)); MissionFlowUi.text(this, "این مبلغ نیت شماست؛ پرداختی در برنامه انجام نشده است.", 12, false, 0xFFDDEFF0); return; }
        MissionFlowUi.text(this, "درجه را به چپ یا راست بکشید؛ هر خط برابر با یک دلار است.", 12, false, 0xFFB6C9C7);
        LinearLayout ruler = new LinearLayout(c); ruler.setTag(UiTextWindows.SKIP); ruler.setOrientation(LinearLayout.HORIZONTAL); ruler.setLayoutDirection(View.LAYOUT_DIRECTION_LTR); addView(ruler, new LinearLayout.LayoutParams(-1, -2));
        dollars = new DollarRuler(c); ruler.addView(dollars, new LinearLayout.LayoutParams(-1, MissionGuideChrome.dp(c, 132)));
        MissionFlowUi.text(this, "یا مبلغ دلخواه را به دلار بنویسید", 12, true, 0xFF79C8FF);
        LinearLayout manualRow = new LinearLayout(c); manualRow.setTag(UiTextWindows.SKIP); manualRow.setOrientation(LinearLayout.HORIZONTAL); manualRow.setGravity(Gravity.CENTER_VERTICAL); manualRow.setLayoutDirection(View.LAYOUT_DIRECTION_LTR); addView(manualRow, new LinearLayout.LayoutParams(-1, -2));
        TextView symbol = new TextView(c); ArabicText.setText(symbol, "$"); symbol.setTextColor(0xFF79C8FF); symbol.setTextSize(24); symbol.setGravity(Gravity.CENTER); manualRow.addView(symbol, new LinearLayout.LayoutParams(MissionGuideChrome.dp(c, 36), -1));
        manual = new EditText(c); manual.setTag("pledge-manual-dollars"); manual.setContentDescription(ArabicText.text("ورود دستی مبلغ به دلار؛ عدد قبلی با لمس انتخاب می‌شود"));
        // The key listener accepts ASCII, Extended Arabic-Indic and Arabic-Indic digits, and
        // readDollars turns each into its value through Character.digit; select-all on focus makes
        // a new number replace the old one.
        ArabicText.setText(manual, "0"); ArabicText.setHint(manual, "مثلاً 250"); manual.setTextColor(0xFFDDEFF0); manual.setHintTextColor(0xFF91ACBA); manual.setTextSize(22); manual.setGravity(Gravity.CENTER); manual.setTextDirection(View.TEXT_DIRECTION_LTR); manual.setLayoutDirection(View.LAYOUT_DIRECTION_LTR); manual.setInputType(InputType.TYPE_CLASS_NUMBER); manual.setKeyListener(DigitsKeyListener.getInstance("0123456789۰۱۲۳۴۵۶۷۸۹٠١٢٣٤٥٦٧٨٩")); manual.setSelectAllOnFocus(true); manual.setSingleLine(true); manual.setPadding(MissionGuideChrome.dp(c, 8), 0, MissionGuideChrome.dp(c, 8), 0);
        GradientDrawable mb = new GradientDrawable(); mb.setColor(0xFF11222B); mb.setStroke(MissionGuideChrome.dp(c, 1), 0xFF79C8FF); mb.setCornerRadius(MissionGuideChrome.dp(c, 12)); manual.setBackground(mb); manualRow.addView(manual, new LinearLayout.LayoutParams(0, MissionGuideChrome.dp(c, 52), 1));
        // selectAll is posted so it runs after the focus change has been handled, rather than
        // during it.
        manual.setOnFocusChangeListener((v,f) -> { if(f) manual.post(manual::selectAll); });
        manual.setOnClickListener(v -> manual.selectAll());
        // Typed amounts move the ruler, unless the edit came from selectDollars itself
        manual.addTextChangedListener(new TextWatcher(){ public void beforeTextChanged(CharSequence s,int a,int b,int c){} public void afterTextChanged(Editable s){}
            // The int cast cannot truncate, because readDollars never returns more than
            // 10,000,000. Invalid or empty text shows a dash in the amount label and leaves the
            // ruler where it was.
            public void onTextChanged(CharSequence s,int a,int b,int count){ if(synchronizing) return; try{ long d=readDollars(s.toString()); dollars.setValue((int)d); ArabicText.setText(amount,label(d*100)); }catch(IllegalArgumentException e){ ArabicText.setText(amount,"—"); } }});
        dollars.setOnValueChangedListener(this::selectDollars);
        // Each preset button goes through selectDollars, just like a ruler drag, so all three
        // views update together.
        LinearLayout presets = new LinearLayout(c); presets.setTag(UiTextWindows.SKIP); presets.setOrientation(LinearLayout.HORIZONTAL); presets.setLayoutDirection(View.LAYOUT_DIRECTION_LTR); addView(presets, new LinearLayout.LayoutParams(-1, -2)); for(int p: new int[]{10,50,100}){ Button b=new Button(c); ArabicText.setText(b,"$\u202f"+p); b.setTextColor(0xFF79C8FF); GradientDrawable bb=new GradientDrawable(); bb.setColor(0xFF102A35); bb.setStroke(MissionGuideChrome.dp(c,1),0xFF396577); bb.setCornerRadius(MissionGuideChrome.dp(c,12)); b.setBackground(bb); b.setAllCaps(false); b.setOnClickListener(v->selectDollars(p)); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,MissionGuideChrome.dp(c,42),1); lp.setMargins(3,6,3,6); presets.addView(b,lp);} 
        // value() throws IllegalArgumentException for empty, non-digit or too-large text, and that
        // is caught here; errors from the callback are handled inside commit.
        MissionGuideChrome.action(this, "ثبت نیت پشتیبانی", 0xFF7FE7B5, () -> { try { commit(value(), submit, false); } catch(IllegalArgumentException e){ ArabicText.setText(error,e.getMessage()); error.setVisibility(View.VISIBLE); } }).setTag("pledge-submit");
        // Decline commits 0 cents with decline set, which is the only way a zero amount passes
        // commit's check.
        GroupMissionButton decline = MissionGuideChrome.action(this, "تمایل به کمک مالی ندارم", 0xFF79C8FF, () -> commit(0, submit, true)); decline.setTag("pledge-decline"); decline.setMotionEnabled(false);
        // Starting at zero makes the ruler, the field ("0") and the label ("$ 0") agree from the
        // first frame.
        selectDollars(0);
    }

    /**
     * Formats cents as US-style dollars after a narrow no-break space and drops the decimals when
     * they are zero. For example, 12345 gives remainder 45 and "$ 123.45", and 500000 gives "$
     * 5,000".
     */
    static String label(long cents)
    {
        long remainder = cents % 100L;
        return remainder == 0
                ? String.format(Locale.US, "$\u202f%,d", cents / 100L)
                : String.format(Locale.US, "$\u202f%,d.%02d", cents / 100L, remainder);
    }

    /**
     * Parses the trimmed text one digit at a time, so "۲۵۰" becomes 250. The limit check after
     * each digit throws as soon as the value passes 10,000,000, so the long can never overflow.
     * Empty or blank text and any non-digit each throw with a user-facing message.
     */
    static long readDollars(String text)
    {
        if(text.trim().isEmpty())
            throw new IllegalArgumentException("مبلغ دلخواه را به دلار وارد کنید.");
        long value = 0L;
        for(char c: text.trim().toCharArray())
        {
            int d = Character.digit(c, 10);
            if(d < 0) throw new IllegalArgumentException("مبلغ را فقط با عددِ کاملِ دلار بنویسید.");
            value = value * 10L + d;
            if(value > MAX_CENTS / 100L) throw new IllegalArgumentException("حداکثر مبلغ قابل ثبت 10,000,000 دلار است.");
        }
        return value;
    }

    /**
     * Returns the manual field's amount in cents and throws just as readDollars does.
     */
    long value() { return readDollars(manual.getText().toString()) * 100L; }

    /**
     * Called by the ruler's listener and the preset buttons. The flag surrounds the setText call
     * so the text watcher ignores this edit, and any earlier error is hidden because a fresh value
     * was chosen.
     */
    void selectDollars(int value)
    {
        synchronizing = true;
        dollars.setValue(value);
        ArabicText.setText(manual, String.format(Locale.US, "%d", value));
        ArabicText.setText(amount, label(value * 100L));
        error.setVisibility(View.GONE);
        synchronizing = false;
    }

    /**
     * Rejects negative amounts, anything above MAX_CENTS and zero unless decline is set. It then
     * calls submit; any exception, from the check or from the callback, is turned into a visible
     * error message.
     */
    void commit(long cents, Submit submit, boolean decline)
    {
        try
        {
            // A zero amount is only accepted as an explicit decline
            if(cents < 0 || cents > MAX_CENTS || (!decline && cents == 0))
                throw new Exception("مبلغی بیشتر از صفر انتخاب کنید، یا گزینهٔ عدم تمایل را بزنید.");
            submit.accept(cents);
        }
        catch(Exception e)
        {
            ArabicText.setText(error, e.getMessage());
            error.setVisibility(View.VISIBLE);
        }
    }
}
