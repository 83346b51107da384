/*
 * Builds an AChartEngine pie chart view, with one slice per row of the collection named by the
 * contents attribute, and listens to touches on it. createView sets up a gesture detector, applies
 * the property's display attributes to the renderer and fills the series and per-slice renderers
 * from the rows. It then builds or repaints the GraphicalView and registers this object as the
 * view's touch listener. The series and renderer are only appended to, so slice i is drawn with
 * the i-th series renderer added.
 */
package com.pelvera.android.chartfactory;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.properties.PropData;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;

import java.util.Random;

public class XOnePieChartViewDesign02 implements View.OnTouchListener {
    private IXoneObject dataObject;
    private String sProp;
    private String sContentsName;

    private GraphicalView vChart;
    /**
     * Created once per instance and only appended to by setPieChartDataset, so each call of
     * createView adds its rows to any already present.
     */
    private CategorySeries categorySeries = new CategorySeries("");
    private DefaultRenderer renderer = new DefaultRenderer();
    private GestureDetector touchEventsDetector = null;
    private Random randomGenerator = new Random();

    public GraphicalView createView(final Context context,
                                    final IXoneObject oDataObject,
                                    final PropData oPropData)
        throws Exception {
        return createView(context, oDataObject, oPropData.getPropName());
    }

    public GraphicalView createView(final Context context,
                                    final IXoneObject oDataObject,
                                    final String sProp) throws Exception {
        // The detector has to exist before createPieChart registers onTouch, which forwards every
        // event to it.
        touchEventsDetector = new GestureDetector(context, new XOneChartGestureListener());

        dataObject = oDataObject;
        this.sProp = sProp;
        sContentsName = dataObject.FieldPropertyValue(sProp, "contents");

        // Renderer settings are applied before the rows are added, and the view is built last from
        // both.
        setPieChartProperties();
        setPieChartDataset();

        return createPieChart(context);
    }

    private void setPieChartDataset() throws Exception {
        IXoneCollection dataContents = dataObject.Contents(sContentsName);

        String serieColumnName = ChartUtils.GetNodeAttr(dataContents.getProperties().SelectSingleNode("prop", "chart-serie-title", "true"), "name");
        String valueColumnName = ChartUtils.GetNodeAttr(dataContents.getProperties().SelectSingleNode("prop", "chart-value", "true"), "name");

        String serieColorColumnName = ChartUtils.GetNodeAttr(dataContents.getProperties().SelectSingleNode("prop", "chart-serie-color", "true"), "name");

        String[] arrMacros = MacroUtils.createMacrosArray(dataObject, sProp);

        // Here the macros are evaluated before the required columns are checked.
        if (arrMacros != null)
            MacroUtils.EvaluateMacros(dataObject,
                dataObject.Contents(sContentsName), arrMacros);

        if (TextUtils.isEmpty(serieColumnName)) {
            throw new IllegalArgumentException("Collection " + sProp + " doesn't have the required property with attribute chart-serie-title=\"true\"");
        }

        if (TextUtils.isEmpty(valueColumnName)) {
            throw new IllegalArgumentException("Collection " + sProp + " doesn't have the required property with attribute chart-value");
        }

        dataContents.StartBrowse();
        try {
        // The do-while runs only when the browse starts on a row. MoveNext then advances it until
        // getCurrentItem returns null.
        if (dataContents.getCurrentItem() != null) {
            int color;

            do {
                IXoneObject currentItem = dataContents.getCurrentItem();
                String serie = currentItem.GetRawStringField(serieColumnName);
                double value = NumberUtils.SafeToDouble(currentItem.get(valueColumnName), 0.0f);
                // Each row gets its own SimpleSeriesRenderer. AChartEngine colors slice i with the
                // renderer at index i, so adding the slice and its renderer together keeps the two
                // aligned.
                SimpleSeriesRenderer r = new SimpleSeriesRenderer();

                // If the color text is missing or cannot be parsed, the slice gets a random opaque
                // color, as in the first pie design.
                try {
                    color = Color.parseColor(currentItem.GetRawStringField(serieColorColumnName));
                } catch (Exception ex) {
                    color = Color.argb(255,
                        randomGenerator.nextInt(255),
                        randomGenerator.nextInt(255),
                        randomGenerator.nextInt(255));
                }
                r.setColor(color);

                categorySeries.add(serie, value);
                renderer.addSeriesRenderer(r);
                dataContents.MoveNext();

            } while (dataContents.getCurrentItem() != null);
        }
        } finally {
            // EndBrowse runs in the finally block, so the browse is closed even when a row throws.
            dataContents.EndBrowse();
        }
    }

	private void setPieChartProperties() throws Exception {
		// AChartEngine reads the margins as top, left, bottom and right, here 20, 30, 15 and 0.
		renderer.setMargins(new int[] { 20, 30, 15, 0 });
		renderer.setAntialiasing(true);

		// The presence test and the size itself both use the property's fontsize attribute.
		// Integer.parseInt throws on text that is not an integer.
		if (!TextUtils.isEmpty(dataObject.FieldPropertyValue(sProp, "fontsize")))
			renderer.setLabelsTextSize(Integer.parseInt(dataObject.FieldPropertyValue(sProp, "fontsize")));
		else
			renderer.setLabelsTextSize(20.0f);

		renderer.setChartTitle(dataObject.FieldPropertyValue(sProp, "title"));

		// The title uses fontsize only when the field and the attribute exist. Otherwise it is 40.
		if (dataObject.FieldExists("chart-serie-title")
            && !TextUtils.isEmpty(dataObject.FieldPropertyValue(sProp, "fontsize")))
			renderer.setChartTitleTextSize(Integer.parseInt(dataObject.FieldPropertyValue(sProp, "fontsize")));
		else
			renderer.setChartTitleTextSize(40.0f);

		// The legend text size comes from fontsize-legend, or is 20 when that attribute is empty.
		if (!TextUtils.isEmpty(dataObject.FieldPropertyValue(sProp, "fontsize-legend")))
			renderer.setLegendTextSize(Integer.parseInt(dataObject.FieldPropertyValue(sProp, "fontsize-legend")));
		else
			renderer.setLegendTextSize(20.0f);

		// The start angle is read as a float, with 0 as the fallback when the text is not a
		// number.
		renderer.setStartAngle(NumberUtils.SafeToFloat(dataObject.FieldPropertyValue(sProp, "startangle"), 0.0f));

		// Each of showlabels, showlegend, clickable and showzoombuttons turns its feature off only
		// for the exact text false. Clicking and panning switch together, and so do the zoom
		// buttons and zooming.
		if (dataObject.FieldPropertyValue(sProp, "showlabels").compareTo("false") == 0)
			renderer.setShowLabels(false);
		else
			renderer.setShowLabels(true);

		if (dataObject.FieldPropertyValue(sProp, "showlegend").compareTo("false") == 0)
			renderer.setShowLegend(false);
		else
			renderer.setShowLegend(true);

		// Background application is switched on for every chart, so a background is drawn even
		// when bgcolor is empty and no color is set here.
		renderer.setApplyBackgroundColor(true);

		String strbgColor = dataObject.FieldPropertyValue(sProp, "bgcolor");

		if (!TextUtils.isEmpty(strbgColor))
			renderer.setBackgroundColor(Color.parseColor(strbgColor));

		if (dataObject.FieldPropertyValue(sProp, "clickable").compareTo("false") == 0) {
			renderer.setClickEnabled(false);
			renderer.setPanEnabled(false);
		} else {
			renderer.setClickEnabled(true);
			renderer.setPanEnabled(true);
		}

		if (dataObject.FieldPropertyValue(sProp, "showzoombuttons").compareTo("false") == 0) {
			renderer.setZoomButtonsVisible(false);
			renderer.setZoomEnabled(false);
		} else {
			renderer.setZoomButtonsVisible(true);
			renderer.setZoomEnabled(true);
		}
	}

	private GraphicalView createPieChart(Context context) {
		// The first call creates the view. A later call on the same instance repaints the existing
		// view, which shows the appended series and renderers.
		if (vChart == null) {
            vChart = ChartFactory.getPieChartView(context, categorySeries, renderer);
		} else
            vChart.repaint();

        vChart.setOnTouchListener(this);
		return vChart;
	}

    /**
     * The event goes to the gesture detector and false is returned, so the view's own touch
     * handling still runs.
     */
    @Override public boolean onTouch(View view, MotionEvent motionEvent) {
        touchEventsDetector.onTouchEvent(motionEvent);

        return false;
    }

    /**
     * Callbacks for the gesture detector; onTouch ignores what they return.
     */
    private class XOneChartGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override public boolean onDown(MotionEvent motionEvent) {
            return false;
        }

        @Override public void onLongPress(MotionEvent motionEvent) {
        }

        @Override public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent2, float v, float v2) {
            return false;
        }

        @Override public void onShowPress(MotionEvent motionEvent) {
        }

        @Override public boolean onSingleTapUp(MotionEvent motionEvent) {
            return false;
        }

        @Override public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent2, float v, float v2) {
            return false;
        }

        @Override public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
            return super.onSingleTapConfirmed(motionEvent);
        }

        @Override public boolean onDoubleTap(MotionEvent motionEvent) {
            return super.onDoubleTap(motionEvent);
        }
    }
}
