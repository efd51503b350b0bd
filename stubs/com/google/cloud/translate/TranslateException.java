// Stand-in for the Google Cloud Translation client (google-cloud-translate): the service needs credentials and a network that are not here.
package com.google.cloud.translate;

/** A failed translation request. */
public class TranslateException extends RuntimeException {
    public TranslateException(String message) {
        super(message);
    }
}
