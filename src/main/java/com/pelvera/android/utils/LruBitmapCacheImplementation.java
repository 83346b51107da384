/*
 * An LRU bitmap cache weighted by PicturesUtils.getBitmapSize bytes, whose capacity is half the
 * maximum heap, e.g. 128 MB for a 256 MB heap.
 */
package com.pelvera.android.utils;

import android.graphics.Bitmap;

import com.koushikdutta.async.util.LruCache;

public class LruBitmapCacheImplementation extends LruCache<String, Bitmap> {
    public LruBitmapCacheImplementation() {
        super(getMaxCacheSize(50));
    }

    @Override
    protected long sizeOf(String key, Bitmap value) {
        return PicturesUtils.getBitmapSize(value);
    }

    private static int getMaxCacheSize(float percent) {
        if ((percent < 0) || (percent > 80)) {
            // Cache size is a percentage of the maximum heap, capped at 80%.
            throw new IllegalArgumentException("Percent must be between 0-80");
        }

        // Math.round(float) yields an int, so results past Integer.MAX_VALUE are clamped.
        return Math.round((percent / 100) * Runtime.getRuntime().maxMemory());
    }
}
