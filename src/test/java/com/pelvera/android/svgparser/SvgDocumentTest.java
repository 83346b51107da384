/*
 * An SVG document is parsed from a stream and rendered to a Picture; the Picture is then drawn
 * into a bitmap so single pixels can be checked, and input that is not SVG must throw.
 */
package com.pelvera.android.svgparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** An app's SVG picture drawn at its size: viewBox scaling, shapes, colours, arcs. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SvgDocumentTest {

    private static SvgDocument doc(String sSvg) {
        return SvgDocument.getFromInputStream(new ByteArrayInputStream(sSvg.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void shapesAreDrawnScaledFromTheViewBox() {
        // Width 20 and viewBox width 10 give a scale of 2 on each axis; the 5x5 rect fills pixels
        // 0 to 10, and the circle made of two arcs, centred at 7.5,2.5 with radius 2, becomes
        // centre 15,5 with radius 4.
        Picture picture = doc("<svg xmlns='http://www.w3.org/2000/svg' width='20' height='10' viewBox='0 0 10 5'>"
                + "<rect width='5' height='5' fill='#f00'/>"
                + "<g transform='translate(7.5 2.5)'><path d='M-2 0 A2 2 0 1 1 2 0 A2 2 0 1 1 -2 0 Z' style='fill:rgb(0,0,255)'/></g>"
                + "<text x='0' y='5'>skipped</text></svg>").renderToPicture();
        assertEquals(20, picture.getWidth());
        assertEquals(10, picture.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawPicture(picture);
        assertEquals(Color.RED, bitmap.getPixel(4, 5));
        assertEquals(Color.BLUE, bitmap.getPixel(15, 5));
        // At x 12 the point is 3 pixels from the centre, inside radius 4, so the arc shape is
        // filled and not only its chord.
        assertEquals(Color.BLUE, bitmap.getPixel(12, 5));
        assertEquals(0, Color.alpha(bitmap.getPixel(19, 0)));
        // The corners of the circle's box lie outside it and must stay transparent.
        assertEquals(0, Color.alpha(bitmap.getPixel(11, 0)));
    }

    @Test
    public void dataThatIsNotSvgIsRefused() {
        // A root that is not svg, text that is not XML, and path data starting with L without an M
        // must each throw IllegalArgumentException; fail throws an AssertionError, which the catch
        // does not take.
        for (String sData : new String[] { "<html/>", "not xml", "<svg><path d='L 1 2'/></svg>" }) {
            try {
                doc(sData);
                fail(sData);
            } catch (IllegalArgumentException e) {
                // expected
            }
        }
    }
}
