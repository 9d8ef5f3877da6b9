/*
 * Holds the Arabic edition's package, content authority, link scheme and file names, and converts
 * links between the mirzaharam-ar scheme and the dralara scheme.
 */
package org.dralara.app;

final class ArabicEdition {
    static final String PACKAGE = "org.dralara.app.ar";
    static final String AUTHORITY = PACKAGE + ".qr";
    static final String SCHEME = "mirzaharam-ar";
    static final String APK_FILE = "app-release-ar.apk";
    static final String APK_ALIAS = "app-ar.apk";
    static final String RELEASE_FILE = "public-android-release-ar.json";

    private ArabicEdition() {
    }

    static String canonical(String value) {
        return value != null && value.startsWith(SCHEME + "://")
            ? "dralara://" + value.substring((SCHEME + "://").length())
            : value;
    }

    static String external(String value) {
        return value != null && value.startsWith("dralara://")
            ? SCHEME + "://" + value.substring("dralara://".length())
            : value;
    }

    /**
     * path is appended verbatim after the authority, so it must supply its own leading slash.
     */
    static String content(String path) {
        return "content://" + AUTHORITY + path;
    }

    /**
     * Any exception from the endpoint builder reaches the caller.
     */
    static String landing(String publicOrigin) throws Exception {
        return RescueBridge.endpoint(publicOrigin) + "?lang=ar";
    }
}
