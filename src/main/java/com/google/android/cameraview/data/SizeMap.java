package com.google.android.cameraview.data;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * The sizes a camera offers, grouped by their aspect ratio.
 */
public class SizeMap {

    private final Map<AspectRatio, SortedSet<Size>> mRatios = new HashMap<>();

    /**
     * Adds a size under its own ratio.
     *
     * @return false when the map already held it
     */
    public boolean add(Size size) {
        AspectRatio ratio = AspectRatio.of(size.getWidth(), size.getHeight());
        SortedSet<Size> sizes = mRatios.get(ratio);
        if (sizes == null) {
            sizes = new TreeSet<>();
            mRatios.put(ratio, sizes);
        }
        return sizes.add(size);
    }

    public void remove(AspectRatio ratio) {
        mRatios.remove(ratio);
    }

    public Set<AspectRatio> ratios() {
        return mRatios.keySet();
    }

    public SortedSet<Size> sizes(AspectRatio ratio) {
        return mRatios.get(ratio);
    }

    public void clear() {
        mRatios.clear();
    }

    public boolean isEmpty() {
        return mRatios.isEmpty();
    }
}
