/*
 * Builds an AFreeChart pie chart in which each row of the collection named by the contents
 * attribute is one slice. createPieDataset fills the dataset together with two parallel lists of
 * slice names and colors. createPieChart then wraps the dataset in a chart and applies those
 * colors through setDatasetColors, and setValues applies the property's display attributes before
 * the chart is handed to setChart. Entry i of the color list always belongs to entry i of the name
 * list.
 */
package com.pelvera.android.chartfactory;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.text.TextUtils;

import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.properties.PropData;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

import org.afree.chart.AFreeChart;
import org.afree.chart.ChartFactory;
import org.afree.chart.labels.PieSectionLabelGenerator;
import org.afree.chart.plot.PiePlot;
import org.afree.chart.title.TextTitle;
import org.afree.data.general.DefaultPieDataset;
import org.afree.graphics.SolidColor;
import org.afree.graphics.geom.Font;

public class XOnePieChartViewDesign01 extends ChartViews {
	private IXoneObject dataObject = null;
	private String sProp = null;
	private String sContentsName = null;

	private AFreeChart chart = null;
	private DefaultPieDataset dataset = null;
	private PiePlot piePlot = null;
	private TextTitle pieTitle = null;
	private PieSectionLabelGenerator labelGenerator = null;

    /**
     * Parallel lists: each row appends one name and one color in the same step, so index i pairs
     * them.
     */
    private ArrayList<String> lstPortionName = new ArrayList<String>();
    private ArrayList<SolidColor> lstPortionColor = new ArrayList<SolidColor>();

    private Random randomGenerator = new Random();

	public XOnePieChartViewDesign01(final Context ctx) {
		super(ctx);
	}

	public XOnePieChartViewDesign01 createView(final IXoneObject oDataObject,
                                               final PropData propData) throws Exception {
		return createView(oDataObject, propData.getPropName());
	}

	public XOnePieChartViewDesign01 createView(final IXoneObject oDataObject,
                                               final String strProp) throws Exception {
		dataObject = oDataObject;
		sProp = strProp;
		sContentsName = dataObject.FieldPropertyValue(sProp, "contents");

		// The dataset is built first because createPieChart passes it to the factory and colors
		// the slices from the lists this step fills.
		createPieDataset();
		createPieChart();
		setValues();
        setChart(chart);

        return this;
	}

	private void createPieChart() {
		chart = ChartFactory.createPieChart(getContext(), "", dataset, true);
		pieTitle = chart.getTitle();
		piePlot = (PiePlot) chart.getPlot();
		// The default label generator is kept so that setValues can put it back after deciding
		// whether labels are shown.
		labelGenerator = piePlot.getLabelGenerator();

        setDatasetColors();
    }

	private void createPieDataset() throws Exception {
        IXoneObject currentItem;
        final String PORTION_NAME_COLUMN;
        final String PORTION_VALUE_COLUMN;
        final String PORTION_COLOR_COLUMN;

        // The lists are cleared so that a repeated createView does not keep slices from an earlier
        // build.
        lstPortionName.clear();
        lstPortionColor.clear();

		dataset = new DefaultPieDataset();
		IXoneCollection dataContents = dataObject.Contents(sContentsName);

        PORTION_NAME_COLUMN = ChartUtils.GetNodeAttr(dataContents.getProperties().SelectSingleNode("prop", "chart-serie-title", "true"), "name");

        PORTION_VALUE_COLUMN = ChartUtils.GetNodeAttr(dataContents.getProperties().SelectSingleNode("prop", "chart-value", "true"), "name");

        PORTION_COLOR_COLUMN = ChartUtils.GetNodeAttr(dataContents.getProperties().SelectSingleNode("prop", "chart-serie-color", "true"), "name");

        // The name and value columns are required and are checked before macros run or any row is
        // read. The color column is optional.
        if (TextUtils.isEmpty(PORTION_NAME_COLUMN)) {
            throw new IllegalArgumentException("Collection " + sProp + " doesn't have the required property with attribute chart-serie-title=\"true\"");
        }

        if (TextUtils.isEmpty(PORTION_VALUE_COLUMN)) {
            throw new IllegalArgumentException("Collection " + sProp + " doesn't have the required property with attribute chart-value");
        }

        String[] arrMacros = MacroUtils.createMacrosArray(dataObject, sProp);

        if (arrMacros != null)
            MacroUtils.EvaluateMacros(dataObject,
                dataObject.Contents(sContentsName), arrMacros);

		dataContents.StartBrowse();
        currentItem = dataContents.getCurrentItem();

        while (currentItem != null) {
            String key = currentItem.GetRawStringField(PORTION_NAME_COLUMN);

			// A value that cannot be read as a number gives a zero slice, and a repeated name
			// updates the existing slice key in the dataset.
			dataset.setValue(key,
                NumberUtils.SafeToDouble(currentItem.get(PORTION_VALUE_COLUMN), 0.0f));

            lstPortionName.add(key);

            // Any exception while reading or parsing the color gives the slice a random opaque
            // color instead. nextInt(255) gives each channel a value from 0 to 254.
            try {
                lstPortionColor.add(
                    new SolidColor(
                        Color.parseColor(currentItem.GetRawStringField(PORTION_COLOR_COLUMN))
                    )
                );

            } catch (Exception ex) {
                lstPortionColor.add(new SolidColor(Color.argb(255,
                    randomGenerator.nextInt(255),
                    randomGenerator.nextInt(255),
                    randomGenerator.nextInt(255))));
            }

			dataContents.MoveNext();
            currentItem = dataContents.getCurrentItem();
		}

		dataContents.EndBrowse();
	}

    private void setDatasetColors() {
        // Colors are set by slice name, so when a name repeats, the color from its last row wins.
        for (int i = 0; i < lstPortionName.size(); i++)
            piePlot.setSectionPaintType(lstPortionName.get(i),
                lstPortionColor.get(i));
    }

    private void setValues() throws Exception {
        String isLocked = dataObject.FieldPropertyValue(sProp, "locked");

        // As in the line design, a true locked attribute locks both axes; otherwise each axis
        // follows its own attribute.
        if (Boolean.parseBoolean(isLocked)) {
            isDomainAxesLocked = true;
            isRangeAxesLocked = true;

        } else {
            isDomainAxesLocked = Boolean.parseBoolean(
                dataObject.FieldPropertyValue(sProp, "chart-lock-x-axis"));

            isRangeAxesLocked = Boolean.parseBoolean(
                dataObject.FieldPropertyValue(sProp, "chart-lock-y-axis"));
        }

        piePlot.setCircular(true);
        chart.setBorderVisible(false);
        // The title text comes from the title attribute rather than from the property title.
        pieTitle.setText(dataObject.FieldPropertyValue(sProp, "title"));

        if (dataObject.FieldPropertyValue(sProp, "showtitle").compareTo("false") == 0) {
            pieTitle.setVisible(false);
            pieTitle.setHeight(0);
        } else {
            pieTitle.setVisible(true);
            pieTitle.setHeight(50);
        }

        // Only the exact text false removes the labels, by clearing the generator; otherwise the
        // generator saved in createPieChart is restored.
        if (dataObject.FieldPropertyValue(sProp, "showlabels").compareTo("false") == 0)
            piePlot.setLabelGenerator(null);
        else
            piePlot.setLabelGenerator(labelGenerator);

        // View.setAlpha exists from API 11 on, and 1.0, fully opaque, is the fallback when
        // transparency is not a number.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            setAlpha(NumberUtils.SafeToFloat(dataObject.FieldPropertyValue(sProp, "transparency"), 1.0f));

        String bgColor = dataObject.FieldPropertyValue(sProp, "bgcolor");

        if (!TextUtils.isEmpty(bgColor)) {
            SolidColor s = new SolidColor(Color.parseColor(bgColor));
            piePlot.setBackgroundPaintType(s);
            chart.setBackgroundPaintType(s);
        }

        chart.getLegend().visible = (dataObject.FieldPropertyValue(sProp, "showlegend").compareTo("false") != 0);
        piePlot.setNoDataMessage(dataObject.FieldPropertyValue(sProp, "nodatamessage"));

        String strImgPath = dataObject.FieldPropertyValue(sProp, "imgbk");
        File fPath = new File(strImgPath);

        // The background image is loaded only when a file exists at the imgbk path.
        if (fPath.exists()) {
            piePlot.setBackgroundImage(new BitmapDrawable(getContext().getResources(), strImgPath));
        }

        // The title and the slice labels get fixed fonts, and the label gap is set to 0.02.
        pieTitle.setFont(new Font("Helvetica", Typeface.BOLD, 24));
        piePlot.setLabelFont(new Font("SansSerif", Typeface.NORMAL, 12));
        piePlot.setLabelGap(0.02D);
    }
}
