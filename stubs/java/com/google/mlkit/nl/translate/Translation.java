/*
 * STAND-IN, not Google code. Google's ML Kit on-device translator (com.google.mlkit:translate and
 * com.google.android.gms:play-services-tasks) is served only from Google's Maven repository, which
 * the registries of this build cannot reach. This file holds just the members that
 * MlKitDraftTranslation237 calls; every translation task fails, so OptionalDraftTranslation237
 * keeps the manual Arabic text (its own fallback). Replace stubs/ with the real SDK to translate.
 */
package com.google.mlkit.nl.translate;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.common.model.DownloadConditions;

public final class Translation {
    private static final String MISSING = "No on-device translation model is installed here (ML Kit stand-in)";

    private Translation() {}

    public static Translator getClient(TranslatorOptions options) {
        return new Translator() {
            @Override public Task<Void> downloadModelIfNeeded(DownloadConditions conditions) {
                return Task.failed(new IllegalStateException(MISSING));
            }
            @Override public Task<String> translate(String text) {
                return Task.failed(new IllegalStateException(MISSING));
            }
            @Override public void close() {}
        };
    }
}
