/*
 * Reports whether the app is a production build by opening a bundled asset marker. A missing asset
 * means non-production, while any other read failure still counts as production.
 */
package org.dralara.app;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

final class BuildMode {
    private BuildMode() {}
    static boolean production(Context context) {
        try {
            InputStream input = context.getAssets().open("charity-production.txt");
            if (input != null) input.close();
        } catch (FileNotFoundException expected) {
            return false;
        } catch (IOException unknown) {
            // An unreadable marker is treated as production.
        }
        return true;
    }
}
