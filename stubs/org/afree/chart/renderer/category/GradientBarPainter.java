/*
 * Stand-in for AFreeChart (not served by any registry): paints a bar in its series' colour,
 * shaded from a lighter tone on one side to the colour on the other, across the bar.
 */
package org.afree.chart.renderer.category;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;

import org.afree.graphics.geom.RectShape;
import org.afree.ui.RectangleEdge;

public class GradientBarPainter implements BarPainter {
    @Override
    public void paintBar(Canvas target, BarRenderer renderer, int nRow, int nColumn, RectShape bar, RectangleEdge base) {
        int nColor = renderer.getSeriesPaintType(nRow).getColor();
        int nLight = Color.argb(Color.alpha(nColor), (Color.red(nColor) + 255) / 2, (Color.green(nColor) + 255) / 2,
                (Color.blue(nColor) + 255) / 2);
        Paint paint = new Paint();
        paint.setShader(base == RectangleEdge.BOTTOM
                ? new LinearGradient(bar.getMinX(), 0, bar.getMaxX(), 0, nLight, nColor, Shader.TileMode.CLAMP)
                : new LinearGradient(0, bar.getMinY(), 0, bar.getMaxY(), nLight, nColor, Shader.TileMode.CLAMP));
        target.drawRect(bar.toRectF(), paint);
    }
}
