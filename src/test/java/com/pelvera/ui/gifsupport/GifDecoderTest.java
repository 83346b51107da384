/*
 * Decodes a two-frame animated GIF held as hex with the project's GifDecoder and checks its frame
 * count, delays, loop count and pixels. The platform's BitmapFactory decode of the same bytes is
 * the reference for the first frame. A second test checks the status codes for input that is not a
 * GIF, a cut-off file and a null stream. Native graphics mode lets BitmapFactory produce real
 * pixels to compare against.
 */
package com.pelvera.ui.gifsupport;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** A splash or image GIF of an app: its frames as the platform's decoder sees the first one. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GifDecoderTest {

    // 4x2, palette red/green/blue/white, looping forever; frame 1 (200 ms) fills the screen, frame 2
    // (300 ms) draws 2x1 at (1,1) with its second pixel transparent.
    private static final String GIF = "47494638396104000200810000ff000000ff000000ffffffff21ff0b4e45545343415045322e"
            + "30030100000021f90404140000002c000000000400020000020544a87162500021f904051e0003002c"
            + "0100010002000100000202c40a003b";

    /**
     * Turns each pair of hex digits into one byte, so the length is halved; an odd trailing digit
     * is dropped by the integer division.
     */
    private static byte[] bytes(String sHex) {
        byte[] data = new byte[sHex.length() / 2];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) Integer.parseInt(sHex.substring(2 * i, 2 * i + 2), 16);
        return data;
    }

    @Test
    public void framesDelaysLoopsAndTransparencyOfAnAnimatedGif() {
        byte[] data = bytes(GIF);
        GifDecoder decoder = new GifDecoder();
        // read must take the whole stream with STATUS_OK before frames or delays are asked for.
        assertEquals(GifDecoder.STATUS_OK, decoder.read(new ByteArrayInputStream(data)));
        assertEquals(2, decoder.getFrameCount());
        assertEquals(200, decoder.getDelay(0));
        assertEquals(300, decoder.getDelay(1));
        // A loop count of 0 is how the decoder reports an animation that repeats forever.
        assertEquals(0, decoder.getLoopCount());

        Bitmap platform = BitmapFactory.decodeByteArray(data, 0, data.length);
        Bitmap first = decoder.getFrame(0);
        // Every one of the 8 pixels of the 4x2 canvas must match the platform decode, including
        // any transparent ones.
        for (int y = 0; y < 2; y++)
            for (int x = 0; x < 4; x++)
                assertEquals("pixel " + x + "," + y, platform.getPixel(x, y), first.getPixel(x, y));

        Bitmap second = decoder.getFrame(1);
        assertEquals(Color.RED, second.getPixel(1, 1));
        // (2,1) is the transparent pixel of the second frame's 2x1 area, so it keeps what frame 1
        // drew there; (0,0) lies outside that area and keeps frame 1's pixel as well.
        assertEquals(first.getPixel(2, 1), second.getPixel(2, 1));
        assertEquals(first.getPixel(0, 0), second.getPixel(0, 0));
    }

    @Test
    public void dataThatIsNotAGifIsAFormatError() {
        GifDecoder decoder = new GifDecoder();
        assertEquals(GifDecoder.STATUS_FORMAT_ERROR, decoder.read(new ByteArrayInputStream("not a gif".getBytes())));
        // The first 120 hex digits make 60 bytes, a file cut off before its end, which gives a
        // format error rather than an open error.
        assertEquals(GifDecoder.STATUS_FORMAT_ERROR, new GifDecoder().read(new ByteArrayInputStream(bytes(GIF.substring(0, 120)))));
        // Only a null stream gives the open error.
        assertEquals(GifDecoder.STATUS_OPEN_ERROR, new GifDecoder().read(null));
    }
}
