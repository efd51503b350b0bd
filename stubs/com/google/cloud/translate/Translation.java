// Stand-in for the Google Cloud Translation client (google-cloud-translate): the service needs credentials and a network that are not here.
package com.google.cloud.translate;

/** One translated text. The stand-in service never returns one. */
public final class Translation {
    private final String translatedText;

    private Translation(String translatedText) {
        this.translatedText = translatedText;
    }

    public String getTranslatedText() {
        return translatedText;
    }
}
