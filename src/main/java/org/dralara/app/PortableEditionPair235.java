/*
 * Collects a verified pair of installer APKs, one for each edition of the app, so they can be
 * bundled into a hosting package. gather looks at the running edition. It takes its own installed
 * APK, checked against a signed descriptor kept in shared preferences, and gets the other edition
 * through remote. remote reuses a cached copy under the files directory, or polls up to three
 * routes for the newest signed descriptor and downloads that APK. Descriptors are checked by
 * release and APKs by verify. requireKit then checks that an APK embeds the expected trust key and
 * host metadata.
 */
package org.dralara.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class PortableEditionPair235 {
    /**
     * Package name of the default edition; FA and AR are the only package names that gather and
     * release accept.
     */
    static final String FA = "org.dralara.app";
    static final String AR = "org.dralara.app.ar";

    /**
     * Holds one edition's APK file, its parsed descriptor and the exact descriptor text it came
     * from; raw is kept so it can be stored or archived byte for byte.
     */
    static final class Pair {
        final File apk;
        final JSONObject release;
        final String raw;
        Pair(File apk, JSONObject release, String raw) {
            this.apk = apk; this.release = release; this.raw = raw;
        }
    }

    /**
     * From gather, persian is always the FA pair and is never null, while arabic is the AR pair
     * and may be null when FA is running and AR could not be obtained.
     */
    static final class Bundle {
        final Pair persian;
        final Pair arabic;
        Bundle(Pair persian, Pair arabic) {
            this.persian = persian; this.arabic = arabic;
        }
    }

    private PortableEditionPair235() {}

    /**
     * Any package other than AR maps to the default name, so callers must check the package first.
     */
    static String apkName(String packageName) {
        return AR.equals(packageName) ? "app-release-ar.apk" : "app-release.apk";
    }

    /**
     * Name of the descriptor file requested from the download endpoint; it follows the same
     * AR-or-default rule as apkName.
     */
    static String descriptorName(String packageName) {
        return AR.equals(packageName)
                ? "public-android-release-ar.json" : "public-android-release.json";
    }

    /**
     * When AR is running, a failure to get FA propagates because the persian slot is required;
     * when FA is running, AR is optional.
     */
    static Bundle gather(Context context) throws Exception {
        boolean arabic = AR.equals(context.getPackageName());
        if (!arabic && !FA.equals(context.getPackageName())) {
            throw new IOException("Unsupported installed edition");
        }
        Pair installed = installed(context, arabic ? AR : FA);
        if (arabic) return new Bundle(remote(context, FA), installed);
        Pair companion = null;
        // Any failure, network or verification, is dropped here so an FA-only bundle is still
        // returned.
        try { companion = remote(context, AR); } catch (Exception ignored) {}
        return new Bundle(installed, companion);
    }

    /**
     * Checks the signature on the wrapper with the trusted key and passes the expected field names
     * to EnrollmentLink.fields, then range-checks each value; the verified wrapper itself is
     * returned.
     */
    static JSONObject release(String raw, String trustedKey, String packageName,
            long now) throws Exception {
        if (!FA.equals(packageName) && !AR.equals(packageName)) {
            throw new IOException("Unsupported installer edition");
        }
        JSONObject wrapper = EnrollmentLink.verify(new JSONObject(raw), trustedKey);
        EnrollmentLink.fields(wrapper, "v", "kind", "package", "versionCode", "versionName",
                "bytes", "sha256", "signerSha256", "apk", "createdAt");
        JSONObject item = wrapper;
        // versionCode is capped at Integer.MAX_VALUE to fit PackageInfo.versionCode. versionName
        // must have 1 to 80 characters, sha256 must be 64 lowercase hex digits, and bytes must lie
        // between 1 and 104857600 (100 MiB). createdAt may be at most five minutes ahead: with now
        // = 1000000, values up to 1300000 pass.
        if (Ledger.exactLong(item, "v") != 1 || !"android-release".equals(item.getString("kind"))
                || !packageName.equals(item.getString("package"))
                || Ledger.exactLong(item, "versionCode") < 1
                || Ledger.exactLong(item, "versionCode") > Integer.MAX_VALUE
                || item.getString("versionName").isEmpty()
                || item.getString("versionName").length() > 80
                || !item.getString("sha256").matches("[0-9a-f]{64}")
                || !"30e580b4710d5c5485f01c177474fc2311502c1bf65e41770e14cc37c89612e2".equals(item.getString("signerSha256"))
                || !(AR.equals(packageName) ? "./app-ar.apk" : "./app.apk").equals(item.getString("apk"))
                || Ledger.exactLong(item, "bytes") < 1 || Ledger.exactLong(item, "bytes") > 100L * 1024L * 1024L
                || Ledger.exactLong(item, "createdAt") < 1
                || Ledger.exactLong(item, "createdAt") > now + 300000L) {
            throw new IOException("Installer edition release invalid");
        }
        return wrapper;
    }

    /**
     * The checks run from cheapest to dearest: size and symlink, then the streamed hash, then
     * package parsing.
     */
    static void verify(Context context, File apk, JSONObject release, String packageName) throws Exception {
        if (!apk.isFile() || Files.isSymbolicLink(apk.toPath()) || apk.length() != release.getLong("bytes"))
            throw new IOException("Installer edition size differs");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (FileInputStream input = new FileInputStream(apk)) {
            byte[] buffer = new byte[64 * 1024];
            long total = 0;
            int read;
            while ((read = input.read(buffer)) != -1) {
                total += read;
                // The read loop also stops as soon as more bytes arrive than declared, which
                // catches a file that grew after the length check.
                if (total > release.getLong("bytes")) throw new IOException("Installer edition grew");
                digest.update(buffer, 0, read);
            }
        }
        if (!PublicDownloadRoute.hex(digest.digest()).equals(release.getString("sha256")))
            throw new IOException("Installer edition hash differs");
        // GET_SIGNING_CERTIFICATES is available from API 28; older releases use the legacy
        // signature list.
        PackageInfo archive = context.getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(),
                Build.VERSION.SDK_INT >= 28
                        ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES);
        if (archive == null || !packageName.equals(archive.packageName)
                || archive.versionCode != release.getLong("versionCode"))
            throw new IOException("Installer edition package differs");
        // On API 28 and above, a null signingInfo leaves signers null, which fails the check
        // below.
        Signature[] signers = null;
        if (Build.VERSION.SDK_INT >= 28 && archive.signingInfo != null)
            signers = archive.signingInfo.getApkContentsSigners();
        else if (Build.VERSION.SDK_INT < 28) signers = archive.signatures;
        // Exactly one signer is accepted, and its SHA-256 must equal the same pinned value that
        // release requires in signerSha256.
        if (signers == null || signers.length != 1
                || !"30e580b4710d5c5485f01c177474fc2311502c1bf65e41770e14cc37c89612e2".equals(PublicDownloadRoute.hex(
                MessageDigest.getInstance("SHA-256").digest(signers[0].toByteArray()))))
            throw new IOException("Installer edition signer differs");
    }

    /**
     * Reads two named assets from the APK zip, each under its own byte cap. The trimmed key text
     * must equal trustedKey, and the embedded JSON must match the descriptor by sameJson.
     */
    static void requireKit(Pair item, JSONObject descriptor, String trustedKey) throws Exception {
        if (item == null || descriptor == null) throw new IOException("Missing public installer pair");
        Map<String, byte[]> assets = new HashMap<>();
        try (ZipFile zip = new ZipFile(item.apk)) {
            Enumeration<? extends ZipEntry> iterator = zip.entries();
            int entries = 0;
            while (iterator.hasMoreElements()) {
                ZipEntry entry = iterator.nextElement();
                // Skipped entries are counted too, so the scan stops after 20000 entries whatever
                // they hold.
                if (++entries > 20000) throw new IOException("APK entry limit");
                String name = entry.getName();
                // A maximum of 0 marks entries that are not needed.
                int maximum = "assets/charity-trust-key.txt".equals(name) ? 4096
                        : "assets/public-rescue-package.json".equals(name) ? 16 * 1024 : 0;
                if (maximum == 0) continue;
                // The declared size comes from the zip header, so the stream is capped again
                // below. A repeated name is rejected rather than overwritten.
                if (entry.isDirectory() || entry.getSize() < 1 || entry.getSize() > maximum || assets.containsKey(name))
                    throw new IOException("APK public asset invalid");
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                try (InputStream input = zip.getInputStream(entry)) {
                    byte[] buffer = new byte[2048]; int read;
                    while ((read = input.read(buffer)) != -1) {
                        // maximum minus output.size() is the room left: with a 4096 cap and 4000
                        // bytes already read, a 2048-byte read is rejected.
                        if (read > maximum - output.size())
                            throw new IOException("APK public asset too large");
                        output.write(buffer, 0, read);
                    }
                }
                assets.put(name, output.toByteArray());
            }
        }
        byte[] key = assets.get("assets/charity-trust-key.txt");
        byte[] host = assets.get("assets/public-rescue-package.json");
        if (key == null || host == null || !trustedKey.equals(new String(key, StandardCharsets.UTF_8).trim())
                || !sameJson(new JSONObject(new String(host, StandardCharsets.UTF_8)), descriptor, 0))
            throw new IOException("Installer embedded Root or host kit differs");
    }

    /**
     * Compares JSON by structure, ignoring key order. Objects need the same key count, with every
     * key of left present in right. Arrays need the same length, at most 128, and equal elements
     * in order. Past depth 16 it throws instead of returning false.
     */
    private static boolean sameJson(Object left, Object right, int depth) throws Exception {
        if (depth > 16) throw new IOException("Host metadata depth");
        // JSONObject.NULL matches only itself.
        if (left == JSONObject.NULL || right == JSONObject.NULL) return left == JSONObject.NULL && right == JSONObject.NULL;
        if (left instanceof JSONObject && right instanceof JSONObject) {
            JSONObject a = (JSONObject) left, b = (JSONObject) right;
            if (a.length() != b.length()) return false;
            for (Iterator<String> names = a.keys(); names.hasNext(); ) {
                String name = names.next();
                if (!b.has(name) || !sameJson(a.get(name), b.get(name), depth + 1)) return false;
            }
            return true;
        }
        if (left instanceof JSONArray && right instanceof JSONArray) {
            JSONArray a = (JSONArray) left, b = (JSONArray) right;
            if (a.length() != b.length() || a.length() > 128) return false;
            for (int i = 0; i < a.length(); i++)
                if (!sameJson(a.get(i), b.get(i), depth + 1)) return false;
            return true;
        }
        // A Java null, unlike JSONObject.NULL, matches nothing, another null included.
        if (left == null || right == null) return false;
        // Numbers are compared by their string form, so Integer 5 and Long 5 match but 5 and 5.0
        // do not.
        if (left instanceof Number && right instanceof Number)
            return left.toString().equals(right.toString());
        return left.getClass().equals(right.getClass()) && left.equals(right);
    }

    /**
     * The running APK counts only if the stored descriptor names the installed version and the
     * source APK passes verify. A missing preference gives an empty string, which fails to parse
     * in release.
     */
    private static Pair installed(Context context, String packageName) throws Exception {
        SharedPreferences preferences = context.getSharedPreferences("required-android-update", Context.MODE_PRIVATE);
        String raw = preferences.getString("release", "");
        JSONObject release = release(raw, EnrollmentLink.trustedKey(context), packageName, System.currentTimeMillis());
        if (release.getLong("versionCode") != RequiredUpdateGate.version(context))
            throw new IOException("Installed edition descriptor differs");
        File apk = new File(context.getApplicationInfo().sourceDir);
        verify(context, apk, release, packageName);
        return new Pair(apk, release, raw);
    }

    /**
     * Rejects non-files, symlinks and files larger than maximum bytes before anything is read.
     */
    private static String read(File file, int maximum) throws Exception {
        if (!file.isFile() || Files.isSymbolicLink(file.toPath()) || file.length() > maximum)
            throw new IOException("Installer cache path invalid");
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Uses a per-edition folder, ar or fa, created on demand. The canonical-path check rejects it
     * if any part resolves elsewhere, for example through a symlink.
     */
    private static File directory(Context context, String packageName) throws Exception {
        File root = new File(context.getFilesDir(), "public-installer-editions235");
        File result = new File(root, AR.equals(packageName) ? "ar" : "fa");
        if (!result.isDirectory() && !result.mkdirs()) throw new IOException("Installer cache unavailable");
        if (!result.getCanonicalFile().equals(result.getAbsoluteFile())) throw new IOException("Installer cache redirected");
        return result;
    }

    /**
     * The cached pair is returned only if the stored descriptor still passes release and the APK
     * named by its sha256 still passes verify; otherwise it returns null and remote starts fresh.
     */
    private static Pair cached(Context context, File directory, String packageName) {
        try {
            String raw = read(new File(directory, "release.json"), 64 * 1024);
            JSONObject release = release(raw, EnrollmentLink.trustedKey(context), packageName,
                    System.currentTimeMillis());
            File apk = new File(directory, release.getString("sha256") + ".apk");
            verify(context, apk, release, packageName);
            return new Pair(apk, release, raw);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * The highest versionCode among the cached and polled descriptors wins. If it matches the
     * cached release, nothing is downloaded. Otherwise the APK is fetched, the descriptor is saved
     * and older APKs are pruned.
     */
    private static Pair remote(Context context, String packageName) throws Exception {
        File directory = directory(context, packageName);
        Pair valid = cached(context, directory, packageName);
        String trusted = EnrollmentLink.trustedKey(context), raw = valid == null ? "" : valid.raw;
        JSONObject newest = valid == null ? null : valid.release;
        List<String> routes = RequiredUpdateGate.candidateRoutes(context, "");
        // All polls share a 15 s budget and each request gets at most 5 s: if the first route used
        // 12 s, the next gets only the remaining 3 s.
        long deadline = System.currentTimeMillis() + 15000;
        // Keep the newest signed descriptor seen on up to three routes; failing routes are skipped.
        for (String route : routes.subList(0, Math.min(3, routes.size()))) {
            try {
                String candidateRaw = RequiredUpdateGate.text(RescueBridge.endpoint(route)
                        + "?action=download&file=" + descriptorName(packageName), Math.min(deadline,
                        System.currentTimeMillis() + 5000));
                JSONObject candidate = release(candidateRaw, trusted, packageName, System.currentTimeMillis());
                // A strictly higher versionCode replaces both the chosen descriptor and its raw
                // text; an equal one must describe the same release.
                if (newest == null || candidate.getLong("versionCode") > newest.getLong("versionCode")) {
                    newest = candidate; raw = candidateRaw;
                } else if (candidate.getLong("versionCode") == newest.getLong("versionCode")
                        && !RequiredUpdateGate.sameRelease(newest, candidate))
                    throw new IOException("Conflicting installer edition release");
            } catch (Exception ignored) {}
        }
        JSONObject chosen = newest;
        if (chosen == null) throw new IOException("Signed companion installer is unavailable");
        // A match means the cached APK was already verified, so it is reused as is.
        if (valid != null && RequiredUpdateGate.sameRelease(valid.release, chosen)) return valid;
        File target = new File(directory, chosen.getString("sha256") + ".apk");
        File partial = new File(directory, UUID.randomUUID() + ".partial");
        RequiredUpdateDownload.Control control = new RequiredUpdateDownload.Control();
        try {
            // For each route, the Source fetches the descriptor again and stops if it differs from
            // chosen, which ties the downloaded bytes to the descriptor picked above. Each
            // downloaded file is checked by verify against chosen, and progress reports are
            // ignored.
            RequiredUpdateDownload.Result result = RequiredUpdateDownload.fetch(routes, target, partial,
                    chosen.getLong("bytes"), new RequiredUpdateDownload.Source() {
                        @Override public void release(String route, long startedAt,
                                RequiredUpdateDownload.Control control) throws Exception {
                            control.check();
                            JSONObject fresh = PortableEditionPair235.release(RequiredUpdateGate.text(
                                    RescueBridge.endpoint(route) + "?action=download&file="
                                            + descriptorName(packageName), startedAt), trusted,
                                    packageName, System.currentTimeMillis());
                            if (!RequiredUpdateGate.sameRelease(chosen, fresh))
                                throw new IOException("Companion installer descriptor changed");
                        }
                        @Override public HttpsURLConnection apk(String route, long startedAt,
                                RequiredUpdateDownload.Control control) throws Exception {
                            control.check();
                            return RequiredUpdateGate.open(RescueBridge.endpoint(route)
                                    + "?action=download&file=" + apkName(packageName), startedAt);
                        }
                    }, installer -> verify(context, installer, chosen, packageName),
                    (step, steps, done, total, label) -> {}, control, 90000, 180000);
            // release.json is replaced only after a successful download, and AtomicFile keeps a
            // half-written file from replacing the old one.
            AtomicFile atomic = new AtomicFile(new File(directory, "release.json"));
            FileOutputStream output = null;
            try { output = atomic.startWrite(); output.write(raw.getBytes(StandardCharsets.UTF_8));
                atomic.finishWrite(output); } catch (Throwable failure) {
                // failWrite throws away the incomplete write before the error is rethrown.
                if (output != null) atomic.failWrite(output); throw failure;
            }
            // Only names of the form 64 hex digits plus .apk, other than the file just fetched,
            // are deleted; release.json stays.
            File[] old = directory.listFiles();
            if (old != null) for (File file : old)
                if (file.getName().matches("[0-9a-f]{64}\\.apk") && !file.equals(result.file))
                    file.delete();
            return new Pair(result.file, chosen, raw);
        } finally { control.cancel(); partial.delete(); }
    }
}
