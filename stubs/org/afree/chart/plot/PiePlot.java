/*
 * Stand-in for AFreeChart (not served by any registry): a pie of the sections of a dataset, each
 * slice's angle in the ratio of its value to the total (sections of no positive value have none),
 * clockwise from twelve o'clock, with the sections' labels around it.
 */
package org.afree.chart.plot;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import org.afree.chart.labels.PieSectionLabelGenerator;
import org.afree.data.general.DefaultPieDataset;
import org.afree.graphics.SolidColor;
import org.afree.graphics.geom.Font;
import org.afree.graphics.geom.RectShape;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PiePlot extends Plot {
    private final DefaultPieDataset dataset;
    private final Map<Comparable, SolidColor> mapSectionPaints = new HashMap<Comparable, SolidColor>();
    private PieSectionLabelGenerator labelGenerator = new PieSectionLabelGenerator() {
        @Override
        public String generateSectionLabel(DefaultPieDataset dataset, Comparable key) {
            return String.valueOf(key);
        }
    };
    private Font labelFont = new Font();
    private double nLabelGap = 0.025d;
    private boolean bCircular = true;

    public PiePlot(DefaultPieDataset dataset) {
        this.dataset = dataset;
    }

    public PieSectionLabelGenerator getLabelGenerator() {
        return labelGenerator;
    }

    /** null draws no labels. */
    public void setLabelGenerator(PieSectionLabelGenerator generator) {
        labelGenerator = generator;
    }

    public void setSectionPaintType(Comparable key, SolidColor paint) {
        mapSectionPaints.put(key, paint);
    }

    public void setCircular(boolean bCircular) {
        this.bCircular = bCircular;
    }

    public void setLabelFont(Font font) {
        labelFont = font;
    }

    /** Gap between the pie and its labels, as a part of the plot's width. */
    public void setLabelGap(double nGap) {
        nLabelGap = nGap;
    }

    private int sectionColor(int nIndex) {
        SolidColor paint = mapSectionPaints.get(dataset.getKey(nIndex));
        // Sections without a paint take a fixed list of colours by index; AFreeChart fills them in
        // from the plot's drawing supplier.
        return paint != null ? paint.getColor() : DEFAULT_COLORS[nIndex % DEFAULT_COLORS.length];
    }

    private static double positive(Number value) {
        return value == null ? 0d : Math.max(0d, value.doubleValue());
    }

    @Override
    public void draw(Canvas canvas, RectShape area) {
        drawBackground(canvas, area);
        double nTotal = 0d;
        for (int i = 0; i < dataset.getItemCount(); i++)
            nTotal += positive(dataset.getValue(i));
        if (nTotal <= 0d) {
            drawNoDataMessage(canvas, area);
            return;
        }

        Paint text = labelFont.applyTo(new Paint(Paint.ANTI_ALIAS_FLAG));
        text.setColor(Color.DKGRAY);
        float nGap = (float) (area.getWidth() * nLabelGap);
        float nLabelWidth = 0f;
        if (labelGenerator != null)
            for (int i = 0; i < dataset.getItemCount(); i++)
                nLabelWidth = Math.max(nLabelWidth, text.measureText(labelGenerator.generateSectionLabel(dataset, dataset.getKey(i))));
        float nLabelHeight = labelGenerator == null ? 0f : labelFont.getSize() + nGap;
        float nRadiusX = Math.max(1f, area.getWidth() / 2 - (labelGenerator == null ? 4f : nLabelWidth + nGap + 4f));
        float nRadiusY = Math.max(1f, area.getHeight() / 2 - nLabelHeight - 4f);
        if (bCircular)
            nRadiusX = nRadiusY = Math.min(nRadiusX, nRadiusY);
        float nCenterX = (area.getMinX() + area.getMaxX()) / 2, nCenterY = (area.getMinY() + area.getMaxY()) / 2;
        RectF oval = new RectF(nCenterX - nRadiusX, nCenterY - nRadiusY, nCenterX + nRadiusX, nCenterY + nRadiusY);

        Paint slice = new Paint();
        slice.setStyle(Paint.Style.FILL);
        float nAngle = -90f;
        for (int i = 0; i < dataset.getItemCount(); i++) {
            float nSweep = (float) (360d * positive(dataset.getValue(i)) / nTotal);
            if (nSweep <= 0f)
                continue;
            slice.setColor(sectionColor(i));
            canvas.drawArc(oval, nAngle, nSweep, true, slice);
            if (labelGenerator != null) {
                double nMiddle = Math.toRadians(nAngle + nSweep / 2);
                float x = (float) (nCenterX + (nRadiusX + nGap) * Math.cos(nMiddle));
                float y = (float) (nCenterY + (nRadiusY + nGap) * Math.sin(nMiddle));
                // Labels are plain text set just outside each slice's middle, with no link lines
                // or label boxes, unlike AFreeChart's default layout of labels at the sides joined
                // to the slices by links.
                text.setTextAlign(Math.cos(nMiddle) >= 0 ? Paint.Align.LEFT : Paint.Align.RIGHT);
                canvas.drawText(labelGenerator.generateSectionLabel(dataset, dataset.getKey(i)), x,
                        y + (Math.sin(nMiddle) > 0 ? labelFont.getSize() : 0), text);
            }
            nAngle += nSweep;
        }
    }

    @Override
    public void getLegendItems(List<String> lstLabels, List<Integer> lstColors) {
        for (int i = 0; i < dataset.getItemCount(); i++) {
            lstLabels.add(String.valueOf(dataset.getKey(i)));
            lstColors.add(sectionColor(i));
        }
    }
}
