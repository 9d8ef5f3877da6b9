/*
 * Translates draft text from Persian to Arabic on the device with ML Kit and downloads the
 * language models on first use. translate checks the text, takes one of 16 slots and queues a
 * Pending request on a single daemon worker thread. begin, translateNow, the download listener and
 * the cleanup queued by close all run on that worker, so translator, waiting, modelsReady and
 * downloading are used without locks. Each Pending finishes once, by success, failure or cancel,
 * which frees its slot and drops its callback. Once closed, no callback is called and new requests
 * get an inert handle.
 */
package org.dralara.app;

import android.content.Context;

import com.google.mlkit.common.MlKit;
import com.google.mlkit.common.model.DownloadConditions;
import com.google.mlkit.nl.translate.TranslateLanguage;
import com.google.mlkit.nl.translate.Translation;
import com.google.mlkit.nl.translate.Translator;
import com.google.mlkit.nl.translate.TranslatorOptions;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

final class MlKitDraftTranslation237 implements DraftTranslationProvider237 {
    /**
     * Input over 24K chars is rejected before queuing; output over 32K chars counts as a failure.
     */
    private static final int MAX_INPUT = 24 * 1024;
    private static final int MAX_OUTPUT = 32 * 1024;
    /**
     * Most requests in flight at once. The worker queue holds 64 tasks, shared by begin tasks and
     * ML Kit completion listeners.
     */
    private static final int MAX_PENDING = 16;

    /**
     * Inert handle returned when no request was created; its only method does nothing.
     */
    private static final Request NO_REQUEST = () -> { };

    private final Context app;
    private final AtomicBoolean closed = new AtomicBoolean();
    private final Semaphore slots = new Semaphore(MAX_PENDING);
    private final Set<Pending> pending = ConcurrentHashMap.newKeySet();
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 1, 0L,
            TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(MAX_PENDING * 4),
            task -> {
                Thread thread = new Thread(task, "draft-translation237");
                thread.setDaemon(true);
                return thread;
            });
    /**
     * Executor given to ML Kit listeners: it runs them on the worker and drops them once closed.
     * If the worker refuses one, every pending request fails and the provider closes, because the
     * lost listener would otherwise never finish them.
     */
    private final Executor completion = task -> {
        if (closed.get()) return;
        try {
            worker.execute(task);
        } catch (RejectedExecutionException error) {
            if (!closed.get()) {
                failAll(error);
                close();
            }
        }
    };

    /**
     * Requests waiting for the model download; they are only touched on the worker.
     */
    private final ArrayList<Pending> waiting = new ArrayList<>();
    private Translator translator;
    private boolean modelsReady;
    private boolean downloading;

    /**
     * Keeps only the application context and throws if none is given or it is unavailable.
     */
    MlKitDraftTranslation237(Context context) {
        if (context == null) throw new IllegalArgumentException("Application context is required");
        Context applicationContext = context.getApplicationContext();
        if (applicationContext == null) {
            throw new IllegalArgumentException("Application context is unavailable");
        }
        app = applicationContext;
    }

    @Override
    public Request translate(String text, Callback callback) {
        // A missing callback throws. Other rejections go to the callback and return NO_REQUEST.
        // When closed, NO_REQUEST is returned with no callback.
        if (callback == null) throw new IllegalArgumentException("Callback is required");
        if (closed.get()) return NO_REQUEST;
        if (text == null || text.trim().isEmpty() || text.length() > MAX_INPUT) {
            notifyFailure(callback, new IllegalArgumentException(
                    "Draft translation input is empty or too long"));
            return NO_REQUEST;
        }
        // Slots are taken without blocking, so a 17th request in flight fails at once instead of
        // waiting.
        if (!slots.tryAcquire()) {
            notifyFailure(callback, new IllegalStateException("Too many draft translation requests"));
            return NO_REQUEST;
        }

        Pending request = new Pending(text, callback);
        pending.add(request);
        // Checks closed again after registering, since close may have cancelled the pending set
        // before this request joined it; cancelling here frees the slot.
        if (closed.get()) {
            request.cancel();
            return request;
        }
        try {
            worker.execute(() -> begin(request));
        } catch (RejectedExecutionException error) {
            request.fail(error);
        }
        return request;
    }

    /**
     * Creates the translator on first use and translates at once when models are ready. Otherwise
     * the request waits while a single download, shared by all waiting requests, runs. active() is
     * checked between steps so requests cancelled or closed meanwhile stop early.
     */
    private void begin(Pending request) {
        if (!request.active()) return;
        try {
            if (translator == null) {
                MlKit.initialize(app);
                if (!request.active()) return;
                TranslatorOptions options = new TranslatorOptions.Builder()
                        .setSourceLanguage(TranslateLanguage.PERSIAN)
                        .setTargetLanguage(TranslateLanguage.ARABIC)
                        .build();
                translator = Translation.getClient(options);
            }
            if (!request.active()) return;
            if (modelsReady) {
                translateNow(request);
                return;
            }

            // Removes finished entries so waiting doesn't keep requests that were cancelled during
            // the download.
            waiting.removeIf(item -> !item.active());
            waiting.add(request);
            if (downloading) return;
            downloading = true;
            // The listener goes through completion and so runs back on the worker. It clears
            // downloading and takes the whole waiting list. On success it translates each active
            // request; otherwise it fails them all with the task's exception or a generic one.
            translator.downloadModelIfNeeded(new DownloadConditions.Builder().build())
                    .addOnCompleteListener(completion, task -> {
                        downloading = false;
                        if (closed.get()) return;
                        ArrayList<Pending> ready = new ArrayList<>(waiting);
                        waiting.clear();
                        if (task.isSuccessful()) {
                            modelsReady = true;
                            for (Pending item : ready) {
                                if (item.active()) translateNow(item);
                            }
                        } else {
                            Exception failure = task.getException();
                            if (failure == null) {
                                failure = new IllegalStateException("Translation models are unavailable");
                            }
                            for (Pending item : ready) item.fail(failure);
                        }
                    });
        } catch (Exception | LinkageError error) {
            Exception failure = sdkFailure(error);
            downloading = false;
            ArrayList<Pending> ready = new ArrayList<>(waiting);
            waiting.clear();
            for (Pending item : ready) item.fail(failure);
            request.fail(failure);
        }
    }

    /**
     * The result comes back on the worker via completion; a null result or one over MAX_OUTPUT
     * fails the request.
     */
    private void translateNow(Pending request) {
        if (!request.active()) return;
        try {
            translator.translate(request.text).addOnCompleteListener(completion, task -> {
                if (!request.active()) return;
                if (!task.isSuccessful()) {
                    Exception failure = task.getException();
                    request.fail(failure == null
                            ? new IllegalStateException("Draft translation failed") : failure);
                    return;
                }
                String result = task.getResult();
                if (result == null || result.length() > MAX_OUTPUT) {
                    request.fail(new IllegalStateException("Draft translation result is invalid"));
                } else {
                    request.succeed(result);
                }
            });
        } catch (Exception | LinkageError error) {
            request.fail(sdkFailure(error));
        }
    }

    @Override
    public void close() {
        // Only the first call continues. It cancels every pending request, which frees their
        // slots, and discards queued tasks. It then queues one task that resets the worker state
        // and closes the translator. shutdown still lets that queued task run.
        if (!closed.compareAndSet(false, true)) return;
        for (Pending request : pending) request.cancel();
        worker.getQueue().clear();
        try {
            worker.execute(() -> {
                waiting.clear();
                Translator active = translator;
                translator = null;
                modelsReady = false;
                downloading = false;
                if (active != null) {
                    try {
                        active.close();
                    } catch (Exception | LinkageError ignored) {
                        // Failures while releasing the translator are ignored.
                    }
                }
            });
        } catch (RejectedExecutionException ignored) {
            // The worker can no longer accept the cleanup task.
        }
        worker.shutdown();
    }

    /**
     * Exceptions pass through unchanged; errors such as LinkageError are wrapped in an
     * IllegalStateException.
     */
    private static Exception sdkFailure(Throwable error) {
        return error instanceof Exception ? (Exception) error
                : new IllegalStateException("Translation SDK is unavailable", error);
    }

    private void failAll(Exception error) {
        for (Pending request : pending) request.fail(error);
    }

    /**
     * Exceptions from the callback are swallowed so they can't reach the worker or the caller of
     * translate.
     */
    private static void notifyFailure(Callback callback, Exception error) {
        try {
            callback.failure(error);
        } catch (RuntimeException ignored) {
            // Exceptions thrown by the callback are ignored.
        }
    }

    /**
     * done makes finishing happen at most once across threads. The callback is nulled afterwards
     * so a finished handle no longer holds it.
     */
    private final class Pending implements Request {
        private final String text;
        private final AtomicBoolean done = new AtomicBoolean();
        private volatile Callback callback;

        Pending(String text, Callback callback) {
            this.text = text;
            this.callback = callback;
        }

        boolean active() {
            return !closed.get() && !done.get();
        }

        /**
         * Only the first caller gets the callback, after the request leaves pending and its slot
         * is freed; later calls get null and change nothing.
         */
        private Callback finish() {
            if (!done.compareAndSet(false, true)) return null;
            pending.remove(this);
            slots.release();
            Callback target = callback;
            callback = null;
            return target;
        }

        @Override
        public void cancel() {
            finish();
        }

        void fail(Exception error) {
            Callback target = finish();
            // No failure is reported once the provider is closed, even for a request that finished
            // just now.
            if (target != null && !closed.get()) notifyFailure(target, error);
        }

        void succeed(String result) {
            Callback target = finish();
            if (target == null || closed.get()) return;
            try {
                target.success(result);
            } catch (RuntimeException ignored) {
                // Exceptions thrown by the callback are ignored.
            }
        }
    }
}
