/*
 * Chooses which resource package Robolectric loads: it passes on the build system's properties
 * unchanged and, for the Arabic edition, replaces only android_resource_apk.
 */
package org.dralara.app;

import java.util.Properties;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric on one edition's resources: the Persian edition's (target/resources.ap_), or with
 * -Dedition=arabic the Arabic edition's (target/resources-ar.ap_, whose assets hold
 * arabic-edition235.txt). {@link Arabic} always takes the Arabic edition.
 */
public class EditionRunner extends RobolectricTestRunner {
    public EditionRunner(Class<?> test) throws InitializationError { super(test); }

    boolean arabic() { return "arabic".equals(System.getProperty("edition")); }

    @Override protected Properties getBuildSystemApiProperties() {
        Properties edition = new Properties();
        edition.putAll(super.getBuildSystemApiProperties());
        if (arabic()) edition.setProperty("android_resource_apk", "target/resources-ar.ap_");
        return edition;
    }

    public static class Arabic extends EditionRunner {
        public Arabic(Class<?> test) throws InitializationError { super(test); }
        /**
         * Ignores the edition property, so a class run with this runner always gets the Arabic
         * resources.
         */
        @Override boolean arabic() { return true; }
    }
}
