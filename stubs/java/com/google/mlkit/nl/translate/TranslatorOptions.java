/*
 * STAND-IN, not Google code. Google's ML Kit on-device translator (com.google.mlkit:translate and
 * com.google.android.gms:play-services-tasks) is served only from Google's Maven repository, which
 * the registries of this build cannot reach. This file holds just the members that
 * MlKitDraftTranslation237 calls; every translation task fails, so OptionalDraftTranslation237
 * keeps the manual Arabic text (its own fallback). Replace stubs/ with the real SDK to translate.
 */
package com.google.mlkit.nl.translate;

public class TranslatorOptions {
    final String source, target;

    private TranslatorOptions(String source, String target) { this.source = source; this.target = target; }

    public static class Builder {
        private String source, target;

        public Builder setSourceLanguage(String language) { source = language; return this; }
        public Builder setTargetLanguage(String language) { target = language; return this; }
        public TranslatorOptions build() { return new TranslatorOptions(source, target); }
    }
}
