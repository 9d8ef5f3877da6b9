/*
 * Names and checks ids in a namespace of Arabic UI overrides: text ids are TEXT plus a storage
 * key, font ids are FONT plus a token, and ARTWORK is one fixed id. source and canonical convert
 * between storage keys and text ids, and font and text classify ids. editable limits which ids may
 * be changed, and validate checks a payload by the kind of its id. editorDisplay and
 * editorCanonical swap braced placeholder names between two parallel tables.
 */
package org.dralara.app;

import java.io.IOException;

final class ArControl {
    /**
     * Every id starts with PREFIX; TEXT and FONT extend it, and ARTWORK differs from both after
     * PREFIX, so it is neither a text nor a font id.
     */
    static final String PREFIX = "@ui-ar-v1:";
    static final String TEXT = PREFIX + "text:";
    static final String FONT = PREFIX + "font:";
    static final String ARTWORK = PREFIX + "artwork:manifest";
    // Persian placeholder names; ARABIC holds the translation at the same index.
    private static final String[] VARIABLES = {
            "\u0622\u0645\u0627\u062f\u0647\u200c\u0647\u0627\u06cc \u062d\u0631\u06a9\u062a",
            "\u0627\u062a\u0635\u0627\u0644 \u0641\u0639\u0627\u0644",
            "\u0627\u0639\u0636\u0627",
            "\u0628\u0627\u0642\u06cc\u0645\u0627\u0646\u062f\u0647",
            "\u0628\u0633\u062a\u0647 \u0627\u0631\u0633\u0627\u0644\u06cc",
            "\u0628\u0633\u062a\u0647 \u062f\u0631\u06cc\u0627\u0641\u062a\u06cc",
            "\u062a\u0627\u0631\u06cc\u062e",
            "\u062a\u0628\u0627\u062f\u0644 \u0645\u0648\u0641\u0642",
            "\u062a\u0639\u062f\u0627\u062f \u062e\u0628\u0631",
            "\u062b\u0627\u0646\u06cc\u0647",
            "\u062b\u0628\u062a \u062a\u0627\u0632\u0647",
            "\u062c\u0627\u06cc \u062e\u0627\u0644\u06cc",
            "\u062f\u0631 \u0627\u0646\u062a\u0638\u0627\u0631",
            "\u062f\u0631\u062c\u0647 \u062f\u0644\u0627\u0631",
            "\u062f\u0631\u0635\u062f",
            "\u062f\u0639\u0648\u062a",
            "\u062f\u0639\u0648\u062a \u0645\u0648\u0641\u0642",
            "\u062f\u0642\u06cc\u0642\u0647",
            "\u0632\u0645\u0627\u0646",
            "\u0632\u0645\u0627\u0646 \u062a\u0628\u0627\u062f\u0644",
            "\u0632\u0645\u0627\u0646 \u062f\u0631\u06cc\u0627\u0641\u062a",
            "\u0632\u0645\u0627\u0646 \u0630\u062e\u06cc\u0631\u0647",
            "\u0633\u0627\u0639\u062a",
            "\u0634\u0645\u0627\u0631\u0647 \u062c\u0627\u06cc\u06af\u0627\u0647",
            "\u0634\u0645\u0627\u0631\u0647 \u062e\u0628\u0631",
            "\u0634\u0645\u0627\u0631\u0647 \u0645\u0631\u062d\u0644\u0647",
            "\u0638\u0631\u0641\u06cc\u062a",
            "\u0642\u062f\u0645",
            "\u0645\u0628\u0644\u063a \u0627\u0646\u062a\u062e\u0627\u0628\u06cc",
            "\u0645\u0628\u0644\u063a \u0647\u0645\u0631\u0627\u0647\u06cc",
            "\u0645\u0633\u06cc\u0631 \u0627\u0646\u062a\u0642\u0627\u0644",
            "\u0646\u0627\u0645 \u0641\u0627\u06cc\u0644",
            "\u0646\u06cc\u062a \u062b\u0628\u062a\u200c\u0634\u062f\u0647",
            "\u0648\u0636\u0639\u06cc\u062a",
            "\u0648\u0636\u0639\u06cc\u062a \u0627\u0631\u062a\u0628\u0627\u0637",
            "\u0648\u0636\u0639\u06cc\u062a \u0628\u0644\u0648\u062a\u0648\u062b",
            "\u06a9\u0644 \u0647\u0645\u0631\u0627\u0647\u0627\u0646",
            "\u06a9\u06cc\u0644\u0648\u0628\u0627\u06cc\u062a \u0627\u0631\u0633\u0627\u0644\u06cc",
            "\u06a9\u06cc\u0644\u0648\u0628\u0627\u06cc\u062a \u062f\u0631\u06cc\u0627\u0641\u062a\u06cc",
            "\u06af\u0648\u0634\u06cc \u0634\u0646\u0627\u062e\u062a\u0647\u200c\u0634\u062f\u0647"
    };
    /**
     * Read at the same index as VARIABLES inside loops bounded by VARIABLES.length, so it must be
     * at least as long and in the same order.
     */
    private static final String[] ARABIC = {
            "\u0627\u0644\u0645\u0633\u062a\u0639\u062f\u0651\u0648\u0646 \u0644\u0644\u062a\u062d\u0631\u0651\u0643",
            "\u0627\u0644\u0627\u062a\u0635\u0627\u0644\u0627\u062a \u0627\u0644\u0646\u0634\u0637\u0629",
            "\u0627\u0644\u0623\u0639\u0636\u0627\u0621",
            "\u0627\u0644\u0645\u062a\u0628\u0642\u064a",
            "\u0627\u0644\u062d\u0632\u0645 \u0627\u0644\u0645\u0631\u0633\u0644\u0629",
            "\u0627\u0644\u062d\u0632\u0645 \u0627\u0644\u0645\u0633\u062a\u0644\u0645\u0629",
            "\u0627\u0644\u062a\u0627\u0631\u064a\u062e",
            "\u0627\u0644\u062a\u0628\u0627\u062f\u0644\u0627\u062a \u0627\u0644\u0646\u0627\u062c\u062d\u0629",
            "\u0639\u062f\u062f \u0627\u0644\u0623\u062e\u0628\u0627\u0631",
            "\u0627\u0644\u062b\u0648\u0627\u0646\u064a",
            "\u0627\u0644\u0633\u062c\u0644\u0627\u062a \u0627\u0644\u062c\u062f\u064a\u062f\u0629",
            "\u0627\u0644\u0623\u0645\u0627\u0643\u0646 \u0627\u0644\u0645\u062a\u0627\u062d\u0629",
            "\u0642\u064a\u062f \u0627\u0644\u0627\u0646\u062a\u0638\u0627\u0631",
            "\u062f\u0631\u062c\u0629 \u0627\u0644\u062f\u0648\u0644\u0627\u0631",
            "\u0627\u0644\u0646\u0633\u0628\u0629",
            "\u0627\u0644\u062f\u0639\u0648\u0627\u062a",
            "\u0627\u0644\u062f\u0639\u0648\u0627\u062a \u0627\u0644\u0646\u0627\u062c\u062d\u0629",
            "\u0627\u0644\u062f\u0642\u0627\u0626\u0642",
            "\u0627\u0644\u0648\u0642\u062a",
            "\u0648\u0642\u062a \u0627\u0644\u062a\u0628\u0627\u062f\u0644",
            "\u0648\u0642\u062a \u0627\u0644\u062a\u0646\u0632\u064a\u0644",
            "\u0648\u0642\u062a \u0627\u0644\u062d\u0641\u0638",
            "\u0627\u0644\u0633\u0627\u0639\u0627\u062a",
            "\u0631\u0642\u0645 \u0627\u0644\u0645\u0643\u0627\u0646",
            "\u0631\u0642\u0645 \u0627\u0644\u062e\u0628\u0631",
            "\u0631\u0642\u0645 \u0627\u0644\u0645\u0631\u062d\u0644\u0629",
            "\u0627\u0644\u0633\u0639\u0629",
            "\u0627\u0644\u062e\u0637\u0648\u0629",
            "\u0627\u0644\u0645\u0628\u0644\u063a \u0627\u0644\u0645\u062e\u062a\u0627\u0631",
            "\u0645\u0628\u0644\u063a \u0627\u0644\u0645\u0633\u0627\u0646\u062f\u0629",
            "\u0645\u0633\u0627\u0631\u0627\u062a \u0627\u0644\u0646\u0642\u0644",
            "\u0627\u0633\u0645 \u0627\u0644\u0645\u0644\u0641",
            "\u0627\u0644\u0646\u064a\u0651\u0629 \u0627\u0644\u0645\u0633\u062c\u0644\u0629",
            "\u0627\u0644\u062d\u0627\u0644\u0629",
            "\u062d\u0627\u0644\u0629 \u0627\u0644\u0627\u062a\u0635\u0627\u0644",
            "\u062d\u0627\u0644\u0629 \u0627\u0644\u0628\u0644\u0648\u062a\u0648\u062b",
            "\u0625\u062c\u0645\u0627\u0644\u064a \u0627\u0644\u0645\u0634\u0627\u0631\u0643\u064a\u0646",
            "\u0643\u064a\u0644\u0648\u0628\u0627\u064a\u062a \u0645\u0631\u0633\u0644\u0629",
            "\u0643\u064a\u0644\u0648\u0628\u0627\u064a\u062a \u0645\u0633\u062a\u0644\u0645\u0629",
            "\u0627\u0644\u0647\u0648\u0627\u062a\u0641 \u0627\u0644\u0645\u0639\u0631\u0648\u0641\u0629"
    };

    /**
     * Null-safe prefix test only; it also accepts ARTWORK and any unknown kind under PREFIX, which
     * validate then rejects.
     */
    static boolean namespace(String id) {
        return id != null && id.startsWith(PREFIX);
    }

    static String source(String storageKey) {
        if (storageKey == null) {
            throw new IllegalArgumentException("Missing text source");
        }
        return namespace(storageKey) ? storageKey : TEXT + storageKey;
    }

    static String canonical(String id) {
        return id != null && id.startsWith(TEXT)
                ? id.substring(TEXT.length()) : id;
    }

    static String fontSource(String token) {
        return FONT + canonical(token);
    }

    /**
     * At least one character must follow the prefix, so the bare FONT prefix is not a font id;
     * text applies the same rule to TEXT.
     */
    static boolean font(String id) {
        return id != null && id.startsWith(FONT)
                && id.length() > FONT.length();
    }

    static boolean text(String id) {
        return id != null && id.startsWith(TEXT)
                && id.length() > TEXT.length();
    }

    static boolean editable(String id) {
        if (font(id)) return true;
        if (!text(id)) return false;
        String source = canonical(id);
        if (source.startsWith("@")
                && PdfFlyerCopy.bySource(source) == null) {
            return false;
        }
        for (int index = 0; index <= 4; index++) {
            if (PageUrgentNews.source(index).equals(source)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks the namespace first, then accepts ARTWORK with no payload check. Font payloads are
     * parsed only so that a bad one throws, and text payloads go to UiTextUpdates with the bare
     * key. It does not consult editable.
     */
    static void validate(String id, String payload) throws Exception {
        if (!namespace(id)) {
            throw new IOException("Invalid Arabic UI namespace");
        }
        if (ARTWORK.equals(id)) return;
        if (font(id)) {
            UiFontUpdates.parse(payload);
            return;
        }
        if (!text(id)) {
            throw new IOException("Unknown Arabic UI control");
        }
        UiTextUpdates.validate(canonical(id), payload);
    }

    /**
     * Replaces only braced names, one table entry at a time in table order; unbraced words are
     * left alone and null gives an empty string.
     */
    static String editorDisplay(String text) {
        if (text == null) return "";
        String value = text;
        for (int index = 0; index < VARIABLES.length; index++) {
            value = value.replace("{" + VARIABLES[index] + "}",
                    "{" + ARABIC[index] + "}");
        }
        return value;
    }

    /**
     * The reverse mapping, turning braced ARABIC names back into VARIABLES names so text shown
     * through editorDisplay gets its original placeholder names back.
     */
    static String editorCanonical(String text) {
        if (text == null) return "";
        String value = text;
        for (int index = 0; index < VARIABLES.length; index++) {
            value = value.replace("{" + ARABIC[index] + "}",
                    "{" + VARIABLES[index] + "}");
        }
        return value;
    }
}
