/*
 * Maps string keys to bitmaps held through soft references, so the garbage collector may reclaim
 * them under memory pressure. get evicts entries whose bitmap was reclaimed or recycled. An
 * enabled flag gates add and get, and disable also empties the cache, recycling every live bitmap.
 * The reported maximum is unbounded, while the current size sums PicturesUtils.getBitmapSize over
 * live bitmaps. The backing HashMap is not synchronized.
 */
package com.pelvera.android.utils;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.pelvera.android.interfaces.BitmapCache;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SoftReferenceBitmapCache implements BitmapCache {

    private final HashMap<String, SoftReference<Bitmap>> cache = new HashMap<>();
    private boolean bEnabled = true;

    @Override
    public void enable() {
        bEnabled = true;
    }

    @Override
    public void disable() {
        // Clearing recycles every cached bitmap, so bitmaps handed out earlier become unusable
        // after disable.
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
    public void add(String key, Bitmap value) {
        if (isDisabled())
            return;

        // Replaces any existing entry for the key without recycling the bitmap it held.
        cache.put(key, new SoftReference<>(value));
    }

    @Override
    public Bitmap get(String key) {
        if (isDisabled())
            return null;

        SoftReference<Bitmap> bitmapReference = cache.get(key);
        if (bitmapReference == null)
            return null;

        // Null means the collector reclaimed the bitmap, so the stale entry is dropped rather than
        // left as a dead key.
        Bitmap retVal = bitmapReference.get();
        if (retVal == null) {
            cache.remove(key);
            return null;
        }

        // A bitmap recycled elsewhere is evicted instead of returned, because its pixels can no
        // longer be used.
        if (retVal.isRecycled()) {
            cache.remove(key);
            return null;
        }

        return retVal;
    }

    @Override
    public void remove(Bitmap bitmap) {
        // Finds the key by a linear scan over all entries. A bitmap that is not cached is left
        // alone and not recycled, and the empty check also skips an entry stored under an
        // empty-string key.
        String key = findKey(bitmap);
        if (!TextUtils.isEmpty(key)) {
            recycleBitmapSafely(bitmap);
            cache.remove(key);
        }
    }

    @Override
    public long getMaxCacheSize() {
        // Long.MAX_VALUE marks the cache as unbounded, and runCheck prints it as Unlimited.
        return Long.MAX_VALUE;
    }

    @Override
    public long getCurrentCacheSize() {
        long retVal = 0;

        for (Map.Entry<String, SoftReference<Bitmap>> entry : cache.entrySet()) {
            SoftReference<Bitmap> bitmapReference = entry.getValue();
            if (bitmapReference == null)
                continue;

            Bitmap bitmap = bitmapReference.get();
            if (bitmap == null || bitmap.isRecycled())
                continue;

            // Only live, unrecycled bitmaps are counted. Cleared references are skipped here but
            // not removed.
            retVal += PicturesUtils.getBitmapSize(bitmap);
        }

        return retVal;
    }

    @Override
    public void clear() {
        try {
            // Entries are removed through the iterator so the map can shrink while it is walked.
            // If anything throws, the trace is printed and the remaining entries stay in the map.
            Iterator<Map.Entry<String, SoftReference<Bitmap>>> iterator = cache.entrySet().iterator();
            while (iterator.hasNext()) {
                Reference<Bitmap> bitmapReference = iterator.next().getValue();
                if (bitmapReference != null) {
                    Bitmap bitmap = bitmapReference.get();
                    if (bitmap != null && !bitmap.isRecycled())
                        bitmap.recycle();
                }

                iterator.remove();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return;
        }

        // After a normal loop the map is already empty, so this call changes nothing on that path.
        cache.clear();
    }

    @Override
    public void runCheck() {
        // Each entry with a live, unrecycled bitmap counts as valid and every other entry as
        // invalid. Each key is logged, followed by a summary in MB computed by integer division,
        // so 3,145,728 bytes prints as 3 and anything under 1 MB prints as 0.
        int validBitmapCount = 0;
        int invalidBitmapCount = 0;

        for (Map.Entry<String,SoftReference<Bitmap>> entry : this.cache.entrySet()) {
            // Check the entry.
            if (entry == null) {
                invalidBitmapCount++;
                Utils.DebugLog("PerformanceTests", "Null entry found");
                continue;
            }

            String sKey = entry.getKey();
            SoftReference<Bitmap> value = entry.getValue();
            if (value == null) {
                invalidBitmapCount++;
                Utils.DebugLog("PerformanceTests", "Null soft reference: " + sKey);
                continue;
            }

            Bitmap bitmap = value.get();
            if (bitmap == null) {
                invalidBitmapCount++;
                Utils.DebugLog("PerformanceTests", "Null bitmap: " + sKey);
                continue;
            }

            if (bitmap.isRecycled()) {
                invalidBitmapCount++;
                Utils.DebugLog("PerformanceTests", "Recycled bitmap: " + sKey);
                continue;
            }

            Utils.DebugLog("PerformanceTests", "Valid bitmap: " + sKey);
            validBitmapCount++;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("Checking SoftReference bitmap cache finished.\n");
        sb.append("Valid bitmap count: ").append(validBitmapCount).append("\n");
        sb.append("Invalid bitmap count: ").append(invalidBitmapCount).append("\n");

        sb.append("Max cache size (MBs): ");
        long maxCacheSize = getMaxCacheSize();
        if (maxCacheSize == Long.MAX_VALUE)
            sb.append("Unlimited");
        else
            sb.append(maxCacheSize / 1024 / 1024);
        sb.append("\n");

        sb.append("Used memory (MBs): ").append(getCurrentCacheSize() / 1024 / 1024);

        Utils.DebugLog("PerformanceTests", sb.toString());
    }

    private String findKey(Bitmap bitmap) {
        // If not found, return null.
        for (Map.Entry<String, SoftReference<Bitmap>> entry : this.cache.entrySet()) {
            SoftReference<Bitmap> bitmapReference = entry.getValue();
            // Cleared references are skipped. If one bitmap is stored under several keys, the key
            // the HashMap iterates first is returned.
            Bitmap bitmapEntry = bitmapReference.get();
            if (bitmapEntry == null)
                continue;

            if (bitmapEntry.equals(bitmap))
                return entry.getKey();
        }

        return null;
    }

    /**
     * Returns quietly for a null or already recycled bitmap, and prints any exception from recycle
     * instead of throwing it.
     */
    private static void recycleBitmapSafely(Bitmap bitmap) {
        if (bitmap == null)
            return;

        try {
            if (bitmap.isRecycled())
                return;

            bitmap.recycle();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
