/*
 * Stand-in for the batataframework library's image cache: a least-recently-used map of bitmaps by id.
 */
package com.android.batataframework.cache;

import android.graphics.Bitmap;
import android.util.LruCache;

public class ImageCache {
    private static ImageCache instance;
    private final LruCache<Long, Bitmap> cache;

    private ImageCache(int size) {
        cache = new LruCache<Long, Bitmap>(size);
    }

    /** The size of the first call wins; later calls share that cache. */
    public static synchronized ImageCache getInstance(int size) {
        if (instance == null)
            instance = new ImageCache(size);
        return instance;
    }

    public boolean contains(Long id) {
        return cache.get(id) != null;
    }

    public Bitmap get(Long id) {
        return cache.get(id);
    }

    public void put(Long id, Bitmap bitmap) {
        cache.put(id, bitmap);
    }

    public void remove(Long id) {
        cache.remove(id);
    }
}
