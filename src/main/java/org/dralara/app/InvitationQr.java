/*
 * Encodes an invitation link as a QR bitmap for display and, for sharing, writes it as a PNG in
 * the cache directory and returns a content URI for it. png() calls bitmap(), so both outputs use
 * the same encoding settings.
 */
package org.dralara.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

/**
 * QR code of an invitation link: the bitmap InvitationMissionPanel shows, and the invite-*.png
 * file QrShareProvider serves from the cache directory for the "send QR" action.
 */
final class InvitationQr {
    private InvitationQr() {}

    /** Black modules on white with a one-module quiet zone, size × size pixels. */
    static Bitmap bitmap(String text, int size) throws Exception {
        // UTF-8 so non-ASCII link text encodes, error correction level M, and a quiet zone one
        // module wide.
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
        hints.put(EncodeHintType.MARGIN, 1);
        // The matrix is produced at the requested pixel size, so each module spans several pixels.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints);
        int width = matrix.getWidth(), height = matrix.getHeight();
        // One ARGB value per pixel in row-major order, as Bitmap.createBitmap expects.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                pixels[y * width + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Writes the code to cache/invite-<hash>.png and returns its content URI. The name comes from
     * the link's hash, so the same link reuses one file.
     */
    static Uri png(Context context, String text, int size) throws Exception {
        // Any character of the hash other than letters, digits and hyphens becomes a hyphen, so
        // the name is safe as a file name and a URI path segment.
        String name = "invite-" + Ledger.hash(text).replaceAll("[^a-zA-Z0-9-]", "-") + ".png";
        File file = new File(context.getCacheDir(), name);
        Bitmap bitmap = bitmap(text, size);
        try (FileOutputStream output = new FileOutputStream(file)) {
            // A false result from compress becomes an IOException, so the caller never gets a URI
            // for a file that was not written.
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) throw new IOException("QR image not written");
        } finally {
            // Recycled in finally, so the bitmap's memory is released even when writing fails.
            bitmap.recycle();
        }
        // The authority is the package name plus ".qr", and the path is just the file name inside
        // the cache directory.
        return Uri.parse("content://" + context.getPackageName() + ".qr/" + name);
    }
}
