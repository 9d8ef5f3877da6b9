/*
 * STAND-IN, not Google code. Google's ML Kit on-device translator (com.google.mlkit:translate and
 * com.google.android.gms:play-services-tasks) is served only from Google's Maven repository, which
 * the registries of this build cannot reach. This file holds just the members that
 * MlKitDraftTranslation237 calls; every translation task fails, so OptionalDraftTranslation237
 * keeps the manual Arabic text (its own fallback). Replace stubs/ with the real SDK to translate.
 */
package com.google.android.gms.tasks;

import java.util.concurrent.Executor;

/** A task that has already failed; the stand-in SDK never completes one successfully. */
public class Task<TResult> {
    private final Exception failure;

    private Task(Exception failure) { this.failure = failure; }

    public static <T> Task<T> failed(Exception failure) { return new Task<>(failure); }

    public Task<TResult> addOnCompleteListener(Executor executor, OnCompleteListener<TResult> listener) {
        executor.execute(() -> listener.onComplete(this));
        return this;
    }

    public boolean isSuccessful() { return false; }

    public Exception getException() { return failure; }

    public TResult getResult() { throw new IllegalStateException(failure); }
}
