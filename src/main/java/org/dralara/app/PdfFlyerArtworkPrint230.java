/*
 * Refreshes the flyer artwork through PdfFlyerArtworkRelay230, passing on the deadline and
 * cancellation token, and throws an IOException with a user-facing message when the result is not
 * ready.
 */
package org.dralara.app;

import android.content.Context;

import java.io.IOException;

final class PdfFlyerArtworkPrint230 {
    private PdfFlyerArtworkPrint230() {}

    static void refresh(Context context, String url, long deadline,
                        BoundedHttps.CancelToken cancellation) throws Exception {
        if (!PdfFlyerArtworkRelay230.refresh(context, url, deadline, cancellation).ready)
            throw new IOException("دریافت طرح تازهٔ برگه کامل نشده است؛ دوباره تلاش کنید.");
    }
}
