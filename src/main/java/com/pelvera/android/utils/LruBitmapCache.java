/*
 * Wraps a byte-bounded LRU map of string keys to bitmaps with an on/off switch. While disabled,
 * inserts and lookups do nothing, and disabling recycles and evicts every entry. Explicit removal
 * and clearing recycle the bitmaps they drop. Removal, size accounting, clearing and the
 * diagnostic check all iterate a snapshot of the map, not the live cache.
 */
package com.pelvera.android.utils;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.pelvera.android.interfaces.BitmapCache;

import java.util.Map;

public class LruBitmapCache implements BitmapCache {
    private final LruBitmapCacheImplementation cache = new LruBitmapCacheImplementation();
    /**
     * Starts enabled; while false, add drops inserts and get returns null.
     */
    private boolean bEnabled = true;

    @Override
    public void enable() {
        bEnabled = true;
    }

    @Override
    public void disable() {
        // The bitmaps held at this point are recycled, so callers must not draw them afterwards,
        // and re-enabling starts from an empty cache.
        bEnabled = false;
        clear();
    }

    @Override
    public boolean isEnabled() {
        return bEnabled;
    }

    @Override
    public boolean isDisabled() {
        return !bEnabled;
    }

    @Override
    public void add(String sKey, Bitmap bitmap) {
        if (isDisabled())
            return;

        cache.put(sKey, bitmap);
    }

    /**
     * A hit whose bitmap was recycled elsewhere is evicted and reported as a miss, so callers only
     * receive bitmaps that are not recycled.
     */
    @Override
    public Bitmap get(String sKey) {
        if (isDisabled())
            return null;

        final Bitmap retVal = cache.get(sKey);

        if (retVal==null)
            return null;

        if (retVal.isRecycled()) {
            cache.remove(sKey);
            return null;
        }

        return retVal;
    }

    /**
     * Finds the key by a linear scan using equals. A bitmap not in the cache, or one stored under
     * an empty key, is neither recycled nor removed. A match is recycled before its entry is
     * removed.
     */
    @Override
    public void remove(Bitmap bitmap) {
        final String sKey = findKey(bitmap);

        if (!TextUtils.isEmpty(sKey)) {
            recycleBitmapSafely(bitmap);
            cache.remove(sKey);
        }
    }

    @Override
    public long getMaxCacheSize() {
        return cache.maxSize();
    }

    /**
     * Recomputes usage from the snapshot instead of the LRU's own total, skipping null and
     * recycled bitmaps.
     */
    @Override
    public long getCurrentCacheSize() {
        long lCurrentSizeBytes = 0;
        final Map<String, Bitmap> map = cache.snapshot();

        for (Map.Entry<String, Bitmap> item: map.entrySet()) {
            final Bitmap bitmap = item.getValue();

            if (bitmap==null)
                continue;

            if (bitmap.isRecycled())
                continue;

            lCurrentSizeBytes += PicturesUtils.getBitmapSize(bitmap);
        }

        return lCurrentSizeBytes;
    }

    @Override
    public void clear() {
        // Bitmaps are recycled first and the entries evicted after; if the loop throws, the method
        // returns and the entries stay cached.
        final Map<String, Bitmap> map = cache.snapshot();

        try {
            for (Map.Entry<String, Bitmap> item: map.entrySet()) {
                recycleBitmapSafely(item.getValue());
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        cache.evictAll();
    }

    @Override
    public void runCheck() {
        int iValidEntries = 0;
        int iInvalidEntries = 0;
        final Map<String, Bitmap> map = cache.snapshot();

        for (Map.Entry<String, Bitmap> item: map.entrySet()) {
            if (item==null) {
                iInvalidEntries++;
                Utils.DebugLog("PerformanceTests", "Null entry found");
                continue;
            }

            final String sKey = item.getKey();
            final Bitmap bitmap = item.getValue();

            if (bitmap==null) {
                iInvalidEntries++;
                Utils.DebugLog("PerformanceTests", "Null bitmap: " + sKey);
                continue;
            }

            if (bitmap.isRecycled()) {
                iInvalidEntries++;
                Utils.DebugLog("PerformanceTests", "Recycled bitmap: " + sKey);
                continue;
            }

            Utils.DebugLog("PerformanceTests", "Valid bitmap: " + sKey);
            iValidEntries++;
        }

        final StringBuilder sbMessage = new StringBuilder();

        sbMessage
            .append("Checking LRU bitmap cache finished.\n")
            .append("Valid bitmap count: ")
            .append(iValidEntries)
            .append("\n")
            .append("Invalid bitmap count: ")
            .append(iInvalidEntries)
            .append("\n")
            .append("Max cache size (MBs): ");

        long lCacheSize = getMaxCacheSize();

        // Long.MAX_VALUE prints as Unlimited. Other sizes print as whole megabytes by integer
        // division, e.g. 100663296 bytes gives 96 and 1048575 gives 0.
        if (lCacheSize == Long.MAX_VALUE) {
            sbMessage.append("Unlimited");
        } else {
            sbMessage.append(
                lCacheSize / 1024 / 1024
            );
        }

        sbMessage
            .append("\n")
            .append("Used memory (MBs): ")
            .append(getCurrentCacheSize() / 1024 / 1024);

        Utils.DebugLog("PerformanceTests", sbMessage);
    }

    private String findKey(Bitmap bitmap) {
        final Map<String, Bitmap> map = cache.snapshot();

        for (Map.Entry<String, Bitmap> item: map.entrySet()) {
            final Bitmap itemSearchedBitmap = item.getValue();

            if (itemSearchedBitmap==null)
                continue;

            if (itemSearchedBitmap.equals(bitmap))
                return item.getKey();
        }

        return null;
    }

    /**
     * Null and already recycled bitmaps are skipped, and an exception from recycle is printed
     * instead of propagated.
     */
    private static void recycleBitmapSafely(Bitmap bitmap) {
        if (bitmap == null)
            return;

        try {
            if (bitmap.isRecycled())
                return;

            bitmap.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
