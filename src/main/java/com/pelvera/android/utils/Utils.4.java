package com.pelvera.android.utils;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.DatabaseUtils;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import xone.utils.StringUtils;

public class Utils
{
	/**
	 * Parses the field list after the REFRESH keyword, e.g. "refresh(a,b)" gives {"a","b"}.
	 * Returns null on empty input or when the keyword is absent. With p_boolSkipRefresh false, the
	 * whole buffer is parsed as the list. The single value "255" is returned where the existing
	 * comments say every field is refreshed.
	 */
	public static HashSet<String> getRefreshFields(String p_strBuffer, boolean p_boolSkipRefresh)
	{
		String lBuffer = p_strBuffer;
		
		if (TextUtils.isEmpty(lBuffer))
			return null;
		
		int start 		= 0;
		int length 		= 0;
		if (p_boolSkipRefresh)
		{
			// Matching is case-insensitive and uses the first occurrence, so anything before it is
			// dropped.
			start = lBuffer.toLowerCase().indexOf("refresh");
			length = 7;
		}
		
		if(start < 0)
			return null;

		// Eliminamos caracteres previos al REFRESH
		int finalPos = start + length;
		if (finalPos == lBuffer.length())
		{
			HashSet<String> lReturnValue = new HashSet<String>(1);
			lReturnValue.add("255");
			return lReturnValue; //Retornamos todos los campos a refrescar
		}
		
		lBuffer = lBuffer.substring(finalPos);
		lBuffer = lBuffer.trim();
		
		if (lBuffer.startsWith("(")) {
			int endPos = lBuffer.indexOf(")");
			// A missing ")" takes the rest of the text. Items are not trimmed, so "(a, b)" yields
			// "a" and " b"; trailing empty items from split are dropped.
			lBuffer = lBuffer.substring(1, endPos < 0 ? lBuffer.length() : endPos);
			String[] split = lBuffer.split(",");
			
			return Utils.toHashSet(split);
		}
		else if (lBuffer.startsWith(",")) {
			HashSet<String> lReturnValue = new HashSet<String>(1);
			lReturnValue.add("255");
			return lReturnValue; //Retornamos todos los campos a refrescar
		}
		else {
			// Whitespace-only text after the keyword trims to "" and yields a set holding one
			// empty string.
			String[] split = lBuffer.split(",");
			return Utils.toHashSet(split);
		}
	}
	
	/**
	 * Never returns null: null or empty input gives an empty set, and duplicates collapse.
	 */
	public static HashSet<String> toHashSet(String... values) {
		if (values == null || values.length <= 0)
			return new HashSet<String>();
		
        HashSet<String> lReturnValue = new HashSet<>(values.length);
        Collections.addAll(lReturnValue, values);
        return lReturnValue;
    }

	/**
	 * Strips at most one quote at each end, independently. Mismatched pairs such as 'abc" also
	 * become abc, and a lone ' becomes "".
	 */
	public static String cleanStringValue(String psValue)
	{
		if (TextUtils.isEmpty(psValue))
			return psValue;
		
		String	lsTemp = psValue;
		
		if(lsTemp.startsWith("'"))
			lsTemp = lsTemp.substring(1);
		else if (lsTemp.startsWith("\""))
			lsTemp = lsTemp.substring(1);
		
		if(lsTemp.endsWith("'"))
			lsTemp = lsTemp.substring(0, lsTemp.length() - 1);
		else if (lsTemp.endsWith("\""))
			lsTemp = lsTemp.substring(0, lsTemp.length() - 1);

		return lsTemp;
	}

	public static CharSequence getFilterStringFormatValue(final Context poContext, CharSequence psValue, final String psType) throws ParseException
	{
		CharSequence	lsReturnValue = psValue;
		String 			strType = psType;
		String 			strResult;
        String 			lsSimpleDateFormat;
        
		if(!TextUtils.isEmpty(lsReturnValue))
			lsReturnValue = Utils.cleanStringValue(DatabaseUtils.sqlEscapeString(lsReturnValue.toString()));
		
		if (strType.contains("##F"))
		{
			Calendar cal = Calendar.getInstance();
	        // A date type needs a value that the locale's short date format can parse. An empty
	        // value makes parse throw ParseException.
	        cal.setTime(DateFormat.getDateFormat(poContext).parse(lsReturnValue.toString()));

			if (strType.equals("##FFVAL##"))
			{
	    		// AM_PM is set to AM before HOUR, the 12-hour field, is cleared, so the result is
	    		// midnight rather than noon.
	    		cal.set(Calendar.AM_PM, Calendar.AM);
	    		lsReturnValue = lsReturnValue + " 00:00:00";
	    		cal.set(Calendar.HOUR, 0);
	    		cal.set(Calendar.MINUTE, 0);
	    		cal.set(Calendar.SECOND, 0);
			}
			else if (strType.equals("##FTVAL##"))
			{
	    		lsReturnValue = lsReturnValue + " 23:59:59";
	    		cal.set(Calendar.AM_PM, Calendar.PM);
	    		cal.set(Calendar.HOUR_OF_DAY, 23);
	    		cal.set(Calendar.MINUTE, 59);
	    		cal.set(Calendar.SECOND, 59);  
			}

    		// The time suffix is added to the text as well as to the calendar because the output
    		// pattern is derived from this text, with slashes turned into dashes. Other "##F"
    		// types keep whatever time the parse produced.
    		lsSimpleDateFormat = Utils.getCorrectFormatFromStringDate(lsReturnValue.toString().replace("/", "-"));
    		strResult = new SimpleDateFormat(lsSimpleDateFormat).format(cal.getTime());	
    		// The formatted date is returned wrapped in single quotes as an SQL literal. Non-date
    		// types return the escaped text unquoted.
    		lsReturnValue = "'" + strResult  + "'";
		}

		return lsReturnValue;
	}

	public static boolean isTablet(Context context)
	{
		// True only for SCREENLAYOUT_SIZE_LARGE and XLARGE, the size values above NORMAL.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_NORMAL;
	}

	public static boolean isMini(Context context)
	{
		boolean   lbReturnValue = false;
		int 	liScreenLayout = context.getResources().getConfiguration().screenLayout; 
		
		if ((liScreenLayout & Configuration.SCREENLAYOUT_SIZE_NORMAL) > 0)
		{
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			// Physical size comes from pixels over dpi: 720 x 1280 at 320 dpi is 2.25 x 4 inches,
			// about 4.59 inches diagonal, which is above the 3.4-inch limit.
			float widthInches = metrics.widthPixels / metrics.xdpi;
			float heightInches = metrics.heightPixels / metrics.ydpi;
			double diagonalInches = Math.sqrt(Math.pow(widthInches, 2) + Math.pow(heightInches, 2));
			
			if (diagonalInches < 3.4d)
				lbReturnValue = true;
		}
		else if((liScreenLayout & Configuration.SCREENLAYOUT_SIZE_SMALL) > 0)
			lbReturnValue = true;
			
		return lbReturnValue;
	}

	public static boolean isHighPhone(Context poContext)
	{
		boolean lbReturnValue = false;
		
		if((poContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_NORMAL) > 0)
		{
			DisplayMetrics loDisplayMetrics = poContext.getResources().getDisplayMetrics();
		
			// The thresholds swap with orientation so the same display qualifies whether held
			// upright or sideways; 1080 x 1920 in portrait passes.
			if(poContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
				lbReturnValue = (loDisplayMetrics.widthPixels > 700 && loDisplayMetrics.heightPixels > 1200);
			else
				lbReturnValue = (loDisplayMetrics.widthPixels > 1200 && loDisplayMetrics.heightPixels > 700);
		}		
			
		return lbReturnValue;
	}

	/**
	 * Looks in the view, then its whole subtree, then repeats from each ancestor, so the match
	 * nearest up the tree wins and siblings or cousins can be found. The climb ends at the first
	 * parent that is not a View. The cast is unchecked, so a wrong T fails at the caller.
	 */
	public static <T extends View> T getViewFirstID(final View poCurrentView, final int idToFind)
    {
        if(poCurrentView == null)
            return null;

        if (idToFind == poCurrentView.getId())
        	return (T)poCurrentView;
        
        if (poCurrentView instanceof ViewGroup) 
        {
			ViewGroup viewGroup = ((ViewGroup) poCurrentView);
			View result = viewGroup.findViewById(idToFind);
            if(result != null)
            	return (T)result;        		
        }

        // call upward recursion if the view was not found
        final ViewParent viewParent = poCurrentView.getParent();
        if(viewParent instanceof View)
            return getViewFirstID((View)viewParent, idToFind);
        else
            return null;
    }

    @SuppressWarnings("unchecked")
	public static <T extends View> T getViewFirstInstanceOfParent(final View poCurrentView, final String tagToFind)
    {
        if(poCurrentView == null)
            return null;
        
        // Matches the exact fully qualified class name, so subclasses do not match. Only the view
        // and its ancestors are checked, never its children.
        if (poCurrentView.getClass().getName().equals(tagToFind))
            return (T) poCurrentView;

        // call upward recursion if the view was not found
        final View viewParent = (View)poCurrentView.getParent();
        return Utils.getViewFirstInstanceOfParent(viewParent, tagToFind);
    }
    
    @SuppressWarnings("unchecked")
	public static <T extends View> T getViewFirstTag(View poCurrentView, final String idToFind)
    {
        if(poCurrentView == null)
            return null;

        Object currentTag = poCurrentView.getTag();
        // Same upward search as getViewFirstID, keyed by a String tag; the subtree search uses
        // findViewWithTag.
        if ((currentTag instanceof String) && (StringUtils.StringsAreEqual((String)currentTag, idToFind)))
            return (T)poCurrentView;
        else if (poCurrentView instanceof ViewGroup) 
        {
			ViewGroup viewGroup = ((ViewGroup) poCurrentView);
			View result = viewGroup.findViewWithTag(idToFind);
            if(result != null)
            	return (T)result;        		
        }
    	
        // call upward recursion if the view was not found
        Object viewParent = poCurrentView.getParent();
        if(viewParent instanceof View)
            return getViewFirstTag((View)viewParent, idToFind);
        else
            return null;
    }

    @SuppressWarnings("unchecked")
	public static <T extends View> T getFirstChildByTag(ViewGroup poViewGroup, Object tagToFind)
    {
    	if(poViewGroup == null)
    		return null;
    	
        for(int i = 0; i<poViewGroup.getChildCount(); i++)
        {
        	// Only direct children are checked. tagToFind must not be null, since equals is called
        	// on it.
        	if(tagToFind.equals(poViewGroup.getChildAt(i).getTag()))
        		return (T)poViewGroup.getChildAt(i);
        }
        
        return null;
    }

    @SuppressWarnings("unchecked")
	public static <T extends View> T findViewWithTag(View poParent, Object tagToFind)
    {
    	if (poParent == null)
    		return null;
    	else
			return (T)poParent.findViewWithTag(tagToFind);
    }


    @SuppressWarnings("unchecked")
	public static <T extends View> T findViewById(View poParent, int id)
    {
    	if (poParent == null)
    		return null;
    	else
			return (T)poParent.findViewById(id);
    }

    @SuppressWarnings("unchecked")
	public static <T extends View> T findViewById(Activity poActivity, int id)
    {
    	if (poActivity == null)
    		return null;
    	else
			return (T)poActivity.findViewById(id);
    }

	public static CharSequence getValueFromView(View view)
	{
		if (view instanceof TextView)
			return ((TextView)view).getText();

		return null;
	}
	
	public static String getTagFormat(String psTag, String psValue)
	{			
		return psTag + psValue;
	}
	
	public static String getValueFromTagFormat(String psTag, String psValue)
	{
		if (TextUtils.isEmpty(psTag))
			return psValue;
		
		// Returns the text after the first occurrence of the tag and drops anything before it: tag
		// "id:" in "x id:42" gives "42". psValue must not be null when the tag is non-empty.
		int i = psValue.indexOf(psTag);
		
		if ( i >= 0 && i < psValue.length())
			return psValue.substring(i + psTag.length());
		else if (i >= 0)
			return "";
		
		return psValue;
	}

	public static int getRelativeDimension(int piDimension, int piOriginalScreenSize, int piApplicationScreenSize)
	{
		if (piOriginalScreenSize < 0)
			return piDimension;

		// Multiplying before dividing keeps precision in integer arithmetic: 100 * 720 / 1080 =
		// 66, truncated. A zero original size throws ArithmeticException, and a large product can
		// overflow int.
		return ((int)(piDimension * piApplicationScreenSize / piOriginalScreenSize)) ;
	}
	
	public static int getRelativeDimension(double pdDimension, int piOriginalScreenSize, int piApplicationScreenSize)
	{
		// Rounds instead of truncating: 100.0 * 720 / 1080 = 66.67 gives 67. A negative original
		// size returns the dimension rounded and unscaled.
		return (int) (piOriginalScreenSize < 0 ? Math.round(pdDimension) : Math.round(pdDimension * piApplicationScreenSize / piOriginalScreenSize));
	}

	/**
	 * Devuelve la dimensión en píxeles obtenida de la cadena de formato compatible
	 * con Xone. En caso de un valor absoluto, se convertirá la dimensión teniendo
	 * en cuenta el tamaño original de la pantalla vs el tamaño
	 * de la aplicación, para mantener la misma posición y tamaño relativo que en la
	 * aplicación original.
	 * 
	 * En caso de un valor de tipo porcentaje, el tamaño se calculará con base al
	 * alto o ancho de la aplicación.
	 */
	@Deprecated
	public static int getDimesionFromString(Context poContext, String strSize, int piApplicationSize)
	{
		Resources res = poContext.getResources();
		return getDimensionFromString(res, strSize, -1, piApplicationSize, piApplicationSize, -1);
	}
	
	@Deprecated
	public static int getDimesionFromString(Context poContext, String strSize, int piOriginalScreenSize, int piOriginalComponentReferenceSize, int piApplicationSize)
	{
		Resources res = poContext.getResources();
		return getDimensionFromString(res, strSize, piOriginalScreenSize, piOriginalComponentReferenceSize, piApplicationSize, -1);
	}
	
	@Deprecated
	public static int getDimesionFromString(Context poContext, String strSize, int piOriginalScreenSize, int piOriginalComponentReferenceSize, int piApplicationSize, int defaultIfMissing)
	{
		Resources res = poContext.getResources();
		return getDimensionFromString(res, strSize, piOriginalScreenSize, piOriginalComponentReferenceSize, piApplicationSize, defaultIfMissing);
	}
	
	@Deprecated
	public static int getDimesionFromString(Resources poResources, String strSize, int piApplicationSize)
	{
		return getDimensionFromString(poResources, strSize, -1, piApplicationSize, piApplicationSize, -1);
	}

	@Deprecated
	public static int getDimesionFromString(Resources poResources, String strSize, int piOriginalScreenSize, int piOriginalComponentReferenceSize, int piApplicationSize)
	{
		return getDimensionFromString(poResources, strSize, piOriginalScreenSize, piOriginalComponentReferenceSize, piApplicationSize, -1);
	}
	
	@Deprecated
	public static int getDimesionFromString(Resources poResources, String strSize, int piOriginalScreenSize, int piOriginalComponentReferenceSize, int piApplicationSize, int defaultIfMissing)
	{
		return getDimensionFromString(poResources, strSize, piOriginalScreenSize, piOriginalComponentReferenceSize, piApplicationSize, defaultIfMissing);
	}

	@Deprecated
	public static int getDimesionFromString(String strSize, int piApplicationSize)
	{
		return getDimensionFromString(strSize, piApplicationSize);
	}
	
	public static int getDimensionFromString(Context poContext, String strSize, int piApplicationSize)
	{
		Resources res = poContext.getResources();
		return getDimensionFromString(res, strSize, -1, piApplicationSize, piApplicationSize, -1);
	}
	
	public static int getDimensionFromString(Context poContext, String strSize, int piOriginalScreenSize, int piOriginalComponentReferenceSize, int piApplicationSize)
	{
		Resources res = poContext.getResources();
		return getDimensionFromString(res, strSize, piOriginalScreenSize, piOriginalComponentReferenceSize, piApplicationSize, -1);
	}
	
	public static int getDimensionFromString(Context poContext, String strSize, int piOriginalScreenSize, int piOriginalComponentReferenceSize, int piApplicationSize, int defaultIfMissing)
	{
		Resources res = poContext.getResources();
		return getDimensionFromString(res, strSize, piOriginalScreenSize, piOriginalComponentReferenceSize, piApplicationSize, defaultIfMissing);
	}
	
	public static int getDimensionFromString(Resources res, String strSize, int piApplicationSize)
	{
		return getDimensionFromString(res, strSize, -1, piApplicationSize, piApplicationSize, -1);
	}
	
	public static int getDimensionFromString(Resources res, String strSize, int piOriginalScreenSize, int piOriginalComponentReferenceSize, int piApplicationSize)
	{
		return getDimensionFromString(res, strSize, piOriginalScreenSize, piOriginalComponentReferenceSize, piApplicationSize, -1);
	}

	public static int getDimensionFromString(Resources res, String strSize, int piOriginalScreenSize, int piOriginalComponentReferenceSize, int piApplicationSize, int defaultIfMissing)
	{
		if(TextUtils.isEmpty(strSize))
			return defaultIfMissing;
		
		int dpIndex;
		int pIndex;
		int percIndex;
		
		strSize = strSize.trim();
		
		// "dp" must be tested before "p" because every "dp" value also contains "p". Numbers must
		// be integers with no space before the unit, so "12.5dp" and "10 dp" throw
		// NumberFormatException. An original screen size of -1 turns off scaling.
		dpIndex = strSize.indexOf("dp");
		if (dpIndex >= 0)
			return (int)toPixels(res, getRelativeDimension(Integer.valueOf(strSize.substring(0, dpIndex)).intValue(), piOriginalScreenSize, piApplicationSize));
		
		pIndex = strSize.indexOf("p");
		if (pIndex >= 0)
			return getRelativeDimension(Integer.valueOf(strSize.substring(0, pIndex)).intValue(), piOriginalScreenSize, piApplicationSize);
		
		
		// Percentages may be fractional. They are taken of the original component reference size
		// when it is non-negative, otherwise of the application size: "50%" with -1 and 720 gives
		// 360. A negative application size returns -2.
		percIndex = strSize.indexOf("%");
		if (percIndex >= 0)
		{
			if (piApplicationSize >= 0)
				return piOriginalComponentReferenceSize < 0
					? (int)(piApplicationSize * (Double.valueOf(strSize.substring(0, percIndex)) / 100.0))
					: (int)(piOriginalComponentReferenceSize * (Double.valueOf(strSize.substring(0, percIndex)) / 100.0));
			else
				return -2;
		}
		else
		{
			// Plain numbers are scaled as raw pixels when an original screen size is known, and go
			// through toPixels otherwise. Negative numbers are returned unchanged.
			int intval = Integer.valueOf(strSize);
			if (intval >= 0)
				return piOriginalScreenSize > 0
					? getRelativeDimension(intval, piOriginalScreenSize, piApplicationSize)
					: (int)toPixels(res, getRelativeDimension(intval, piOriginalScreenSize, piApplicationSize));
			else
				return intval;
		}
	}
	
	public static int getDimensionFromStringCompat(Resources res, String strSize, int piOriginalScreenSize, int piOriginalComponentReferenceSize, int piApplicationSize, int defaultIfMissing)
	{
		if(TextUtils.isEmpty(strSize))
			return defaultIfMissing;
		
		int dpIndex;
		int pIndex;
		int percIndex;
		
		strSize = strSize.trim();
		
		dpIndex = strSize.indexOf("dp");
		if (dpIndex >= 0)
			return (int)toPixels(res, getRelativeDimension(Integer.valueOf(strSize.substring(0, dpIndex)).intValue(), piOriginalScreenSize, piApplicationSize));
		
		pIndex = strSize.indexOf("p");
		if (pIndex >= 0)
			return getRelativeDimension(Integer.valueOf(strSize.substring(0, pIndex)).intValue(), piOriginalScreenSize, piApplicationSize);
		
		
		percIndex = strSize.indexOf("%");
		if (percIndex >= 0)
		{
			if (piApplicationSize >= 0)
				return piOriginalComponentReferenceSize < 0
					? (int)(piApplicationSize * (Double.valueOf(strSize.substring(0, percIndex)) / 100.0))
					: (int)(piOriginalComponentReferenceSize * (Double.valueOf(strSize.substring(0, percIndex)) / 100.0));
			else
				return -2;
		}
		else
		{
			// Unlike getDimensionFromString, plain numbers are never rescaled by screen size; they
			// are only passed to toPixels.
			int intval = Integer.valueOf(strSize);
			return (intval >= 0 ? (int)toPixels(res, intval) : intval);
		}
	}
	
	public static int getDimensionFromString(String strSize, int piOriginalScreenSize)
	{
		int pIndex;
		int percIndex;
		
		if(TextUtils.isEmpty(strSize))
			return -1;
		
		// There is no "dp" check here, so "10dp" reaches the "p" branch and fails to parse "10d".
		// Empty input gives -1.
		pIndex = strSize.indexOf("p");
		if (pIndex >= 0)
			return Integer.valueOf(strSize.substring(0, pIndex));
		else {
			percIndex = strSize.indexOf("%");
			if (percIndex >= 0)
				return (int)(piOriginalScreenSize * Double.valueOf(strSize.substring(0, percIndex)) / 100.0);
			else
				return Integer.valueOf(strSize);
		}
	}

	public static int getMarginFromString(Context poContext, String strSize, int piApplicationSize, int piOriginalScreenSize, int piOriginalComponentReferenceSize)
	{
		Resources res = poContext.getResources();
		return getMarginFromString(res, strSize, piApplicationSize, piOriginalScreenSize, piOriginalComponentReferenceSize);
	}

	public static int getMarginFromString(Resources res, String strSize, int piApplicationSize, int piOriginalScreenSize, int piOriginalComponentReferenceSize)
	{
		int dpIndex;
		int pIndex;
		int percIndex;
		
		if(TextUtils.isEmpty(strSize))
			return 0;
		
		dpIndex = strSize.indexOf("dp");
		if (dpIndex >= 0)
		{
			// Here the scale factor is piOriginalComponentReferenceSize / piApplicationSize,
			// because these two sizes fill the original and application slots of
			// getRelativeDimension.
			return convertFromDIPtoPixel(res, getRelativeDimension(Integer.valueOf(strSize.substring(0, dpIndex)).intValue(), piApplicationSize, piOriginalComponentReferenceSize));
		}
		else
		{
			pIndex = strSize.indexOf("p");
			if (pIndex >= 0)
				return getRelativeDimension(Integer.valueOf(strSize.substring(0, pIndex)).intValue(), piApplicationSize, piOriginalComponentReferenceSize);
			else
			{
				percIndex = strSize.indexOf("%");
				if (percIndex >= 0)
				{
					// Returns -2 when the component reference size is negative. Otherwise the
					// percentage is taken of piOriginalScreenSize.
					if (piOriginalComponentReferenceSize >= 0)
						return (int)(piOriginalScreenSize * Double.valueOf(strSize.substring(0, percIndex)) / 100.0);
					else
						return -2;
				}
				else
				{
					// El tamaño viene en dp
					int dp = (int)(Double.valueOf(strSize) * 10);
					// Plain values are multiplied by ten and truncated, so "1.5" gives 15 and
					// "0.05" gives 0. The result is scaled when piApplicationSize is positive and
					// converted from dp otherwise. Negative results pass through.
					if (dp >= 0)
					{
						if (piApplicationSize > 0)
							return getRelativeDimension(dp, piApplicationSize, piOriginalComponentReferenceSize);
						else
							return convertFromDIPtoPixel(res, getRelativeDimension(dp, piApplicationSize, piOriginalComponentReferenceSize));
						
					}
					else
						return dp;
				}
			}
		}
	}

	public static int getMarginFromString(Context poContext, String strSize, int piOriginalScreenSize)
	{
		Resources res = poContext.getResources();
		return getMarginFromString(res, strSize, piOriginalScreenSize);
	}

	public static int getMarginFromString(Resources res, String strSize, int piOriginalScreenSize)
	{
		int dpIndex;
		int pIndex;
		int percIndex;
		
		if(TextUtils.isEmpty(strSize))
			return 0;
		
		dpIndex = strSize.indexOf("dp");
		if (dpIndex >= 0)
		{
			// dp values are converted to pixels without any screen-size scaling.
			return convertFromDIPtoPixel(res, Integer.valueOf(strSize.substring(0, dpIndex)).intValue());
		}
		else
		{
			pIndex = strSize.indexOf("p");
			if (pIndex >= 0)
				return Integer.valueOf(strSize.substring(0, pIndex));
			else
			{
				percIndex = strSize.indexOf("%");
				if (percIndex >= 0)
				{
					// The percentage must be an integer and uses integer division: "33%" of 1080
					// gives 356, while "12.5%" throws NumberFormatException.
					if (piOriginalScreenSize >= 0)
						return (piOriginalScreenSize * Integer.valueOf(strSize.substring(0, percIndex)).intValue() / 100);
					else
						return -2;
				}
				else
				{
					// El tamaño viene en dp
					double dp = Double.valueOf(strSize) * 10;
					// Same ten-fold factor as the five-argument overload but without any scaling:
					// "1.5" gives 15.
					return (int)dp;
				}
			}
		}
	}
	
	///////////////////////////////////////////////////////////////
	// Files related functions
	///////////////////////////////////////////////////////////////
	
	public static boolean copyFileSafely(File poSource, File poDestination)
    {
    	// Only IOException turns into false; IllegalArgumentException from null arguments still
    	// propagates.
    	try {
    		copyFile(poSource, poDestination);
    		return true;
    	} catch (IOException e) {
    		e.printStackTrace();
    		return false;
    	}
    }
	
	/*
	 * Copy a source file to a destination file
	 */
	public static void copyFile(String psSource, String psDestination) throws IOException 
	{
		if(TextUtils.isEmpty(psSource))
			throw new IllegalArgumentException("Error, empty source file parameter");
		
		if(TextUtils.isEmpty(psDestination))
			throw new IllegalArgumentException("Error, empty target path parameter");
		
		copyFile(new File(psSource), new File(psDestination));
	}

	/*
	 * Copy a source file to a destination file
	 */
	public static void copyFile(File poSource, String psDestination) throws IOException 
	{
		if(poSource == null)
			throw new IllegalArgumentException("Error, empty source file parameter");
		
		if(TextUtils.isEmpty(psDestination))
			throw new IllegalArgumentException("Error, empty target path parameter");
		
		copyFile(poSource, new File(psDestination));
	}

	/*
	 * Copy a source file to a destination file
	 */
	public static void copyFile(String psSource, File poDestination) throws IOException 
	{
		if(TextUtils.isEmpty(psSource))
			throw new IllegalArgumentException("Error, empty source file parameter");
		
		if(poDestination == null)
			throw new IllegalArgumentException("Error, empty target path parameter");
		
		copyFile(new File(psSource), poDestination);
	}

	/*
	 * Copy a source file to a destination file
	 */
	public static void copyFile(File poSource, File poDestination) throws IOException 
	{
		if(poSource == null)
			throw new IllegalArgumentException("Error, empty source file parameter");
		
		if(poDestination == null)
			throw new IllegalArgumentException("Error, empty target path parameter");
		
		// Parent folders are created before the source is checked, so a missing source can still
		// leave new empty folders behind.
		File loParentFile = poDestination.getParentFile();
		if(loParentFile != null && !loParentFile.exists())
		{
			if(!loParentFile.mkdirs())
				throw new IOException("Cannot create target file parent folder " + loParentFile.getAbsolutePath());
		}
		
		if(!poSource.exists())
			throw new FileNotFoundException("Error, file " + poSource.getAbsolutePath() + " does not exist");

		if(!poSource.isFile())
			throw new FileNotFoundException("Error, path " + poSource.getAbsolutePath() + " is not a file");

		// Copying a file onto itself is a silent no-op. Paths are compared as absolute strings
		// without normalising, so "a/../b" and "b" count as different.
		if(poSource.getAbsolutePath().equals(poDestination.getAbsolutePath()))
			return;

	    FileChannel source = null;
	    FileChannel destination = null;
	    FileInputStream oInputStream = null;
	    FileOutputStream oOutputStream = null;
	    
		try {
			oInputStream = new FileInputStream(poSource);
			// Opening the output stream truncates an existing destination, and an empty source
			// still leaves an empty destination file.
			oOutputStream = new FileOutputStream(poDestination);
			
			source = oInputStream.getChannel();
		    destination = oOutputStream.getChannel();
		    
		    File parent = poDestination.getParentFile();
			if (parent != null && !parent.exists() && !parent.mkdirs())
			   throw new IOException("Error, cannot create parent directory " + parent.getAbsolutePath());

		    if (source.size() > 0)
		        destination.transferFrom(source, 0, source.size());
		} finally {
			// Closing happens in finally so all four handles are released even when the transfer
			// throws.
			closeSafely(source, destination, oInputStream, oOutputStream);
		}
	}
	
	public static void renameFile(File poSource, File poDestination) throws IOException 
	{
		if(poSource == null)
			throw new IllegalArgumentException("Error, empty source file parameter");
		
		if(poDestination == null)
			throw new IllegalArgumentException("Error, empty target path parameter");
		
		if(!poSource.exists())
			throw new FileNotFoundException("Error, file " + poSource.getAbsolutePath() + " does not exist");
	    	    
        // Unlike copyFile, no parent folders are created here. Any refusal from renameTo becomes
        // an IOException.
        if(!poSource.renameTo(poDestination))
        	throw new IOException("Cannot rename file " + poSource.getAbsolutePath() + " to " + poDestination.getAbsolutePath()); 
	}

	/*
	 * Copy a source folder to a destination folder (only subdirectories and files are copied)
	 */
	public static void copyDirectory(File poSource, File poDestination, boolean pboolOverwrite) throws IOException 
	{
		if(poSource == null)
			throw new IllegalArgumentException("Error, empty source directory parameter");

		if(poDestination == null)
			throw new IllegalArgumentException("Error, empty target directory parameter");

		if(!poSource.exists())
			throw new FileNotFoundException("Error, source directory " + poSource.getAbsolutePath() + " does not exist");

		if(!poSource.isDirectory())
			throw new FileNotFoundException("Error, source path " + poSource.getAbsolutePath() + " is not a directory");
	        
	    // Overwriting deletes the whole destination first, so its old contents are replaced, not
	    // merged.
	    if(poDestination.exists())
	    {
	    	if(pboolOverwrite)
	    		deleteFolder(poDestination);
	    	else
	    		throw new IOException("Error, target path " + poDestination.getAbsolutePath() + " already exists"); 
	    }
	    
	    if(!poDestination.mkdirs())
	    	throw new IOException("Cannot create directory " + poDestination.getAbsolutePath());
	    
	    // Entries that are neither files nor directories are skipped. A null listing copies
	    // nothing and raises no error.
	    File[] list = poSource.listFiles();
	    if(list != null)
	    {
	    	for(File temp : list)
	    	{
	    		if(temp.isFile())
	    			copyFile(temp, new File(poDestination, temp.getName()));
	    		else if(temp.isDirectory())
	    			copyDirectory(temp, new File(poDestination, temp.getName()), pboolOverwrite);
	    	}
	    }
	}

}
