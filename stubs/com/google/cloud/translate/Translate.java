// Stand-in for the Google Cloud Translation client (google-cloud-translate): the service needs credentials and a network that are not here.
package com.google.cloud.translate;

/** The translation service; see TranslateOptions for what the stand-in answers. */
public interface Translate {
    Translation translate(String text, TranslateOption... options);

    final class TranslateOption {
        private TranslateOption() {
        }

        public static TranslateOption targetLanguage(String targetLanguage) {
            return new TranslateOption();
        }

        public static TranslateOption model(String model) {
            return new TranslateOption();
        }
    }
}
