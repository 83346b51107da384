/*
 * Static helpers and attribute-name constants for building charts. They draw category icons over
 * bars, resolve file names against the app folder or external storage, turn dimension strings into
 * pixels, read XML attributes with defaults, infer date patterns and read the target SDK.
 * getAbsolutePath normalises a name with fixPath and prefix rewriting, then passes it to
 * getFormatPathFile or getFilesPath. The getDimensionFromString overloads funnel from Context to
 * Resources to DisplayMetrics, where the parsing happens.
 */
package com.pelvera.android.chartfactory;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.pelvera.interfaces.IXmlNode;

import java.util.ArrayList;
import java.util.Date;

import org.afree.chart.plot.PlotOrientation;
import org.afree.chart.renderer.category.BarRenderer;
import org.afree.data.category.CategoryDataset;
import org.afree.data.category.DefaultCategoryDataset;
import org.afree.data.category.SlidingCategoryDataset;
import org.afree.graphics.geom.RectShape;

public class ChartUtils {
	public static final String PROP_ATTR_CHART_VALUE = "chart-value";
	public static final String PROP_ATTR_CHART_DATE = "chart-date";
	public static final String PROP_ATTR_CHART_CATEGORY = "chart-category";
	public static final String PROP_ATTR_CHART_SERIE = "chart-serie";
	public static final String PROP_ATTR_CHART_MAX_VISIBLE_COLUMNS = "chart-max-visible-columns";
	
	public static final String PROP_ATTR_CHART_CATEGORY_MAX_VALUE = "chart-category-max-value";
	public static final String PROP_ATTR_CHART_CATEGORY_COLOR = "chart-category-color";
	public static final String PROP_ATTR_CHART_CATEGORY_ICON = "chart-category-icon";
	public static final String PROP_ATTR_CHART_SERIE_X = "chart-serie-x";
	public static final String PROP_ATTR_CHART_SERIE_Y = "chart-serie-y";
	public static final String PROP_ATTR_CHART_SERIE_COLOR = "chart-serie-color";
	public static final String PROP_ATTR_CHART_SERIE_COLUMN = "chart-serie-column";
	public static final String PROP_ATTR_CHART_SERIE_LINE_WIDTH = "chart-serie-line-width";
	public static final String PROP_ATTR_CHART_ITEM_FONTSIZE = "chart-item-fontsize";
	public static final String PROP_ATTR_CHART_SERIES_ITEM_LABEL_FONTSIZE = "chart-series-item-label-fontsize";
	public static final String PROP_ATTR_CHART_SERIES_ITEM_LABEL_FORMAT = "chart-series-item-label-format";
	public static final String PROP_ATTR_CHART_SHOW_SERIES_ITEM_LABELS = "chart-show-series-item-labels";
	public static final String PROP_ATTR_CHART_SHOW_X_ITEM_LABELS = "chart-show-x-item-labels";
	public static final String PROP_ATTR_CHART_SHOW_Y_ITEM_LABELS = "chart-show-y-item-labels";
	public static final String PROP_ATTR_CHART_SHOW_X_AXIS_LABEL = "chart-show-x-axis-label";
	public static final String PROP_ATTR_CHART_SHOW_Y_AXIS_LABEL = "chart-show-y-axis-label";
	public static final String PROP_ATTR_CHART_LABEL_FONTSIZE = "chart-label-fontsize";
	public static final String PROP_ATTR_CHART_SERIE_TITLE = "chart-serie-title";
	public static final String PROP_ATTR_CHART_LINKED_SEEKBAR = "chart-linked-seekbar";
	public static final String PROP_ATTR_CHART_GRID_LINES_COLOR = "chart-grid-lines-color";
	public static final String PROP_ATTR_TYPE ="type";
	public static final String PROP_ATTR_NAME = "name";
	public static final String PROP_ATTR_TITLE = "title";
	public static final String PROP_ATTR_IMAGENBK = "imgbk";
	public static final String PROP_ATTR_CHART_THEME = "chart-theme";
	public static final String PROP_ATTR_ORIENTATION = "orientation";
	public static final String PROP_ATTR_HEIGHT = "height";
	public static final String PROP_ATTR_WIDTH = "width";
	public static final String PROP_ATTR_CLICKABLE = "clickable";
	public static final String PROP_ATTR_NODATAMESSAGE ="nodatamessage";
	public static final String PROP_ATTR_TRANSPARENCY ="transparency";
	public static final String PROP_ATTR_DISABLEVISIBLE ="disablevisible";
	public static final String PROP_ATTR_CHART_X_MAX = "chart-x-max";
	public static final String PROP_ATTR_CHART_X_MIN = "chart-x-min";
	public static final String PROP_ATTR_CHART_Y_MAX = "chart-y-max";
	public static final String PROP_ATTR_CHART_Y_MIN = "chart-y-min";
	public static final String PROP_ATTR_CHART_X_TITLE = "chart-x-title";
	public static final String PROP_ATTR_CHART_Y_TITLE = "chart-y-title";
	public static final String PROP_ATTR_FONTSIZE = "fontsize";
	public static final String PROP_ATTR_FONTSIZE_TITLE = "fontsize-title";
	public static final String PROP_ATTR_FONTSIZE_LEGEND = "fontsize-legend";
	public static final String PROP_ATTR_FONTSIZE_AXIS_TITLE = "fontsize-axis-title";
	public static final String PROP_ATTR_SHOWTITLE = "showtitle";
	public static final String PROP_ATTR_SHOWLEGEND = "showlegend";
	public static final String PROP_ATTR_LOCKED = "locked";
	public static final String PROP_ATTR_VIEWMODE = "viewmode";
	public static final String PROP_ATTR_CHART_LOCK_X_AXIS = "chart-lock-x-axis";
	public static final String PROP_ATTR_CHART_LOCK_Y_AXIS = "chart-lock-y-axis";
	public static final String PROP_ATTR_ZOOM_ENABLED = "zoom-enabled";
	public static final String PROP_ATTR_MARGIN_BGCOLOR = "margin-bgcolor";
	public static final String PROP_ATTR_GRID_BGCOLOR = "grid-bgcolor";
	public static final String PROP_ATTR_BGCOLOR = "bgcolor";
	public static final String PROP_ATTR_SHOWZOOMBUTTONS = "showzoombuttons";
	public static final String PROP_ATTR_STACKED = "stacked";
	public static final String PROP_ATTR_MOVE_Y_AXIS = "move-y-axis";
	public static final String PROP_ATTR_MOVE_X_AXIS = "move-x-axis";
	public static final String PROP_ATTR_ANTIALIASING = "antialiasing";
	public static final String PROP_ATTR_SHOWLABELS = "showlabels";
	public static final String PROP_ATTR_STARTANGLE = "startangle";
	public static final String PROP_ATTR_BARS_WIDTH = "bars-width";
	
	public static final String PROP_NAME = "prop";
	public static final String PROP_ATTR_CLASSID = "classid";
	public static final String PROP_ATTR_CONTENTNAME = "contents";
	public static final String EDIT_PROPITEM_TAG_PREFIX="##ITEM##";
	
	/**
	 * Selectors for getAbsolutePath's nPath. FILES_PATH has no branch of its own there, so its
	 * names fall through to the external files folder.
	 */
	public static final int FILES_PATH = 1;
	public static final int RESOURCES_PATH = 2;
	public static final int FONTS_PATH = 3;
	public static final int BD_PATH = 4;
	
	/**
	 * Sub-folder names that getAbsolutePath prepends for the matching path types.
	 */
	public static final String RESOURCES_PATH_NAME = "icons";
	public static final String FONTS_PATH_NAME = "fonts";
	public static final String BD_PATH_NAME = "bd";
	
	/**
	 * Unit suffixes searched by getDimensionFromString. "dp" is searched before "p" because "dp"
	 * contains "p".
	 */
	public static final String MEASURE_XONE_PIXELS = "p";
	public static final String MEASURE_XONE_PERCENT = "%";
	public static final String MEASURE_XONE_DEVICE_INDEPENDENT_PIXELS = "dp";
	
	public static final String SEMICOLON_STRING = ";";
	public static final String HORIZONTAL_VALUE = "horizontal";
	public static final String VERTICAL_VALUE = "vertical";
	public static final String TRUE_VALUE = "true";
	public static final String FALSE_VALUE = "false";		
	
	public static final String EMPTY_STRING = "";
	public static final String EMPTY_STRING_WITH_SPACE = " ";
	
	/**
	 * Draws a category's icon bitmaps inside one bar rectangle, taking the category from the
	 * dataset at the given row and column.
	 */
	public static void paintBarIcons(Canvas canvas, BarRenderer renderer,			
			int rowIndex, int columnIndex, 
			RectShape rectangle){
		// The plot's dataset must be a DefaultCategoryDataset, or a sliding window over one; any
		// other type throws ClassCastException.
		CategoryDataset plotDataSet = renderer.getPlot().getDataset();
		// A sliding dataset shows a window of columns, so the visible index is shifted by the
		// window start. For example, window start 5 and column 2 read column 7 of the underlying
		// dataset.
		if(plotDataSet instanceof SlidingCategoryDataset){
			columnIndex += ((SlidingCategoryDataset) plotDataSet).getFirstCategoryIndex();
			plotDataSet = ((SlidingCategoryDataset) plotDataSet).getUnderlyingDataset();
		}
		DefaultCategoryDataset dataSet = (DefaultCategoryDataset) plotDataSet;
			
		// A plot with no dataset falls through the instanceof, casts null and draws nothing.
		if(dataSet == null)
			return;

		ChartCategoryIcon chartCategoryIcon = dataSet.getIconValue(rowIndex, columnIndex);
		
		if(chartCategoryIcon == null)
			return;

		ArrayList<Bitmap> lstBitmaps = chartCategoryIcon.getBitmapIcons();
			
		//no bitmaps retrieved
		if(lstBitmaps.size() <= 0)
			return;
		
		final PlotOrientation orientation = renderer.getPlot().getOrientation();
		
		// Horizontal bars: icons are laid end to end along x, starting at the bar's left edge plus
		// the category position.
		if(orientation == PlotOrientation.HORIZONTAL){
			float nX = 0.0f;
			float nY = rectangle.getMinY();
			
			for(Bitmap bitmap : lstBitmaps){
				if((bitmap.getHeight() != rectangle.getHeight())
					|| (bitmap.getWidth() != rectangle.getWidth())){
					// A mismatch on either side rescales the icon to a square of the bar height,
					// truncated to int. For example, a 40.6-high bar turns a 20x30 icon into
					// 40x40.
					bitmap = Bitmap.createScaledBitmap(bitmap, (int)rectangle.getHeight(), (int)rectangle.getHeight(), false);
				}
					
				// Zero means the icon is not yet placed, so the position offset is added only
				// before the first icon.
				if(nX == 0.0f)
					nX = rectangle.getMinX() + chartCategoryIcon.getPosition();
					
				// The destination spans the full bar height and x advances by the icon width. With
				// position 5 and two 40-wide icons on a bar starting at x=100, the icons land at
				// 105 and 145.
				canvas.drawBitmap(bitmap, null, new RectF(nX, nY, nX + bitmap.getWidth(), rectangle.getMaxY()), null);
				nX += bitmap.getWidth();
			}
		}
		else if(orientation == PlotOrientation.VERTICAL){
			// Vertical bars mirror the horizontal case: icons become squares of the bar width,
			// stacked along y from minY plus the position.
			float nX = rectangle.getMinX();
			float nY = 0.0f;
			
			for(Bitmap bitmap : lstBitmaps){
				if((bitmap.getHeight() != rectangle.getHeight())
						|| (bitmap.getWidth() != rectangle.getWidth())){
					bitmap = Bitmap.createScaledBitmap(bitmap, (int)rectangle.getWidth(), (int)rectangle.getWidth(), false);
				}
				
				if(nY == 0.0f)
					nY = rectangle.getMinY() + chartCategoryIcon.getPosition();

				canvas.drawBitmap(bitmap, null, new RectF(nX, nY, rectangle.getMaxX(), nY + bitmap.getHeight()), null);
				nY += bitmap.getHeight();
			}
		}
	}
	
	/**
	 * Resolves a file name to an absolute path, or returns a URL unchanged. Other names get their
	 * separators normalised and their prefixes rewritten to the ##APP## marker. The marker, the
	 * name's leading characters or nPath then pick the base folder.
	 */
	public static String getAbsolutePath(
			String sApplicationName, 
			String sAppPath, 
			String sFilename,
			int nPath){
		boolean bRelativeToAppPath = false;
		
		// Null or empty names throw NullPointerException instead of returning a default.
		if(TextUtils.isEmpty(sFilename))
			throw new NullPointerException("getAbsolutePath(): Empty parameter");
		
		// Only the scheme test ignores case; the URL comes back in its original case.
		if(sFilename.toLowerCase().startsWith("http://")
		|| sFilename.toLowerCase().startsWith("https://"))
			return sFilename;
		
		// Backslashes become slashes so the prefix checks below see one separator style; case is
		// kept.
		String sFixPath = fixPath(sFilename, false);
		
		if(sFixPath.startsWith("/" + "##APP##"))
			sFixPath = sFixPath.replace("/" + "##APP##", "##APP##");
		
		// The iconos test must come first because that prefix also starts with "/rw/xone". For
		// example, "/rw/xone/iconos/a.png" becomes "##APP##/icons/a.png", then "./icons/a.png"
		// under sAppPath.
		if(sFixPath.startsWith("/rw/xone/iconos"))
			sFixPath = sFixPath.replace("/rw/xone/iconos", "##APP##" + "/icons");
		else if(sFixPath.startsWith("/rw/xone"))
			sFixPath = sFixPath.replace("/rw/xone", "##APP##");
		
		if(sFixPath.startsWith("##APP##"))
		{
			bRelativeToAppPath = true;
			// String.replace swaps every occurrence of the marker, not only the leading one, so
			// "##APP##/x" becomes "./x".
			sFixPath = sFixPath.replace("##APP##", ".");
		}
		else if(sFixPath.startsWith("##FILESPATH##")){
			// This marker also becomes ".", but the base stays the external files folder. A bare
			// "##FILESPATH##" returns that folder itself through getFilesPath's "." case.
			sFixPath = sFixPath.replace("##FILESPATH##", ".");
		}
		else{
			//resources files
			if(sFixPath.startsWith("./") || sFixPath.startsWith("/") || sFixPath.startsWith("../"))
				bRelativeToAppPath = true;
			else if(nPath == RESOURCES_PATH){
				bRelativeToAppPath = true;
				
				// Both "icons/a.png" and "a.png" become "./icons/a.png", so the folder is never
				// doubled.
				if(sFixPath.startsWith(RESOURCES_PATH_NAME + "/"))
					sFixPath = "./" + sFixPath;
				else 
					sFixPath = "./" + RESOURCES_PATH_NAME + "/" + sFixPath;
			}
			else if(nPath == FONTS_PATH){
				bRelativeToAppPath = true;
				sFixPath = "./" + FONTS_PATH_NAME + "/" + sFixPath;
			}
			else if(nPath == BD_PATH){
				bRelativeToAppPath = true;
				sFixPath = "./" + BD_PATH_NAME + "/" + sFixPath;
			}
			//any other path type is resolved against the files folder
		}
	
		// bRelativeToAppPath does not check the file system. It only picks the base: sAppPath when true, the
		// external files folder otherwise.
		return bRelativeToAppPath ? getFormatPathFile(sAppPath, sFixPath) : getFilesPath(sApplicationName, sFixPath);
	}
	
	/**
	 * Joins sPath with a relative name. A leading "./" or "../" is stripped before appending, and
	 * a leading "/" replaces sPath entirely. No separator is inserted, so "/app/" plus
	 * "./icons/a.png" gives "/app/icons/a.png", while "/app" would give "/appicons/a.png".
	 */
	private static String getFormatPathFile(String sPath, String sPathFileName){
		StringBuilder sbPathFileName = new StringBuilder(sPath);
		
		if(sPathFileName == null)
			throw new NullPointerException("getFormatPathFile(): Empty parameter");
		
		if(sPathFileName.startsWith("./")){
			//sustituimos por el path de la aplicacion
			sbPathFileName.append(sPathFileName.substring(2));
		}
		else if(sPathFileName.startsWith("/")){
			//el path comienza por / con lo que no anadimos el path de la aplicacion
			sbPathFileName.setLength(0);
			sbPathFileName.append(sPathFileName);
		}
		else if(sPathFileName.startsWith("../")){
			// "../" is dropped rather than moving up a folder, so "../x" resolves the same as
			// "./x".
			sbPathFileName.append(sPathFileName.substring(3));
		}
		else
			sbPathFileName.append(sPathFileName);

		return sbPathFileName.toString();
	}
	
	/**
	 * Same joining rules as getFormatPathFile, but the base is the external files folder. That
	 * base is fetched first, so an unmounted storage throws IllegalStateException even for names
	 * starting with "/".
	 */
	private static String getFilesPath(String sApplicationName, String sPathFileName){
		StringBuilder sbPathFileName = new StringBuilder(getAbsoluteFilePath(sApplicationName));
		
		if(sPathFileName == null)
			throw new NullPointerException("getFilesPath(): Empty parameter");

		// "." alone returns the base folder, which already ends with "/".
		if(sPathFileName.equals(".")){
			//Caso especial que se corresponde directamente con root path
			return sbPathFileName.toString();
		}
		
		if(sPathFileName.startsWith("./")){
			//sustituimos por el path de la aplicacion
			sbPathFileName.append(sPathFileName.substring(2));
		}
		else if(sPathFileName.startsWith("/")){
			//el path comienza por / con lo que no anadimos el path de la aplicacion
			sbPathFileName.setLength(0);
			sbPathFileName.append(sPathFileName);
		}
		else if(sPathFileName.startsWith("../")){
			sbPathFileName.append(sPathFileName.substring(3));
		}
		else
			sbPathFileName.append(sPathFileName);

		return sbPathFileName.toString();
	}
	
	public static String getAbsoluteFilePath(String sApplicationName){
		StringBuilder sbSdCardFile = new StringBuilder();
		
		if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			throw new IllegalStateException("External storage not available");
		}
		
		// Application "demo" gives <external storage>/xone/app_demo/files/. The trailing "/" lets
		// appended names go in without a separator.
		return sbSdCardFile.append(Environment.getExternalStorageDirectory().getAbsolutePath())
			.append("/xone/")
			.append("app_")
			.append(sApplicationName)
			.append("/files/").toString();
	}
	
	public static String fixPath(String sValue, boolean bToLower){
		if(sValue == null)
			throw new NullPointerException("fixPath(): Empty parameter");

		// The recursion runs at most one extra level, because the replaced value has no backslash
		// left; lower-casing applies only to that final value.
		return sValue.contains("\\") ? fixPath(sValue.replace("\\", "/"), bToLower) : bToLower ? sValue.toLowerCase() : sValue;
	}

	public static String GetNodeAttr(IXmlNode xmlNode, String sAttrName){
		return GetNodeAttr(xmlNode, sAttrName, null);
	}
    
    /**
     * A missing node or a missing attribute yields the default. An empty attribute value is
     * returned as it is.
     */
    public static String GetNodeAttr(IXmlNode xmlNode, String sAttrName, String sDefaultValue){
    	if(xmlNode == null)
    		return sDefaultValue;
    		
    	String sAttr = xmlNode.getAttrValue(sAttrName);
    	
    	if(sAttr == null)
    		return sDefaultValue;
    	
    	return sAttr;
    }
	
	public static int getDimensionFromString(Context context, String sValue, int nWidth, int nMaxWidth
											, int nHeight, int nDefValue){
		Resources resources = context.getResources();
		return getDimensionFromString(resources, sValue, nWidth, nMaxWidth, nHeight, nDefValue);
	}

	public static int getDimensionFromString(Resources resources, String sValue, int nWidth, int nMaxWidth
											, int nHeight, int nDefValue){
		return getDimensionFromString(resources.getDisplayMetrics(), sValue, nWidth, nMaxWidth
									, nHeight, nDefValue);
	}
	
	/**
	 * Parses a dimension string into pixels. Any parse or arithmetic error returns nDefValue.
	 */
	public static int getDimensionFromString(DisplayMetrics displayMetrics, 
						String sValue, int nWidth, int nMaxWidth
						, int nHeight, int nDefValue){
		int nRet = 0;

		try {
			if(TextUtils.isEmpty(sValue))
				return nDefValue;
			
			// The number before "dp" goes through getRelativeDimension with nWidth as divisor and
			// nHeight as multiplier, then through the dp-to-px conversion. For example, "10dp"
			// with nWidth 320 and nHeight 640 gives 20 dp, which is 40 px at density 2.
			int nIndex = sValue.indexOf(MEASURE_XONE_DEVICE_INDEPENDENT_PIXELS);
			
			if(nIndex >= 0)
				return (int)toPixels(displayMetrics, (float)getRelativeDimension(Integer.valueOf(sValue.substring(0, nIndex)), nWidth, nHeight));
			
			nIndex = sValue.indexOf(MEASURE_XONE_PIXELS);
			
			// Plain pixels are scaled the same way but not density-converted. "50p" with a
			// negative nWidth stays 50.
			if(nIndex >= 0)
				return getRelativeDimension(Integer.valueOf(sValue.substring(0, nIndex)), nWidth, nHeight);
			
			nIndex = sValue.indexOf(MEASURE_XONE_PERCENT);
			
			//If percent value must have a container (nHeight >= 0)
			if(nIndex >= 0 && nHeight >= 0){
				float nPercent = 0.0f; 

				if(nMaxWidth < 0)
					nPercent = (float)nHeight * ((float)Integer.valueOf(sValue.substring(0, nIndex)) / 100.0f);
				else 
					nPercent = (float)nMaxWidth * ((float)Integer.valueOf(sValue.substring(0, nIndex)) / 100.0f);
				
				return (int)nPercent;
			}
			else if(nIndex >= 0)
				return -2;
			
			// For a bare non-negative number, a positive nWidth only scales it. A negative nWidth
			// leaves it unscaled and treats it as dp. nWidth 0 divides by zero and falls back to
			// nDefValue. Negative numbers are returned unchanged.
			nRet = Integer.valueOf(sValue);
			
			if(nRet >= 0){
				if(nWidth > 0)
					return getRelativeDimension(nRet, nWidth, nHeight);
				
				nRet = getRelativeDimension(nRet, nWidth, nHeight);
				return (int)toPixels(displayMetrics, nRet);
			}
			
			return nRet;
		} catch (Exception ex) {
			return nDefValue;
		}
	}

	/**
	 * Computes nValue*nWidth/nMaxWidth with truncating integer division, so 10, 320, 480 gives 15.
	 * A negative nMaxWidth disables scaling, and zero throws ArithmeticException.
	 */
	public static int getRelativeDimension(int nValue, int nMaxWidth, int nWidth){
		if(nMaxWidth < 0)
			return nValue;
		
		return (nValue * nWidth) / nMaxWidth;
	}
	
	/**
	 * Multiplies by the display density, so 10 dp at density 1.5 is 15.0 px.
	 */
	public static float toPixels(DisplayMetrics displayMetrics, float nDipValue){
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, nDipValue, displayMetrics);
	}
	
	/**
	 * Returns the text before the first separator. The separator is a regular expression for
	 * String.split, and an empty one defaults to ";".
	 */
	public static String getOneFromMultipleValues(String value, String semicolon){
		if(TextUtils.isEmpty(value))
			return EMPTY_STRING;
		
		if(TextUtils.isEmpty(semicolon))
			semicolon = SEMICOLON_STRING;
		
		String[] splittedValues = value.split(semicolon);
		
		// split drops trailing empty strings, so a value made only of separators, such as ";;",
		// gives length 0.
		if(splittedValues.length == 0)
			return EMPTY_STRING;
		
		return splittedValues[0];
	}

	/*
	 * Format must be something like :
	 * 		yyyy-MM-dd
	 * 		yyyy-MM-dd HH:mm:ss
	 * 		yyyy/MM/dd 
	 */	
	public static String getCorrectFormatFromStringDate(String sDate){
		// sDate must be non-null; only the shape of the text is inspected, never its values.
		sDate = sDate.trim();
		
		StringBuilder sbValue = new StringBuilder(); 
		// "/" is used only when it appears after the first character; otherwise "-" is assumed.
		char cDateSeparator = sDate.indexOf("/") > 0 ? '/' : '-';
		int nIndex = sDate.indexOf(" ");
		int nIndexT = sDate.indexOf('T');
		// A space wins over "T" as the date-time separator. "T" is quoted so a date pattern reads
		// it as a literal letter.
		String sTimeMark = nIndex != -1 ? " " : "'T'";
		
		if((nIndex == -1) && (nIndexT == -1)){
			//only dates
			sbValue.append("yyyy").append(cDateSeparator).append("MM").append(cDateSeparator).append("dd");
			return sbValue.toString();
		}
		
		nIndex = sDate.indexOf(":");
		
		// A separator with no colon still yields the date-only pattern.
		if(nIndex < 0){
			//only dates
			sbValue.append("yyyy").append(cDateSeparator).append("MM").append(cDateSeparator).append("dd");
			return sbValue.toString();
		}
		
		//dates and time
		sbValue.append("yyyy").append(cDateSeparator).append("MM").append(cDateSeparator).append("dd").append(sTimeMark);
		
		// A second colon adds seconds: a slash date with one colon gives "yyyy/MM/dd HH:mm", and
		// with two colons "yyyy/MM/dd HH:mm:ss".
		if(sDate.indexOf(":", nIndex + 1) >= 0)
			sbValue.append("HH:mm:ss");
		else
			sbValue.append("HH:mm");
		
		return sbValue.toString();
	}
	
	public static String getDateFormatLocale(Context context, Date date){
		// The formatter follows the device locale and user settings and prints only the date part.
		java.text.DateFormat formatter = DateFormat.getDateFormat(context);
		return formatter.format(date);
	}

	/**
	 * Each null step throws an exception instead of returning a default SDK level.
	 */
	public static int  getTargetSdkVersion(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("Context argument cannot be null");
		}
		
		Context appContext = context.getApplicationContext();
		
		if (appContext == null) {
			throw new NullPointerException("Cannot obtain application context");
		}
		
		ApplicationInfo info = appContext.getApplicationInfo();
		
		if (info == null) {
			throw new NullPointerException("Cannot obtain application info");
		}
		
		return info.targetSdkVersion;
	}
}
