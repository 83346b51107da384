/*
 * A chart view that builds a plain, 3D or sliding bar chart from the rows of a contents collection
 * linked to one property of an item. createView has to run first. It fixes the mode, reads the
 * rows into a dataset, builds the chart and caches its title, plot, renderer and axes in fields.
 * It then applies the property settings to those cached parts, applies the colours gathered while
 * reading, and hands the chart to the base class. Each step reads fields set by an earlier one, so
 * the order inside createView matters. refreshView does nothing.
 */
package com.pelvera.android.chartfactory;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IRefreshable;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXmlNodeList;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneCSSBaseObject;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.properties.PropData;

import java.io.File;
import java.text.NumberFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Random;

import org.afree.chart.AFreeChart;
import org.afree.chart.ChartFactory;
import org.afree.chart.axis.CategoryAxis;
import org.afree.chart.axis.ValueAxis;
import org.afree.chart.labels.StandardCategoryItemLabelGenerator;
import org.afree.chart.plot.CategoryPlot;
import org.afree.chart.plot.PlotOrientation;
import org.afree.chart.renderer.category.BarRenderer;
import org.afree.chart.renderer.category.BarRenderer3D;
import org.afree.chart.renderer.category.CategoryItemRenderer;
import org.afree.chart.title.TextTitle;
import org.afree.data.category.CategoryDataset;
import org.afree.data.category.DefaultCategoryDataset;
import org.afree.data.category.SlidingCategoryDataset;
import org.afree.data.general.DatasetChangeEvent;
import org.afree.data.general.DatasetChangeListener;
import org.afree.graphics.SolidColor;
import org.afree.graphics.geom.Font;

public class XOneBarsChartViewDesign01 extends ChartViews implements IRefreshable {
    /**
     * Colour per chart-category node position, filled by setColors while rows are read and applied
     * as series paint by setDatasetColors.
     */
    private Hashtable<Integer, SolidColor> categoryColorTable;
    private DefaultCategoryDataset defaultCategoryDataset;
    private SlidingCategoryDataset slidingCategoryDataset;
    private TextTitle barsTitle;
    private CategoryPlot categoryPlot;
    private CategoryItemRenderer categoryItemRenderer;
    private CategoryAxis categoryAxis;
    private ValueAxis valueAxis;
    private IXoneObject objItem;
    private String sProp;
    private String sContentsName;
    private boolean bIsSlidingBarChart;
    private boolean bIs3DBarChart;
    private int nMaxVisibleColumns;
    private AFreeChart chart;

    public XOneBarsChartViewDesign01(Context context) {
        super(context);
    }

    public XOneBarsChartViewDesign01 createView(
        IEditBaseContent activity,
        IXoneObject item, PropData prop, String sType) throws Exception {
        return createView(activity, item, prop.getPropName(), sType);
    }

    public XOneBarsChartViewDesign01 createView(
        IEditBaseContent activity,
        IXoneObject item, String sProp, String sType) throws Exception {
        // Matching is case-insensitive through US-locale lowercasing; only "barchart",
        // "slidingbarchart" and "3dbarchart" are accepted, and anything else throws.
        sType = sType.toLowerCase(Locale.US);

        if (sType.compareTo("barchart") == 0) {
            bIsSlidingBarChart = false;
            bIs3DBarChart = false;
        } else if (sType.compareTo("slidingbarchart") == 0) {
            bIsSlidingBarChart = true;
            bIs3DBarChart = false;
        } else if (sType.compareTo("3dbarchart") == 0) {
            bIsSlidingBarChart = false;
            bIs3DBarChart = true;
        } else {
            throw new IllegalArgumentException("Unknown barchart mode " + sType);
        }
        this.objItem = item;
        this.sProp = sProp;
        this.sContentsName = objItem.FieldPropertyValue(sProp, "contents");
        // The dataset must exist before createBarsChart, which passes it or its sliding wrapper to
        // the chart factory.
        createBarsDataset();
        // The activity must also be a ViewGroup; it is used to find a linked seek bar by tag.
        createBarsChart((ViewGroup) activity, getPlotOrientation());
        setValues();
        setDatasetColors();
        setChart(chart);
        return this;
    }
    /**
     * Returns horizontal only when the "orientation" property equals "horizontal" ignoring case;
     * empty or any other value gives vertical.
     */
    private PlotOrientation getPlotOrientation() throws Exception {
        String sOrientation = objItem.FieldPropertyValue(sProp, "orientation");

        if (!TextUtils.isEmpty(sOrientation)) {
            if (sOrientation.compareToIgnoreCase("horizontal") == 0)
            return PlotOrientation.HORIZONTAL;
        }

        return PlotOrientation.VERTICAL;
    }

    private void createBarsChart(ViewGroup activity,
                                 PlotOrientation orientation
    ) throws Exception {
        // For sliding charts, the seek bar is wired before the chart is built, and only once the
        // wrapper dataset exists, because the listeners use it.
        if (bIsSlidingBarChart && slidingCategoryDataset != null) {
            registerLinkedSeekbar(activity);
            chart = ChartFactory.createSlidingBarChart(
                    getContext(), // The context
                    "",         // The chart title
                    "Eje X",
                    "Eje Y",
                    slidingCategoryDataset,
                    orientation,
                    true       // Show legend
            );
        } else if (bIs3DBarChart) {
            chart = ChartFactory.createBarChart3D(
                    getContext(), // The context
                    "",         // The chart title
                    "Eje X",
                    "Eje Y",
                    getDataset(),
                    orientation,
                    true       // Controlar si mostrar o no la leyenda
            );
        } else {
            chart = ChartFactory.createBarChart(
                    getContext(), // The context
                    "",         // The chart title
                    "Eje X",
                    "Eje Y",
                    getDataset(),
                    orientation,
                    true       // Controlar si mostrar o no la leyenda
            );
        }

        // These cached parts are what setValues, setBarPainter and setDatasetColors later change.
        barsTitle = chart.getTitle();
        categoryPlot = (CategoryPlot) chart.getPlot();
        categoryItemRenderer = categoryPlot.getRenderer();
        categoryAxis = categoryPlot.getDomainAxis();
        valueAxis = categoryPlot.getRangeAxis();
    }


    /**
     * Each collection row contributes one value per chart-category property, keyed by that
     * property's title and by the row's serie-title field, with an optional icon.
     */
    private void createBarsDataset() throws Exception {
        defaultCategoryDataset = new DefaultCategoryDataset();
        IXoneCollection coll = objItem.Contents(sContentsName);

        IXmlNodeList nodes = coll.getProperties().SelectNodes(
                "prop", "chart-category", "true");

        IXmlNode nodeSeriesTitle = coll.getProperties().SelectSingleNode(
                "prop", "chart-serie-title", "true");

        String itemSeriesTitle = ChartUtils.GetNodeAttr(nodeSeriesTitle, "name");

        IXmlNode nodeIconResourceId = coll.getProperties().SelectSingleNode(
                "prop", "chart-category-icon", "true");

        String sIconFieldName = ChartUtils.GetNodeAttr(nodeIconResourceId, "name");


        // Macros are set on the collection before StartBrowse, so the browse runs with them in
        // place.
        String[] arrMacros = MacroUtils.createMacrosArray(objItem, sProp);

        if (arrMacros != null) {
            MacroUtils.EvaluateMacros(objItem, objItem.Contents(sContentsName),
                    arrMacros);
        }


        // EndBrowse sits in finally, so the browse is closed even if reading a field throws.
        coll.StartBrowse();

        try {
            IXoneObject item = coll.getCurrentItem();

            while (item != null) {
                String rowKey = item.GetRawStringField(itemSeriesTitle);


                ChartCategoryIconList iconList = null;

                if (!TextUtils.isEmpty(sIconFieldName)) {

                    // The icon field's text is parsed once per row and searched per category by
                    // field name.
                    String iconText = item.GetRawStringField(sIconFieldName);

                    iconList = ChartCategoryIconList.parseChartCategoryIconString(
                            getContext(), iconText);

                }

                for (int i = 0; i < nodes.count(); i++) {

                    IXmlNode node = nodes.get(i);

                    String sFieldName = ChartUtils.GetNodeAttr(node, "name");

                    String sItemName = ChartUtils.GetNodeAttr(node, "title");

                    // A missing title falls back to the field name as the category label.
                    if (TextUtils.isEmpty(sItemName)) {
                        sItemName = sFieldName;
                    }

                    IXmlNode nodeI = nodes.get(i);
                    String barsColor = ChartUtils.GetNodeAttr(nodeI, "chart-category-color");
                    // Runs for every row, so the colour for index i is overwritten on each row.
                    // Without a configured colour, each row draws a new random one and the last
                    // row's colour is kept.
                    setColors(i, barsColor);
                    // Empty or non-numeric field text becomes 0.
                    double value = NumberUtils.SafeToDouble(item.GetRawStringField(sFieldName), 0f);

                    ChartCategoryIcon icon = null;

                    if (iconList != null) {
                        icon = iconList.findCategory(sFieldName);
                    }

                    // Zero values are not added. A row with "abc" or 0 in a field therefore has no
                    // entry for that category.
                    if (value != 0) {
                        defaultCategoryDataset.addValue(value, icon, sItemName, rowKey);


                    }
                }


                coll.MoveNext();
                item = coll.getCurrentItem();
            }
        } finally {
            coll.EndBrowse();
        }

        if (bIsSlidingBarChart) {
            // Defaults to 4 visible columns; the window starts at column index 1.
            nMaxVisibleColumns = NumberUtils.SafeToInt(objItem.FieldPropertyValue(sProp, "chart-max-visible-columns"), 4);
            slidingCategoryDataset = new SlidingCategoryDataset(defaultCategoryDataset, 1, nMaxVisibleColumns);
        }

    }

    private void setValues() throws Exception {
        this.chart.setBorderVisible(false);

        boolean bLocked = StringUtils.ParseBoolValue(
                objItem.FieldPropertyValue(sProp, "locked"), false);

        // "locked" overrides both per-axis lock settings.
        if (bLocked) {
            this.isDomainAxesLocked = true;
            this.isRangeAxesLocked = true;
        } else {
            this.isDomainAxesLocked = StringUtils.ParseBoolValue(
                    objItem.FieldPropertyValue(sProp, "chart-lock-x-axis"), false);

            this.isRangeAxesLocked = StringUtils.ParseBoolValue(
                    objItem.FieldPropertyValue(sProp, "chart-lock-y-axis"), false);


        }

        barsTitle.setText(objItem.FieldPropertyValue(sProp, "title"));

        barsTitle.setVisible(StringUtils.ParseBoolValue(
                objItem.FieldPropertyValue(sProp, "showtitle"), true));




        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Opacity defaults to 1, fully opaque, and is applied only where View.setAlpha exists.
            setAlpha(NumberUtils.SafeToFloat(objItem.FieldPropertyValue(sProp, "transparency"), 1f));
        }


        String sLabelFontStyle = objItem.FieldPropertyValue(sProp, "chart-label-fontsize");

        if (!TextUtils.isEmpty(sLabelFontStyle)) {
            // Font sizes must be plain integers; other text makes parseInt throw and aborts
            // createView. They are scaled to the screen by getFontSize.
            int configSize = Integer.parseInt(sLabelFontStyle);
            int fontSize = getFontSize(configSize);
            categoryAxis.getLabelFont().setSize(fontSize);
        }

        sLabelFontStyle = objItem.FieldPropertyValue(sProp, "chart-item-fontsize");

        if (!TextUtils.isEmpty(sLabelFontStyle)) {
            int configSize = Integer.parseInt(sLabelFontStyle);
            int fontSize = getFontSize(configSize);
            categoryAxis.getTickLabelFont().setSize(fontSize);

        }

        boolean bShowXLabels = StringUtils.ParseBoolValue(
                objItem.FieldPropertyValue(sProp, "chart-show-x-item-labels"), true);

        categoryAxis.setTickLabelsVisible(bShowXLabels);

        boolean bShowYLabels = StringUtils.ParseBoolValue(
                objItem.FieldPropertyValue(sProp, "chart-show-y-item-labels"), true);

        valueAxis.setTickLabelsVisible(bShowYLabels);

        categoryAxis.setLabel(objItem.FieldPropertyValue(sProp, "chart-x-title"));
        valueAxis.setLabel(objItem.FieldPropertyValue(sProp, "chart-y-title"));

        // An empty value gives a transparent plot and chart. Otherwise Color.parseColor needs a
        // form such as #RRGGBB or a colour name, and throws on anything else.
        String sBgColor = objItem.FieldPropertyValue(sProp, "bgcolor");

        if (TextUtils.isEmpty(sBgColor)) {
            SolidColor backgroundPaint = new SolidColor(Color.TRANSPARENT);
            categoryPlot.setBackgroundPaintType(backgroundPaint);
            this.chart.setBackgroundPaintType(backgroundPaint);
        } else {
            SolidColor backgroundPaint = new SolidColor(Color.parseColor(sBgColor));
            categoryPlot.setBackgroundPaintType(backgroundPaint);
            this.chart.setBackgroundPaintType(backgroundPaint);
        }

        boolean bShowLegend = StringUtils.ParseBoolValue(
                objItem.FieldPropertyValue(sProp, "showlegend"), true);
        this.chart.getLegend().visible = bShowLegend;

        categoryPlot.setNoDataMessage(objItem.FieldPropertyValue(sProp, "nodatamessage"));

        String sPlotBg = objItem.FieldPropertyValue(sProp, "imgbk");
        // A background image is loaded only when the path names an existing file.
        if (new File(sPlotBg).exists()) {
            categoryPlot.setBackgroundImage(
                    new BitmapDrawable(getContext().getResources(), sPlotBg));

        }

        boolean bShowItems = StringUtils.ParseBoolValue(
                objItem.FieldPropertyValue(sProp, "chart-show-series-item-labels"), false);

        if (bShowItems) {

            // Adds headroom of about a tenth of the range above the highest bar so its label is
            // not clipped.
            valueAxis.setUpperMargin(0.10000000149011612);

            String itemsFontSize = objItem.FieldPropertyValue(sProp, "chart-series-item-label-fontsize");

            String itemsLabelFormat = objItem.FieldPropertyValue(sProp, "chart-series-item-label-format");

            if (itemsLabelFormat == null) {
                itemsLabelFormat = "";
            }

            // Label settings are applied to each series in the default dataset, indexed from 0.
            int rows = defaultCategoryDataset.getRowCount();
            for (int i = 0; i < rows; i++) {

                if (!TextUtils.isEmpty(itemsFontSize)) {
                    int configSize = Integer.parseInt(itemsFontSize);
                    int fontSize = getFontSize(configSize);

                    Font serieLabelFont =
                            categoryItemRenderer.getSeriesItemLabelFont(i);
                    // A series without its own label font gets a new one registered, so setSize
                    // below affects what is drawn.
                    if (serieLabelFont == null) {
                        serieLabelFont = new Font();
                        categoryItemRenderer.setSeriesItemLabelFont(i, serieLabelFont);

                    }

                    serieLabelFont.setSize(fontSize);
                }

                // "##VALUE##" becomes {2}, the value argument of the generator's message pattern;
                // for example "##VALUE## kg" becomes "{2} kg". The replacement has no effect after
                // the first pass.
                itemsLabelFormat = itemsLabelFormat.replace("##VALUE##", "{2}");
                categoryItemRenderer.setSeriesItemLabelGenerator(i,
                        new StandardCategoryItemLabelGenerator(
                                itemsLabelFormat, NumberFormat.getInstance()));
                categoryItemRenderer.setSeriesItemLabelsVisible(i, true);

            }

        }

        // -1 means unset, including when the text is missing or not an integer; any other value
        // fixes the axis from 0 to that value.
        int iMaxValue = NumberUtils.SafeToInt(objItem.FieldPropertyValue(sProp,
                "chart-category-max-value"), -1);

        if (iMaxValue != -1) {
            valueAxis.setRange(0d, iMaxValue);
        }
        setBarPainter();
    }

    /**
     * An empty theme keeps gradient bars with icons, only the exact, case-sensitive "flat" selects
     * the flat painter, and any other theme throws. The cast needs the plot's renderer to be a
     * BarRenderer.
     */
    private void setBarPainter() throws Exception {
        // Barchart design
        String theme = objItem.FieldPropertyValue(sProp, "chart-theme");

        BarRenderer renderer = (BarRenderer) categoryPlot.getRenderer();

        if (TextUtils.isEmpty(theme)) {
            renderer.setBarPainter(new NormalGradientBarPainter());
        } else if (theme.compareTo("flat") == 0) {
            renderer.setBarPainter(new FlatBarPainter());
        } else {
            throw new IllegalArgumentException(
                    "Barchart " + sProp + ": Unknown theme " + theme);
        }
    }

    /**
     * Scales a configured size by screen height over 512 pixels, divided by density. For example,
     * height 1920 and density 3 give 1.25, so 16 becomes 20 after truncation. On API 17 and later
     * the height is the full display size, including system bars.
     */
    public int getFontSize(float dp) {
        Context context = getContext().getApplicationContext();
        DisplayMetrics dm = context.getResources().getDisplayMetrics();

        int height = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

            if (wm == null) {
                throw new NullPointerException("Cannot obtain WindowManager service");
            }

            Display display = wm.getDefaultDisplay();
            Point realSize = new Point();
            display.getRealSize(realSize);
            height = realSize.y;
        } else {
            height = dm.heightPixels;
        }

        // Scale by screen height relative to 512px, corrected by density
        double ratio =
                (
                        (height / 512f)
                                /
                                dm.density
                );

        return (int) (ratio * dp);
    }


    private void setColors(int nIndex, String p_sCategoryColor) {
        SolidColor color;
        Random rng = null;
        int rgb = 0;

        if (!TextUtils.isEmpty(p_sCategoryColor)) {

            rgb = Color.parseColor(p_sCategoryColor);

            color = new SolidColor(rgb);
        }
        else {

            rng = new Random();
            // nextInt(255) yields 0 to 254 for each channel; the alpha is always fully opaque.
            int red = rng.nextInt(255);
            int green = rng.nextInt(255);
            int blue = rng.nextInt(255);

            color = new SolidColor(Color.argb(255, red, green, blue));
        }
        if (categoryColorTable == null) {
            categoryColorTable = new Hashtable<Integer, SolidColor>();
        }
        categoryColorTable.put(nIndex, color);
    }
    /**
     * Applies each stored colour as series paint; 3D renderers also get it as the fill paint. With
     * no categories, the table is created empty and nothing is set.
     */
    private void setDatasetColors() {
        if (categoryColorTable == null) {
            categoryColorTable = new Hashtable<Integer, SolidColor>();
        }

        Enumeration<Integer> keys = categoryColorTable.keys();
        while (keys.hasMoreElements()) {
            int nIndex = keys.nextElement();
            SolidColor color = categoryColorTable.get(nIndex);

            if (categoryItemRenderer instanceof BarRenderer3D) {
                BarRenderer3D barRenderer = (BarRenderer3D) categoryItemRenderer;
                barRenderer.setSeriesFillPaintType(nIndex, color);
            }
            categoryItemRenderer.setSeriesPaintType(nIndex, color);
        }
    }

    private void registerLinkedSeekbar(ViewGroup chartsPanel) throws Exception {
        String seekBarName = objItem.FieldPropertyValue(sProp, "chart-linked-seekbar");

        if (TextUtils.isEmpty(seekBarName)) {
            return;
        }

        // The seek bar has to be the first child of a LinearLayout tagged "##ITEM##" plus the
        // configured name; if any part is missing, linking is skipped without error.
        String sItemTag = "##ITEM##" + seekBarName;
        LinearLayout itemLayout = (LinearLayout) chartsPanel.findViewWithTag(sItemTag);

        if (itemLayout == null) {
            return;
        }

        View view = itemLayout.getChildAt(0);

        if (!(view instanceof SeekBar)) {
            return;
        }

        final SeekBar linkedSeekbar = (SeekBar)view;

        slidingCategoryDataset.addChangeListener(new DatasetChangeListener() {
            @Override
            public void datasetChanged(DatasetChangeEvent event) {
                // The maximum is the total columns minus the visible ones; for example, 10 columns
                // with 4 visible give 0 to 6.
                linkedSeekbar.setMax(slidingCategoryDataset.getAllColumnCount() - nMaxVisibleColumns);
                linkedSeekbar.setProgress(slidingCategoryDataset.getFirstCategoryIndex());
            }
        });

        linkedSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Moving the bar shifts the visible window, and postInvalidate asks for a redraw
                // from any thread.
                slidingCategoryDataset.setFirstCategoryIndex(progress);
                postInvalidate();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * The unchecked cast means the caller's T must match the real dataset type. The default
     * dataset is returned whenever it exists, even for sliding charts.
     */
    public <T extends CategoryDataset> T getDataset() {
        if (defaultCategoryDataset != null) {
            return (T) defaultCategoryDataset;
        }

        if (slidingCategoryDataset != null) {
            return (T) slidingCategoryDataset;
        }

        return null;
    }

    /**
     * Refresh requests are ignored; the chart keeps the data read in createView.
     */
    public void refreshView(Context context, IXoneAndroidApp app,
                                          IEditBaseContent activity, IXoneObject item, PropData prop,
                                          Boolean forceRefresh, Boolean fromServer, Boolean reset,
                                          Boolean includeChilds, IXoneCSSBaseObject styleData,
                                          Integer iCurrentSize, Integer iCurrentPosition,
                                          Integer iDefaultSize, Integer iDefaultMinSize,
                                          Integer iDefaultMaxSize, Integer iDefaultPosition,
                                          Integer iElementWidth
    ) {

    }
}
