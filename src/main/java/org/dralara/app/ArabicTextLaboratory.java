/*
 * Builds and runs a dialog-based editor for the Arabic version of UI texts, font sizes, PDF flyer
 * fields, Quran page selections and news font sizes, all keyed by source strings. open() claims
 * the lab with beginTextReset; it then either builds a sorted catalog of rows shown as a
 * searchable, paged list, or opens the editor directly for one target. Choosing a row opens
 * edit(), which reads the current text, font and revision patches and turns the changes into Task
 * objects. publish() sends those tasks one by one on a background thread and checks each
 * acknowledgement, then returns to the UI thread. close() tears down every dialog, and release()
 * ends the text reset exactly once; while a publish is running, the publish callback does the
 * release instead.
 */
package org.dralara.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * An instance serves a single session: open() creates it and registers it as lab.arabicEditor.
 * Once close() sets closed, active() stays false for good and the instance is never reopened.
 */
final class ArabicTextLaboratory {
    /**
     * Number of rows that each more() call adds to the list. With 80 matches, the list shows 35,
     * then 70, then all 80, and the more button is then hidden.
     */
    private static final int PAGE = 35;
    private final TextLaboratory lab;
    private final MainActivity owner;
    /**
     * Activity that hosts every dialog: the target view's activity when one resolves, otherwise
     * owner. After a publish succeeds, this choice decides whether owner.render() runs or the
     * texts are reapplied to this window.
     */
    private final Activity display;
    // A selected UI element shows only its own editor.
    private final boolean targetOnly;
    /**
     * Runs the expiry poll on the main thread; close() removes it.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * all is filled once by catalog(); matched is rebuilt from it on every filter() call, and
     * shown counts how many matched rows are already in the list.
     */
    private final List<Row> all = new ArrayList<>();
    private final List<Row> matched = new ArrayList<>();
    /**
     * closed is volatile because the publish thread reads it through active(). busy is true while
     * a publish is in flight, and it blocks both edit() and repeated saves. released makes
     * release() run only once.
     */
    private EditText search, input; private volatile boolean closed; private boolean busy, released;
    private LinearLayout list; private TextView summary, status; private Button more, save;
    private ArabicQuranPicker235 selectionPicker; private int shown;
    private OptionalDraftTranslation237 translation;
    /**
     * pending holds the tasks of the current editor. Null means the next save builds them from the
     * editor's state; a non-null list is reused so that a retry resumes the same tasks.
     */
    private AlertDialog dialog, editor; private List<Task> pending;
    private ArabicTextLaboratory(TextLaboratory lab, TextLaboratory.Target target) {
        // The display activity is chosen once here; targetOnly later makes dismissing the editor
        // close the whole panel.
        this.lab = lab; owner = lab.owner; display = presentation(owner, target);
        targetOnly = target != null;
    }
    /**
     * Resolves the target view's context to an Activity through UiTextWindows. It falls back to
     * owner when there is no target, no view, or no activity resolves.
     */
    private static Activity presentation(MainActivity owner, TextLaboratory.Target target){
        Activity scoped = target == null || target.view == null ? null
                : UiTextWindows.activity(target.view.getContext());
        return scoped != null ? scoped : owner;
    }
    static void show(TextLaboratory lab) { open(lab, null); }
    static void editTarget(TextLaboratory lab, TextLaboratory.Target target) { open(lab, target); }
    /**
     * Opening requires a live lab that is still owner.textLab and a successful beginTextReset. If
     * any check fails, nothing was claimed and nothing needs releasing. The panel is registered
     * before any other work, so a later release() can clear it, and any RuntimeException closes
     * the panel (releasing the lab) before it is rethrown.
     */
    private static void open(TextLaboratory lab, TextLaboratory.Target target){
        if(lab == null || !lab.active() || lab.owner.textLab != lab || !lab.beginTextReset()) return;
        ArabicTextLaboratory panel = new ArabicTextLaboratory(lab, target);
        lab.arabicEditor = panel;
        try {
            // close() here also ends the text reset that beginTextReset just started.
            if(!panel.active()){ panel.close(); return; }
            ArabicCatalog.initialize(lab.owner);
            // Without a target, the catalog and list dialog are built. With a target, the list is
            // skipped: only expiry is posted and the editor opens straight away on a row built
            // from the target.
            if(target == null){ panel.catalog(); panel.open(); }
            else {
                String source = canonicalSource(target.source);
                panel.ui.post(panel.expiry);
                panel.edit(new Row(source, panel.title(source), target.fontOnly,
                        QuranCatalog.selectionStage(source) > 0, target.fontSp));
            }
        } catch(RuntimeException corrupt){ panel.close(); throw corrupt; }
    }
    /**
     * The session counts as live only while this panel is not closed, the lab is active and still
     * owner.textLab, and neither the owner nor the display activity is finishing or destroyed.
     */
    private boolean active(){ return !closed && lab.active() && owner.textLab == lab
            && !owner.isFinishing() && !owner.isDestroyed()
            && !display.isFinishing() && !display.isDestroyed(); }
    /**
     * Rejects null or empty sources, markers, sources longer than 6000 characters, sources that
     * start with '@' or contain angle brackets, and sources made only of whitespace, punctuation
     * or digits (ASCII, 06F0–06F9 or 0660–0669). For example, "12:30" and "۱۲" are rejected.
     */
    static boolean eligible(String source) {
        if(source == null || source.isEmpty() || UiTextOriginal244.isMarker(source)
                || source.length() > 6000 || source.startsWith("@") || source.indexOf('<') >= 0
                || source.indexOf('>') >= 0
                || source.matches("[\\s\\p{Punct}\u06f0-\u06f9\u0660-\u06690-9]+")) return false;
        // Fixed action labels and page news sources are not edited here.
        if("\u062e\u06cc\u0631\u06cc\u0647".equals(source)
                || "\u0645\u062a\u0646 \u0628\u0631\u0646\u0627\u0645\u0647".equals(source)
                || "\u0628\u0647\u200c\u0631\u0648\u0632\u0631\u0633\u0627\u0646\u06cc \u0645\u062a\u0646 \u0631\u0627\u0628\u0637".equals(source)
                || "\u062d\u0630\u0641 \u0627\u0637\u0644\u0627\u0639\u06cc\u0647".equals(source)
                || "\u062d\u0630\u0641 \u0633\u0631\u0627\u0633\u0631\u06cc \u0627\u0637\u0644\u0627\u0639\u06cc\u0647".equals(source)) return false;
        // The news sources of pages 0 to 4 are excluded here because catalog() adds each of them
        // as a font-only row.
        for(int i = 0; i <= 4; i++) {
            if(PageUrgentNews.source(i).equals(source)) return false;
        }
        // Quran sources get their own rows in catalog().
        if(QuranVerses.isSource(source)
                || source.startsWith("\u0627\u0646\u062a\u062e\u0627\u0628 \u0622\u06cc\u0647 \u0642\u0631\u0622\u0646 \u2014 \u0635\u0641\u062d\u0647\u0654 ")) return false;
        // The verse text and meaning sources of stages 1, 2, 3 and 5 are excluded here; catalog()
        // adds its own labelled rows for them.
        for(int pg:new int[]{1,2,3,5}) {
            if(QuranVerses.initial(pg).equals(source)
                    || QuranVerses.meaning(pg).equals(source)) return false;
        }
        return true;
    }
    private static String canonicalSource(String source){
        if(ArControl.font(source)) return source.substring("@ui-ar-v1:font:".length());
        return ArControl.canonical(source);
    }
    /**
     * A flyer field shows its label; any other source is its own title.
     */
    private String title(String source){ PdfFlyerCopy.Field f=PdfFlyerCopy.bySource(source); return f==null?source:f.label; }
    /**
     * Three fixed braced placeholders get sizes 21, 16 and 20; every other source gets 16.
     */
    static int defaultFont243(String source){
        if("{\u0645\u0628\u0644\u063a \u0647\u0645\u0631\u0627\u0647\u06cc}".equals(source)) return 21;
        if("{\u06a9\u0644 \u0647\u0645\u0631\u0627\u0647\u0627\u0646}".equals(source)) return 16;
        if("{\u0622\u0645\u0627\u062f\u0647\u200c\u0647\u0627\u06cc \u062d\u0631\u06a9\u062a}".equals(source)) return 20;
        return 16;
    }
    /**
     * seen removes duplicates only across the catalog, patch and flyer passes. The Quran and news
     * rows are appended without that check. The final sort compares labels with String.compareTo,
     * which orders by UTF-16 code units, not by locale.
     */
    private void catalog(){
        Set<String> seen=new HashSet<>();
        for(String source:ArabicCatalog.sources()){
            if(eligible(source)&&seen.add(source)) all.add(new Row(source,title(source),false,false,defaultFont243(source)));
        }
        // Only patches whose source is a text or font control source count. Each is canonicalized
        // first, so a text patch and a font patch for one source yield a single row.
        for(UiTextUpdates.Patch patch:ArabicUiTextState.current(owner).values()){
            String source=canonicalSource(patch.source);
            if((ArControl.text(patch.source)||ArControl.font(patch.source))&&eligible(source)&&seen.add(source)) {
                all.add(new Row(source,title(source),false,false,defaultFont243(source)));
            }
        }
        // Flyer rows skip eligible() and take their default size from the field's defaultSize.
        for(PdfFlyerCopy.Field field:PdfFlyerCopy.fields()){
            String source=PdfFlyerCopy.source(field.id);
            if(seen.add(source)) all.add(new Row(source,title(source),false,false,field.defaultSize));
        }
        // Each stage adds three rows: a selection row (selection=true, size 16), the verse text
        // row (size 21) and the meaning row (size 16).
        for(int pg:new int[]{1,2,3,5}) {
            // Stage 5 is labelled as page 4.
            int shownPage=pg==5?4:pg;
            all.add(new Row(QuranCatalog.selectionSource(pg),
                    chooseLocalized("\u0642\u0631\u0622\u0646 \u00b7 \u0627\u0646\u062a\u062e\u0627\u0628 \u0622\u06cc\u0647\u0654 \u0635\u0641\u062d\u0647\u0654 ",
                            "\u0627\u0644\u0642\u0631\u0622\u0646 \u00b7 \u0627\u062e\u062a\u064a\u0627\u0631 \u0622\u064a\u0629 \u0627\u0644\u0635\u0641\u062d\u0629 ") + shownPage,
                    false,true,16));
            all.add(new Row(QuranVerses.sourceForStage(pg),
                    chooseLocalized("\u0642\u0631\u0622\u0646 \u00b7 \u0645\u062a\u0646 \u0639\u0631\u0628\u06cc \u0635\u0641\u062d\u0647\u0654 ",
                            "\u0627\u0644\u0642\u0631\u0622\u0646 \u00b7 \u0646\u0635 \u0627\u0644\u0635\u0641\u062d\u0629 ") + shownPage, false, false, 21));
            all.add(new Row(QuranVerses.meaningSourceForStage(pg),
                    chooseLocalized("\u0642\u0631\u0622\u0646 \u00b7 \u062a\u0641\u0633\u06cc\u0631 \u0639\u0631\u0628\u06cc \u0635\u0641\u062d\u0647\u0654 ",
                            "\u0627\u0644\u0642\u0631\u0622\u0646 \u00b7 \u062a\u0641\u0633\u064a\u0631 \u0627\u0644\u0635\u0641\u062d\u0629 ") + shownPage, false, false, 16));
        }
        // News rows for pages 0 to 4 are font-only with a fallback size of 18; only their size is
        // edited here.
        for(int pg=0;pg<=4;pg++) all.add(new Row(
                PageUrgentNews.source(pg),
                chooseLocalized("\u0641\u0642\u0637 \u0627\u0646\u062f\u0627\u0632\u0647\u0654 \u062e\u0628\u0631 \u00b7 \u0635\u0641\u062d\u0647\u0654 ",
                        "\u062d\u062c\u0645 \u062e\u0637 \u0627\u0644\u062e\u0628\u0631 \u0641\u0642\u0637 \u00b7 \u0627\u0644\u0635\u0641\u062d\u0629 ") + pg,
                true, false, 18));
        all.sort((a,b)->a.label.compareTo(b.label));
    }
    /**
     * Vertical panel tagged with UiTextWindows.SKIP, the same tag that secure() puts on dialog
     * decor views.
     */
    private LinearLayout col(){ LinearLayout l=new LinearLayout(display); l.setOrientation(LinearLayout.VERTICAL); l.setPadding(dp(16),dp(10),dp(16),dp(14)); l.setTag(UiTextWindows.SKIP); return l; }
    /**
     * Converts dp to pixels with the display's density; at density 2.0, dp(16) is 32 px.
     */
    private int dp(int value){ return Math.round(value*display.getResources().getDisplayMetrics().density); }
    private TextView label(String text,int sp){ TextView t=new TextView(display); OwnerUi237.setText(t,text); t.setTextSize(sp); t.setTextColor(0xffe2edf5); t.setTextDirection(View.TEXT_DIRECTION_RTL); t.setPadding(0,dp(7),0,dp(7)); t.setTypeface(AppTypography.font(display,false)); return t; }
    private Button button(String text, Runnable action){ Button b=new Button(display); OwnerUi237.setText(b,text); b.setAllCaps(false); b.setMinHeight(dp(48)); b.setOnClickListener(v->action.run()); return b; }
    /**
     * FLAG_SECURE keeps the dialog's contents out of screenshots and non-secure displays. The
     * decor view is tagged SKIP and then styled with AppTypography.
     */
    private void secure(AlertDialog d){ d.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE); d.getWindow().getDecorView().setTag(UiTextWindows.SKIP); AppTypography.apply(d.getWindow().getDecorView()); }
    /**
     * Builds the list dialog. The negative button and cancel both call close(). filter("") fills
     * the first page, and the expiry poll starts only after the dialog is shown.
     */
    private void open(){
        LinearLayout root=col(); root.setBackgroundColor(0xff142e42);
        root.addView(label(chooseLocalized("\u0648\u06cc\u0631\u0627\u06cc\u0634 \u0645\u0633\u062a\u0642\u0644 \u0645\u062a\u0646\u200c\u0647\u0627\u060c \u0627\u0646\u062f\u0627\u0632\u0647\u200c\u0647\u0627 \u0648 \u0635\u0641\u062d\u0647\u200c\u0647\u0627\u06cc \u0639\u0631\u0628\u06cc\u061b \u0646\u0633\u062e\u0647\u0654 \u0641\u0627\u0631\u0633\u06cc \u062a\u063a\u06cc\u06cc\u0631 \u0646\u0645\u06cc\u200c\u06a9\u0646\u062f.",
                "\u062a\u062d\u0631\u064a\u0631 \u0645\u0633\u062a\u0642\u0644 \u0644\u0644\u0646\u0635\u0648\u0635 \u0648\u0627\u0644\u0623\u062d\u062c\u0627\u0645 \u0648\u0627\u0644\u0635\u0641\u062d\u0627\u062a \u0627\u0644\u0639\u0631\u0628\u064a\u0629\u061b \u0644\u0627 \u062a\u062a\u063a\u064a\u0651\u064e\u0631 \u0627\u0644\u0646\u0633\u062e\u0629 \u0627\u0644\u0641\u0627\u0631\u0633\u064a\u0629."),14));
        search=new EditText(display); search.setSingleLine(true); search.setSaveEnabled(false);
        OwnerUi237.setHint(search,chooseLocalized("\u062c\u0633\u062a\u200c\u0648\u062c\u0648\u06cc \u0645\u062a\u0646\u060c \u0635\u0641\u062d\u0647 \u06cc\u0627 \u0628\u0631\u06af\u0647\u2026",
                "\u0627\u0628\u062d\u062b \u0639\u0646 \u0646\u0635 \u0623\u0648 \u0635\u0641\u062d\u0629 \u0623\u0648 \u0648\u0631\u0642\u0629\u2026"));
        search.setTextColor(0xff132f3c); search.setBackgroundColor(0xfff1f6f9); root.addView(search);
        LinearLayout shortcuts=new LinearLayout(display); shortcuts.setOrientation(LinearLayout.VERTICAL);
        shortcuts.addView(button(chooseLocalized("\u0627\u062e\u0628\u0627\u0631 \u0639\u0631\u0628\u06cc",
                "\u0627\u0644\u0623\u062e\u0628\u0627\u0631 \u0627\u0644\u0639\u0631\u0628\u064a\u0629"), () -> {
            // close() runs first, so this panel gives up the lab (when no publish is running)
            // before the news panel opens.
            close(); ArabicNewsPanel.show(lab);
        }));
        // Filters on the flyer source prefix, which filter() matches against each row's source.
        // The next shortcut filters on a fixed term in the same way.
        shortcuts.addView(button(chooseLocalized("\u0645\u062a\u0646 \u0628\u0631\u06af\u0647\u0654 \u0641\u0631\u0627\u062e\u0648\u0627\u0646",
                "\u0646\u0635 \u0648\u0631\u0642\u0629 \u0627\u0644\u062f\u0639\u0648\u0629"), () -> filter("@pdf-flyer-v1:")));
        shortcuts.addView(button(chooseLocalized("\u0642\u0631\u0622\u0646 \u0648 \u062a\u0641\u0633\u06cc\u0631 \u0639\u0631\u0628\u06cc",
                "\u0627\u0644\u0642\u0631\u0622\u0646 \u0648\u0627\u0644\u062a\u0641\u0633\u064a\u0631 \u0627\u0644\u0639\u0631\u0628\u064a"), () -> filter("\u0642\u0631\u0622\u0646")));
        root.addView(shortcuts);
        summary=label("",12); root.addView(summary);
        list=col(); root.addView(list);
        more=button(chooseLocalized("\u0646\u0645\u0627\u06cc\u0634 \u0645\u0648\u0627\u0631\u062f \u0628\u06cc\u0634\u062a\u0631",
                "\u0639\u0631\u0636 \u0627\u0644\u0645\u0632\u064a\u062f"), this::more); root.addView(more);
        ScrollView scroll=new ScrollView(display); scroll.addView(root);
        dialog=new OwnerUi237.Builder(display).setTitle(OwnerUi237.text(chooseLocalized("\u0648\u06cc\u0631\u0627\u06cc\u0634 \u0639\u0631\u0628\u06cc",
                "\u062a\u062d\u0631\u064a\u0631 \u0627\u0644\u0646\u0633\u062e\u0629 \u0627\u0644\u0639\u0631\u0628\u064a\u0629")))
                .setView(scroll).setNegativeButton(OwnerUi237.text(chooseLocalized("\u0628\u0633\u062a\u0646","\u0625\u063a\u0644\u0627\u0642")), (d,w)->close()).create();
        dialog.setOnCancelListener(d->close()); dialog.show(); secure(dialog);
        // Every keystroke re-runs filter() on the whole text.
        search.addTextChangedListener(new TextWatcher(){ public void beforeTextChanged(CharSequence s,int a,int c,int n){}
            public void onTextChanged(CharSequence s,int a,int b,int c){ filter(s.toString()); }
            public void afterTextChanged(Editable e){} });
        filter(""); ui.post(expiry);
    }
    /**
     * Matching ignores case via Locale.ROOT and checks the label, the source, the default value
     * and the currently resolved text. An empty or blank query matches every row. The list is then
     * cleared and refilled from its first page.
     */
    private void filter(String query){
        if(!active()) return;
        String needle=query.trim().toLowerCase(Locale.ROOT); matched.clear();
        for(Row row:all) {
            String original=defaultValue(row.source);
            String current=ArabicUiTextState.resolve(owner,row.source);
            if(needle.isEmpty()||row.label.toLowerCase(Locale.ROOT).contains(needle)
                    ||row.source.toLowerCase(Locale.ROOT).contains(needle)
                    ||original.toLowerCase(Locale.ROOT).contains(needle)
                    ||current.toLowerCase(Locale.ROOT).contains(needle)) matched.add(row);
        }
        list.removeAllViews(); shown=0; more();
    }
    /**
     * Appends up to PAGE more rows from matched, then updates the summary (total matches and
     * number shown). The more button is hidden once shown reaches matched.size().
     */
    private void more(){
        if(!active()) return;
        int end=Math.min(matched.size(),shown+PAGE);
        while(shown<end){
            Row row=matched.get(shown);
            String preview=row.label.replace('\n',' ');
            // Newlines become spaces, and a label longer than 140 characters is cut to 140
            // characters plus an ellipsis.
            if(preview.length()>140) preview=preview.substring(0,140)+"\u2026";
            Button item=button(preview, () -> edit(row));
            item.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
            item.setTag("arabic-text-entry");
            list.addView(item,new LinearLayout.LayoutParams(-1,-2)); shown++;
        }
        OwnerUi237.setText(summary,chooseLocalized("\u0645\u062a\u0646\u200c\u0647\u0627\u06cc \u0642\u0627\u0628\u0644 \u0648\u06cc\u0631\u0627\u06cc\u0634: ",
                "\u0627\u0644\u0646\u0635\u0648\u0635 \u0627\u0644\u0642\u0627\u0628\u0644\u0629 \u0644\u0644\u062a\u062d\u0631\u064a\u0631: ")+matched.size()
                +chooseLocalized(" \u00b7 \u0646\u0645\u0627\u06cc\u0634: "," \u00b7 \u0627\u0644\u0645\u0639\u0631\u0648\u0636: ")+shown);
        more.setVisibility(shown>=matched.size()?View.GONE:View.VISIBLE);
    }
    /**
     * A selection-stage source whose catalog default comes back unchanged as the key yields an
     * empty string. Quran verse sources use ArabicQuranDefaults. A flyer field whose own default
     * comes back unchanged falls back to the default of its defaultText. Everything else uses the
     * catalog default.
     */
    static String defaultValue(String source){
        String logical=ArControl.canonical(source);
        if(QuranCatalog.selectionStage(logical)>0){
            String value=ArabicCatalog.originalDefault(logical);
            return value.equals(logical)?"":value;
        }
        if(QuranVerses.isSource(logical)) return ArabicQuranDefaults.defaultForSource(logical);
        PdfFlyerCopy.Field flyer=PdfFlyerCopy.bySource(logical);
        if(flyer!=null){
            String value=ArabicCatalog.originalDefault(logical);
            return value.equals(logical)?ArabicCatalog.originalDefault(flyer.defaultText):value;
        }
        return ArabicCatalog.originalDefault(logical);
    }
    /**
     * Text patch value for the source, or its default value when there is no patch. validate()
     * uses this for the other flyer fields.
     */
    private String current(String source){ UiTextUpdates.Patch p=ArabicUiTextState.current(owner).get(UiTextUpdates.key(ArControl.source(source))); return p==null?defaultValue(source):p.value; }
    /**
     * Font override for the source; 0 means there is no patch or its value could not be parsed.
     */
    private int font(String source){ UiTextUpdates.Patch p=ArabicUiTextState.current(owner).get(UiTextUpdates.key(ArControl.fontSource(source))); int v=0; try{ if(p!=null) v=UiFontUpdates.parse(p.value);}catch(Exception ignored){} return v; }
    private static int parseFont(UiTextUpdates.Patch p){ int v=0; try{ if(p!=null) v=UiFontUpdates.parse(p.value);}catch(Exception ignored){} return v; }
    private long revision(String source){ UiTextUpdates.Patch p=ArabicUiTextState.current(owner).get(UiTextUpdates.key(source)); return p==null?0:p.revision; }
    /**
     * Refused while a publish is running, so the editor cannot be replaced while its tasks are in
     * flight. Any open picker, editor and translation are closed first. pending is cleared so the
     * new editor builds its own tasks.
     */
    private void edit(Row row){
        if(!active()||busy) return;
        if(selectionPicker!=null){ selectionPicker.close(); selectionPicker=null; }
        if(editor!=null) editor.dismiss();
        if(this.translation!=null){ this.translation.close(); this.translation=null; }
        pending=null;
        String source=row.source;
        // Capture one coherent text/font/revision view.
        Map<String,UiTextUpdates.Patch> state=ArabicUiTextState.current(owner);
        UiTextUpdates.Patch textPatch=state.get(UiTextUpdates.key(ArControl.source(source)));
        UiTextUpdates.Patch fontPatch=state.get(UiTextUpdates.key(ArControl.fontSource(source)));
        // A missing patch gives the default text, font 0 and revision 0. publish() expects each
        // acknowledgement's revision to be exactly one above these bases.
        String base=textPatch==null?defaultValue(source):textPatch.value;
        int baseFont=parseFont(fontPatch);
        long baseTextRevision=textPatch==null?0:textPatch.revision;
        long baseFontRevision=fontPatch==null?0:fontPatch.revision;
        PdfFlyerCopy.Field flyerField=PdfFlyerCopy.bySource(source);
        // Rows that are not flyer fields allow sizes from 8 to 40; flyer fields use their own
        // bounds and default size.
        int minSize=flyerField==null?8:flyerField.minSize;
        int maxSize=flyerField==null?40:flyerField.maxSize;
        float defaultBase=flyerField==null?row.fallback:flyerField.defaultSize;
        // A single-element array, so the button lambdas can change it. 0 means no override: the
        // preview then uses originalSize.
        int[] selected={baseFont};
        float originalSize=ArabicText.originalSize(source,defaultBase);
        LinearLayout root=col(); root.setBackgroundColor(0xff142e42);
        root.addView(label(row.fontOnly
                ? chooseLocalized("\u0645\u062a\u0646 \u062e\u0628\u0631 \u0641\u0642\u0637 \u0627\u0632 \u0628\u062e\u0634 \u0627\u062e\u0628\u0627\u0631 \u0639\u0631\u0628\u06cc \u062a\u063a\u06cc\u06cc\u0631 \u0645\u06cc\u200c\u06a9\u0646\u062f\u061b \u0627\u06cc\u0646\u062c\u0627 \u062a\u0646\u0647\u0627 \u0627\u0646\u062f\u0627\u0632\u0647 \u0631\u0627 \u062a\u0646\u0638\u06cc\u0645 \u06a9\u0646\u06cc\u062f.",
                        "\u064a\u064f\u0639\u062f\u0651\u064e\u0644 \u0646\u0635 \u0627\u0644\u062e\u0628\u0631 \u0645\u0646 \u0642\u0633\u0645 \u0627\u0644\u0623\u062e\u0628\u0627\u0631 \u0627\u0644\u0639\u0631\u0628\u064a\u0629 \u0641\u0642\u0637\u061b \u0627\u0636\u0628\u0637 \u0627\u0644\u062d\u062c\u0645 \u0647\u0646\u0627.")
                : row.selection
                ? chooseLocalized("\u0633\u0648\u0631\u0647 \u0648 \u0622\u06cc\u0647 \u0631\u0627 \u0627\u0632 \u0641\u0647\u0631\u0633\u062a \u0642\u0631\u0622\u0646 \u06a9\u0627\u0645\u0644 \u0627\u0646\u062a\u062e\u0627\u0628 \u06a9\u0646\u06cc\u062f\u061b \u0645\u062a\u0646 \u0648 \u062a\u0641\u0633\u06cc\u0631 \u0639\u0631\u0628\u06cc \u067e\u06cc\u0634 \u0627\u0632 \u0627\u0646\u062a\u062e\u0627\u0628 \u0646\u0645\u0627\u06cc\u0634 \u062f\u0627\u062f\u0647 \u0645\u06cc\u200c\u0634\u0648\u0646\u062f.",
                        "\u0627\u062e\u062a\u0631 \u0627\u0644\u0633\u0648\u0631\u0629 \u0648\u0627\u0644\u0622\u064a\u0629 \u0645\u0646 \u0641\u0647\u0631\u0633 \u0627\u0644\u0642\u0631\u0622\u0646 \u0627\u0644\u0643\u0627\u0645\u0644\u061b \u064a\u0638\u0647\u0631 \u0627\u0644\u0646\u0635 \u0648\u0627\u0644\u062a\u0641\u0633\u064a\u0631 \u0627\u0644\u0639\u0631\u0628\u064a \u0642\u0628\u0644 \u0627\u0644\u0627\u062e\u062a\u064a\u0627\u0631.")
                : chooseLocalized("\u0641\u0642\u0637 \u0646\u0633\u062e\u0647\u0654 \u0639\u0631\u0628\u06cc \u062a\u063a\u06cc\u06cc\u0631 \u0645\u06cc\u200c\u06a9\u0646\u062f. \u0645\u062a\u063a\u06cc\u0631\u0647\u0627\u06cc \u062f\u0627\u062e\u0644 \u0622\u06a9\u0648\u0644\u0627\u062f \u0631\u0627 \u062d\u0641\u0638 \u06a9\u0646\u06cc\u062f.",
                        "\u064a\u062a\u063a\u064a\u0651\u064e\u0631 \u0627\u0644\u0625\u0635\u062f\u0627\u0631 \u0627\u0644\u0639\u0631\u0628\u064a \u0641\u0642\u0637. \u0627\u062d\u062a\u0641\u0638 \u0628\u0627\u0644\u0645\u062a\u063a\u064a\u0631\u0627\u062a \u0628\u064a\u0646 \u0627\u0644\u0623\u0642\u0648\u0627\u0633."), 13));
        Activity ui=display; input=new EditText(ui);
        input.setSaveEnabled(false); input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        input.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        input.setMinLines(row.selection?1:3); input.setMaxLines(9);
        // Non-flyer rows allow 6000 characters, the same limit eligible() applies to sources;
        // flyer fields use their maxChars.
        int limit=flyerField==null?6000:flyerField.maxChars;
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(limit)});
        // The stored value is shown in editor form; the save handler turns it back with
        // editorCanonical.
        OwnerUi237.setText(input,ArControl.editorDisplay(base));
        input.setTextColor(0xff132f3c); input.setBackgroundColor(0xfff0f5f8);
        // Font-only and selection rows hide the text box. A selection row still keeps its
        // reference in it, set by the picker.
        input.setVisibility(row.fontOnly || row.selection ? View.GONE : View.VISIBLE);
        OptionalDraftTranslation237 translator = null;
        // A translator is added only for plain text rows that are not Quran verse sources. Its
        // gate allows work only while this editor is showing and no publish is running.
        if(!row.fontOnly && !row.selection && !QuranVerses.isSource(source)) {
            translator=new OptionalDraftTranslation237(display,input,()-> active()
                    && editor!=null && editor.isShowing() && !busy,source,
                    flyerField==null?6000:flyerField.maxChars);
            this.translation=translator;
            root.addView(translator);
        } final OptionalDraftTranslation237 translation=translator;
        root.addView(input);
        TextView preview=label(row.fontOnly?chooseLocalized("\u0646\u0645\u0648\u0646\u0647\u0654 \u0627\u0646\u062f\u0627\u0632\u0647\u0654 \u062e\u0628\u0631",
                "\u0645\u0639\u0627\u064a\u0646\u0629 \u062d\u062c\u0645 \u0627\u0644\u062e\u0628\u0631"):ArControl.editorDisplay(base),Math.round(originalSize)); root.addView(preview);
        // Opens a fresh picker and closes any earlier one. On a pick, the verse key goes into the
        // input first: that fires the watcher, which copies the key into the preview. The raw
        // verse text and meaning then overwrite the preview, so this order decides what is shown.
        if(row.selection) root.addView(button(chooseLocalized("\u0627\u0646\u062a\u062e\u0627\u0628 \u0633\u0648\u0631\u0647 \u0648 \u0622\u06cc\u0647 \u0627\u0632 \u0641\u0647\u0631\u0633\u062a",
                "\u0627\u062e\u062a\u064a\u0627\u0631 \u0627\u0644\u0633\u0648\u0631\u0629 \u0648\u0627\u0644\u0622\u064a\u0629 \u0645\u0646 \u0627\u0644\u0642\u0627\u0626\u0645\u0629"), ()->{
            if(selectionPicker!=null) selectionPicker.close();
            selectionPicker=new ArabicQuranPicker235(display,
                    ()->active()&&editor!=null&&editor.isShowing(),
                    verse->{
                        OwnerUi237.setText(input,verse.key());
                        ArabicText.raw(preview,verse.arabic+"\n\n"+verse.meaning);
                    });
            selectionPicker.open();
        }));
        // Mirrors every edit of the input into the preview.
        input.addTextChangedListener(new TextWatcher(){ public void beforeTextChanged(CharSequence s,int a,int c,int n){}
            public void onTextChanged(CharSequence s,int a,int b,int c){ OwnerUi237.setText(preview,s); } public void afterTextChanged(Editable e){} });
        LinearLayout sizer=new LinearLayout(display); sizer.setGravity(Gravity.CENTER);
        TextView value=label("",14);
        // Sets the preview size to the override, or to originalSize when the override is 0, and
        // shows the size or the "original" wording.
        Runnable update=()->{ float sp=selected[0]==0?originalSize:selected[0]; preview.setTextSize(sp); OwnerUi237.setText(value,chooseLocalized("\u0627\u0646\u062f\u0627\u0632\u0647: ","\u0627\u0644\u062d\u062c\u0645: ")+(selected[0]==0?chooseLocalized("\u0627\u0648\u0644\u06cc\u0647","\u0627\u0644\u0623\u0635\u0644\u064a"):Integer.toString(selected[0]))); };
        // The first step starts from the rounded original size, so an original of 16.4 becomes 15.
        // The value never goes below minSize, and the buttons can never set 0 again.
        Button smaller=button("\u2212", ()->{ selected[0]=Math.max(minSize,(selected[0]==0?Math.round(originalSize):selected[0])-1); update.run(); });
        // Like the minus button but upward, capped at maxSize; for example, 21 becomes 22.
        Button larger=button("+", ()->{ selected[0]=Math.min(maxSize,(selected[0]==0?Math.round(originalSize):selected[0])+1); update.run(); });
        sizer.addView(smaller,new LinearLayout.LayoutParams(dp(52),-2));
        sizer.addView(value,new LinearLayout.LayoutParams(0,-2,1));
        sizer.addView(larger,new LinearLayout.LayoutParams(dp(52),-2));
        // Selection rows have no size control, and the save handler never creates a font task for
        // them.
        sizer.setVisibility(row.selection?View.GONE:View.VISIBLE); root.addView(sizer);
        // Restores the default text and sets the size back to 0. If the stored font was not 0,
        // saving then produces a font task with value "0".
        Button reset=button(chooseLocalized("\u0645\u062a\u0646 \u0648 \u0627\u0646\u062f\u0627\u0632\u0647\u0654 \u0627\u0648\u0631\u062c\u06cc\u0646\u0627\u0644 \u0639\u0631\u0628\u06cc",
                "\u0627\u0644\u0646\u0635 \u0648\u0627\u0644\u062d\u062c\u0645 \u0627\u0644\u0639\u0631\u0628\u064a\u0627\u0646 \u0627\u0644\u0623\u0635\u0644\u064a\u0627\u0646"), ()->{ OwnerUi237.setText(input,ArControl.editorDisplay(defaultValue(source))); selected[0]=0; update.run(); });
        root.addView(reset); update.run();
        status=label("",13); root.addView(status);
        ScrollView scroll=new ScrollView(display); scroll.addView(root);
        Activity modalOwner=display;
        // Both buttons are created with null listeners, and the save listener is attached after
        // show() through getButton, so tapping save does not dismiss the dialog by itself. The
        // close button keeps the default dismiss.
        AlertDialog created=new OwnerUi237.Builder(modalOwner).setTitle(OwnerUi237.text(row.label)).setView(scroll)
                .setNegativeButton(OwnerUi237.text(chooseLocalized("\u0628\u0633\u062a\u0646","\u0625\u063a\u0644\u0627\u0642")),null)
                .setPositiveButton(OwnerUi237.text(chooseLocalized("\u062b\u0628\u062a \u0628\u0631\u0627\u06cc \u0646\u0633\u062e\u0647\u0654 \u0639\u0631\u0628\u06cc",
                        "\u062d\u0641\u0638 \u0644\u0644\u0625\u0635\u062f\u0627\u0631 \u0627\u0644\u0639\u0631\u0628\u064a")),null).create();
        editor=created;
        // Checking editor==d ignores the dismissal of an editor that edit() has already replaced.
        // For a target-only panel, closing the editor closes the whole panel.
        editor.setOnDismissListener(d->{ if(editor==d){ editor=null;
            if(this.translation!=null){ this.translation.close(); this.translation=null; }
            if(targetOnly) close(); }});
        editor.show(); secure(editor);
        // getButton returns the button only once the dialog has been shown.
        save=editor.getButton(AlertDialog.BUTTON_POSITIVE);
        save.setOnClickListener(v->{
            // Save is ignored while inactive, while busy, or while the translation is not ready to
            // publish.
            if(!active()||busy || (translation!=null && !translation.readyToPublish())) return;
            String next=ArControl.editorCanonical(input.getText().toString());
            if(row.selection) next=reference(next);
            // Tasks are built only on the first save of this editor. There is a text task when the
            // canonical text differs from base, and a font task when the size differs from
            // baseFont. For example, baseFont 0 with a chosen size of 18 gives a task "18"
            // carrying the font revision.
            if(pending==null){
                pending=new ArrayList<>();
                // Pending tasks are kept so that a retry resumes the unfinished ones.
                if(!row.fontOnly&&!base.equals(next)) pending.add(new Task(source,next,baseTextRevision));
                if(!row.selection&&selected[0]!=baseFont)
                    pending.add(new Task(ArControl.fontSource(source),Integer.toString(selected[0]),baseFontRevision));
            }
            if(pending.isEmpty()){ OwnerUi237.setText(status,chooseLocalized("\u062a\u063a\u06cc\u06cc\u0631\u06cc \u0628\u0631\u0627\u06cc \u062b\u0628\u062a \u0648\u062c\u0648\u062f \u0646\u062f\u0627\u0631\u062f.",
                    "\u0644\u0627 \u062a\u0648\u062c\u062f \u062a\u063a\u064a\u064a\u0631\u0627\u062a \u0644\u0644\u062d\u0641\u0638.")); return; }
            // The inputs stay disabled during the publish. publish() enables them again only if no
            // task was ever sent.
            input.setEnabled(false); smaller.setEnabled(false); larger.setEnabled(false); reset.setEnabled(false);
            if(translation!=null) translation.setEditorEnabled(false);
            final String glyphs=next; final int size=selected[0]; publish(row,glyphs,size,created,new View[]{input,smaller,larger,reset});
        });
    }
    /** Converts Persian and Arabic-Indic digits to ASCII digits; other characters are kept. */
    static String reference(String value){
        StringBuilder b=new StringBuilder();
        for(char c:value.trim().toCharArray()){
            // Shifts each digit down to ASCII: U+06F3 minus 0x06C0 is '3', and U+0667 minus 0x0630
            // is '7'. So "۲:۲۵۵" becomes "2:255".
            if(c>='\u06F0'&&c<='\u06F9') c-=0x06C0;
            else if(c>='\u0660'&&c<='\u0669') c-=0x0630;
            b.append(c);
        }
        return b.toString();
    }
    /**
     * Runs on the publish thread before anything is sent. Any exception it throws is reported as a
     * failure with no task attempted.
     */
    private void validate(Row row,String value,int font) throws Exception {
        if(!row.fontOnly) {
            UiTextUpdates.validate(row.source, value);
            // A selection must name a known verse.
            if(row.selection && !value.isEmpty()
                    && ArabicQuranCatalog.get(owner).find(value) == null)
                throw new IOException(chooseLocalized("\u0645\u0631\u062c\u0639 \u0622\u06cc\u0647 \u0645\u0639\u062a\u0628\u0631 \u0646\u06cc\u0633\u062a.",
                        "\u0645\u0631\u062c\u0639 \u0627\u0644\u0622\u064a\u0629 \u063a\u064a\u0631 \u0635\u0627\u0644\u062d."));
        }
        // For a flyer field, a full snapshot is built. The edited field uses the new value and
        // size; every other field uses its current text and font, with font 0 meaning defaultSize.
        // The whole layout is then checked.
        if(PdfFlyerCopy.bySource(row.source)!=null){
            PdfFlyerCopy.Snapshot candidate=PdfFlyerCopy.defaults();
            for(PdfFlyerCopy.Field f:PdfFlyerCopy.fields()) {
                String src=PdfFlyerCopy.source(f.id); int size=src.equals(row.source)?font:font(src);
                candidate=candidate.with(f.id,src.equals(row.source)?value:current(src),size==0?f.defaultSize:size);
            }
            PublicInvitationPdf.checkLayout(owner,candidate);
        }
    }
    /**
     * Runs the pending tasks as one attempt on a background thread. attempted starts true when an
     * earlier attempt already sent a task, so a failure after that keeps the controls locked.
     */
    private void publish(Row row,String value,int font,AlertDialog child,View[] controls){
        busy=true; save.setEnabled(false); OwnerUi237.setText(status,chooseLocalized("\u062f\u0631 \u062d\u0627\u0644 \u062f\u0631\u06cc\u0627\u0641\u062a \u062a\u0623\u06cc\u06cc\u062f \u062b\u0628\u062a \u0639\u0631\u0628\u06cc\u2026",
                "\u062c\u0627\u0631\u064d \u0627\u0633\u062a\u0644\u0627\u0645 \u062a\u0623\u0643\u064a\u062f \u0627\u0644\u062d\u0641\u0638 \u0627\u0644\u0639\u0631\u0628\u064a\u2026"));
        List<Task> attempt=pending; boolean[] attempted={false}; for(Task t:attempt) attempted[0]|=t.attempted;
        new Thread(()->{ Exception fail=null; try{
            if(!active()) throw new IOException("Session expired");
            validate(row,value,font);
            // Tasks marked done in an earlier attempt are skipped. Each remaining task sends its
            // base revision and its fixed command id, so a retry repeats the same request.
            for(Task task:attempt) if(!task.done){
                if(!active()) throw new IOException("Session expired");
                task.attempted=attempted[0]=true;
                UiTextUpdates.Patch patch=AdminClient.publishArabicText(owner.getApplicationContext(),owner.inboxLedger(),lab.session,task.source,task.value,task.base,task.command);
                // The acknowledgement must echo the control source and the exact value and raise
                // the revision by one; for base 4, revision 5 is required. Any mismatch fails the
                // attempt, and the task stays not done.
                if(!patch.source.equals(ArControl.source(task.source))||!patch.value.equals(task.value)||patch.revision!=task.base+1L) throw new IOException("Arabic acknowledgement mismatch");
                task.done=true; }
        }catch(Exception e){ fail=e; }
            Exception result=fail;
            // busy is cleared first. If the panel was closed meanwhile, close() has skipped
            // release(), so the release happens here. If the session ended without a close,
            // close() runs now.
            owner.runOnUiThread(()->{ busy=false;
                if(closed) { release(); return; }
                if(!active()){ close(); return; }
                if(result!=null){
                    // If no task was ever sent, pending is dropped and the controls come back, so
                    // the next save rebuilds its tasks from the edited state. Otherwise the tasks
                    // are kept for a retry.
                    if(!attempted[0]){
                        pending=null;
                        for(View v:controls) v.setEnabled(true);
                        if(translation!=null) translation.setEditorEnabled(true);
                    }
                    // The failure is shown only if this editor is still the current one.
                    if(editor==child){ OwnerUi237.setText(status,chooseLocalized("\u062b\u0628\u062a \u06a9\u0627\u0645\u0644 \u062a\u0623\u06cc\u06cc\u062f \u0646\u0634\u062f\u061b \u0648\u0631\u0648\u062f\u06cc \u062d\u0641\u0638 \u0634\u062f. \u0628\u0631\u0627\u06cc \u0627\u062f\u0627\u0645\u0647\u0654 \u0647\u0645\u0627\u0646 \u062f\u0631\u062e\u0648\u0627\u0633\u062a \u062f\u0648\u0628\u0627\u0631\u0647 \u062b\u0628\u062a \u0631\u0627 \u0628\u0632\u0646\u06cc\u062f. ",
                            "\u0644\u0645 \u064a\u062a\u0623\u0643\u062f \u0627\u0643\u062a\u0645\u0627\u0644 \u0627\u0644\u062d\u0641\u0638\u061b \u062d\u064f\u0641\u0638 \u0627\u0644\u0625\u062f\u062e\u0627\u0644. \u0627\u0636\u063a\u0637 \u0627\u0644\u062d\u0641\u0638 \u0645\u062c\u062f\u062f\u064b\u0627 \u0644\u0645\u062a\u0627\u0628\u0639\u0629 \u0627\u0644\u0637\u0644\u0628 \u0646\u0641\u0633\u0647. ")+result.getMessage()); save.setEnabled(true); }
                    return; }
                // On success the tasks are cleared and the editor is dismissed. The owner
                // re-renders when it hosts the dialogs; otherwise the texts are reapplied to the
                // display window.
                pending=null;
                if(editor==child) child.dismiss();
                if(display==owner) owner.render();
                else if(display.getWindow()!=null) UiTextWindows.apply(display.getWindow().getDecorView());
                if(summary!=null) OwnerUi237.setText(summary,chooseLocalized("\u0648\u06cc\u0631\u0627\u06cc\u0634 \u0639\u0631\u0628\u06cc \u062a\u0623\u06cc\u06cc\u062f \u0634\u062f\u061b \u067e\u0633 \u0627\u0632 \u0647\u0645\u06af\u0627\u0645\u200c\u0633\u0627\u0632\u06cc \u0646\u0645\u0627\u06cc\u0634 \u062f\u0627\u062f\u0647 \u0645\u06cc\u200c\u0634\u0648\u062f.",
                        "\u062a\u0623\u0643\u0651\u064e\u062f \u0627\u0644\u062a\u0639\u062f\u064a\u0644 \u0627\u0644\u0639\u0631\u0628\u064a\u061b \u064a\u0638\u0647\u0631 \u0628\u0639\u062f \u0627\u0644\u0645\u0632\u0627\u0645\u0646\u0629.")); });
        },"central-arabic-text").start(); }
    /**
     * Ends the text reset begun in open() at most once. lab.arabicEditor is cleared only if it
     * still points to this panel.
     */
    private void release(){
        if(released) return;
        released=true;
        lab.endTextReset();
        if(lab.arabicEditor==this) lab.arabicEditor=null;
    }
    /**
     * Closing twice does nothing. Expiry, translation, picker, editor and list dialog are shut
     * down in that order.
     */
    void close(){
        if(closed) return;
        closed=true;
        ui.removeCallbacks(expiry);
        if(translation!=null){ translation.close(); translation=null; }
        if(selectionPicker!=null){ selectionPicker.close(); selectionPicker=null; }
        if(editor!=null) editor.dismiss();
        if(dialog!=null) dialog.dismiss();
        // While a publish is running, its callback releases the lab.
        if(!busy) release();
    }
    /**
     * Always returns its first argument; every label above goes through here.
     */
    private String chooseLocalized(String fa, String ar){ return fa; }
    /**
     * Checks active() every 1000 ms and closes the panel when it turns false; otherwise it
     * schedules itself again.
     */
    private final Runnable expiry=new Runnable(){ public void run(){ if(!active()) close(); else ui.postDelayed(this,1000); } };
    /**
     * The source is canonicalized here as well. fontOnly is also set when the raw source is a font
     * control source, so a font target opens a size-only editor.
     */
    static final class Row { final String source,label; final boolean fontOnly,selection; final float fallback;
        Row(String source,String label,boolean fontOnly,boolean selection,float fallback){ this.source=canonicalSource(source); this.label=label; this.fontOnly=fontOnly||ArControl.font(source); this.selection=selection; this.fallback=fallback; } }
    /**
     * command is created once per task, so a retried task sends the same id. done and attempted
     * are written on the publish thread and read on the UI thread.
     */
    private static final class Task { final String source,value,command=UUID.randomUUID().toString(); final long base; boolean done,attempted;
        Task(String source,String value,long base){ this.source=source; this.value=value; this.base=base; } }
}
