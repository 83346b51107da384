/*
 * Holds one chart category's name, a float offset and its icon files. Each file is decoded into a
 * Bitmap once, at construction, so drawing code can reuse the bitmaps.
 */
package com.pelvera.android.chartfactory;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.util.ArrayList;

public class ChartCategoryIcon {
	private final String sCategoryName;
	private final float nPosition;
	private final ArrayList<File> lstFiles;
	private final ArrayList<Bitmap> lstBitmapIcons;
	
	public ChartCategoryIcon(String categoryName, 
			float position, ArrayList<File> files){
		sCategoryName = categoryName;
		nPosition = position;
		lstFiles = files;
		lstBitmapIcons = new ArrayList<Bitmap>();
		
		// BitmapFactory.decodeFile returns null for an undecodable file, and that null is still
		// added, so bitmap i matches file i.
		for(File file : files)
			lstBitmapIcons.add(BitmapFactory.decodeFile(file.getAbsolutePath()));
	}
	
	public String getCategoryName(){
		return sCategoryName;
	}
	
	public float getPosition(){
		return nPosition;
	}
	
	public ArrayList<File> getIcons(){
		return lstFiles;
	}
	
	public ArrayList<Bitmap> getBitmapIcons(){
		return lstBitmapIcons;
	}
}
