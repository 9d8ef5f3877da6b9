/*
 * Drives an editing dialog for the two faces of an A5 flyer: picking files, previewing the printed
 * result, and publishing a signed manifest of the face images. UI actions and activity results
 * route their work through execute, which runs one job at a time on a single worker thread and
 * delivers the result on the UI thread. The editor's state is held in faces, dirty, reviewed,
 * baseId/baseRevision/baseComplete, and the pending command and signed manifest. load() sets the
 * base, choose()/handle()/receive() import faces, and preview() records a fingerprint that
 * publish() requires to equal the current faces. close() cancels network and worker activity and
 * unregisters the editor from the laboratory.
 */
package org.dralara.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;

/** Editor for the A5 flyer's front and back artwork: import, private preview and signed publication. */
final class PdfFlyerArtworkEditor {
  /**
   * Request code that choose passes to startActivityForResult; handle claims results carrying this
   * code or 23018.
   */
  static final int REQUEST = 23017;
  private static final int MUTED = 0xFFB8CBD9, WHITE = 0xFFEAF3F9, MINT = 0xFFC6F0DE;
  private static final int BLUE = 0xFFB9DFFF, NAVY = 0xFF102536, INK = 0xFF17372F;
  private static final int SURFACE = 0xFF192F43;

  private final TextLaboratory lab;
  private final MainActivity owner;
  /**
   * One daemon thread, so queued jobs never overlap. close() shuts it down, after which the editor
   * cannot run further jobs.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
    Thread t = new Thread(r, "pdf-artwork-editor");
    t.setDaemon(true);
    return t;
  });
  /**
   * Face bytes indexed 0 = front, 1 = back; null means that side has no uploaded image.
   */
  private final byte[][] faces = new byte[2][];
  /**
   * Set by an import or a reset and cleared only by a successful publish; load() leaves dirty
   * sides untouched, and canPublish needs at least one dirty side.
   */
  private final boolean[] dirty = new boolean[2];
  private final Paper[] papers = new Paper[2];
  private final TextView[] faceStatus = new TextView[2];
  private AlertDialog dialog, review;
  private TextView status;
  private CheckBox cropConsent;
  private Button frontPick, backPick, frontReset, backReset, duplex, finalPreview, publish, guideDownload;
  /**
   * busy is true while a job from execute is outstanding and gates every action; baseComplete
   * records whether load() saw the pair matching the latest signed manifest.
   */
  private boolean closed, busy, baseComplete;
  /**
   * -1 means a duplex import, 0 the front, 1 the back, and -2 no pending picker; receive ignores
   * any value outside -1..1.
   */
  private int pendingImport = -2;
  /**
   * reviewed holds the fingerprint confirmed in the preview dialog (empty when none); command is
   * the publish id and valueForCommand is the manifest value it was created for.
   */
  private String baseId = "", reviewed = "", command, valueForCommand;
  /**
   * Latest revision seen by load or publish, sent as the expected revision when publishing.
   */
  private long baseRevision;
  private Future<?> future;
  /**
   * Replaced by each networked job so close() can cancel whichever request is current.
   */
  private BoundedHttps.CancelToken network;
  /**
   * A manifest the server has signed but that has not yet been relayed; a retry with the same
   * value reuses it instead of signing again.
   */
  private PdfFlyerArtwork.SignedManifest signedPending;

  PdfFlyerArtworkEditor(TextLaboratory laboratory) {
    lab = laboratory;
    owner = laboratory.owner;
  }

  /**
   * Every action and every delivered result checks this: the editor must be open, the laboratory
   * active and still the owner's current one, and the activity usable.
   */
  private boolean alive() {
    return !closed && lab.active() && owner.textLab == lab && SavedExportActions.alive(owner);
  }
  /**
   * Rounds dp to pixels; at density 2.75, dp(14) = round(38.5) = 39 px.
   */
  private int dp(int v) { return Math.round(v * owner.getResources().getDisplayMetrics().density); }

  private LinearLayout column() {
    LinearLayout l = new LinearLayout(owner);
    l.setOrientation(LinearLayout.VERTICAL);
    l.setLayoutDirection(LinearLayout.LAYOUT_DIRECTION_RTL);
    return l;
  }

  private TextView text(String v, int sp, int c) {
    TextView t = new TextView(owner);
    OwnerUi237.setText(t, v);
    t.setTextSize(sp);
    t.setTextColor(c);
    t.setTypeface(AppTypography.font(owner, false));
    t.setTextDirection(View.TEXT_DIRECTION_RTL);
    t.setGravity(Gravity.RIGHT);
    // Unlimited lines and no ellipsis, so long text wraps in full.
    t.setMaxLines(Integer.MAX_VALUE);
    t.setEllipsize(null);
    return t;
  }

  private GradientDrawable plate(int fill, int stroke, int radius) {
    GradientDrawable d = new GradientDrawable();
    d.setColor(fill);
    d.setCornerRadius(dp(radius));
    // A stroke of 0 means no border is drawn.
    if (stroke != 0) d.setStroke(dp(1), stroke);
    return d;
  }

  private Button button(String title, Runnable action) {
    Button b = new Button(owner);
    b.setAllCaps(false);
    OwnerUi237.setText(b, title);
    b.setTextSize(14);
    b.setTextColor(WHITE);
    b.setTypeface(AppTypography.font(owner, true));
    b.setGravity(Gravity.CENTER);
    b.setPadding(dp(10), dp(10), dp(10), dp(10));
    b.setMinimumWidth(0);
    b.setMinWidth(0);
    b.setMinimumHeight(dp(50));
    b.setStateListAnimator(null);
    b.setBackground(plate(0xFF24465F, 0xFF42677F, 14));
    b.setOnClickListener(v -> action.run());
    return b;
  }

  /**
   * Swaps the default bordered plate for a borderless fill in the given colors.
   */
  private Button accent(Button b, int fill, int text) {
    b.setBackground(plate(fill, 0, 14));
    b.setTextColor(text);
    return b;
  }

  private TextView heading(String title, int sp, int color) {
    TextView t = text(title, sp, color);
    t.setTypeface(AppTypography.font(owner, true));
    return t;
  }

  /**
   * Full-width, wrap-height params whose top margin gives the spacing before the view.
   */
  private LinearLayout.LayoutParams next(int before) {
    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    p.topMargin = dp(before);
    return p;
  }

  /**
   * Builds the whole dialog, shows it, then starts load(); controls() and refreshViews() return
   * early until the buttons exist.
   */
  void open() {
    if (!alive()) return;
    LinearLayout page = column();
    page.setTag(UiTextWindows.SKIP);
    page.setPadding(dp(14), dp(12), dp(14), dp(18));
    page.setBackgroundColor(NAVY);
    CommunityTheme.preserveDesign(page);

    LinearLayout intro = column();
    intro.setPadding(dp(14), dp(14), dp(14), dp(14));
    intro.setBackground(plate(SURFACE, 0xFF35556D, 20));
    intro.addView(heading("رو و پشت، یک طرح کامل", 21, MINT), next(0));
    intro.addView(text("قالب را بگیرید، فایل هر طرف را بارگذاری کنید و پیش از انتشار، نتیجهٔ چاپ را ببینید.",
        14, WHITE), next(6));
    page.addView(intro, next(0));

    page.addView(heading("۱ · قالب و اندازهٔ برگه", 16, WHITE), next(18));
    TextView modeTitle = heading("A5 · ۱۴۸ × ۲۱۰ میلی‌متر", 15, BLUE);
    modeTitle.setTextDirection(View.TEXT_DIRECTION_RTL);
    page.addView(modeTitle, next(6));
    page.addView(text("فضای طراحی داخل قاب: حدود ۱۳۰ × ۱۳۴ میلی‌متر. تاریخ، عنوان و کد نصب را خود برنامه اضافه می‌کند.",
        13, MUTED), next(4));
    guideDownload = accent(button("دریافت قالب خالی A5 · رو و پشت", this::guide), MINT, INK);
    guideDownload.setTag("artwork-guide-download231");
    page.addView(guideDownload, next(10));
    page.addView(text("در Word کاغذ را A5 بگذارید؛ حاشیهٔ چپ و راست ۹، بالا ۲۷ و پایین ۴۹ میلی‌متر. داخل قاب بنویسید و خروجی PDF بگیرید.",
        12, MUTED), next(7));

    page.addView(heading("۲ · فایل رو و پشت را انتخاب کنید", 16, WHITE), next(18));
    // Very large accessibility scale must stack the faces, never squeeze labels
    // into zero-width columns. Keep two cards only when both cards remain usable.
    boolean narrow = owner.getResources().getConfiguration().screenWidthDp < 350
        || owner.getResources().getConfiguration().fontScale >= 1.30f;
    LinearLayout faceRow = new LinearLayout(owner);
    faceRow.setOrientation(narrow ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
    faceRow.setLayoutDirection(LinearLayout.LAYOUT_DIRECTION_RTL);
    faceRow.setBaselineAligned(false);
    for (int side = 0; side < 2; side++) {
      LinearLayout box = column();
      box.setPadding(dp(10), dp(12), dp(10), dp(10));
      box.setBackground(plate(SURFACE, 0xFF35556D, 18));
      TextView t = heading(side == 0 ? "روی برگه" : "پشت برگه", 16, WHITE);
      t.setGravity(Gravity.CENTER);
      box.addView(t, next(0));
      faceStatus[side] = text("طرح متنی برنامه", 12, MUTED);
      faceStatus[side].setGravity(Gravity.CENTER);
      box.addView(faceStatus[side], next(4));
      papers[side] = new Paper();
      papers[side].setContentDescription(OwnerUi237.text(side == 0
          ? "پیش‌نمایش روی برگه؛ بخش خاکستری حفاظت‌شده است" : "پیش‌نمایش پشت برگه؛ بخش خاکستری حفاظت‌شده است"));
      // The preview is 100 dp wide; Paper.onMeasure derives its height from that width.
      LinearLayout.LayoutParams paperParams = new LinearLayout.LayoutParams(dp(100), ViewGroup.LayoutParams.WRAP_CONTENT);
      paperParams.gravity = Gravity.CENTER_HORIZONTAL;
      paperParams.topMargin = dp(10);
      paperParams.bottomMargin = dp(10);
      box.addView(papers[side], paperParams);
      // A copy of the loop variable for the lambda to capture.
      final int importSide = side;
      Button b = accent(button(side == 0 ? "بارگذاری روی برگه" : "بارگذاری پشت برگه",
          () -> choose(importSide)), side == 0 ? BLUE : MINT, INK);
      b.setTag(side == 0 ? "artwork-front-import231" : "artwork-back-import231");
      if (side == 0) frontPick = b; else backPick = b;
      box.addView(b, next(0));
      TextView hint = text("PDF تک‌صفحه‌ای یا تصویر PNG / JPG", 11, MUTED);
      hint.setGravity(Gravity.CENTER);
      box.addView(hint, next(6));
      final int resetSide = side;
      Button reset = button("بازگشت به طرح برنامه", () -> resetFace(resetSide));
      reset.setTextSize(12);
      if (side == 0) frontReset = reset; else backReset = reset;
      box.addView(reset, next(8));
      // Side by side, zero width with weight 1 splits the row equally; stacked, each card takes
      // the full width.
      LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
          narrow ? ViewGroup.LayoutParams.MATCH_PARENT : 0,
          ViewGroup.LayoutParams.WRAP_CONTENT, narrow ? 0f : 1f);
      // The gap goes on the second card: a top margin when stacked, or a right margin when side by
      // side, since in right-to-left order it sits left of the first card.
      if (side == 1) {
        if (narrow) p.topMargin = dp(10);
        else p.rightMargin = dp(10);
      }
      faceRow.addView(box, p);
    }
    page.addView(faceRow, next(10));
    duplex = button("یا یک PDF دورو بارگذاری کنید", () -> choose(-1));
    duplex.setTag("artwork-duplex-import231");
    page.addView(duplex, next(10));
    page.addView(text("PDF دورو باید دقیقاً دو صفحه داشته باشد: صفحهٔ اول رو و صفحهٔ دوم پشت. محتوای بیرون قاب حذف می‌شود؛ طرف بدون تصویر، طرح متنی برنامه را نگه می‌دارد.", 12, MUTED), next(7));

    page.addView(heading("۳ · نتیجه را ببینید و منتشر کنید", 16, WHITE), next(18));
    cropConsent = new CheckBox(owner);
    OwnerUi237.setText(cropConsent, "می‌دانم فقط نوشته‌های داخل کادر چاپ می‌شوند؛ بالای صفحه و پایین کد، حفاظت‌شده‌اند.");
    cropConsent.setTextColor(WHITE);
    cropConsent.setTextSize(13);
    cropConsent.setTypeface(AppTypography.font(owner, false));
    cropConsent.setButtonTintList(ColorStateList.valueOf(MINT));
    // Toggling consent re-enables or disables preview and publish, which both depend on the box.
    cropConsent.setOnCheckedChangeListener((b, c) -> controls());
    page.addView(cropConsent, next(7));
    finalPreview = button("پیش‌نمایش نهایی با تاریخ و کد تازه", this::preview);
    page.addView(finalPreview, next(8));
    publish = accent(button("انتشار سراسری طرح بررسی‌شده", this::publish), MINT, INK);
    page.addView(publish, next(8));
    status = text("در حال بررسی طرح فعلی…", 13, BLUE);
    status.setPadding(dp(12), dp(10), dp(12), dp(10));
    status.setBackground(plate(SURFACE, 0, 13));
    page.addView(status, next(12));

    ScrollView shell = new ScrollView(owner);
    shell.setTag(UiTextWindows.SKIP);
    shell.setFillViewport(true);
    shell.addView(page);
    dialog = new OwnerUi237.Builder(owner)
        .setTitle(OwnerUi237.text("طراحی برگهٔ فراخوان A5"))
        .setView(shell)
        .setNegativeButton(OwnerUi237.text("بستن"), null)
        .setNeutralButton(OwnerUi237.text("بررسی طرح فعلی"), null)
        .create();
    // Any dismissal of the dialog tears the editor down through close().
    dialog.setOnDismissListener(d -> close());
    dialog.show();
    dialog.getWindow().getDecorView().setTag(UiTextWindows.SKIP);
    // Attached after show(), when the button exists; a listener set this way leaves the dialog
    // open when the button is tapped.
    dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> load());
    refreshViews();
    load();
  }

  private interface Job<T> {
    T run() throws Exception;
  }

  /**
   * Checkpoint for worker jobs: close() interrupts the thread through future.cancel(true), and
   * this turns that, or a dead session, into an IOException that aborts the job.
   */
  private void active() throws IOException {
    if (!alive() || Thread.currentThread().isInterrupted()) {
      throw new IOException("نشست آزمایشگاه پایان یافته یا کار لغو شده است.");
    }
  }

  /**
   * Ignores the call while busy, so a single job is in flight at a time. The worker runs the job,
   * then done runs on the UI thread. Thrown exceptions become status text: OutOfMemoryError gets
   * its own message, and a null message gets a generic one.
   */
  private <T> void execute(String message, Job<T> job, Consumer<T> done) {
    if (!alive() || busy) return;
    busy = true;
    OwnerUi237.setText(status, message);
    controls();
    future = worker.submit(() -> {
      try {
        active();
        T result = job.run();
        owner.runOnUiThread(() -> {
          // If the editor died meanwhile, no view will take ownership of rendered bitmaps, so they
          // are recycled here.
          if (!alive()) {
            if (result instanceof Bitmap[]) recycle((Bitmap[]) result);
            return;
          }
          busy = false;
          future = null;
          try {
            done.accept(result);
          } catch (RuntimeException | OutOfMemoryError ex) {
            if (result instanceof Bitmap[]) recycle((Bitmap[]) result);
            OwnerUi237.setText(status, "نمایش این نتیجه کامل نشد؛ دوباره تلاش کنید.");
          }
          controls();
        });
      } catch (Exception | OutOfMemoryError ex) {
        String msg = ex instanceof OutOfMemoryError
            ? "حافظه برای این فایل کافی نبود؛ فایل ساده‌تری انتخاب کنید."
            : ex.getMessage();
        owner.runOnUiThread(() -> {
          if (!alive()) return;
          busy = false;
          future = null;
          OwnerUi237.setText(status, msg == null ? "کار کامل نشد؛ دوباره تلاش کنید." : msg);
          controls();
        });
      }
    });
  }

  /**
   * Carries both values load() reads on the worker to its UI-thread callback.
   */
  private static final class Loaded {
    final PdfFlyerArtwork.Pair pair;
    final PdfFlyerArtwork.SignedManifest latest;
    Loaded(PdfFlyerArtwork.Pair pair, PdfFlyerArtwork.SignedManifest latest) {
      this.pair = pair;
      this.latest = latest;
    }
  }

  /**
   * Tries relay candidates in turn under a shared 20 s budget, giving each at most 6.5 s and
   * stopping at the first ready one. For example, with 5 s of the budget left, the next relay gets
   * a 5 s deadline.
   */
  private void load() {
    execute("در حال بررسی آخرین طرح تأییدشده…", () -> {
      network = new BoundedHttps.CancelToken();
      long relayDeadline = System.currentTimeMillis() + 20_000;
      for (String issuer : PdfFlyerArtworkRelay230.candidates(owner.getApplicationContext())) {
        active();
        if (System.currentTimeMillis() >= relayDeadline) break;
        try {
          if (PdfFlyerArtworkRelay230.refresh(owner.getApplicationContext(), issuer,
              Math.min(relayDeadline, System.currentTimeMillis() + 6_500), network).ready) break;
        } catch (Exception relayFailure) {
          // A failing relay is skipped; only a cancellation is propagated.
          if (network.cancelled) throw relayFailure;
        }
      }
      // Read after the relay loop, so any refresh it achieved is reflected.
      PdfFlyerArtwork.Pair pair = PdfFlyerArtwork.snapshotPair(owner);
      PdfFlyerArtwork.SignedManifest latest = PdfFlyerArtwork.latest(owner);
      return new Loaded(pair, latest);
    }, loaded -> {
      baseId = loaded.latest == null ? "" : loaded.latest.id;
      baseRevision = loaded.latest == null ? 0 : loaded.latest.revision;
      // Complete when no signed manifest exists, or when the stored pair belongs to it; latest id
      // "b" with a pair signed as "a" gives false.
      baseComplete = loaded.latest == null || (loaded.pair != null && baseId.equals(loaded.pair.signed.id));
      // Sides with unpublished edits keep the user's bytes; the others adopt the stored pair, or
      // null.
      for (int side = 0; side < 2; side++) if (!dirty[side]) faces[side] = loaded.pair == null ? null : loaded.pair.face(side);
      // The faces may have changed, so any earlier confirmation and consent no longer apply.
      invalidateDraft();
      refreshViews();
      OwnerUi237.setText(status, baseComplete
          ? "طرح فعلی آماده است. فایل خود را انتخاب کنید، پیش‌نمایش را ببینید و سپس منتشر کنید."
          : "دریافت طرح فعلی کامل نشده است. «بررسی طرح فعلی» را دوباره بزنید؛ برای تکمیل همان طرح می‌توانید فایل اصلی آن را دوباره بارگذاری کنید.");
    });
  }

  /**
   * Runs on the UI thread; the chosen file comes back through handle with request code 23018.
   */
  private void guide() {
    if (!alive() || busy) return;
    try {
      PdfFlyerArtworkGuide.choose(owner);
    } catch (Exception ex) {
      OwnerUi237.setText(status, "دریافت قالب کامل نشد؛ دوباره تلاش کنید.");
    }
  }

  /**
   * The target is remembered because the picker answers later through handle. A duplex import
   * accepts only PDF, while a single side also takes PNG or JPEG. allowWorkflow is undone here if
   * the picker fails to start, and by workflowBack in handle otherwise.
   */
  private void choose(int target) {
    if (!alive() || busy) return;
    pendingImport = target;
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
        .addCategory(Intent.CATEGORY_OPENABLE)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    if (target == -1) intent.setType("application/pdf");
    else intent.setType("*/*").putExtra(Intent.EXTRA_MIME_TYPES,
        new String[] {"application/pdf", "image/png", "image/jpeg"});
    lab.allowWorkflow();
    try {
      owner.startActivityForResult(intent, REQUEST);
    } catch (Exception ex) {
      pendingImport = -2;
      lab.cancelWorkflow();
      OwnerUi237.setText(status, "انتخاب فایل باز نشد؛ برنامهٔ مدیریت فایل را بررسی کنید.");
    }
  }

  /**
   * Static so the activity can route results without holding an editor; returns false only for
   * request codes it does not own.
   */
  static boolean handle(MainActivity owner, int request, int result, Intent data) {
    // 23018 is the request code of the blank template download.
    if (request != REQUEST && request != 23018) return false;
    TextLaboratory labRef = owner.textLab;
    PdfFlyerArtworkEditor editor = labRef == null ? null : labRef.artworkEditor;
    // The workflow opened by choose() or the guide is closed before the result is processed.
    if (labRef != null && labRef.inWorkflow()) labRef.workflowBack();
    if (result == Activity.RESULT_OK && data != null && data.getData() != null) {
      if (request == 23018) {
        PdfFlyerArtworkGuide.save(owner, data.getData(), data.getFlags());
        return true;
      }
      if (editor == null || !editor.alive()) {
        Toast.makeText(owner, OwnerUi237.text("نشست آزمایشگاه پایان یافته است؛ دوباره وارد شوید و فایل را انتخاب کنید."), Toast.LENGTH_LONG).show();
        return true;
      }
      editor.receive(data.getData());
      return true;
    }
    // A cancelled picker, or one without data, drops the pending target.
    if (editor != null) editor.pendingImport = -2;
    return true;
  }

  /**
   * Consumes pendingImport once, so a second result with no new choose() is ignored.
   */
  private void receive(Uri uri) {
    int target = pendingImport;
    pendingImport = -2;
    if (target < -1 || target > 1) return;
    execute("در حال آماده‌کردن فقط بخش داخل کادر…", () -> {
      active();
      return target == -1 ? PdfFlyerArtwork.importDuplex(owner, uri)
          : new PdfFlyerArtwork.DraftFace[] {PdfFlyerArtwork.importFace(owner, uri)};
    }, drafts -> {
      // A duplex import replaces both sides from the two drafts, and both become dirty.
      if (target == -1) for (int s = 0; s < 2; s++) { faces[s] = drafts[s].bytes(); dirty[s] = true; }
      else { faces[target] = drafts[0].bytes(); dirty[target] = true; }
      // New content drops the pending signature and the command id, so the next publish asks for a
      // fresh signature.
      signedPending = null;
      command = null;
      invalidateDraft();
      refreshViews();
      OwnerUi237.setText(status, "فایل آماده شد. بیرون کادر از طرح حذف شده است؛ هر دو طرف را در پیش‌نمایش نهایی بررسی کنید.");
    });
  }

  /**
   * Forces a new preview confirmation and consent after any face change; unchecking also triggers
   * controls() through the listener.
   */
  private void invalidateDraft() {
    reviewed = "";
    if (cropConsent != null) cropConsent.setChecked(false);
  }

  /**
   * A side without bytes gets a null descriptor; otherwise it gets its hash and length.
   */
  private PdfFlyerArtwork.Manifest manifest() throws Exception {
    PdfFlyerArtwork.Descriptor front = faces[0] == null ? null
        : new PdfFlyerArtwork.Descriptor(PdfFlyerArtwork.hash(faces[0]), faces[0].length);
    PdfFlyerArtwork.Descriptor back = faces[1] == null ? null
        : new PdfFlyerArtwork.Descriptor(PdfFlyerArtwork.hash(faces[1]), faces[1].length);
    return new PdfFlyerArtwork.Manifest(front, back);
  }

  /**
   * Hashes the manifest text, so it changes whenever either face's bytes or presence change.
   */
  private String fingerprint() throws Exception {
    return PdfFlyerArtwork.hash(manifest().value().getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Both sides must agree: absent on both, or equal length and hash. A remote descriptor for a
   * side whose bytes are null gives false.
   */
  private boolean matches(PdfFlyerArtwork.SignedManifest signed) throws Exception {
    if (signed == null) return false;
    for (int side = 0; side < 2; side++) {
      PdfFlyerArtwork.Descriptor remote = signed.manifest.face(side);
      if (remote == null) { if (faces[side] != null) return false; }
      else if (faces[side] == null || remote.bytes != faces[side].length
          || !remote.sha256.equals(PdfFlyerArtwork.hash(faces[side]))) return false;
    }
    return true;
  }

  /**
   * Publish needs unpublished edits, a preview confirmation of exactly the current faces, consent,
   * and a trustworthy base; any exception counts as not publishable.
   */
  private boolean canPublish() {
    try {
      return alive() && !busy && (dirty[0] || dirty[1]) && !reviewed.isEmpty()
          && reviewed.equals(fingerprint()) && cropConsent.isChecked()
          // An incompletely loaded base is accepted only when the draft already
          // equals the latest signed manifest.
          && (baseComplete || matches(PdfFlyerArtwork.latest(owner)));
    } catch (Exception ex) {
      return false;
    }
  }

  /**
   * frontPick is null until open() builds the views.
   */
  private void controls() {
    if (frontPick == null) return;
    boolean on = alive() && !busy;
    for (Button b : new Button[] {frontPick, backPick, duplex, frontReset, backReset, guideDownload}) {
      b.setEnabled(on);
      b.setAlpha(on ? 1f : .48f);
    }
    finalPreview.setEnabled(on && cropConsent.isChecked());
    finalPreview.setAlpha(finalPreview.isEnabled() ? 1f : .48f);
    publish.setEnabled(canPublish());
    publish.setAlpha(publish.isEnabled() ? 1f : .48f);
  }

  /**
   * Paper decodes the bytes itself; "chosen" marks sides that have bytes.
   */
  private void refreshViews() {
    if (frontPick == null) return;
    for (int side = 0; side < 2; side++) {
      papers[side].show(faces[side], faces[side] != null);
      OwnerUi237.setText(faceStatus[side], faces[side] == null ? "طرح متنی برنامه" : "تصویر بارگذاری‌شده");
      faceStatus[side].setTextColor(faces[side] == null ? MUTED : MINT);
    }
    controls();
  }

  /**
   * Clearing a side still counts as a change to publish, so it is marked dirty.
   */
  private void resetFace(int side) {
    faces[side] = null;
    dirty[side] = true;
    invalidateDraft();
    refreshViews();
    OwnerUi237.setText(status, side == 0
        ? "روی برگه به طرح متنی برنامه برگشت؛ پیش‌نمایش تازه را بررسی کنید."
        : "پشت برگه به طرح متنی برنامه برگشت؛ پیش‌نمایش تازه را بررسی کنید.");
  }

  /**
   * The bytes are cloned and the fingerprint taken before the job starts, so the confirmed digest
   * describes exactly what was rendered.
   */
  private void preview() {
    if (!alive() || busy || !cropConsent.isChecked()) return;
    byte[] front = faces[0] == null ? null : faces[0].clone();
    byte[] back = faces[1] == null ? null : faces[1].clone();
    String digest;
    try {
      digest = fingerprint();
    } catch (Exception ex) {
      OwnerUi237.setText(status, ex.getMessage());
      return;
    }
    // Resolves the host within 20 s, writes the draft PDF to a cache file, and renders its two
    // pages into 420 × 595 bitmaps.
    execute("در حال ساخت پیش‌نمایش خصوصی با تاریخ و کد میزبان فعال…", () -> {
      network = new BoundedHttps.CancelToken();
      long deadline = System.currentTimeMillis() + 20_000;
      String host = FlyerDownloadRoute.resolveFresh(owner.getApplicationContext(), deadline,
          network, InvitationHostRoute::resolve);
      active();
      File temp = File.createTempFile("pdf-artwork-draft230-", ".pdf", owner.getCacheDir());
      Bitmap[] pages = new Bitmap[2];
      try {
        // The draft PDF is capped at 16 MiB while it is written.
        try (FileOutputStream out = new FileOutputStream(temp)) {
          PublicInvitationPdf.writeArtworkDraft(lab, new FilterOutputStream(out) {
            int bytes;

            // The count is checked before bytes are written, so the file never passes 16 MiB;
            // negative lengths are rejected.
            private void add(int n) throws IOException {
              if (n < 0 || (bytes += n) > 16 * 1024 * 1024) throw new IOException("Preview bound");
            }

            @Override
            public void write(int b) throws IOException {
              add(1);
              out.write(b);
            }

            // Overridden so a buffer is counted once and passed on whole, rather than going byte
            // by byte through FilterOutputStream's default.
            @Override
            public void write(byte[] buffer, int offset, int length) throws IOException {
              add(length);
              out.write(buffer, offset, length);
            }
          }, System.currentTimeMillis(), host, front, back);
        }
        active();
        // Writing may take long enough that the host resolved earlier has outlived the 20 s
        // budget.
        if (System.currentTimeMillis() > deadline) {
          throw new IOException("زمان بررسی میزبان پایان یافت؛ دوباره پیش‌نمایش را بزنید.");
        }
        // Render both pages of the written draft back for review.
        try (ParcelFileDescriptor input = ParcelFileDescriptor.open(temp, ParcelFileDescriptor.MODE_READ_ONLY)) {
          try (PdfRenderer renderer = new PdfRenderer(input)) {
            if (renderer.getPageCount() != 2) throw new IOException("Duplex preview required");
            for (int i = 0; i < 2; i++) {
              try (PdfRenderer.Page page = renderer.openPage(i)) {
                // PdfRenderer draws onto the bitmap as is, so it is filled white first so that
                // transparent areas look like paper.
                pages[i] = Bitmap.createBitmap(420, 595, Bitmap.Config.ARGB_8888);
                pages[i].eraseColor(0xFFFFFFFF);
                page.render(pages[i], null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
              }
            }
          }
        }
        active();
      } catch (Exception | Error failure) {
        temp.delete();
        recycle(pages);
        throw failure;
      }
      temp.delete();
      return pages;
    }, pages -> {
      OwnerUi237.setText(status, "پیش‌نمایش آماده است؛ روی برگه و پشت آن را بررسی کنید.");
      LinearLayout shell = column();
      shell.setTag(UiTextWindows.SKIP);
      shell.setPadding(dp(12), dp(8), dp(12), dp(12));
      shell.setBackgroundColor(NAVY);
      for (int i = 0; i < 2; i++) {
        shell.addView(heading(i == 0 ? "روی برگه" : "پشت برگه", 15, WHITE), next(8));
        ImageView image = new ImageView(owner);
        image.setAdjustViewBounds(true);
        image.setImageBitmap(pages[i]);
        shell.addView(image, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      }
      ScrollView shellScroll = new ScrollView(owner);
      shellScroll.setTag(UiTextWindows.SKIP);
      shellScroll.addView(shell);
      review = new OwnerUi237.Builder(owner)
          .setTitle(OwnerUi237.text("پیش‌نمایش خصوصی · هنوز منتشر نشده"))
          .setView(shellScroll)
          .setPositiveButton(OwnerUi237.text("طرح را بررسی کردم"), (d, which) -> {
            // Only the positive button records the digest that canPublish compares with the
            // current fingerprint.
            reviewed = digest;
            OwnerUi237.setText(status, "پیش‌نمایش بررسی شد. برای اعمال سراسری، انتشار را بزنید.");
            controls();
          })
          .setNegativeButton(OwnerUi237.text("بازگشت"), null)
          .create();
      // Runs for every way of closing. Views are detached before the bitmaps are recycled so no
      // ImageView draws a recycled bitmap.
      review.setOnDismissListener(d -> {
        shell.removeAllViews();
        recycle(pages);
        review = null;
        if (alive()) {
          if (!reviewed.equals(digest)) OwnerUi237.setText(status, "پیش‌نمایش بسته شد؛ برای انتشار، هر دو طرف را بررسی و تأیید کنید.");
          controls();
        }
      });
      review.show();
      review.getWindow().getDecorView().setTag(UiTextWindows.SKIP);
    });
  }

  /**
   * Skips null and already recycled entries, so it works on partially filled arrays and can be
   * called more than once.
   */
  private static void recycle(Bitmap[] pages) {
    for (Bitmap page : pages) if (page != null && !page.isRecycled()) page.recycle();
  }

  /**
   * The manifest value, the face copies and the expected revision are taken on the UI thread
   * before the worker starts.
   */
  private void publish() {
    if (!canPublish()) return;
    final String value;
    try {
      value = manifest().value();
    } catch (Exception ex) {
      OwnerUi237.setText(status, ex.getMessage());
      return;
    }
    byte[] front = faces[0] == null ? null : faces[0].clone();
    byte[] back = faces[1] == null ? null : faces[1].clone();
    long expectedRevision = baseRevision;
    execute("در حال ثبت امضاشده و دریافت تأیید زندهٔ میزبان…", () -> {
      active();
      PdfFlyerArtwork.SignedManifest signed = PdfFlyerArtwork.latest(owner);
      // If the latest signed manifest already describes these faces, signing is skipped and the
      // job goes straight to the relay.
      if (!matches(signed)) {
        if (signedPending == null || !signedPending.value.equals(value)) {
          // Signing is refused when the base is incomplete or has moved: the latest id differs
          // from baseId, or a manifest now exists where load() saw none.
          if (!baseComplete || (signed != null && !signed.id.equals(baseId))
              || (signed == null && !baseId.isEmpty())) {
            throw new IOException("طرح فعلی تغییر کرده یا کامل دریافت نشده است؛ ابتدا «بررسی طرح فعلی» را بزنید.");
          }
          // The same command id is reused while the manifest value is unchanged.
          if (command == null || !value.equals(valueForCommand)) {
            command = UUID.randomUUID().toString();
            valueForCommand = value;
          }
          UiTextUpdates.Patch wrapped = AdminClient.publishText(owner.getApplicationContext(),
              owner.inboxLedger(), lab.session, "@ui-ar-v1:artwork:manifest",
              value, expectedRevision, command);
          // Stored before relaying, so a relay failure can be retried without another signing
          // request.
          signed = PdfFlyerArtwork.verify(owner, wrapped.envelope);
          signedPending = signed;
        } else {
          signed = signedPending;
        }
      }
      active();
      // Binds the signed manifest to the cloned bytes before anything is relayed.
      PdfFlyerArtwork.Pair pair = PdfFlyerArtwork.verifiedPair(signed, front, back);
      // A fresh token for the host publication.
      network = new BoundedHttps.CancelToken();
      active();
      PdfFlyerArtworkRelay230.Result relayed = PdfFlyerArtworkRelay230.publish(
          owner.getApplicationContext(), pair, System.currentTimeMillis() + 20_000, network);
      // Success needs a ready relay that names this manifest id and has at least one
      // acknowledgement.
      if (!relayed.ready || !signed.id.equals(relayed.manifestId) || relayed.acknowledgements < 1) {
        throw new IOException(relayed.error == null || relayed.error.isEmpty()
            ? "ذخیرهٔ میزبان تأیید نشد؛ همان انتشار را دوباره بزنید." : relayed.error);
      }
      return relayed;
    }, relayed -> {
      // After a confirmed publish the sides are clean and the published manifest becomes the new
      // base; its revision comes from the stored latest manifest, or 0 if none.
      dirty[0] = dirty[1] = false;
      signedPending = null;
      command = null;
      baseId = relayed.manifestId;
      PdfFlyerArtwork.SignedManifest latest = PdfFlyerArtwork.latest(owner);
      baseRevision = latest == null ? 0 : latest.revision;
      baseComplete = true;
      OwnerUi237.setText(status, "طرح امضاشده با تأیید زندهٔ میزبان ذخیره شد. گوشی‌ها پس از دریافت کامل همین طرح، برگهٔ تازه را با آن می‌سازند. فایل‌های قبلی تغییر نمی‌کنند.");
      controls();
    });
  }

  /**
   * Miniature page drawn in 420 × 595 page points and scaled to the view width, with the image
   * stretched into the body bounds.
   */
  private final class Paper extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private Bitmap image;
    private boolean selected;
    Paper() {
      super(owner);
      setMinimumHeight(dp(170));
    }

    /**
     * The previous bitmap is recycled first; a decode that fails leaves image null and draws the
     * placeholder.
     */
    void show(byte[] bytes, boolean chosen) {
      clear();
      selected = chosen;
      if (bytes != null) image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
      invalidate();
    }

    void clear() {
      if (image != null) {
        image.recycle();
        image = null;
      }
    }

    @Override protected void onMeasure(int width, int height) {
      int size = MeasureSpec.getSize(width);
      // A width spec of 0 falls back to 140 dp. A 200 px width gives round(200 × 595 / 420) = 283
      // px of height.
      if (size == 0) size = dp(140);
      // A5 page drawn at 420 × 595 points.
      setMeasuredDimension(size, Math.round(size * 595f / 420f));
    }

    @Override protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      // At 200 px wide the scale is 200 / 420 ≈ 0.476, so page coordinates map onto the view.
      float scale = getWidth() / 420f;
      canvas.save();
      canvas.scale(scale, scale);
      paint.setColor(Color.WHITE);
      paint.setStyle(Paint.Style.FILL);
      canvas.drawRect(0, 0, 420f, 595f, paint);
      paint.setColor(0xFFE0E6EC);
      // Gray bands cover the top (0–74) and bottom (458–595) of the page outside the body area.
      canvas.drawRect(0, 0, 420f, 74, paint);
      canvas.drawRect(0, 458, 420f, 595f, paint);
      RectF safe = PdfFlyerArtwork.bodyBounds();
      if (image != null) canvas.drawBitmap(image, null, safe, paint);
      else {
        paint.setColor(0xFFF3F3F3);
        canvas.drawRect(safe, paint);
      }
      paint.setStyle(Paint.Style.STROKE);
      // Sides with an uploaded image get a thicker blue frame.
      paint.setStrokeWidth(selected ? 5 : 1);
      paint.setColor(selected ? 0xFF4D9CD1 : 0xFF647888);
      canvas.drawRect(safe, paint);
      canvas.restore();
    }
  }

  /**
   * Returns early when already closed, which also stops the second call made by the dialog's
   * dismiss listener. Network and worker are cancelled before the dialogs close. Dismissing the
   * preview dialog frees its bitmaps, and the face bytes are dropped last.
   */
  void close() {
    if (closed) return;
    closed = true;
    if (network != null) network.cancel();
    if (future != null) future.cancel(true);
    worker.shutdownNow();
    if (review != null) review.dismiss();
    if (dialog != null && dialog.isShowing()) dialog.dismiss();
    for (Paper paper : papers) if (paper != null) paper.clear();
    faces[0] = faces[1] = null;
    if (lab.artworkEditor == this) lab.artworkEditor = null;
  }
}
