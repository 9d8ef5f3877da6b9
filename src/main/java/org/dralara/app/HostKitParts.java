/*
 * Fetches a package as up to sixteen hash-checked parts and joins them into one verified file. It
 * checks the descriptor's size and hash fields first, then pulls each missing part through Source
 * into a temporary ".part" file. Each part is renamed into a directory named after the package
 * hash, so verified parts survive a pause or failure and are skipped on the next run. The parts
 * are then concatenated in descriptor order, the whole file is hashed and moved onto destination,
 * and the parts are deleted. Stop is polled between parts and buffers, and Progress receives
 * cumulative byte counts.
 */
package org.dralara.app;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class HostKitParts {
    /**
     * Source supplies the raw bytes for one named part; assemble closes the returned stream
     * through try-with-resources.
     */
    interface Source { InputStream open(String name) throws Exception; }
    interface Progress { void update(long done, long total); }

    /**
     * Cancellation flag set from another thread; check is called at part and buffer boundaries so
     * a pause surfaces as an IOException that unwinds through the finally blocks deleting
     * temporary files.
     */
    static final class Stop {
        volatile boolean cancelled;
        void check() throws IOException {
            if (cancelled) {
                throw new IOException("Download paused");
            }
        }
    }

    /**
     * The length test runs first so a missing or wrong-sized file is rejected without hashing;
     * otherwise the hex digest string must equal sha256 exactly.
     */
    static boolean matches(File file, long bytes, String sha256) throws Exception {
        if (!file.isFile() || file.length() != bytes) {
            return false;
        }
        final MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream stream = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = stream.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        return PublicDownloadRoute.hex(digest.digest()).equals(sha256);
    }

    /**
     * Returns destination only after the joined file matched the package hash; destination must
     * have a parent directory, since the joined temporary file is created beside it.
     */
    static File assemble(File destination, File partsDir, JSONObject descriptor, Source source,
            Progress progress, Stop stop) throws Exception {
        final String sha256 = descriptor.getString("sha256");
        final long bytes = descriptor.getLong("bytes");
        // Package size must be 1 byte to 64 MiB (67,108,864 bytes), and the hash must be 64
        // lowercase hex characters.
        if (!sha256.matches("[0-9a-f]{64}") || bytes < 1 || bytes > 64L * 1024 * 1024) {
            throw new IOException("Invalid package identity");
        }
        final JSONArray parts = descriptor.getJSONArray("parts");
        if (parts.length() < 1 || parts.length() > 16) {
            throw new IOException("Invalid package parts");
        }
        final Set<String> seen = new HashSet<>();
        long declared = 0;
        for (int index = 0; index < parts.length(); index++) {
            final JSONObject part = parts.getJSONObject(index);
            final String name = part.getString("name");
            final long size = part.getLong("bytes");
            // The name pattern keeps part names usable as plain file names inside the parts
            // directory, and seen rejects a repeated name; for example parts of 8 MiB, 8 MiB and
            // 100 bytes declare 16,777,316 bytes, which must equal the package size.
            if (!name.matches("public-kit-part-[0-9]{2}\\.bin") || !seen.add(name)
                    || size < 1 || size > 8L * 1024 * 1024
                    || !part.getString("sha256").matches("[0-9a-f]{64}")) {
                throw new IOException("Invalid package part");
            }
            declared += size;
        }
        if (declared != bytes) {
            throw new IOException("Package size mismatch");
        }
        // Keyed by the package hash so parts of a different package never mix, and kept across
        // runs so completed parts can be reused.
        final File partialDir = new File(partsDir, "parts-" + sha256);
        if (!partialDir.isDirectory() && !partialDir.mkdirs()) {
            throw new IOException("Cannot retain download parts");
        }
        long completedBytes = 0;
        for (int index = 0; index < parts.length(); index++) {
            stop.check();
            final JSONObject part = parts.getJSONObject(index);
            final String name = part.getString("name");
            final String partSha = part.getString("sha256");
            final long partSize = part.getLong("bytes");
            final File chunk = new File(partialDir, name);
            // A chunk already verified by an earlier run is not fetched again.
            if (!matches(chunk, partSize, partSha)) {
                // Data lands in the ".part" file and is renamed only after passing the checks, so
                // the chunk name only ever holds a verified part.
                final File tempPart = new File(partialDir, name + ".part");
                final MessageDigest digest = MessageDigest.getInstance("SHA-256");
                try {
                    long chunkBytes = 0;
                    try (InputStream stream = source.open(name); OutputStream output = new FileOutputStream(tempPart)) {
                        byte[] buffer = new byte[65536];
                        int read;
                        while ((read = stream.read(buffer)) != -1) {
                            stop.check();
                            chunkBytes += read;
                            // Reading stops as soon as the stream runs past the declared size
                            // instead of writing the excess.
                            if (chunkBytes > partSize) {
                                throw new IOException("Part exceeds limit");
                            }
                            digest.update(buffer, 0, read);
                            output.write(buffer, 0, read);
                            // Reports finished parts plus bytes of this part; with two 8 MiB parts
                            // done and 1 MiB read it reports 17 MiB of the total.
                            progress.update(completedBytes + chunkBytes, bytes);
                        }
                    }
                    // A short stream is rejected here as well as a wrong hash.
                    if (chunkBytes != partSize || !PublicDownloadRoute.hex(digest.digest()).equals(partSha)) {
                        throw new IOException("Part integrity check failed");
                    }
                    Files.move(tempPart.toPath(), chunk.toPath(),
                            StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                } finally {
                    // Removes the temporary file after a failure or pause; after a successful move
                    // it no longer exists.
                    if (tempPart.exists()) {
                        tempPart.delete();
                    }
                }
            }
            // Skipped parts count too, so progress jumps straight past parts kept from earlier
            // runs.
            completedBytes += partSize;
            progress.update(completedBytes, bytes);
        }
        // Built in destination's own directory so the atomic move stays within one file system.
        final File partial = new File(destination.getParentFile(), "assembled-" + sha256 + ".part");
        final MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try {
            long assembledBytes = 0;
            try (OutputStream output = new FileOutputStream(partial)) {
                // Parts are re-read from disk in descriptor order, which is the order their sizes
                // were summed against the package size.
                for (int index = 0; index < parts.length(); index++) {
                    stop.check();
                    final String name = parts.getJSONObject(index).getString("name");
                    try (InputStream stream = new FileInputStream(new File(partialDir, name))) {
                        byte[] buffer = new byte[65536];
                        int read;
                        while ((read = stream.read(buffer)) != -1) {
                            stop.check();
                            assembledBytes += read;
                            digest.update(buffer, 0, read);
                            output.write(buffer, 0, read);
                        }
                    }
                }
            }
            // Checks the joined whole against the package hash, not just the parts one by one.
            if (assembledBytes != bytes || !PublicDownloadRoute.hex(digest.digest()).equals(sha256)) {
                throw new IOException("Package integrity check failed");
            }
            Files.move(partial.toPath(), destination.toPath(),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            // The verified package replaces the retained parts.
            for (String name : seen) {
                new File(partialDir, name).delete();
            }
            // Removing the directory only succeeds once it is empty; any leftover file inside
            // keeps it.
            partialDir.delete();
        } finally {
            if (partial.exists()) {
                partial.delete();
            }
        }
        return destination;
    }
}
