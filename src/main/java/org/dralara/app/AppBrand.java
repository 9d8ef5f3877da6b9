/*
 * Rewrites several spellings of one phrase in display text to the single NAME spelling, returning
 * an empty string for null.
 */
package org.dralara.app;

final class AppBrand {
    static final String NAME = "\u0632\u0646\u062c\u06cc\u0631\u0647\u0654 \u0627\u062a\u062d\u0627\u062f";

    static String display(String text) {
        if (text == null) return "";
        // Each replace runs on the previous result; NAME holds none of the variants, so text
        // already using it comes back unchanged.
        return text.replace("\u0632\u0646\u062c\u06cc\u0631\u0647\u0654 \u0645\u0647\u0631\u0628\u0627\u0646\u06cc", NAME)
                .replace("\u0632\u0646\u062c\u06cc\u0631\u0647\u200c\u06cc \u0645\u0647\u0631\u0628\u0627\u0646\u06cc", NAME)
                .replace("\u0632\u0646\u062c\u06cc\u0631\u0647 \u0645\u0647\u0631\u0628\u0627\u0646\u06cc", NAME)
                .replace("\u0632\u0646\u062c\u06cc\u0631\u0647\u200c \u0645\u0647\u0631\u0628\u0627\u0646\u06cc", NAME);
    }
}
