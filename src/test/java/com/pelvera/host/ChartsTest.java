/*
 * Drives the shipped app through a program host: log in, open Informes, tap a report, and find
 * each chart prop's view on the edit screen that opens. Each chart is drawn into an ARGB bitmap at
 * its laid-out size. The pixels of known colours are then counted or measured: bar heights per run
 * of columns, pie slices sampled around a circle, and the vertical span and highest point of the
 * time-series line. Some tests change the app's database or definition through the Runnable handed
 * to report before the report opens. Others change a row and refresh, checking that the charts
 * follow the rows.
 */
package com.pelvera.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.pelvera.android.chartfactory.XOneBarsChartViewDesign01;
import com.pelvera.android.chartfactory.XOneLineChartViewDesign01;
import com.pelvera.android.chartfactory.XOnePieChartViewDesign01;
import com.pelvera.android.chartfactory.XOnePointsChartViewDesign02;
import com.pelvera.android.chartfactory.XOneTimeSeriesChartViewDesign01;
import com.pelvera.android.chartfactory.XOneXYLineChartViewDesign01;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.activities.EditViewHyper;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntPredicate;

import org.achartengine.GraphicalView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The chart props of the shipped app's reports (Informes), opened from the main menu: each view
 * mode shows its chart of the report's sales rows, drawn here into a bitmap and measured.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowListingAssetManager.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChartsTest {

    /** Colours the shipped app gives: the Importe series of the bars, the products' slices. */
    private static final int IMPORTE = 0xFF1976D2;
    /**
     * Slice colours in product order; the ratio tests expect these products' values to stand at
     * 100, 300 and 200.
     */
    private static final int[] SLICES = { 0xFFD32F2F, 0xFF1976D2, 0xFF388E3C };
    /** The first default colour of a series given none (the time series line). */
    private static final int FIRST_DEFAULT = 0xFFE53935;

    private static ProgramHost report(String sName) {
        // Opens the report with no change made.
        return report(sName, () -> { });
    }

    /** The report opened once the logged-in app has had this change made to its data or definition. */
    private static ProgramHost report(String sName, Runnable change) {
        ProgramHost host = new ProgramHost();
        host.start(null);
        host.logIn();
        // The change runs after log-in, once the app's data and definition are loaded, but before
        // the report opens, so the charts are built from the changed state.
        change.run();
        host.tap("Informes");
        host.tap(sName);
        // The report must land on an edit screen with no dialog over it; describe supplies the
        // screen's text as the failure message.
        assertTrue(host.describe(), host.top() instanceof EditViewHyper);
        assertNull(host.describe(), host.topDialog());
        return host;
    }

    /** The chart view of a prop: the child of the wrapper XOneChartFactory tags "##ITEM##" + prop. */
    private static View chart(ProgramHost host, String sProp) {
        ViewGroup vWrapper = host.top().getWindow().getDecorView().findViewWithTag("##ITEM##" + sProp);
        assertNotNull(sProp, vWrapper);
        // The tagged wrapper must hold exactly one child, the chart itself.
        assertEquals(sProp, 1, vWrapper.getChildCount());
        return vWrapper.getChildAt(0);
    }

    /** The chart as the screen laid it out, drawn into a bitmap. */
    private static Bitmap draw(View view) {
        // A view with no layout has width or height zero, and createBitmap would throw on it, so
        // this fails first with a clearer message.
        assertTrue(view + " has no room on the screen", view.getWidth() > 0 && view.getHeight() > 0);
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Counts exact matches only, so anti-aliased edge pixels in blended shades are left out.
     */
    private static int count(Bitmap bitmap, int nColor) {
        int n = 0;
        for (int x = 0; x < bitmap.getWidth(); x++)
            for (int y = 0; y < bitmap.getHeight(); y++)
                if (bitmap.getPixel(x, y) == nColor)
                    n++;
        return n;
    }

    /** Heights in pixels of the runs of columns holding this colour, left to right. */
    private static List<Integer> barHeights(Bitmap bitmap, int nColor) {
        return barHeights(bitmap, nPixel -> nPixel == nColor);
    }

    /**
     * Scans columns left to right; each run of adjacent columns holding a matching pixel is one
     * bar, whose height is the largest count in any column of the run. For example, column counts
     * 0, 12, 15, 15, 0, 40 give bars [15, 40], the last closed after the loop because it touches
     * the right edge.
     */
    private static List<Integer> barHeights(Bitmap bitmap, IntPredicate colour) {
        List<Integer> heights = new ArrayList<>();
        int nCurrent = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            int n = 0;
            for (int y = 0; y < bitmap.getHeight(); y++)
                if (colour.test(bitmap.getPixel(x, y)))
                    n++;
            if (n > 0) {
                nCurrent = Math.max(nCurrent, n);
            } else if (nCurrent > 0) {
                heights.add(nCurrent);
                nCurrent = 0;
            }
        }
        if (nCurrent > 0)
            heights.add(nCurrent);
        return heights;
    }

    /**
     * Compares each value's ratio to the first one rather than absolute sizes, which depend on the
     * screen; each ratio may be off by 4% of its expected value. For example, measured 50, 149,
     * 101 against 100, 300, 200 gives 2.98 and 2.02 against 3 and 2, within 0.12 and 0.08.
     */
    private static void assertInRatio(List<? extends Number> measured, double... expected) {
        assertEquals(measured.toString(), expected.length, measured.size());
        for (int i = 1; i < expected.length; i++)
            assertEquals(measured.toString(), expected[i] / expected[0],
                    measured.get(i).doubleValue() / measured.get(0).doubleValue(), 0.04 * expected[i] / expected[0]);
    }

    private static void setImporte(String sProducto, double nImporte) {
        execute("UPDATE gen_ventas SET IMPORTE = ? WHERE PRODUCTO = ?", nImporte, sProducto);
    }

    private static void execute(String sSql, Object... args) {
        // The app's database under its data directory; each call opens it read-write and
        // try-with-resources closes it after the one statement.
        File database = new File(ProgramHost.app().getFilesDir().getParentFile(), "app_demo/bd/gestion.db");
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(database.getPath(), null, SQLiteDatabase.OPEN_READWRITE)) {
            db.execSQL(sSql, args);
        }
    }

    @Test
    public void eachViewModeOpensItsChartView() {
        ProgramHost host = report("Ventas 2026");
        Map<String, Class<?>> views = new LinkedHashMap<>();
        views.put("BARRAS", XOneBarsChartViewDesign01.class);
        views.put("BARRAS3D", XOneBarsChartViewDesign01.class);
        views.put("BARRASDESL", XOneBarsChartViewDesign01.class);
        views.put("TARTA", XOnePieChartViewDesign01.class);
        views.put("BARRAS2", GraphicalView.class);
        views.put("TARTA2", GraphicalView.class);
        views.put("TIEMPO", XOneTimeSeriesChartViewDesign01.class);
        views.put("XY", XOneXYLineChartViewDesign01.class);
        views.put("LINEAS", XOneLineChartViewDesign01.class);
        views.put("PUNTOS", XOnePointsChartViewDesign02.class);
        for (Map.Entry<String, Class<?>> entry : views.entrySet()) {
            View view = chart(host, entry.getKey());
            assertEquals(entry.getKey(), entry.getValue(), view.getClass());
            // the chart draws the rows: the Importe bars, the products' slices, the lines' colours
            Bitmap bitmap = draw(view);
            // Any one chart shows one of these colours, the bars Importe, the pies the first
            // slice, the lines the first default, so their sum covers every mode; more than 20
            // pixels rules out a stray match.
            int nColored = count(bitmap, IMPORTE) + count(bitmap, SLICES[0]) + count(bitmap, FIRST_DEFAULT);
            assertTrue(entry.getKey() + " drew nothing of its rows", nColored > 20);
        }
    }

    @Test
    public void theBarsFollowTheRowsValuesAndARefreshShowsAChangedRow() {
        ProgramHost host = report("Ventas 2026");
        // The first bar, 100, is Tornillos: setting it to 400 changes only the first value.
        assertInRatio(barHeights(draw(chart(host, "BARRAS")), IMPORTE), 100, 300, 200);

        setImporte("Tornillos", 400);
        ((EditViewHyper) host.top()).Refresh(true, null);
        host.settle();
        assertInRatio(barHeights(draw(chart(host, "BARRAS")), IMPORTE), 400, 300, 200);
    }

    @Test
    public void theSlidingBarsShowOnlyTheirWindowOfProducts() {
        ProgramHost host = report("Ventas 2026");
        // chart-max-visible-columns="2": the window from the second product (300, then 200); its
        // bars are shaded blue, the legend's square is short
        List<Integer> bars = barHeights(draw(chart(host, "BARRASDESL")), nPixel -> Color.blue(nPixel) - Color.red(nPixel) > 60);
        // Runs under 20 pixels high, such as the legend's square, are dropped, leaving only the
        // bars.
        bars.removeIf(nHeight -> nHeight < 20);
        assertEquals(bars.toString(), 2, bars.size());
        // The taller bar first means the window starts at the second product, 300 before 200.
        assertTrue(bars.toString(), bars.get(0) > bars.get(1));
    }

    @Test
    public void thePieSlicesAreInTheRatioOfTheValues() {
        ProgramHost host = report("Ventas 2026");
        Bitmap bitmap = draw(chart(host, "TARTA"));
        // The bounding box of all slice-coloured pixels locates the pie.
        int nMinX = Integer.MAX_VALUE, nMaxX = -1, nMinY = Integer.MAX_VALUE, nMaxY = -1;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                int nPixel = bitmap.getPixel(x, y);
                if (nPixel == SLICES[0] || nPixel == SLICES[1] || nPixel == SLICES[2]) {
                    nMinX = Math.min(nMinX, x);
                    nMaxX = Math.max(nMaxX, x);
                    nMinY = Math.min(nMinY, y);
                    nMaxY = Math.max(nMaxY, y);
                }
            }
        }
        assertTrue("no slice drawn", nMaxX > nMinX + 20);
        double nCenterX = (nMinX + nMaxX) / 2.0, nCenterY = (nMinY + nMaxY) / 2.0;
        // The centre is the middle of that box, and a radius of 0.3 of its smaller side keeps the
        // sample circle well inside the pie.
        double nRadius = Math.min(nMaxX - nMinX, nMaxY - nMinY) * 0.3;
        List<Integer> angles = new ArrayList<>();
        for (int nSlice : SLICES) {
            int n = 0;
            // 3600 samples at tenth-of-a-degree steps; the count landing on each colour grows with
            // that slice's angle, so the counts should stand at 100:300:200.
            for (int a = 0; a < 3600; a++) {
                double nAngle = Math.toRadians(a / 10.0);
                int x = (int) Math.round(nCenterX + nRadius * Math.cos(nAngle));
                int y = (int) Math.round(nCenterY + nRadius * Math.sin(nAngle));
                if (bitmap.getPixel(x, y) == nSlice)
                    n++;
            }
            angles.add(n);
        }
        assertInRatio(angles, 100, 300, 200);
    }

    @Test
    public void aSliceWithoutAColourStillLetsTheSecondPieShowItsSlices() {
        // Tornillos, the first product, gets an empty colour; the second and third slices must
        // still draw in their own colours.
        ProgramHost host = report("Ventas 2026", () -> execute("UPDATE gen_ventas SET COLOR = '' WHERE PRODUCTO = ?", "Tornillos"));
        Bitmap bitmap = draw(chart(host, "TARTA2"));
        assertTrue(count(bitmap, SLICES[1]) > 20 && count(bitmap, SLICES[2]) > 20);
    }

    @Test
    public void aTimeSeriesOfColumnsTakesEachPeriodsValueFromItsColumn() {
        // the series over the products' rows, whose Unidades and Importe are its columns
        ProgramHost host = report("Ventas 2026", () -> {
            execute("UPDATE gen_ventas SET UNIDADES = ? WHERE PRODUCTO = ?", 50, "Arandelas");
            try {
                // Points the TIEMPO prop's contents at VentasProducto in the loaded definition, so
                // the series runs over the products' rows.
                com.pelvera.android.framework.xoneApp.getAppData().GetCollection("Informes").GetNode("prop", "name", "TIEMPO")
                        .setAttrValue("contents", "VentasProducto");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        Bitmap bitmap = draw(chart(host, "TIEMPO"));
        // each product's line runs from its units (January) to its amount (February): none is flat
        int nMinY = Integer.MAX_VALUE, nMaxY = -1;
        // The spread between the highest and lowest pixel of the line's colour is its rise; over
        // 20 pixels means the line is not flat.
        for (int x = 0; x < bitmap.getWidth(); x++)
            for (int y = 0; y < bitmap.getHeight(); y++)
                if (bitmap.getPixel(x, y) == FIRST_DEFAULT) {
                    nMinY = Math.min(nMinY, y);
                    nMaxY = Math.max(nMaxY, y);
                }
        assertTrue("rise " + (nMaxY - nMinY), nMaxY - nMinY > 20);
    }

    @Test
    public void theTimeSeriesPointsStandAtTheirDates() {
        ProgramHost host = report("Ventas 2026");
        Bitmap bitmap = draw(chart(host, "TIEMPO"));
        // rows: 100 on 1 January, 300 on 11 January, 200 on 31 January
        int nMinX = Integer.MAX_VALUE, nMaxX = -1, nTopY = Integer.MAX_VALUE;
        double nTopX = 0;
        // Rows are scanned top down, so the first row holding the line colour holds its highest
        // point, whose x is the middle of that row's matching pixels.
        for (int y = 0; y < bitmap.getHeight(); y++) {
            List<Integer> row = new ArrayList<>();
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (bitmap.getPixel(x, y) == FIRST_DEFAULT) {
                    row.add(x);
                    nMinX = Math.min(nMinX, x);
                    nMaxX = Math.max(nMaxX, x);
                }
            }
            if (!row.isEmpty() && y < nTopY) {
                nTopY = y;
                nTopX = (row.get(0) + row.get(row.size() - 1)) / 2.0;
            }
        }
        assertTrue("no line drawn", nMaxX > nMinX + 20);
        // the highest point, 11 January, is a third of the way from the first date to the last
        assertEquals(10.0 / 30.0, (nTopX - nMinX) / (double) (nMaxX - nMinX), 0.03);
    }

    @Test
    public void anEmptyContentsCollectionShowsEmptyCharts() {
        // Sin ventas has no rows: none of the ten charts may draw a tracked colour, yet each must
        // still be laid out, since draw asserts a nonzero size.
        ProgramHost host = report("Sin ventas");
        for (String sProp : new String[] { "BARRAS", "BARRAS3D", "BARRASDESL", "TARTA", "BARRAS2", "TARTA2", "TIEMPO", "XY",
                "LINEAS", "PUNTOS" }) {
            Bitmap bitmap = draw(chart(host, sProp));
            assertEquals(sProp, 0, count(bitmap, IMPORTE) + count(bitmap, SLICES[0]) + count(bitmap, FIRST_DEFAULT));
        }
    }
}
