/*
 * Builds a temporary hosting zip in the cache directory holding the host kit, its descriptor, and
 * the verified installer APKs with their signed descriptors. It ensures the kit, gathers the
 * edition pair, checks that each APK embeds the matching trust key and descriptor, and checks free
 * space before writing. Gathering, matching and space failures become NotReady with a message for
 * the user, and the caller owns the returned file.
 */
package org.dralara.app;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

final class PortableHostPackage {
    /**
     * Marks conditions the user can resolve and carries a message for display; other errors
     * propagate unchanged.
     */
    static final class NotReady extends IOException {
        NotReady(String message) { super(message); }
    }

    private PortableHostPackage() {}

    static File prepare(Context context) throws Exception {
        File kit = HostKitStore.ensure(context);
        JSONObject descriptor = HostKitStore.descriptor(context);
        PortableEditionPair235.Bundle bundle;
        try {
            bundle = PortableEditionPair235.gather(context);
        } catch (Exception error) {
            throw new NotReady("حزمة الشيفرة جاهزة، لكن ملف التثبيت الموثوق لإحدى النسختين غير جاهز بعد. افتح التطبيق متصلًا بالإنترنت، ثم أعد الحفظ بعد التحقق من الإصدار.");
        }
        PortableEditionPair235.Pair persian = bundle.persian;
        PortableEditionPair235.Pair arabic = bundle.arabic;
        try {
            String key = EnrollmentLink.trustedKey(context);
            PortableEditionPair235.requireKit(persian, descriptor, key);
            // The arabic pair is optional; when it is absent, the archive gets null and 0 for its
            // fields.
            if (arabic != null) PortableEditionPair235.requireKit(arabic, descriptor, key);
        } catch (Exception error) {
            throw new NotReady("ملفات التثبيت وحزمة الاستضافة غير متوافقة بعد. افتح التطبيق متصلًا بالإنترنت، ثم أعد الحفظ بعد اكتمال الملفات المتوافقة.");
        }
        // The space needed is the kit plus each APK plus 2 MiB: a 10 MiB kit and two 30 MiB APKs
        // need 72 MiB free.
        long needed = descriptor.getLong("bytes") + persian.release.getLong("bytes")
                + (arabic == null ? 0 : arabic.release.getLong("bytes")) + 2L * 1024L * 1024L;
        if (context.getCacheDir().getUsableSpace() < needed)
            throw new NotReady("تتطلب حزمة الاستضافة الكاملة مساحة إضافية على الهاتف. حرر بعض المساحة ثم أعد الحفظ.");
        File target = File.createTempFile("mirza-hosting-public-", ".zip", context.getCacheDir());
        try (FileOutputStream output = new FileOutputStream(target)) {
            PortableHostArchive.write(kit, descriptor.getLong("bytes"),
                    descriptor.getString("sha256"), persian.apk, persian.release.getLong("bytes"),
                    persian.release.getString("sha256"), descriptor.toString(), persian.raw,
                    arabic == null ? null : arabic.apk,
                    arabic == null ? 0 : arabic.release.getLong("bytes"),
                    arabic == null ? null : arabic.release.getString("sha256"),
                    arabic == null ? null : arabic.raw, output);
            // sync pushes the bytes to storage before the path is returned.
            output.flush(); output.getFD().sync();
        } catch (Throwable error) {
            // Any failure, Errors included, deletes the partial zip.
            target.delete(); throw error;
        }
        return target;
    }
}
