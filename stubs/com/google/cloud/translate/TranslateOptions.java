// Stand-in for the Google Cloud Translation client (google-cloud-translate): the service needs credentials and a network that are not here.
package com.google.cloud.translate;

import com.google.auth.oauth2.GoogleCredentials;

/** Builds the translation service. Its every request fails as the real client's does without a network. */
public final class TranslateOptions {
    private TranslateOptions() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public Translate getService() {
        return (text, options) -> {
            throw new TranslateException("translation.googleapis.com is not reachable");
        };
    }

    public static final class Builder {
        private Builder() {
        }

        public Builder setCredentials(GoogleCredentials credentials) {
            return this;
        }

        public TranslateOptions build() {
            return new TranslateOptions();
        }
    }
}
