/*
 * Builds and caches a ZIP of the installed APK, plus the stored release descriptor when one
 * exists, in the app's files directory. prepareAsync runs prepare on one background thread at a
 * time; prepare writes a partial file, syncs it, renames it into place and only then records the
 * source fingerprint. readyFile and share accept the ZIP only while that recorded fingerprint
 * matches the current one, so an updated APK or a newly stored descriptor forces a rebuild.
 */
package org.dralara.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The shareable ZIP of the app: the installed APK under its download name and, when the update
 * gate has verified it, the signed release descriptor of this version. It is built in the
 * background once per installed APK and served at /public-install.zip.
 */
final class PublicInstaller {
    /**
     * Set while a build thread runs, so repeated calls start at most one build.
     */
    private static final AtomicBoolean preparing = new AtomicBoolean();

    private PublicInstaller() {}

    static void prepareAsync(Context context) {
        // The application context is kept so the thread holds no Activity.
        Context app = context.getApplicationContext();
        if (!preparing.compareAndSet(false, true)) return;
        new Thread(() -> {
            // Failures are dropped; the flag is cleared on every path so a later call can retry.
            try { prepare(app); } catch (Exception ignored) { } finally { preparing.set(false); }
        }, "public-installer-zip").start();
    }

    /** Throws FileNotFoundException until a ZIP for the installed APK is ready. */
    static File readyFile(Context context) throws FileNotFoundException {
        File zip = target(context);
        // An existing file is not enough: a ZIP left from an earlier APK fails the fingerprint
        // comparison.
        if (!zip.isFile() || !source(context).equals(preferences(context).getString("source", "")))
            throw new FileNotFoundException();
        return zip;
    }

    static void share(Activity activity) {
        try {
            readyFile(activity);
        } catch (FileNotFoundException notReady) {
            // When not ready, a build is started and a message asks to tap again, so this call
            // shares nothing.
            prepareAsync(activity);
            Toast.makeText(activity, ArabicText.text("فایل ZIP برنامه در حال آماده‌شدن است؛ چند لحظه بعد دوباره بزنید."),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Shared through the app's ".qr" content URI rather than as a file path.
        SavedExportActions.share(activity, Uri.parse("content://" + activity.getPackageName()
                + ".qr/public-install.zip"), false);
    }

    /**
     * synchronized keeps two builds from writing the same partial file; the fingerprint is
     * rechecked so a ZIP finished meanwhile is reused.
     */
    private static synchronized void prepare(Context context) throws Exception {
        String source = source(context);
        File zip = target(context);
        if (zip.isFile() && source.equals(preferences(context).getString("source", ""))) return;
        File apk = new File(context.getApplicationInfo().sourceDir);
        String packageName = context.getPackageName();
        // The release descriptor text stored under "required-android-update"; when empty, no
        // descriptor entry is added.
        String release = preferences(context, "required-android-update").getString("release", "");
        File partial = new File(zip.getParentFile(), "public-install.zip.partial");
        try (FileOutputStream output = new FileOutputStream(partial)) {
            ZipOutputStream stream = new ZipOutputStream(output, StandardCharsets.UTF_8);
            stream.setLevel(Deflater.BEST_SPEED);
            // The entry name comes from PortableEditionPair235.apkName for this package name.
            stream.putNextEntry(new ZipEntry(PortableEditionPair235.apkName(packageName)));
            long copied = 0;
            try (InputStream input = new FileInputStream(apk)) {
                byte[] buffer = new byte[64 * 1024];
                for (int read; (read = input.read(buffer)) != -1; ) {
                    copied += read;
                    stream.write(buffer, 0, read);
                }
            }
            // A count that differs from the file length means the APK changed during the copy.
            if (copied != apk.length()) throw new IOException("Installed APK changed");
            stream.closeEntry();
            if (!release.isEmpty()) {
                stream.putNextEntry(new ZipEntry(PortableEditionPair235.descriptorName(packageName)));
                stream.write(release.getBytes(StandardCharsets.UTF_8));
                stream.closeEntry();
            }
            stream.finish();
            output.flush();
            // Syncing before the rename means the published name never points at a half-written
            // file.
            output.getFD().sync();
        } catch (Exception error) {
            // The partial file is removed on any failure and the error rethrown to the caller.
            partial.delete();
            throw error;
        }
        if (!partial.renameTo(zip)) { partial.delete(); throw new IOException("Installer ZIP not published"); }
        // Recorded only after the rename; if the process stops in between, the fingerprints differ
        // and the next call rebuilds.
        preferences(context).edit().putString("source", source).commit();
    }

    /** Identifies the installed APK; a new install or update makes the ZIP stale. */
    private static String source(Context context) {
        File apk = new File(context.getApplicationInfo().sourceDir);
        // Example form: absolute path, length and modification time joined by colons, then "true"
        // when a release descriptor is stored.
        return apk.getAbsolutePath() + ":" + apk.length() + ":" + apk.lastModified() + ":"
                + !preferences(context, "required-android-update").getString("release", "").isEmpty();
    }

    private static File target(Context context) {
        File directory = new File(context.getFilesDir(), "public-installer");
        // Creates the directory on first use so both the partial and the final file can be
        // written.
        if (!directory.isDirectory()) directory.mkdirs();
        return new File(directory, "public-install.zip");
    }

    private static SharedPreferences preferences(Context context) {
        return preferences(context, "public-installer");
    }

    private static SharedPreferences preferences(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
