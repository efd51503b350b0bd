// Stand-in for Google's credentials loader (google-auth-library), part of the Google translation service stand-in.
package com.google.auth.oauth2;

import java.io.IOException;
import java.io.InputStream;

/** The service-account credentials read for the translation service; no Google service is reachable here. */
public class GoogleCredentials {
    private GoogleCredentials() {
    }

    public static GoogleCredentials fromStream(InputStream credentialsStream) throws IOException {
        while (credentialsStream.read() != -1) {
            // read to the end, as the real loader does
        }
        return new GoogleCredentials();
    }
}
