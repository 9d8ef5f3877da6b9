package org.dralara.app;

import android.app.Application;
import android.content.Context;

/** Applies the Arabic locale and starts the shared services when the process starts. */
public final class ChainApplication extends Application {
    /**
     * The locale wrapper is applied before super, so the application context resolves resources
     * with it from the start.
     */
    @Override protected void attachBaseContext(Context base) {
        super.attachBaseContext(ArabicLocale.wrap(base));
    }

    @Override public void onCreate() {
        super.onCreate();
        // The locale is set up before the other services start.
        ArabicLocale.initialize(this);
        AnnouncementDeliveryBaseline222.initialize(this);
        GatewayPool.initialize(this);
        PublicInstaller.prepareAsync(this);
        HostKitStore.warm(this);
    }
}
