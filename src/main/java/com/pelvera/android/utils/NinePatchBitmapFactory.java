package com.pelvera.android.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * Builds a NinePatchDrawable from a ".9.png" app file decoded as a plain bitmap, i.e. with its
 * one-pixel border of markers: black pixels on the top and left edges mark the stretchable
 * columns and rows, on the bottom and right edges the content (padding) area. The border is cut
 * off and turned into the nine-patch chunk. A bitmap without stretch markers is returned as a
 * plain BitmapDrawable of its inner part.
 */
public class NinePatchBitmapFactory {

    private static final int NO_COLOR = 0x00000001;

    private NinePatchBitmapFactory() {
    }

    public static Drawable createNinePatchDrawable(Resources res, Bitmap bitmap) {
        if (bitmap == null || bitmap.getWidth() < 3 || bitmap.getHeight() < 3)
            return bitmap == null ? null : new BitmapDrawable(res, bitmap);

        final int nWidth = bitmap.getWidth();
        final int nHeight = bitmap.getHeight();
        Bitmap content = Bitmap.createBitmap(bitmap, 1, 1, nWidth - 2, nHeight - 2);

        ArrayList<Integer> xDivs = getMarkedRanges(bitmap, true, 0);
        ArrayList<Integer> yDivs = getMarkedRanges(bitmap, false, 0);
        if (xDivs.isEmpty() && yDivs.isEmpty())
            return new BitmapDrawable(res, content);

        // Padding: the content area marked on the bottom row and right column; none marked means
        // no padding.
        ArrayList<Integer> xPadding = getMarkedRanges(bitmap, true, nHeight - 1);
        ArrayList<Integer> yPadding = getMarkedRanges(bitmap, false, nWidth - 1);
        Rect padding = new Rect();
        if (!xPadding.isEmpty()) {
            padding.left = xPadding.get(0);
            padding.right = content.getWidth() - xPadding.get(xPadding.size() - 1);
        }
        if (!yPadding.isEmpty()) {
            padding.top = yPadding.get(0);
            padding.bottom = content.getHeight() - yPadding.get(yPadding.size() - 1);
        }

        int nColors = (xDivs.size() + 1) * (yDivs.size() + 1);
        ByteBuffer chunk = ByteBuffer.allocate(32 + 4 * (xDivs.size() + yDivs.size() + nColors)).order(ByteOrder.nativeOrder());
        chunk.put((byte) 1);
        chunk.put((byte) xDivs.size());
        chunk.put((byte) yDivs.size());
        chunk.put((byte) nColors);
        chunk.putInt(0);
        chunk.putInt(0);
        chunk.putInt(padding.left);
        chunk.putInt(padding.right);
        chunk.putInt(padding.top);
        chunk.putInt(padding.bottom);
        chunk.putInt(0);
        for (int x : xDivs)
            chunk.putInt(x);
        for (int y : yDivs)
            chunk.putInt(y);
        for (int i = 0; i < nColors; i++)
            chunk.putInt(NO_COLOR);

        return new NinePatchDrawable(res, content, chunk.array(), padding, null);
    }

    /**
     * Start and end (exclusive), in inner-bitmap coordinates, of each run of black pixels along
     * the border row (bHorizontal, at y = nFixed) or column (at x = nFixed), corners excluded.
     */
    private static ArrayList<Integer> getMarkedRanges(Bitmap bitmap, boolean bHorizontal, int nFixed) {
        ArrayList<Integer> lstRanges = new ArrayList<>();
        int nLength = (bHorizontal ? bitmap.getWidth() : bitmap.getHeight()) - 1;
        boolean bInRange = false;
        for (int i = 1; i < nLength; i++) {
            int nPixel = bHorizontal ? bitmap.getPixel(i, nFixed) : bitmap.getPixel(nFixed, i);
            boolean bMarked = Color.alpha(nPixel) == 0xFF && (nPixel & 0x00FFFFFF) == 0;
            if (bMarked != bInRange) {
                lstRanges.add(i - 1);
                bInRange = bMarked;
            }
        }
        if (bInRange)
            lstRanges.add(nLength - 1);
        return lstRanges;
    }
}
