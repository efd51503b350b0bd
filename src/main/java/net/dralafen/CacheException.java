/*
 * Unchecked exception whose equality and hash depend only on message and cause, so instances with
 * equal messages and equal causes compare equal whatever their stack traces.
 */
package net.dralafen;

import java.util.Objects;

public class CacheException extends RuntimeException {
    public CacheException(String message, Exception cause) {
        super(message, cause);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof CacheException)) {
            return false;
        }
        CacheException cacheException = (CacheException) obj;
        return Objects.equals(getCause(), cacheException.getCause()) && Objects.equals(getMessage(), cacheException.getMessage());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getMessage(), getCause());
    }
}
