package com.google.android.gms.maps.model;

import android.graphics.DashPathEffect;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for play-services-maps' PatternItem: one stroke of a line's pattern, a dash, a dot or a
 * gap, with its length in pixels.
 */
public class PatternItem {

    final boolean bDrawn;
    final float nLength;

    PatternItem(boolean bDrawn, float nLength) {
        this.bDrawn = bDrawn;
        this.nLength = nLength;
    }

    /** The dash effect of a pattern (a dot as long as the line is wide); null draws a solid line. */
    static DashPathEffect effect(List<PatternItem> pattern, float nWidth) {
        if (pattern == null || pattern.isEmpty())
            return null;
        List<Float> intervals = new ArrayList<>();
        for (PatternItem item : pattern) {
            float nLength = item.bDrawn && item.nLength == 0 ? Math.max(1, nWidth) : item.nLength;
            // intervals alternate drawn and gap, starting with drawn: a stroke like the last one lengthens it
            boolean bOnNext = intervals.size() % 2 == 0;
            if (item.bDrawn != bOnNext && !intervals.isEmpty())
                intervals.set(intervals.size() - 1, intervals.get(intervals.size() - 1) + nLength);
            else {
                if (item.bDrawn != bOnNext)
                    intervals.add(0f);
                intervals.add(nLength);
            }
        }
        if (intervals.size() % 2 == 1)
            intervals.add(0f);
        float[] values = new float[intervals.size()];
        for (int i = 0; i < values.length; i++)
            values[i] = intervals.get(i);
        return new DashPathEffect(values, 0);
    }
}
