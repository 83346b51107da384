/*
 * Stand-in for AFreeChart (not served by any registry): bars with depth, a top and a side face in
 * darker tones of the series' fill colour behind the painted front.
 */
package org.afree.chart.renderer.category;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import org.afree.graphics.SolidColor;
import org.afree.graphics.geom.RectShape;
import org.afree.ui.RectangleEdge;

import java.util.HashMap;
import java.util.Map;

public class BarRenderer3D extends BarRenderer {
    /**
     * The depth is fixed at these offsets, whereas AFreeChart's BarRenderer3D takes its x and y
     * offsets in a constructor.
     */
    private static final float DEPTH_X = 10f;
    private static final float DEPTH_Y = 6f;

    private final Map<Integer, SolidColor> mapFillPaints = new HashMap<Integer, SolidColor>();

    public void setSeriesFillPaintType(int nSeries, SolidColor paint) {
        mapFillPaints.put(nSeries, paint);
    }

    private static int shade(int nColor, float nFactor) {
        return Color.argb(Color.alpha(nColor), (int) (Color.red(nColor) * nFactor), (int) (Color.green(nColor) * nFactor),
                (int) (Color.blue(nColor) * nFactor));
    }

    @Override
    protected void drawBar(Canvas canvas, int nRow, int nColumn, RectShape bar, RectangleEdge base) {
        SolidColor fill = mapFillPaints.get(nRow);
        int nColor = (fill != null ? fill : getSeriesPaintType(nRow)).getColor();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Path top = new Path();
        top.moveTo(bar.getMinX(), bar.getMinY());
        top.lineTo(bar.getMinX() + DEPTH_X, bar.getMinY() - DEPTH_Y);
        top.lineTo(bar.getMaxX() + DEPTH_X, bar.getMinY() - DEPTH_Y);
        top.lineTo(bar.getMaxX(), bar.getMinY());
        top.close();
        paint.setColor(shade(nColor, 0.8f));
        canvas.drawPath(top, paint);

        Path side = new Path();
        side.moveTo(bar.getMaxX(), bar.getMinY());
        side.lineTo(bar.getMaxX() + DEPTH_X, bar.getMinY() - DEPTH_Y);
        side.lineTo(bar.getMaxX() + DEPTH_X, bar.getMaxY() - DEPTH_Y);
        side.lineTo(bar.getMaxX(), bar.getMaxY());
        side.close();
        paint.setColor(shade(nColor, 0.6f));
        canvas.drawPath(side, paint);

        super.drawBar(canvas, nRow, nColumn, bar, base);
    }
}
