package cache;

/**
 * Bounded key-value storage behind a MemoryCache.
 */
public interface CacheStore {
    void store(Object key, Object value);

    Object get(Object key);

    Object remove(Object key);
}
