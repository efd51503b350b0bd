/*
 * Serializable cache contract that supplies a header map for a URI, reports validity and can be
 * cleared.
 */
package net.dralafen;

import java.io.IOException;
import java.io.Serializable;
import java.net.URI;
import java.util.Map;

public abstract class ResourceCache implements Serializable {
    public abstract Map getHeaders(URI cookieUri) throws IOException;

    public abstract boolean isValid();

    public abstract void clear() throws IOException;
}
