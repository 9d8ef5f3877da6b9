/*
 * Asynchronous translation seam: translate receives masked Persian text, answers through Callback,
 * and returns a Request for cancellation.
 */
package org.dralara.app;

/**
 * Seam for automatic Persian-to-Arabic draft translation.
 */
interface DraftTranslationProvider237 extends AutoCloseable {
    @Override
    void close();

    Request translate(String persianMasked, Callback callback);

    interface Callback {
        void failure(Exception error);

        void success(String arabic);
    }

    interface Request {
        void cancel();
    }
}
