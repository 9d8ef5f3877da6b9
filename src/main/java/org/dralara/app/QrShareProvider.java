/*
 * Serves read-only files to other apps through content URIs by mapping each URI path to one file:
 * the flyer artwork guide, a required update package, a public install archive, an archived PDF by
 * 36-character id, or an invite PNG in the cache directory. openFile and query both resolve
 * through file(), so a path it rejects cannot be opened and yields an empty metadata cursor.
 * getType repeats the path tests separately to report a MIME type.
 */
package org.dralara.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public class QrShareProvider extends ContentProvider {
    /**
     * Checks run in this order and the first match wins; a URI matching none of them, or with no
     * last segment, ends in FileNotFoundException.
     */
    File file(Uri u) throws FileNotFoundException {
        String name = u.getLastPathSegment();
        if (PdfFlyerArtworkGuide.matches(u)) {
            return PdfFlyerArtworkGuide.readyFile(getContext());
        }
        if ("/required-update.apk".equals(u.getPath())) {
            return RequiredUpdateGate.file(getContext());
        }
        if ("/public-install.zip".equals(u.getPath())) {
            return PublicInstaller.readyFile(getContext());
        }
        if (u.getPath() != null && u.getPath().matches("/saved-pdf/[a-f0-9-]{36}\\.pdf")) {
            File f = new PdfDownloadHistory(getContext())
                    .archivedFile(name.substring(0, name.length() - 4));
            if (f == null || !f.isFile()) throw new FileNotFoundException();
            return f;
        }
        // Only letters, digits and hyphens may sit between "invite-" and ".png", so the name holds
        // no slash and resolves to a direct child of the cache directory.
        if (name == null || !name.matches("invite-[a-zA-Z0-9-]+\\.png")) throw new FileNotFoundException();
        return new File(getContext().getCacheDir(), name);
    }
    @Override public String getType(Uri u) {
        // Any path not recognised here, including ones that file() would reject, falls through to
        // image/png.
        return PdfFlyerArtworkGuide.matches(u) ? "application/pdf"
                : "/required-update.apk".equals(u.getPath())
                        ? "application/vnd.android.package-archive"
                        : u.getPath() != null && u.getPath().matches("/saved-pdf/[a-f0-9-]{36}\\.pdf") ? "application/pdf"
                        : "/public-install.zip".equals(u.getPath()) ? "application/zip"
                        : "image/png";
    }
    @Override public boolean onCreate(){ return true; }
    @Override
    public ParcelFileDescriptor openFile(Uri u, String mode) throws FileNotFoundException {
        // Any mode other than plain read, such as "w" or "rw", is refused before a file is looked
        // up.
        if (!"r".equals(mode)) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(file(u), ParcelFileDescriptor.MODE_READ_ONLY);
    }
    @Override
    public Cursor query(Uri u, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        MatrixCursor c = new MatrixCursor(new String[]{"_display_name", "_size"});
        // Projection and selection are ignored; when file() throws, the cursor still has its two
        // columns but no row.
        try { File f = file(u); c.addRow(new Object[]{f.getName(), f.length()}); }
        catch (Exception ignored) {}
        return c;
    }
    @Override public Uri insert(Uri u, ContentValues v){ throw new UnsupportedOperationException(); }
    @Override public int delete(Uri u, String s, String[] a){ throw new UnsupportedOperationException(); }
    @Override public int update(Uri u, ContentValues v, String s, String[] a){ throw new UnsupportedOperationException(); }
}
