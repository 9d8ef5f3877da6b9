/*
 * Handles the signed two-sided flyer artwork from import to local storage. Import reads a PDF or
 * image from a Uri, keeps only the body frame, renders it at SCALE and encodes it as a DraftFace.
 * verify() and latest() turn a signed UI-text patch into a SignedManifest, whose descriptors give
 * each face's SHA-256 and length. verifiedPair() checks supplied bytes against those descriptors,
 * keep() writes matching bytes under their hash, and snapshotPair() rebuilds the current Pair from
 * those files. A side with a null descriptor has no artwork bytes.
 */
package org.dralara.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.json.JSONObject;

/**
 * Signed front/back artwork of the A5 flyer. The manifest (hash and length of each face, or null
 * for the app's text design) is an ordinary signed UI-text patch under ArControl.ARTWORK; the face
 * bytes travel through the artwork relays and are kept in files/pdf-artwork230/<sha256>.
 */
final class PdfFlyerArtwork {
    /**
     * Cap on one encoded face. It is enforced when a manifest descriptor is parsed and again when
     * a face is encoded.
     */
    static final int MAX_FACE = 8 * 1024 * 1024;
    /**
     * Cap on a raw imported file. It is checked while reading, so a larger stream is refused
     * before it is fully buffered.
     */
    private static final int MAX_IMPORT = 32 * 1024 * 1024;
    /** Render scale of the frame: about 290 dpi. */
    private static final float SCALE = 4f;

    /**
     * Identity of one face: a 64-digit lowercase hex SHA-256 and an exact byte length. Both must
     * match before bytes are kept or paired.
     */
    static final class Descriptor {
        final String sha256;
        final long bytes;
        Descriptor(String sha256, long bytes) { this.sha256 = sha256; this.bytes = bytes; }
    }

    static final class Manifest {
        private final Descriptor front, back;
        Manifest(Descriptor front, Descriptor back) { this.front = front; this.back = back; }
        /**
         * Side 0 is the front, and any other value returns the back.
         */
        Descriptor face(int side) { return side == 0 ? front : back; }
        /** The exact patch value, e.g. {"v":1,"front":{"sha256":"…","bytes":1234},"back":null}. */
        String value() {
            return "{\"v\":1,\"front\":" + json(front) + ",\"back\":" + json(back) + "}";
        }
        private static String json(Descriptor d) {
            return d == null ? "null" : "{\"sha256\":\"" + d.sha256 + "\",\"bytes\":" + d.bytes + "}";
        }
        /**
         * After the field-name check, v must be exactly 1. value() rebuilt from the parsed
         * descriptors must also equal the input character for character, so extra spaces or
         * reordered keys are rejected.
         */
        static Manifest parse(String value) throws Exception {
            JSONObject o = new JSONObject(value);
            CharityAnnouncements.fields(o, "v", "front", "back");
            if (Ledger.exactLong(o, "v") != 1) throw new IOException("Invalid artwork manifest");
            Manifest m = new Manifest(descriptor(o, "front"), descriptor(o, "back"));
            if (!m.value().equals(value)) throw new IOException("Non-canonical artwork manifest");
            return m;
        }
        private static Descriptor descriptor(JSONObject o, String name) throws Exception {
            // A missing key or an explicit JSON null both mean that side has no artwork.
            if (o.isNull(name)) return null;
            JSONObject d = o.getJSONObject(name);
            CharityAnnouncements.fields(d, "sha256", "bytes");
            long bytes = Ledger.exactLong(d, "bytes");
            // The hash must be a string of exactly 64 lowercase hex digits, and the length must be
            // from 1 to MAX_FACE.
            if (!(d.opt("sha256") instanceof String) || !d.getString("sha256").matches("[0-9a-f]{64}")
                    || bytes < 1 || bytes > MAX_FACE) throw new IOException("Invalid artwork face");
            return new Descriptor(d.getString("sha256"), bytes);
        }
    }

    static final class SignedManifest {
        final String id, value;
        final long revision;
        final Manifest manifest;
        final org.json.JSONObject envelope;
        SignedManifest(UiTextUpdates.Patch patch) throws Exception {
            // Only patches on the ArControl.ARTWORK source are accepted, and the value must parse
            // as a canonical manifest. Otherwise the constructor throws.
            if (!ArControl.ARTWORK.equals(patch.source)) throw new IOException("Not an artwork manifest");
            id = patch.id; value = patch.value; revision = patch.revision; envelope = patch.envelope;
            manifest = Manifest.parse(value);
        }
    }

    static final class Pair {
        final SignedManifest signed;
        private final byte[][] faces;
        /**
         * Pairs are built only by verifiedPair and snapshotPair, after every described face has
         * been checked by length and hash.
         */
        private Pair(SignedManifest signed, byte[] front, byte[] back) {
            this.signed = signed; faces = new byte[][]{front, back};
        }
        byte[] face(int side) { return faces[side]; }
    }

    static final class DraftFace {
        private final byte[] bytes;
        DraftFace(byte[] bytes) { this.bytes = bytes; }
        byte[] bytes() { return bytes; }
    }

    private PdfFlyerArtwork() {}

    static boolean control(String source) { return ArControl.ARTWORK.equals(source); }

    static String hash(byte[] data) throws Exception {
        // Produces lowercase hex, two digits per digest byte and 64 characters in all. This is the
        // form a descriptor requires.
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }

    /** The design frame between the protected bands: 9 mm sides, 27 mm top, 49 mm bottom. */
    static RectF bodyBounds() { return new RectF(25.5f, 76.5f, 394.5f, 456.1f); }

    /** The newest applied manifest patch, or null when there is none or it does not parse. */
    static SignedManifest latest(Context context) {
        UiTextUpdates.Patch patch = UiTextUpdates.current(context).get(UiTextUpdates.key(ArControl.ARTWORK));
        try {
            return patch == null ? null : new SignedManifest(patch);
        } catch (Exception e) {
            return null;
        }
    }

    static SignedManifest verify(Context context, JSONObject envelope) throws Exception {
        // The envelope is verified against the app's pin key before the manifest is parsed, and
        // either failure is thrown to the caller.
        return new SignedManifest(UiTextUpdates.verify(envelope, UiTextUpdates.pin(context)));
    }

    static Pair verifiedPair(SignedManifest signed, byte[] front, byte[] back) throws Exception {
        byte[][] faces = {front, back};
        for (int side = 0; side < 2; side++) {
            Descriptor d = signed.manifest.face(side);
            // A side without a descriptor must come with null bytes. A described side needs bytes
            // of exactly that length and hash. For example, a manifest whose back is null, paired
            // with back bytes, fails.
            if (d == null ? faces[side] != null : faces[side] == null || faces[side].length != d.bytes
                    || !d.sha256.equals(hash(faces[side])))
                throw new IOException("فایل‌های طرح با نسخهٔ امضاشده یکی نیستند.");
        }
        return new Pair(signed, front, back);
    }

    /** The stored faces of the latest signed manifest, or null while any face is missing here. */
    static Pair snapshotPair(Context context) throws Exception {
        SignedManifest latest = latest(context);
        if (latest == null) return null;
        byte[][] faces = new byte[2][];
        for (int side = 0; side < 2; side++) {
            Descriptor d = latest.manifest.face(side);
            // An undescribed side stays null. A described side with no matching local copy makes
            // the whole pair unavailable.
            if (d == null) continue;
            faces[side] = stored(context, d);
            if (faces[side] == null) return null;
        }
        return new Pair(latest, faces[0], faces[1]);
    }

    static File directory(Context context) throws IOException {
        File dir = new File(context.getFilesDir(), "pdf-artwork230");
        // An existing directory is reused. It is an error only when mkdirs fails and the directory
        // still does not exist.
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("پوشهٔ طرح برگه ساخته نشد.");
        return dir;
    }

    /** The bytes of a face when a matching copy is stored here, else null (a damaged copy is dropped). */
    static byte[] stored(Context context, Descriptor d) throws Exception {
        File file = new File(directory(context), d.sha256);
        // A file whose size already differs from the descriptor is not read at all.
        if (!file.isFile() || file.length() != d.bytes) return null;
        byte[] bytes = Files.readAllBytes(file.toPath());
        if (hash(bytes).equals(d.sha256)) return bytes;
        // A copy with the right length but the wrong hash is deleted, so a later keep() can store
        // a fresh one.
        file.delete();
        return null;
    }

    /** Keeps a face that matches its descriptor; anything else is refused. */
    static void keep(Context context, Descriptor d, byte[] bytes) throws Exception {
        // Bytes that fail the length or hash check are refused, so keep() writes a file only under
        // the hash of its own contents.
        if (bytes == null || bytes.length != d.bytes || !hash(bytes).equals(d.sha256))
            throw new IOException("Artwork face does not match its manifest");
        File dir = directory(context), temp = new File(dir, d.sha256 + ".new");
        // The bytes are written to a ".new" file, synced, then renamed. The hash-named file
        // therefore never holds a partly written face.
        try (FileOutputStream out = new FileOutputStream(temp)) { out.write(bytes); out.getFD().sync(); }
        // If the rename fails, the temporary file is removed before the error is thrown.
        if (!temp.renameTo(new File(dir, d.sha256))) { temp.delete(); throw new IOException("Artwork face not stored"); }
    }

    static DraftFace importFace(Context context, Uri uri) throws Exception {
        byte[] data = read(context, uri);
        // A PDF here must have exactly one page. Two-page files belong to importDuplex.
        if (pdf(data)) {
            DraftFace[] pages = renderPdf(context, data);
            if (pages.length != 1) throw new IOException("PDF هر طرف باید فقط یک صفحه داشته باشد؛ برای رو و پشت، PDF دورو را بارگذاری کنید.");
            return pages[0];
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // A bounds-only decode reads the size without allocating pixels. A size of zero means the
        // bytes are not an image BitmapFactory can read.
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new IOException("فقط PDF یا تصویر PNG / JPG پذیرفته می‌شود.");
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // The sample size doubles until the decode fits within 3000 × 4200. For example, a 7000 ×
        // 9000 photo tries 2 (3500 × 4500, still too wide), then 4, and decodes at 1750 × 2250.
        while (bounds.outWidth / options.inSampleSize > 3000 || bounds.outHeight / options.inSampleSize > 4200)
            options.inSampleSize = Math.max(1, options.inSampleSize) * 2;
        Bitmap page = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (page == null) throw new IOException("تصویر خوانا نیست.");
        try {
            // The image is taken as the whole A5 page; only the frame is kept.
            RectF frame = bodyBounds();
            // sx and sy map page units to image pixels, so the frame is cropped at the same
            // relative place whatever the image size.
            float sx = page.getWidth() / (float) PublicInvitationPdf.WIDTH, sy = page.getHeight() / (float) PublicInvitationPdf.HEIGHT;
            Rect crop = new Rect(Math.round(frame.left * sx), Math.round(frame.top * sy),
                    Math.round(frame.right * sx), Math.round(frame.bottom * sy));
            // The output size depends only on the frame and SCALE. For example, 369 × 379.6 units
            // become 1476 × 1518 pixels.
            Bitmap body = Bitmap.createBitmap(Math.round(frame.width() * SCALE), Math.round(frame.height() * SCALE), Bitmap.Config.ARGB_8888);
            try {
                // A white fill first, so transparent areas of a PNG come out white in the encoded
                // face.
                body.eraseColor(0xFFFFFFFF);
                new Canvas(body).drawBitmap(page, crop, new Rect(0, 0, body.getWidth(), body.getHeight()),
                        new android.graphics.Paint(android.graphics.Paint.FILTER_BITMAP_FLAG));
                return encode(body);
            } finally { body.recycle(); }
        } finally { page.recycle(); }
    }

    static DraftFace[] importDuplex(Context context, Uri uri) throws Exception {
        byte[] data = read(context, uri);
        // Non-PDF input and any page count other than two are refused with the same message.
        DraftFace[] pages = pdf(data) ? renderPdf(context, data) : null;
        if (pages == null || pages.length != 2) throw new IOException("PDF دورو باید دقیقاً دو صفحه داشته باشد: صفحهٔ اول رو و صفحهٔ دوم پشت.");
        return pages;
    }

    private static boolean pdf(byte[] data) {
        // Checks for the "%PDF" signature. The file must be longer than four bytes.
        return data.length > 4 && data[0] == '%' && data[1] == 'P' && data[2] == 'D' && data[3] == 'F';
    }

    private static byte[] read(Context context, Uri uri) throws Exception {
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // openInputStream can return null instead of throwing, and that case is reported as a
            // failure here.
            if (in == null) throw new IOException("فایل باز نشد.");
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                // The check runs before each write, so no more than MAX_IMPORT bytes are ever
                // buffered.
                if (out.size() + n > MAX_IMPORT) throw new IOException("فایل بزرگ‌تر از ۳۲ مگابایت است.");
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    /** Renders only the frame of each page (at most 2 pages are rendered; more only counts). */
    private static DraftFace[] renderPdf(Context context, byte[] data) throws Exception {
        // PdfRenderer needs a seekable file descriptor, so the bytes are first copied to a cache
        // file. The outer finally deletes that file.
        File temp = File.createTempFile("pdf-artwork-import230-", ".pdf", context.getCacheDir());
        try {
            try (FileOutputStream out = new FileOutputStream(temp)) { out.write(data); }
            try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(temp, ParcelFileDescriptor.MODE_READ_ONLY);
                 PdfRenderer renderer = new PdfRenderer(fd)) {
                int count = renderer.getPageCount();
                // For zero pages or more than two, this returns an array of null faces with that
                // length. Callers can still read the page count and reject it; for example, three
                // pages give length 3, which both importers refuse.
                if (count < 1 || count > 2) return new DraftFace[count];
                DraftFace[] faces = new DraftFace[count];
                RectF frame = bodyBounds();
                for (int i = 0; i < count; i++) try (PdfRenderer.Page page = renderer.openPage(i)) {
                    Bitmap body = Bitmap.createBitmap(Math.round(frame.width() * SCALE), Math.round(frame.height() * SCALE), Bitmap.Config.ARGB_8888);
                    try {
                        body.eraseColor(0xFFFFFFFF);
                        Matrix m = new Matrix();
                        // The matrix scales the page to page units and then by SCALE, then shifts
                        // the frame's top-left corner to the origin, so only the frame lands on
                        // the bitmap. Pages of other sizes are stretched to these proportions.
                        m.setScale(PublicInvitationPdf.WIDTH / (float) page.getWidth() * SCALE,
                                PublicInvitationPdf.HEIGHT / (float) page.getHeight() * SCALE);
                        m.postTranslate(-frame.left * SCALE, -frame.top * SCALE);
                        page.render(body, null, m, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
                        faces[i] = encode(body);
                    } finally { body.recycle(); }
                }
                return faces;
            }
        } finally { temp.delete(); }
    }

    /** PNG keeps lettering sharp; a photo-heavy frame falls back to JPEG to stay under the cap. */
    private static DraftFace encode(Bitmap body) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        body.compress(Bitmap.CompressFormat.PNG, 100, out);
        // A PNG over 4 MiB is redone as JPEG at quality 88. Either result must still be from 1
        // byte to MAX_FACE.
        if (out.size() > 4 * 1024 * 1024) {
            out.reset();
            body.compress(Bitmap.CompressFormat.JPEG, 88, out);
        }
        if (out.size() < 1 || out.size() > MAX_FACE) throw new IOException("تصویر طرح بیش از اندازه بزرگ است.");
        return new DraftFace(out.toByteArray());
    }
}
