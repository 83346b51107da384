package xone.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.pelvera.android.utils.ExceptionUtils;
import com.pelvera.android.utils.Utils;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The conversion rules that definition attributes, script arguments and error paths rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UtilsRulesTest {

    /** Attribute flags ("locked", "disableedit", ...): 1/0 and true/false in any case, else the default. */
    @Test
    public void parseBoolValueReadsFlagsAndFallsBackToDefault() {
        assertTrue(StringUtils.ParseBoolValue("1", false));
        assertTrue(StringUtils.ParseBoolValue(" TRUE ", false));
        assertFalse(StringUtils.ParseBoolValue("0", true));
        assertFalse(StringUtils.ParseBoolValue("False", true));
        assertTrue(StringUtils.ParseBoolValue("yes", true));
        assertFalse(StringUtils.ParseBoolValue("", false));
        assertTrue(StringUtils.ParseBoolValue(null, true));
    }

    /** Sizes and indexes: numbers are truncated, text must be a whole number, else the default. */
    @Test
    public void safeToIntTruncatesNumbersAndRejectsDecimalText() {
        assertEquals(42, NumberUtils.SafeToInt("42", -1));
        assertEquals(3, NumberUtils.SafeToInt(3.9d, -1));
        assertEquals(-1, NumberUtils.SafeToInt("3.9", -1));
        assertEquals(-1, NumberUtils.SafeToInt("", -1));
        assertEquals(-1, NumberUtils.SafeToInt(null, -1));
    }

    /** "throw ExceptionUtils.throwUnchecked(e)" rethrows the checked exception itself, unwrapped. */
    @Test
    public void throwUncheckedRethrowsTheOriginalException() {
        IOException original = new IOException("disk");
        try {
            throw ExceptionUtils.throwUnchecked(original);
        } catch (Throwable t) {
            assertSame(original, t);
        }
    }

    /** A screenshot of a view that keeps a drawing cache of its own leaves that cache usable. */
    @Test
    public void aScreenshotLeavesTheViewsOwnDrawingCacheUsable() {
        View view = new View(RuntimeEnvironment.getApplication());
        view.layout(0, 0, 20, 10);
        view.setDrawingCacheEnabled(true);
        assertEquals(20, Utils.takeScreenshotFromView(view).getWidth());
        assertFalse(view.getDrawingCache().isRecycled());
    }
}
