package memory;

import android.graphics.Bitmap;

import cache.CacheStore;

/**
 * In-memory cache of decoded bitmaps by name; the store bounds how many are kept.
 */
public class MemoryCache {
    private final CacheStore store;

    public MemoryCache(CacheStore store) {
        this.store = store;
    }

    public synchronized Object get(Object key) {
        return store.get(key);
    }

    public synchronized void put(Object key, Object value) {
        if (value == null) store.remove(key);
        else store.store(key, value);
    }

    /**
     * Keeps only bitmaps that can still be drawn.
     */
    public void putBitmap(Object key, Bitmap bitmap) {
        put(key, bitmap == null || bitmap.isRecycled() ? null : bitmap);
    }

    public synchronized void remove(Object key) {
        store.remove(key);
    }

    /**
     * Drops an entry whose bitmap was recycled or replaced on disk.
     */
    public void invalidate(Object key) {
        remove(key);
    }
}
