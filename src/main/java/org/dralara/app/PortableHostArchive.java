/*
 * Streams a hosting ZIP: the host kit, its descriptor, the Persian APK and release descriptor,
 * then optionally the Arabic APK and descriptor, in that order. write first checks that the Arabic
 * parts come together and that every descriptor is present; copy then streams each binary while
 * counting bytes and hashing them, and text adds each descriptor as UTF-8. Any mismatch throws,
 * leaving the archive unfinished.
 */
package org.dralara.app;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes the hosting archive: the host kit with its descriptor and each edition's APK beside its
 * signed release descriptor, under the names a host serves through ?action=download&file=. Every
 * file is re-checked against its declared size and hash while it is copied, so a file that changed
 * after verification fails the archive instead of entering it.
 */
final class PortableHostArchive {
    private PortableHostArchive() {}

    /**
     * out is finished but not closed; the caller flushes, syncs and closes it. The Arabic edition
     * is all or nothing: its APK, hash and descriptor are given together or all left null.
     */
    static void write(File kit, long kitBytes, String kitSha256, File persianApk, long persianBytes,
            String persianSha256, String kitDescriptorJson, String persianReleaseRaw, File arabicApk,
            long arabicBytes, String arabicSha256, String arabicReleaseRaw, OutputStream out)
            throws Exception {
        boolean arabic = arabicApk != null;
        // Example: an Arabic APK with a null hash, or no APK with a byte count of 5, both throw
        // before anything is written.
        if (arabic != (arabicSha256 != null) || arabic != (arabicReleaseRaw != null)
                || (!arabic && arabicBytes != 0))
            throw new IOException("Arabic edition parts incomplete");
        // Descriptor texts must be non-empty; the Arabic one is checked only when that edition is
        // present.
        if (kitDescriptorJson == null || kitDescriptorJson.isEmpty()
                || persianReleaseRaw == null || persianReleaseRaw.isEmpty()
                || (arabic && arabicReleaseRaw.isEmpty()))
            throw new IOException("Hosting descriptors missing");
        // Entry names are encoded as UTF-8; this stream wraps out and is finished but never closed
        // here, so out stays open for the caller.
        ZipOutputStream zip = new ZipOutputStream(out, StandardCharsets.UTF_8);
        // The kit and APKs are already compressed, so the fastest level only frames them.
        zip.setLevel(Deflater.BEST_SPEED);
        copy(zip, "public-rescue-host-kit.zip", kit, kitBytes, kitSha256);
        text(zip, "public-rescue-package.json", kitDescriptorJson);
        copy(zip, PortableEditionPair235.apkName(PortableEditionPair235.FA), persianApk,
                persianBytes, persianSha256);
        text(zip, PortableEditionPair235.descriptorName(PortableEditionPair235.FA), persianReleaseRaw);
        if (arabic) {
            copy(zip, PortableEditionPair235.apkName(PortableEditionPair235.AR), arabicApk,
                    arabicBytes, arabicSha256);
            text(zip, PortableEditionPair235.descriptorName(PortableEditionPair235.AR), arabicReleaseRaw);
        }
        // finish writes the central directory without closing out.
        zip.finish();
    }

    private static void text(ZipOutputStream zip, String name, String value) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(value.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    private static void copy(ZipOutputStream zip, String name, File file, long bytes, String sha256)
            throws Exception {
        // Symlinks and size mismatches are refused before any byte is written.
        if (file == null || !file.isFile() || Files.isSymbolicLink(file.toPath()) || bytes < 1
                || file.length() != bytes || sha256 == null || !sha256.matches("[0-9a-f]{64}"))
            throw new IOException("Hosting file differs: " + name);
        // The digest covers exactly the bytes written into the entry, so the check below proves
        // the archived content itself; it is compared with the lowercase hex of
        // PublicDownloadRoute.hex, which is why sha256 must match [0-9a-f]{64}.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        zip.putNextEntry(new ZipEntry(name));
        long total = 0;
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            for (int read; (read = input.read(buffer)) != -1; ) {
                total += read;
                // Stops as soon as the file grows past its declared size.
                if (total > bytes) throw new IOException("Hosting file grew: " + name);
                digest.update(buffer, 0, read);
                zip.write(buffer, 0, read);
            }
        }
        // A total below the declared size catches a file that shrank during the copy; growth was
        // already caught inside the loop.
        if (total != bytes || !PublicDownloadRoute.hex(digest.digest()).equals(sha256))
            throw new IOException("Hosting file hash differs: " + name);
        zip.closeEntry();
    }
}
