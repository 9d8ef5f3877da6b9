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

import java.io.Closeable;

public interface Translator extends Closeable {
    Task<Void> downloadModelIfNeeded(DownloadConditions conditions);
    Task<String> translate(String text);
    @Override void close();
}
