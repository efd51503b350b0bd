package common;

/**
 * Languages the app's texts are translated into; others fall back to English.
 */
public final class LanguageCodes {
    public static final String[] supportedLanguages = {"en"};

    private LanguageCodes() {
    }
}
