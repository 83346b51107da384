/*
 * Turns a theme name into Android theme resources for context wrappers, alert dialogs and progress
 * dialogs. The name is either passed in or read from the application context, which is cast to
 * IXoneAndroidApp. Each named theme is offered only on the API level that provides it. Both dialog
 * factories go through resolveAlertDialogTheme, so a new theme name has to be added there and in
 * getNewThemedContext. The class also holds hardware-acceleration helpers and a helper that colors
 * TextViews from a theme attribute.
 */
package com.pelvera.ui.runtime;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneAndroidApp;

public class UiUtils
{
	/**
	 * Checks if current device support hardware acceleration
	 * @return true if current device support hardware acceleration
	 */
	public static boolean deviceSupportsHardwareAcceleration( )
	{
		// Only one device, matched by exact, case-sensitive manufacturer and model strings,
		// reports no support; every other device reports support.
		if ( ( Build.MANUFACTURER.compareTo( "samsung" ) == 0 ) &&
			( Build.MODEL.compareTo( "GT-S7560" ) == 0 ) )
			{ return false; }
		
		return true;
	}

	/**
	 * Enable hardware acceleration in the particular activity
	 * @param activity Activity to enable hardware acceleration
	 */
	public static void enableHardwareAcceleration( Activity activity )
	{	// Android 3.0
		enableHardwareAcceleration( activity.getWindow() );
	}
	
	/**
	 * Enable hardware acceleration in the particular window
	 * @param window Window to enable hardware acceleration
	 */
	public static void enableHardwareAcceleration( Window window )
	{	// Android 3.0
		// The flag is added only on Honeycomb and later; on older versions the call does nothing.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
			{ window.addFlags( WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED ); }
	}
	
	public static ContextThemeWrapper getNewThemedContext( Context context )
	{
		// The application context must implement IXoneAndroidApp, otherwise this cast throws
		// ClassCastException; the same holds for the other single-argument overloads.
		return getNewThemedContext( context, ( (IXoneAndroidApp) context.getApplicationContext() ).getAppTheme() );
	}
	
	public static ContextThemeWrapper getNewThemedContext( Context context, String themeName )
	{
		// Names are matched case-sensitively. A null or empty name, an unknown name, or a name
		// whose API block is not reached all end at the device default light theme. For example,
		// "material_dark" on API 19 skips the Lollipop block and returns
		// Theme_DeviceDefault_Light.
		if ( TextUtils.isEmpty( themeName ) )
			return new ContextThemeWrapper( context, android.R.style.Theme_DeviceDefault_Light );
		
		if ( themeName.compareTo( "classic" ) == 0 )
			return new ContextThemeWrapper( context, android.R.style.Theme );
		
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) 
		{
			if ( themeName.compareTo( "holo_light" ) == 0 ) 
				return new ContextThemeWrapper( context, android.R.style.Theme_Holo_Light );
			if ( themeName.compareTo( "holo_dark" ) == 0 ) 
				return new ContextThemeWrapper( context, android.R.style.Theme_Holo );			
		}
		
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH )
		{
			if ( themeName.compareTo( "device_default_light" ) == 0 ) 
				return new ContextThemeWrapper( context, android.R.style.Theme_DeviceDefault_Light );
			if ( themeName.compareTo( "device_default_dark" ) == 0 ) 
				return new ContextThemeWrapper( context, android.R.style.Theme_DeviceDefault );
		}
		
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
		{
			if ( themeName.compareTo( "material_light" ) == 0 ) 
				return new ContextThemeWrapper( context, android.R.style.Theme_Material_Light );
			if ( themeName.compareTo( "material_dark" ) == 0 ) 
				return new ContextThemeWrapper( context, android.R.style.Theme_Material );
		}
		
		return new ContextThemeWrapper( context, android.R.style.Theme_DeviceDefault_Light );
	}
	
	/**
	 * Mirrors getNewThemedContext name for name and uses the same fallback. For the two material
	 * names it returns style resource ids instead of AlertDialog THEME_ constants; both kinds are
	 * passed on as the same int theme argument.
	 */
	public static int resolveAlertDialogTheme( String themeName )
	{
		if ( TextUtils.isEmpty( themeName ) )
			return AlertDialog.THEME_DEVICE_DEFAULT_LIGHT;
		
		if ( themeName.compareTo( "classic" ) == 0 )
			return AlertDialog.THEME_TRADITIONAL;
		
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) 
		{
			if ( themeName.compareTo( "holo_light" ) == 0 ) 
				return AlertDialog.THEME_HOLO_LIGHT;
			if ( themeName.compareTo( "holo_dark" ) == 0 ) 
				return AlertDialog.THEME_HOLO_DARK;
		}
		
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH )
		{
			if ( themeName.compareTo( "device_default_light" ) == 0 ) 
				return AlertDialog.THEME_DEVICE_DEFAULT_LIGHT;
			if ( themeName.compareTo( "device_default_dark" ) == 0 ) 
				return AlertDialog.THEME_DEVICE_DEFAULT_DARK;
		}

		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
		{
			if ( themeName.compareTo( "material_light" ) == 0 ) 
				return android.R.style.Theme_Material_Light_Dialog_Alert;
			if ( themeName.compareTo( "material_dark" ) == 0 ) 
				return android.R.style.Theme_Material_Dialog_Alert;
		}
		
		return AlertDialog.THEME_DEVICE_DEFAULT_LIGHT;
	}
	
	/** 
	 * Gets a new themed alert dialog builder
	 * @param context Context
	 * @return A AlertDialog.Builder themed
	 */
	public static AlertDialog.Builder	getNewThemedAlertDialogBuilder( Context context )
	{
		return getNewThemedAlertDialogBuilder( context, ( (IXoneAndroidApp) context.getApplicationContext() ).getAppTheme() );
	}
	
	/** 
	 * Gets a new themed alert dialog builder
	 * @param context Context
	 * @param themeName Theme name
	 * @return A AlertDialog.Builder themed
	 */
	public static AlertDialog.Builder	getNewThemedAlertDialogBuilder( Context context, String themeName )
	{
		// Up to API 10 the builder is created without a theme, so themeName is ignored there; the
		// overload that takes a theme is used from API 11.
		if ( Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1 )
			return new AlertDialog.Builder( context );
		
		return new AlertDialog.Builder( context, resolveAlertDialogTheme( themeName ) );
	}

	public static ProgressDialog	getNewThemedProgressDialog( Context context )
	{
		return getNewThemedProgressDialog( context, ( (IXoneAndroidApp) context.getApplicationContext() ).getAppTheme() );
	}
	
	public static ProgressDialog	getNewThemedProgressDialog( Context context, String themeName )
	{
		// Uses the same API 10 cut-off as the alert dialog builder, so progress dialogs are left
		// unthemed on those versions too.
		if ( Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1 )
			return new ProgressDialog( context );
		
		return new ProgressDialog( context, resolveAlertDialogTheme( themeName ) );
	}
	
	/**
	 * Aplica el estilo de texto usado generalmente en un dialog sobre un arreglo de TextView
	 * @param themeContext Contexto Themed que contiene el estilo/tema
	 * @param views Set de TextViews a aplicar el estilo
	 */
	public static void applyDialogThemeTextColor( Resources.Theme themeContext, TextView... views )
	{ 
		// Each view gets the color that the given theme resolves for the dialog list-item text
		// attribute, or black when the theme does not define it.
		int textColorId = android.R.attr.textColorAlertDialogListItem;
		
	    for ( TextView textView : views )
	    {
	    	TypedArray a = null;
	    	try
		    {
		    	// A fresh TypedArray is obtained for each view, and the finally block recycles it
		    	// even when setTextColor throws. A NotFoundException is only logged, and that view
		    	// keeps its previous color.
		    	a = themeContext.obtainStyledAttributes( new int[] { textColorId } );
		    	textView.setTextColor( a.getColor( 0, Color.BLACK ) );
		    }
		    catch ( Resources.NotFoundException nfe )
		    {
		    	Utils.DebugLog( "XoneAndroidFramework", "textColorAlertDialogListItem not found" );
		    }
		    finally
		    {
		    	if ( a != null )
		    		a.recycle();
		    }		    
	    }
	}
}
