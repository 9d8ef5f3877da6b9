/*
 * Reads the Arabic Quran catalog from a raw resource on first use and returns that cached instance
 * afterwards; a failed read leaves the cache empty, so the next call tries again.
 */
package org.dralara.app;

import android.content.Context;

final class ArabicQuranCatalog {
    private static QuranCatalog cached;

    private ArabicQuranCatalog() {
    }

    static synchronized QuranCatalog get(Context context) throws Exception {
        if (cached == null) {
            cached = QuranCatalog.read(context.getResources().openRawResource(
                R.raw.quran_ar_catalog));
        }
        return cached;
    }
}
