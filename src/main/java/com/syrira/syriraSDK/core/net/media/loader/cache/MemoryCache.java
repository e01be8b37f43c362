package com.syrira.syriraSDK.core.net.media.loader.cache;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * In-memory bitmaps keyed by URL, at most an eighth of the app's heap; the least recently used
 * ones go first.
 */
public final class MemoryCache {
    private final LruCache<String, Bitmap> cache =
            new LruCache<String, Bitmap>((int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // Entries are sized in bytes to match the budget's unit, not counted one each.
                    return bitmap.getByteCount();
                }
            };

    public final Bitmap get(String key) {
        return cache.get(key);
    }

    public final void put(String key, Bitmap bitmap) {
        cache.put(key, bitmap);
    }
}
