package com.pelvera.android.chartfactory;

import static org.junit.Assert.assertEquals;

import android.util.DisplayMetrics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the charts rest on: the date pattern a time series reads its rows' dates with and the
 * size of a chart from its width and height attributes.
 */
@RunWith(RobolectricTestRunner.class)
public class ChartRulesTest {

    @Test
    public void theDatePatternFollowsTheShapeOfTheDate() {
        assertEquals("yyyy-MM-dd", ChartUtils.getCorrectFormatFromStringDate("2026-01-31"));
        assertEquals("yyyy/MM/dd HH:mm", ChartUtils.getCorrectFormatFromStringDate(" 2026/01/31 10:20 "));
        assertEquals("yyyy-MM-dd'T'HH:mm:ss", ChartUtils.getCorrectFormatFromStringDate("2026-01-31T10:20:30"));
        // a time mark without a colon is still a date alone
        assertEquals("yyyy-MM-dd", ChartUtils.getCorrectFormatFromStringDate("2026-01-31 x"));
    }

    @Test
    public void aSizeIsAShareOfTheParentOrScaledFromTheBaseResolution() {
        DisplayMetrics metrics = new DisplayMetrics();
        metrics.density = 2f;
        assertEquals(200, ChartUtils.getDimensionFromString(metrics, "50%", 0, 400, 800, -1));
        // no parent: the parent's share falls back to the height given
        assertEquals(400, ChartUtils.getDimensionFromString(metrics, "50%", 0, -1, 800, -1));
        assertEquals(300, ChartUtils.getDimensionFromString(metrics, "150p", 480, 0, 960, -1));
        assertEquals(300, ChartUtils.getDimensionFromString(metrics, "75dp", 480, 0, 960, -1));
        // without a base resolution a plain number is in dp
        assertEquals(240, ChartUtils.getDimensionFromString(metrics, "120", -1, 0, 960, -1));
        // a base resolution of 0 cannot scale: the default
        assertEquals(-1, ChartUtils.getDimensionFromString(metrics, "120", 0, 0, 960, -1));
        assertEquals(-7, ChartUtils.getDimensionFromString(metrics, "", 480, 0, 960, -7));
    }
}
