/*
 * Decides whether the Arabic edition is active and applies an Arabic locale to contexts when it
 * is. initialize reads a small flag asset, loads ArabicCatalog whether or not the flag is set, and
 * keeps the application context through a weak reference. wrap runs initialize on every call and,
 * only when the flag is set, returns a context whose configuration uses the Arabic locale and
 * layout direction.
 */
package org.dralara.app;

import android.content.Context;
import android.content.res.Configuration;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

final class ArabicLocale {
    static final String ASSET = "arabic-edition235.txt";
    /**
     * Held weakly so this static field does not keep the context alive; context() returns null
     * before initialize or after collection.
     */
    private static WeakReference<Context> application = new WeakReference<>(null);
    private static volatile boolean enabled;

    private ArabicLocale() {
    }

    static void initialize(Context context) {
        boolean flag = false;
        try (InputStream input = context.getAssets().open(ASSET)) {
            byte[] buffer = new byte[8];
            int read = input.read(buffer);
            // The asset must hold exactly the ASCII bytes ar and nothing after them; an empty file
            // makes read return -1 and fails the check.
            flag = read >= 0 && input.read() == -1
                && "ar".equals(new String(buffer, 0, read, StandardCharsets.US_ASCII));
            // A present but malformed flag is fatal, while a missing asset is caught below and
            // just leaves the edition disabled.
            if (!flag) throw new IOException("Arabic edition flag");
        } catch (FileNotFoundException ignored) {
        } catch (IOException exception) {
            throw new IllegalStateException("إعداد النسخة العربية غير صالح", exception);
        }
        // ArabicCatalog loads only once, so repeated calls from wrap re-read the flag but not the
        // catalog.
        ArabicCatalog.initialize(context);
        Context app = context.getApplicationContext();
        application = new WeakReference<>(app != null ? app : context);
        enabled = flag;
    }

    static boolean enabled() {
        return enabled;
    }

    static Context context() {
        return application.get();
    }

    static Context wrap(Context context) {
        initialize(context);
        if (!enabled) return context;
        Configuration configuration = new Configuration(
            context.getResources().getConfiguration());
        Locale arabic = new Locale("ar");
        configuration.setLocale(arabic);
        // Layout direction follows the locale, so Arabic gives right-to-left layout.
        configuration.setLayoutDirection(arabic);
        return context.createConfigurationContext(configuration);
    }
}
