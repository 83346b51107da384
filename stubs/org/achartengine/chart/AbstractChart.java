/*
 * Stand-in for AChartEngine (not served by any registry): what the charts share: the background,
 * the title at the top and the legend (a coloured mark and a title per entry) at the bottom.
 */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;

import org.achartengine.renderer.DefaultRenderer;

import java.util.List;

public abstract class AbstractChart {
    protected static final float GAP = 4f;

    /** Draws the chart in the rectangle (x, y, width, height). */
    public abstract void draw(Canvas canvas, int x, int y, int nWidth, int nHeight, Paint paint);

    protected static Paint paint(DefaultRenderer renderer) {
        Paint paint = new Paint();
        paint.setAntiAlias(renderer.isAntialiasing());
        return paint;
    }

    protected void drawBackground(DefaultRenderer renderer, Canvas canvas, RectF area, int nColor) {
        if (nColor == Color.TRANSPARENT)
            return;
        Paint paint = new Paint();
        paint.setColor(nColor);
        canvas.drawRect(area, paint);
    }

    /** The title centred at the top; returns the height it took. */
    protected float drawTitle(DefaultRenderer renderer, Canvas canvas, RectF area) {
        if (TextUtils.isEmpty(renderer.getChartTitle()))
            return 0f;
        Paint paint = paint(renderer);
        paint.setTextSize(renderer.getChartTitleTextSize());
        // a title wider than the chart is written smaller, to fit
        while (paint.getTextSize() > 8f && paint.measureText(renderer.getChartTitle()) > area.width() - 2 * GAP)
            paint.setTextSize(paint.getTextSize() - 1f);
        paint.setColor(Color.DKGRAY);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(renderer.getChartTitle(), area.centerX(), area.top + renderer.getChartTitleTextSize() + GAP, paint);
        return renderer.getChartTitleTextSize() + 2 * GAP;
    }

    /** The legend's entries, one after another in lines, ending at the bottom; returns its height. */
    protected float drawLegend(DefaultRenderer renderer, Canvas canvas, RectF area, List<String> lstTitles, List<Integer> lstColors) {
        if (!renderer.isShowLegend() || lstTitles.isEmpty())
            return 0f;
        Paint paint = paint(renderer);
        float nSize = renderer.getLegendTextSize();
        paint.setTextSize(nSize);
        float nLine = nSize * 1.5f;
        int nLines = 1;
        float x = area.left;
        for (String sTitle : lstTitles) {
            float nEntry = nSize + GAP + paint.measureText(String.valueOf(sTitle)) + 3 * GAP;
            if (x + nEntry > area.right && x > area.left) {
                nLines++;
                x = area.left;
            }
            x += nEntry;
        }
        float nTop = area.bottom - nLines * nLine;
        x = area.left;
        float y = nTop;
        for (int i = 0; i < lstTitles.size(); i++) {
            String sTitle = String.valueOf(lstTitles.get(i));
            float nEntry = nSize + GAP + paint.measureText(sTitle) + 3 * GAP;
            if (x + nEntry > area.right && x > area.left) {
                x = area.left;
                y += nLine;
            }
            paint.setColor(lstColors.get(i));
            canvas.drawRect(x, y + (nLine - nSize) / 2, x + nSize, y + (nLine + nSize) / 2, paint);
            paint.setColor(Color.DKGRAY);
            canvas.drawText(sTitle, x + nSize + GAP, y + (nLine + nSize) / 2 - 2, paint);
            x += nEntry;
        }
        return nLines * nLine;
    }
}
