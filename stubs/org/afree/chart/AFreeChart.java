/*
 * Stand-in for AFreeChart (not served by any registry): a chart, its background, its title at the
 * top, its legend (an entry per series or section) at the bottom and its plot in between, drawn on
 * an android.graphics.Canvas.
 */
package org.afree.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.afree.chart.plot.Plot;
import org.afree.chart.title.TextTitle;
import org.afree.chart.title.Title;
import org.afree.graphics.SolidColor;
import org.afree.graphics.geom.RectShape;

import java.util.ArrayList;
import java.util.List;

public class AFreeChart {
    private static final float LEGEND_TEXT_SIZE = 12f;
    private static final float PADDING = 4f;

    private final TextTitle title;
    private final Plot plot;
    private final Title legend = new Title();
    private SolidColor backgroundPaint = new SolidColor(Color.WHITE);
    /**
     * The border starts visible in this stub, while JFreeChart, which AFreeChart follows, starts a
     * chart with its border hidden.
     */
    private boolean bBorderVisible = true;

    public AFreeChart(String sTitle, Plot plot, boolean bLegend) {
        this.title = new TextTitle(sTitle);
        this.plot = plot;
        legend.visible = bLegend;
    }

    public TextTitle getTitle() {
        return title;
    }

    public Plot getPlot() {
        return plot;
    }

    /**
     * With bLegend false this stub still returns a Title, only hidden; JFreeChart's getLegend
     * returns null for a chart built without a legend.
     */
    public Title getLegend() {
        return legend;
    }

    public void setBackgroundPaintType(SolidColor paint) {
        backgroundPaint = paint;
    }

    public void setBorderVisible(boolean bVisible) {
        bBorderVisible = bVisible;
    }

    public void draw(Canvas canvas, RectShape area) {
        Paint paint = new Paint();
        paint.setColor(backgroundPaint.getColor());
        canvas.drawRect(area.toRectF(), paint);

        float nTop = area.getMinY() + title.draw(canvas, area) + PADDING;
        float nBottom = area.getMaxY() - PADDING;
        if (legend.visible)
            nBottom -= drawLegend(canvas, area.getMinX() + PADDING, area.getWidth() - 2 * PADDING, nBottom);
        plot.draw(canvas, new RectShape(area.getMinX() + PADDING, nTop, area.getWidth() - 2 * PADDING, nBottom - nTop));

        if (bBorderVisible) {
            paint.setColor(Color.GRAY);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(area.getMinX(), area.getMinY(), area.getMaxX() - 1, area.getMaxY() - 1, paint);
        }
    }

    /** Draws the legend's entries in centred lines ending at nBottom; returns the height taken. */
    private float drawLegend(Canvas canvas, float nLeft, float nWidth, float nBottom) {
        List<String> lstLabels = new ArrayList<String>();
        List<Integer> lstColors = new ArrayList<Integer>();
        plot.getLegendItems(lstLabels, lstColors);
        if (lstLabels.isEmpty())
            return 0f;
        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setTextSize(LEGEND_TEXT_SIZE);
        text.setColor(Color.DKGRAY);
        float nLine = LEGEND_TEXT_SIZE * 1.6f;

        // entries split into lines that fit the width
        List<List<Integer>> lstLines = new ArrayList<List<Integer>>();
        List<Float> lstLineWidths = new ArrayList<Float>();
        float nLineWidth = 0f;
        for (int i = 0; i < lstLabels.size(); i++) {
            float nEntry = LEGEND_TEXT_SIZE + PADDING + text.measureText(lstLabels.get(i)) + 3 * PADDING;
            if (lstLines.isEmpty() || nLineWidth + nEntry > nWidth) {
                lstLines.add(new ArrayList<Integer>());
                lstLineWidths.add(0f);
                nLineWidth = 0f;
            }
            lstLines.get(lstLines.size() - 1).add(i);
            nLineWidth += nEntry;
            lstLineWidths.set(lstLines.size() - 1, nLineWidth);
        }

        float nHeight = lstLines.size() * nLine;
        Paint swatch = new Paint();
        for (int l = 0; l < lstLines.size(); l++) {
            float x = nLeft + (nWidth - lstLineWidths.get(l)) / 2;
            float y = nBottom - nHeight + l * nLine;
            for (int i : lstLines.get(l)) {
                swatch.setColor(lstColors.get(i));
                canvas.drawRect(x, y + (nLine - LEGEND_TEXT_SIZE) / 2, x + LEGEND_TEXT_SIZE, y + (nLine + LEGEND_TEXT_SIZE) / 2, swatch);
                x += LEGEND_TEXT_SIZE + PADDING;
                canvas.drawText(lstLabels.get(i), x, y + (nLine + LEGEND_TEXT_SIZE) / 2 - 2, text);
                x += text.measureText(lstLabels.get(i)) + 3 * PADDING;
            }
        }
        return nHeight;
    }
}
