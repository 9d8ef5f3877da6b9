/*
 * Fetches the server inventory for the "ar" language through UiTextInventory235, as patches keyed
 * by source.
 */
package org.dralara.app;

import android.content.Context;

import java.util.Map;

/** The reset works on Arabic namespaced sources only, so it reads the "ar" server inventory. */
final class UiTextResetInventory233 {
    private UiTextResetInventory233() {}

    static Map<String, UiTextUpdates.Patch> fetch(Context context, Ledger inbox, AdminClient.Session session)
            throws Exception {
        return UiTextInventory235.fetch(context, inbox, session, "ar");
    }
}
