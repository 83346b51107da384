/*
 * Helpers for the form layer: URL checks, writing a text or typed value into a data object field,
 * and resolving document paths. setDataObjectValue waits for any running script and marks the app
 * busy. It then converts the input according to the field's "type" property, writes it, and clears
 * the busy flag in a finally block. The path helpers pass http, https and rtsp addresses through
 * and send anything else to Utils.getAbsolutePath. findFileExistInApp also searches the resource
 * folders for a file that exists. A true result from setDataObjectValue means a value was written,
 * except for Z types, where nothing is written.
 */
package com.pelvera.ui.format;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import java.io.File;
import java.net.URI;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import xone.utils.StringUtils;

public class FrameworkUtils {

	public static String getAuthority(String url){
		
		if(TextUtils.isEmpty(url))
			return "";
		
		String authority = "";
		try {

			URI u = new URI(url);
			authority = u.getAuthority();
	    	  
	    	if(TextUtils.isEmpty(authority)) {
	    		authority = "";
	    	}
			
		} catch(Exception e) {
			authority = "";
		}
		
		return authority;
	}

	public static Uri getOnlineUri(String cUrl) {

		if (TextUtils.isEmpty(cUrl))
			return (null);

		try {
			// Only URLs with an authority count as online; a relative path such as "docs/a.png"
			// gives null.
			URI u = new URI(cUrl);
			if (u.getAuthority() == null)
				return (null);

			return (Uri.parse(cUrl));
		} catch (Exception e) {
			return (null);
		}
	}

	public static boolean setDataObjectValue(Context context,
                                             IXoneObject object,
                                             String key,
                                             String value) throws Exception {

		// Wraps the single text so that both overloads share one conversion path.
		return setDataObjectValue(context, object, key, new String[] {value});
	}
	
	public static boolean setDataObjectValue(Context context,
			IXoneObject object,
			String key,
			Object[] values) throws Exception {

		if(object == null)
			return false;

		IXoneApp appData = object.getOwnerApp();
		if(appData == null)
			return false;
		
		try {
			// FIXME: no permanent active sleep for waiting for until
			// script executed
			while (appData.IsScriptExecute()) {
				// Polls every 50 ms, blocking the calling thread until no script is executing.
				Thread.sleep(50);
			}

			// Marks the app busy while writing; the finally block resets it.
			appData.setisbusy(true);

	        
			String type = object.FieldPropertyValue(key, "type");
	        // Fields with no type are treated as text.
	        if(TextUtils.isEmpty(type))
	        	type = "T";

			// Null input clears the field; false means it was already null, so nothing changed.
			if(values == null) {

				if(object.GetPropertyValue(key) == null) {
					return false;
				}

				object.SetPropertyValue(key, null);
				return true;
			}
			
			// An empty array always clears the field and reports a change.
			if(values.length <= 0) {
				object.SetPropertyValue(key, null);
				return true;
			}

			if(values[0] == null) {

				if(object.GetPropertyValue(key) == null) {
					return false;
				}

                object.SetPropertyValue(key, null);
				return true;
			}			

			// Z-typed fields are never written, yet the call reports success.
			if(type.startsWith("Z"))
				return true;

			// Returns false without writing when the stored raw text is already the same.
			if(TextUtils.equals(object.GetRawStringField(key), values[0].toString())) {
				return false;
			}

            // Every D type except DR is parsed into a Calendar.
            if (type.startsWith("D")
                    && !type.equals("DR")) {

                Calendar calendar;
                if (values[0] instanceof CharSequence) {
                    StringBuilder date = new StringBuilder((CharSequence) values[0]);

                    date.append(" ");

                    // Only DT takes a second value as the time. Example: "9:30" is under 6
                    // characters and becomes "9:30:00"; "09:30:15" is used as it is; an empty
                    // time, or any other D type, gets midnight.
                    if (values.length > 1 && type.equals("DT")) {
                        String sTime = String.valueOf(values[1]).trim();
                        // A time without seconds gets them appended
                        if (!TextUtils.isEmpty(sTime)) {
                            if (sTime.length() < 6) {
                                date.append(sTime);
                                date.append(":");
                                date.append("00");
                            } else {
                                date.append(sTime);
                            }
                        } else {
                            date.append("00:00:00");
                        }
                    } else {
                        date.append("00:00:00");
                    }

                    // The joined date and time text is parsed with the context's locale rules.
                    calendar = Utils.getCalendarFromLocale(context, date.toString());
                } else if (values[0] instanceof Date) {
                    calendar = Calendar.getInstance();
                    calendar.setTime((Date) values[0]);
                } else {
                    // Any other value type stores the current time.
                    calendar = Calendar.getInstance();
                }

                object.SetPropertyValue(key, calendar);
                return true;
            }
            if (type.equals("NC")) {
                // Boolean.valueOf accepts "true" in any case; every other text, including "1",
                // stores 0.
                if (Boolean.valueOf(String.valueOf(values[0]))) {
                    object.SetPropertyValue(key, 1);
                } else {
                    object.SetPropertyValue(key, 0);
                }

                return true;
            }
            if (type.startsWith("N")) {

                String value = String.valueOf(values[0]);
                if (TextUtils.isEmpty(value)) {
                    object.SetPropertyValue(key, 0);
                    return true;
                }

                // Uses the default locale's format and its decimal separator.
                NumberFormat nFormat = NumberFormat.getInstance();
                String decimalSeparator = ".";
                if (nFormat instanceof DecimalFormat) {
                    decimalSeparator = String.valueOf(
                            ((DecimalFormat) nFormat).getDecimalFormatSymbols().getDecimalSeparator());
                }

                // Example with ",": "1.234,5" has the comma after the dot, so the dots are
                // thousands marks and are removed, giving "1234,5". "3.5" has no comma, so its dot
                // becomes the separator, giving "3,5".
                if (TextUtils.equals(decimalSeparator, ",")) {
                    if(value.indexOf(",") > value.indexOf(".")) {
                        value = value.replace(".", "");
                    } else {
                        value = value.replace(".", decimalSeparator);
                    }
                }
                else {
                    // Example with ".": "1,234.5" loses its commas and gives "1234.5"; "3,5"
                    // becomes "3.5".
                    if(value.indexOf(".") > value.indexOf(",")) {
                        value = value.replace(",", "");
                    } else {
                        value = value.replace(",", decimalSeparator);
                    }
                }

                // The leading plus sign is removed because the number format does not parse it by
                // default.
                if(value.startsWith("+")) {
                    value = value.substring(1);
                }

                // A lone "+" is empty by this point and is stored as 0.
                if(TextUtils.isEmpty(value)) {
                    value = "0";
                }

                // Text that cannot be parsed throws ParseException out of this method.
                Number number = nFormat.parse(value);
                if (number == null) {
                    throw new NullPointerException("Cannot parse value " + value + " as a number");
                }

                // A type of "N" alone stores an int, which intValue truncates, so 3.7 becomes 3;
                // longer N types store a double.
                if (type.length() == 1) {
                    // numero entero
                    object.SetPropertyValue(key, number.intValue());
                    return true;
                } else {
                    // Real con decimales
                    object.SetPropertyValue(key, number.doubleValue());
                    return true;
                }
            }

            String sEmbed = object.FieldPropertyValue(key, "embed");
            // Embedded document fields (PH, AT, IMG) keep the value object itself; all other
            // fields are stored as text.
            if (StringUtils.ParseBoolValue(sEmbed, false)) {
                if (isDocumentProp(type)) {
					object.SetPropertyValue(key, values[0]);
                    return true;
                }
            }

			object.SetPropertyValue(key, String.valueOf(values[0]));
            return true;

		} finally {

			// Runs on every return and on every exception.
			if (appData.isbusy()) {
				appData.setisbusy(false);
			}
		}
	}

	public static boolean isDocumentProp(String type) {

        // Exact match that is case-sensitive.
        return Arrays.asList(new String[]{
                "PH",
                "AT",
                "IMG"
        }).contains(type);
    }

	@Deprecated
	public static String getAbsolutePath(Context ctx,
			String filepath,
			String listPath,
			IXoneObject dataObject,
			String key,
			String value)  throws Exception{
		
		// The context is not used.
		return getAbsolutePath(filepath, listPath, dataObject, key, value);
	}

	public static String getAbsolutePath(String filepath,
			String listPath,
			IXoneObject dataObject,
			String key,
			String value)  throws Exception{
		
		if(dataObject == null)
			return null;
		
		if(key == null)
			return null;
		
		// An empty value falls back to the field's stored raw text.
		String documentPath = value;
		if(StringUtils.IsEmptyString(value))
			documentPath = dataObject.GetRawStringField(key);
		
		// Remote addresses are returned after parsing through Uri and are not resolved as files.
		if(!TextUtils.isEmpty(documentPath)  
				&& (documentPath.startsWith("http://") 
				|| documentPath.startsWith("https://") 
				|| documentPath.startsWith("rtsp://"))) {
			
			return Uri.parse(documentPath).toString();
		}
		
		// Local names are resolved against filepath and listPath by Utils.getAbsolutePath.
		return Utils.getAbsolutePath(filepath,
				listPath,
				documentPath,
				false);
	}


	public static String getAbsolutePath(String filepath,
										 String listPath,
										 String documentPath)  {

		// Same remote pass-through as above, for callers that have no data object.
		if(!TextUtils.isEmpty(documentPath)
				&& (documentPath.startsWith("http://")
				|| documentPath.startsWith("https://")
				|| documentPath.startsWith("rtsp://"))) {

			return Uri.parse(documentPath).toString();
		}

		return Utils.getAbsolutePath(filepath,
				listPath,
				documentPath,
				false);
	}

	public static String findFileExistInApp(String filepath,
											String listPath,
											IXoneObject dataObject,
											String key, 
											String value) throws Exception {

		// Unlike getAbsolutePath, missing input gives "" rather than null.
		if(dataObject == null)
			return "";

		if(key == null)
			return "";

		String documentPath = value;
		if(StringUtils.IsEmptyString(value))
			documentPath = dataObject.GetRawStringField(key);

		if(!TextUtils.isEmpty(documentPath)  
				&& (documentPath.startsWith("http://") 
						|| documentPath.startsWith("https://") 
						|| documentPath.startsWith("rtsp://"))) {

			return Uri.parse(documentPath).toString();
		}

		File f = findFileExistInApp(filepath,
				                    listPath,
				                    documentPath);
		if(f != null)
			return f.getAbsolutePath();

		// Returns "" when no candidate file exists.
		return "";
	}

	private static File findFileExistInApp(String filepath,
										   String listPath,
										   String fileName) { 

		if(TextUtils.isEmpty(fileName))
			return null;

		File file = new File(fileName);

		// An existing absolute regular file is returned at once; an absolute path that does not
		// exist is still tried under each resource folder.
		if (file.isAbsolute()) {
			if(file.exists() && file.isFile())
				return file;
		}

		File retFile;

		String sPath;

		int length = Utils.RESOURCES_SEARCH.length;
		// Folders are tried in RESOURCES_SEARCH order and the first match that exists is returned;
		// exists() alone decides, so a directory also matches.
		for (int i = 0; i < length; i++) {
			String documentName = Utils.RESOURCES_SEARCH[i] + "/" + fileName;
			sPath = Utils.getAbsolutePath(filepath, listPath, documentName, false);
			// A null resolved path stops the search with an exception instead of skipping that
			// folder.
			if (sPath == null)
				throw new NullPointerException("sPath == null");
			retFile = new File(sPath);
			if (retFile.exists())
				return (retFile);
		}

		return null;
	}

}
