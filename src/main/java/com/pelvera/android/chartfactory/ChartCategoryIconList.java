/*
 * Parses a semicolon-separated string of category entries into ChartCategoryIcon objects and looks
 * categories up by name, ignoring case. Each entry is comma-separated: the name, a float position,
 * then zero or more icon file names. ChartUtils.getAbsolutePath resolves those names with
 * FILES_PATH, so plain names land under the external files folder.
 */
package com.pelvera.android.chartfactory;

import android.content.Context;
import android.text.TextUtils;

import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;

import java.io.File;
import java.util.ArrayList;

public class ChartCategoryIconList extends ArrayList<ChartCategoryIcon>{
	private ChartCategoryIconList(){
		
	}
	
	public static ChartCategoryIconList parseChartCategoryIconString(Context context, String sChartCategoryIconString){
		ChartCategoryIconList cciList = new ChartCategoryIconList();
		// A null or empty string yields an empty list, not null.
		if(TextUtils.isEmpty(sChartCategoryIconString))
			return cciList;
		
		String[] asSplittedList = sChartCategoryIconString.split(";");
		
		for(String sIndividualString : asSplittedList){
			String[] asIndividualSplitted = sIndividualString.split(",");
			ArrayList<File> lstFiles = getFiles(context, asIndividualSplitted);
			// "Sales,10,a.png,b.png" gives name Sales, position 10.0 and two files. An entry with
			// a single field throws ArrayIndexOutOfBoundsException, and a non-numeric position
			// throws NumberFormatException.
			ChartCategoryIcon cci = new ChartCategoryIcon(
					asIndividualSplitted[0], Float.parseFloat(asIndividualSplitted[1]), 
					lstFiles);
			cciList.add(cci);
		}
		
		return cciList;
	}
	
	private static ArrayList<File> getFiles(Context context, String[] filesInfo){
		// The application context must implement IXoneAndroidApp, otherwise this cast throws
		// ClassCastException.
		IXoneApp xoneApp = ((IXoneAndroidApp)context.getApplicationContext()).appData();
		ArrayList<File> lstFiles = new ArrayList<File>();
		
		if(filesInfo.length < 3)
			return lstFiles;
		
		// Index 0 is the name and index 1 the position, so file names start at index 2.
		for(int i = 2;i < filesInfo.length; i++){
			String sAbsolutePath = ChartUtils.getAbsolutePath(
					xoneApp.getApplicationName(), xoneApp.getAppPath(), 
					filesInfo[i], ChartUtils.FILES_PATH);
			lstFiles.add(new File(sAbsolutePath));
		}
		
		return lstFiles;
	}
	
	public ChartCategoryIcon findCategory(String sCategoryName){
		for(ChartCategoryIcon chartCategoryIcon : this){
			// When names repeat, the first matching entry wins.
			if(chartCategoryIcon.getCategoryName().compareToIgnoreCase(sCategoryName) == 0)
				return chartCategoryIcon;
		}
		
		return null;
	}
}
