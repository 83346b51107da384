package com.pelvera.android.utils;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import xone.utils.ByteArrayBuffer;

@SuppressWarnings({"UnusedDeclaration","UNUSED_SYMBOL"})
public class Utils {

    private static final int ZIP_MAGIC_HEADER = 1347093252;
    private static String sBuildType;
    private static String sCompilationFlavor;
    private static Context appContext;
    private static Class<?> clsReplicatorService;
    private static Method getApplicationContextMethod;
    private static Class<?> cXoneApp;
    private static final String str1 = "aAbBcCdDeEfFgGhHiIjJkKlLmMnNoOpPqQrRsStTuUvVwWxXyYzZ0123456789 _@$&";
    private static final String str2 = "Qq\u00f1\u00d1Aa:;ZzWwSs()XxEeDdCc!\u00a1RrFfVvTt-_GgBbYy.*HhNnUu{}J2MI1KO7LP@&?^+";

    // The markers use the uppercase spellings that getAbsolutePath matches outside production.
    public static final String[] RESOURCES_SEARCH = { "##FILESPATH##", "./icons", "##APP##", "./fonts" };



    // Without write permission to external storage nothing is created. Otherwise a .nomedia file
    // goes into the files directory and into the icons directory.
    public static void createNoMediaFile(final Context context, final String sAppName, final String sExecutionPath) {
        if(!PermissionManager.isPermissionGrantedFullCheck(context.getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return;
        }

        createFilesNoMedia(sAppName, sExecutionPath);
        createIconsNoMedia(sAppName, sExecutionPath);
    }

    private static void createFilesNoMedia(final String sAppName, final String sExecutionPath) {
        final String sPath = getAbsolutePath(sAppName, sExecutionPath, ".nomedia", false, 1);

        if(TextUtils.isEmpty(sPath)){
            return;
        }

        final File fFile = new File(sPath);
        if(fFile.exists()){
            return;
        }

        final File fParentFile = fFile.getParentFile();
        if(fParentFile!=null) {
            //Do not create nomedia file if external storage not present
            if (!fParentFile.exists()) {
                return;
            }
        }

        try {
            // False means the file already exists, for example if it was created between the
            // exists check and this call.
            if(!fFile.createNewFile()) {
                DebugLog("XoneAndroidFramework", "Cannot create .nomedia on " + fFile.getAbsolutePath());
            }
        } catch (final IOException e) {
            e.printStackTrace();
        }
    }

    private static void createIconsNoMedia(final String sAppName, final String sExecutionPath) {
        final String sPath = getAbsolutePath(sAppName, sExecutionPath, ".nomedia", false, 2);

        if(TextUtils.isEmpty(sPath)){
            return;
        }

        final File fFile = new File(sPath);
        if(fFile.exists()){
            return;
        }

        final File fParentFile = fFile.getParentFile();
        if(fParentFile!=null) {
            //Do not create nomedia file if external storage not present
            if (!fParentFile.exists()) {
                return;
            }
        }

        try {
            if(!fFile.createNewFile()) {
                DebugLog("XoneAndroidFramework", "Cannot create .nomedia on " + fFile.getAbsolutePath());
            }
        } catch (final IOException e) {
            e.printStackTrace();
        }
    }

    public static boolean isGpsHardwarePresent(final Context context){
        return context.getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
    }

    public static void deleteFilesSafely(final ArrayList<File> listFiles) {
        if(listFiles == null){
            return;
        }
        for (File file : listFiles) {
            deleteFileSafely(file);
        }
    }

    public static void deleteFilesSafely(final File... listFiles) {
        if(listFiles == null){
            return;
        }
        for (File file : listFiles) {
            deleteFileSafely(file);
        }
    }

    // Null and missing files are ignored. A failed delete is only logged and exceptions are
    // swallowed, so callers never see an error.
    public static void deleteFileSafely(final File file) {
        if(file == null){
            return;
        }
        try {
            if(!file.exists()){
                return;
            }
            if(!file.delete()) {
                DebugLog("XoneAndroidFramework", "Error deleting file " + file.getAbsolutePath());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Logs the exception message, or the class's simple name when the message is empty.
    public static void DebugLog(final CharSequence sTag, final Throwable e){
        final String sMessage =e.getMessage();
        CustomLog.v(sTag, TextUtils.isEmpty(sMessage) ? e.getClass().getSimpleName() : sMessage);
    }

    public static void DebugLog(final CharSequence sTag, final ByteArrayBuffer buffer){
        CustomLog.v(sTag, buffer);
    }

    public static void DebugLog(final CharSequence sTag, final CharSequence sMessage){
        CustomLog.v(sTag, sMessage);
    }

    public static void DebugLog(final CharSequence sMessage){
        CustomLog.v("XoneAndroidFramework", sMessage);
    }

    public static void DebugLogError(final CharSequence sTag, final CharSequence sMessage){

        CustomLog.e(sTag, sMessage);
    }

    public static void DebugLog(final CharSequence sTag, final CharSequence sMessage, final boolean isProduction){
        CustomLog.v(sTag, sMessage, isProduction);
    }

    public static void DebugLog(final String sTag, final ByteArrayBuffer buffer){
        CustomLog.v(sTag, buffer);
    }

    public static void DebugLog(final String sTag, final String sMessage){
        CustomLog.v(sTag, sMessage);
    }

    public static void DebugLogError(final String sTag, final String sMessage){

        CustomLog.e(sTag, sMessage);
    }

    public static void DebugLog(final String sTag, final String sMessage, final boolean isProduction){
        CustomLog.v(sTag, sMessage, isProduction);
    }

    // A name with a slash or a leading dot resolves against the execution path. Any other name,
    // including an empty one, comes back as a relative "icons/" path that is not resolved.
    public static String getResourcesPath(final String sAppName, final String sExecutionPath, String sImage) {
        if (!TextUtils.isEmpty(sImage)) {
            final String sImageLowerCase = sImage.toLowerCase();

            if (sImageLowerCase.startsWith("http://") || sImageLowerCase.startsWith("https://")) {
                return sImage;
            }
            if (sImage.contains("/") || sImage.startsWith(".")) {
                //We can have Exported App folders
                return getAbsolutePath(sAppName, sExecutionPath, sImage, false, 2);
            }
        }
        return "icons/" + sImage;
    }

    // Looks in the files, fonts, bd and icons directories in that order and returns the first
    // existing file. An empty sValue ends in the NullPointerException from getFile, not in
    // FileNotFoundException.
    public static String getPathFromAllResources(final String sAppName, final String sExecutionPath, String sValue) throws FileNotFoundException {

        if (!TextUtils.isEmpty(sValue) && (sValue.toLowerCase().startsWith("http://") || sValue.toLowerCase().startsWith("https://"))) {
            return sValue;
        }

        File fFile = getFile(sAppName, sExecutionPath, sValue, false, 1);
        if(fFile.exists()){
            return fFile.getAbsolutePath();
        }

        fFile = getFile(sAppName, sExecutionPath, sValue, false, 3);
        if(fFile.exists()){
            return fFile.getAbsolutePath();
        }

        fFile = getFile(sAppName, sExecutionPath, sValue, false, 4);
        if(fFile.exists()){
            return fFile.getAbsolutePath();
        }

        fFile = getFile(sAppName, sExecutionPath, sValue, false, 2);
        if(fFile.exists()){
            return fFile.getAbsolutePath();
        }

        // At this point fFile is the icons candidate, so the message names that file.
        throw new FileNotFoundException("File " + fFile.getName() + " not found on any resource directory");

    }

    // A null path throws. The recursion runs at most once, because after the replace no backslash
    // remains.
    public static String fixPath(final String sPath, final boolean isProduction) {
        if (sPath == null) {
            throw new NullPointerException("fixPath(): Empty path parameter");
        }

        if (sPath.contains("\\")) {
            //Replace \ with /
            return fixPath(sPath.replace("\\", "/"), isProduction);
        }

        return isProduction ? sPath.toLowerCase() : sPath;
    }

    public static String getAbsolutePath(final String sAppName, final String sExecutionPath, final String sPath) {
        return getAbsolutePath(sAppName, sExecutionPath, sPath, true, 1);
    }

    public static String getAbsolutePath(final String sAppName, final String sExecutionPath, final String sPath, final int iResourceDirectory){
        return  getAbsolutePath(sAppName, sExecutionPath, sPath, true, iResourceDirectory);
    }

    public static String getAbsolutePath(final String sAppName, final String sExecutionPath, final String sPath, final boolean isProduction) {
        return getAbsolutePath(sAppName, sExecutionPath, sPath, isProduction, 1);
    }

    public static String getAbsolutePath(final Context context, final String sAppName, final String sExecutionPath, final String sPath, final boolean isProduction, final int iResourceDirectory) {
        return getAbsolutePath(sAppName, sExecutionPath, sPath, isProduction, iResourceDirectory);
    }

    // An empty reference makes getAbsolutePath return null, which is turned into an exception here
    // instead of producing a File with no path.
    public static File getFile(final String sAppName, final String sExecutionPath, final String sPath, final boolean isProduction, final int iResourceDirectory) {
        final String sAbsolutePath = getAbsolutePath(sAppName, sExecutionPath, sPath, isProduction, iResourceDirectory);
        if(TextUtils.isEmpty(sAbsolutePath)){
            throw new NullPointerException("getFile(): sPath == null");
        }
        return new File(sAbsolutePath);
    }

    // Any failure, including the argument checks, becomes null.
    public static String getPathFromAllDirectoriesSafe(final String sAppName, final String sExecutionPath, final String sValue) {
        try {
            return getPathFromAllDirectories(sAppName, sExecutionPath, sValue);
        } catch (final Exception e) {
            return null;
        }
    }

    // Checks executionPath/files/sValue first, then the files resource directory. If neither
    // exists, the computed path is still returned, so callers must check existence themselves.
    public static String getPathFromAllDirectories(final String sAppName, final String sExecutionPath, final String sValue) {
        if (TextUtils.isEmpty(sExecutionPath)) throw new IllegalArgumentException("getPathFromAllDirectories(): sExecutionPath == null");
        return getPathFromAllDirectories(sAppName, new File(sExecutionPath), sValue);
    }

    public static String getPathFromAllDirectories(final String sAppName, final File executionPath, final String sValue) {
        if(TextUtils.isEmpty(sAppName)) throw new IllegalArgumentException("getPathFromAllDirectories(): sAppName == null");
        if(executionPath == null) throw new IllegalArgumentException("getPathFromAllDirectories(): sExecutionPath == null");
        if(TextUtils.isEmpty(sValue)) throw new IllegalArgumentException("getPathFromAllDirectories(): sValue == null");
        if(!executionPath.exists()) throw new IllegalArgumentException("getPathFromAllDirectories(): Execution path does not exist");
        if(!executionPath.isDirectory()) throw new IllegalArgumentException("getPathFromAllDirectories(): Execution path is not a directory");

        File fileFound = getFileIfExists(executionPath, "files", sValue);
        if(fileFound != null) {
            return fileFound.getAbsolutePath();
        }

        final String sAbsolutePath = getAbsolutePath(sAppName, executionPath.getAbsolutePath(), sValue, false, 1);
        fileFound = getFileIfExists(sAbsolutePath);
        if(fileFound != null) {
            return fileFound.getAbsolutePath();
        }

        return sAbsolutePath;
    }

    // Any failure, including a missing file, becomes null.
    public static File getFileFromAllDirectoriesSafe(final String sAppName, final String sExecutionPath, final String sValue) {
        try {
            return getFileFromAllDirectories(sAppName, sExecutionPath, sValue);
        } catch (final Exception e) {
            return null;
        }
    }

    // Unlike the path variant, a missing file is an error here and is reported as a
    // NullPointerException.
    public static File getFileFromAllDirectories(final String sAppName, final String sExecutionPath, final String sValue) {
        if (TextUtils.isEmpty(sExecutionPath)) throw new IllegalArgumentException("getFileFromAllDirectories(): sExecutionPath == null");
        return getFileFromAllDirectories(sAppName, new File(sExecutionPath), sValue);
    }

    public static File getFileFromAllDirectories(final String sAppName, final File executionPath, final String sValue) {
        if(TextUtils.isEmpty(sAppName)) throw new IllegalArgumentException("getFileFromAllDirectories(): sAppName == null");
        if(executionPath == null) throw new IllegalArgumentException("getFileFromAllDirectories(): sExecutionPath == null");
        if(TextUtils.isEmpty(sValue)) throw new IllegalArgumentException("getFileFromAllDirectories(): sValue == null");
        if(!executionPath.exists()) throw new IllegalArgumentException("getFileFromAllDirectories(): Execution path does not exist");
        if(!executionPath.isDirectory()) throw new IllegalArgumentException("getFileFromAllDirectories(): Execution path is not a directory");

        File oExecutionPath2 = getFileIfExists(executionPath, "files", sValue);
        if(oExecutionPath2 != null) {
            return oExecutionPath2;
        }

        final String sAbsolutePath = getAbsolutePath(sAppName, executionPath.getAbsolutePath(), sValue, false, 1);
        oExecutionPath2 = getFileIfExists(sAbsolutePath);
        if(oExecutionPath2==null){
            throw new NullPointerException("getFileFromAllDirectories(): Cannot find file " + sValue);
        }

        return oExecutionPath2;
    }

    // Joins the non-null parts with a separator after each one. java.io.File drops the trailing
    // separator. Only an existing regular file is returned, so a directory gives null. Parts of
    // any type other than File or CharSequence throw.
    private static File getFileIfExists(final Object... objects) {
        if(objects==null || objects.length<=0){
            return null;
        }

        StringBuilder sbObject = new StringBuilder();
        for (Object object : objects) {
            if(object == null){
                continue;
            }

            if(object instanceof File){
                sbObject.append(((File)object).getAbsolutePath()).append(File.separator);
            } else if(object instanceof CharSequence){
                sbObject.append(object.toString()).append(File.separator);
            } else {
                throw new IllegalArgumentException("getFileIfExists(): Invalid argument of type: "+object.getClass().getSimpleName());
            }
        }
        File f = new File(sbObject.toString());
        if (!f.exists() || !f.isFile()) {
            return null;
        } else {
            return f;
        }
    }


    // Resolves a resource reference to an absolute path. An empty reference gives null, and an
    // http or https URL is returned unchanged. Every other reference needs a non-null
    // sExecutionPath, because a trailing separator is appended to it.
    public static String getAbsolutePath(final String sAppName, String sExecutionPath, final String sPath, final boolean isProduction, final int iResourceDirectory) {
        String sAux;

        if (TextUtils.isEmpty(sPath)) {
            return null;
        }
        sAux = sPath.toLowerCase();
        if (sAux.startsWith("http://") || sAux.startsWith("https://")) {
            return sPath;
        }

        // Backslashes become slashes. In production the whole path is also lowercased, which is
        // why the markers below switch to lowercase spellings.
        sAux = fixPath(sPath, isProduction);
        final String sMarkerApp, sMarkerFilespath;
        if(isProduction){
            sMarkerApp = "##app##";
            sMarkerFilespath = "##filespath##";
        } else {
            sMarkerApp = "##APP##";
            sMarkerFilespath = "##FILESPATH##";
        }

        // A leading slash before the app marker is dropped so the marker checks below see it at
        // position zero.
        if (sAux.startsWith("/" + sMarkerApp)) {
            sAux = sAux.replace("/" + sMarkerApp, sMarkerApp);
        }
        // This must stay ahead of the plain "/rw/xone" branch, because that shorter prefix would
        // also match and send icon paths to the app root. For example, "\RW\XONE\Iconos\a.png" in
        // production becomes "/rw/xone/iconos/a.png", then "##app##/icons/a.png", and finally
        // "./icons/a.png" under the execution path.
        if (sAux.startsWith("/rw/xone/iconos")) {
            sAux = sAux.replace("/rw/xone/iconos", sMarkerApp + "/icons");
        }
        else if (sAux.startsWith("/rw/xone")) {
            sAux = sAux.replace("/rw/xone", sMarkerApp);
        }

        if (!sExecutionPath.endsWith(File.separator)) {
            sExecutionPath = sExecutionPath + File.separator;
        }

        // Only the app marker resolves under the execution path. The files-path marker resolves
        // under the files area for sAppName instead.
        if (sAux.startsWith(sMarkerApp)) {
            return FileUtils.getFormatPathFile(sExecutionPath, sAux.replace(sMarkerApp, "."));
        } else if (sAux.startsWith(sMarkerFilespath)) {
            return FileUtils.getFilesPath(sAppName, sAux.replace(sMarkerFilespath, "."));
        }
        else if (sAux.startsWith("./") || sAux.startsWith("/") || sAux.startsWith("../")) {
            return FileUtils.getFormatPathFile(sExecutionPath, sAux);
        } else {
            // 1 = files, 2 = icons, 3 = fonts, 4 = bd, 5 = certificates
            if (iResourceDirectory == 2) {
                if (sAux.startsWith("icons/")) {
                    return FileUtils.getFormatPathFile(sExecutionPath, sAux);
                } else {
                    return FileUtils.getFormatPathFile(sExecutionPath, "icons/" + sAux);
                }
            } else if (iResourceDirectory == 1) {
                return FileUtils.getFilesPath(sAppName, sAux);
            } else if (iResourceDirectory == 3) {
                return FileUtils.getFormatPathFile(sExecutionPath, "fonts/" + sAux);
            } else if (iResourceDirectory == 4) {
                return FileUtils.getFormatPathFile(sExecutionPath, "bd/" + sAux);
            } else if (iResourceDirectory == 5) {
                return FileUtils.getFormatPathFile(sExecutionPath, "certificates/" + sAux);
            } else {
                return FileUtils.getFilesPath(sAppName, sAux);
            }
        }
    }

    // Returns the recommended distance between baselines of consecutive lines.
    public static float getTextFontSpacing(final Paint.Align alignment, final float fontSize, final Typeface aTypeface){
        TextPaint textPaint = new TextPaint();
        textPaint.setARGB(0xFF, 0xFF, 0xFF, 0xFF);
        textPaint.setTextAlign(alignment);
        textPaint.setTextSize(fontSize);
        textPaint.setTypeface(aTypeface);

        return textPaint.getFontSpacing();
    }

    // The bounds are measured from the baseline at (0,0), so top is normally negative. The colour
    // does not affect the measurement.
    public static Rect getTextSize(final String sValue, final Paint.Align alignment, final float fontSize, final Typeface aTypeface){
        TextPaint textPaint = new TextPaint();
        textPaint.setARGB(0xFF, 0xFF, 0xFF, 0xFF);
        textPaint.setTextAlign(alignment);
        textPaint.setTextSize(fontSize);
        textPaint.setTypeface(aTypeface);

        final Rect rcTextBounds = new Rect();
        textPaint.getTextBounds(sValue, 0, sValue.length(), rcTextBounds);
        return rcTextBounds;
    }

    // Truncates toward zero. For example, 10.5 dp at density 1.5 is 15.75 px, which becomes 15.
    public static int convertFromDIPtoPixel(final Context context, final float fDimension) {
        return (int) toPixels(context.getApplicationContext().getResources().getDisplayMetrics(), fDimension);
    }

    public static int convertFromDIPtoPixel(final Resources resources, final float fDimension) {
        return (int) toPixels(resources.getDisplayMetrics(), fDimension);
    }

    public static float toPixels(final Context context, final float fDimension) {
        return toPixels(context.getApplicationContext().getResources().getDisplayMetrics(), fDimension);
    }

    public static float toPixels(final Resources resources, final float fDimension) {
        return toPixels(resources.getDisplayMetrics(), fDimension);
    }

    // Converts density-independent pixels to pixels. For example, 10 dp at density 2.0 gives 20
    // px.
    public static float toPixels(final DisplayMetrics displayMetrics, final float fDimension) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, fDimension, displayMetrics);
    }

    // Returns 0 below Honeycomb, when there is no action bar or it is hidden, or when the theme
    // does not resolve actionBarSize.
    public static int getActionBarHeightIfPresent(final Activity activity){
        int iActionBarHeight = 0;
        final TypedValue tv = new TypedValue();

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ActionBar actionBar = activity.getActionBar();
            if(actionBar != null && actionBar.isShowing() && activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                iActionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,activity.getResources().getDisplayMetrics());
            }
        }
        return iActionBarHeight;
    }

    // The top of the visible display frame is the space that system decorations cover above the
    // window content.
    public static int getStatusBarHeight(final Window window) {
        Rect rectangle = new Rect();
        View view = window.getDecorView();
        view.getWindowVisibleDisplayFrame(rectangle);
        return rectangle.top;
    }

    // Integer.decode accepts hex and octal, so "0x1F" and "#1F" give 31 and "010" gives 8. Bad or
    // out-of-range text gives the default.
    public static int getIntegerValue(final CharSequence sValue, final int iDefaultValue){
        if( TextUtils.isEmpty(sValue)){
            return iDefaultValue;
        }

        int result;
        try {
            result = Integer.decode(sValue.toString());
        } catch( Exception e ) {
            result = iDefaultValue;
        }

        return result;
    }

    // Double.valueOf trims whitespace and accepts forms such as "1e3" and "NaN". Unparsable text
    // gives the default.
    public static double getDoubleValue(final CharSequence sValue, final double iDefaultValue){
        if( TextUtils.isEmpty(sValue)){
            return iDefaultValue;
        }

        double result;
        try {
            result = Double.valueOf(sValue.toString());
        } catch( Exception e ) {
            result = iDefaultValue;
        }

        return result;
    }

    // Builds a SimpleDateFormat pattern from the shape of the text. "/" is the separator only if
    // it appears after the first character. A space selects a space before the time and a 'T'
    // selects a quoted T. One colon gives HH:mm and two give HH:mm:ss. A space or T with no colon
    // gives the date part only.
    public static String getCorrectFormatFromStringDate(final String sDate){
        String sDateAux  = sDate.trim();
        String sProposedFormat;
        String sEspId  = "-";

        // This looks at the untrimmed string, while the other checks use the trimmed one.
        if(sDate.indexOf("/") > 0){
            sEspId = "/";
        }
        sProposedFormat = "yyyy" + sEspId + "MM" + sEspId + "dd";

        int iTimePosSpace = sDateAux.indexOf(" ");
        int iTimePosT = sDateAux.indexOf('T');

        //Date without time
        if(iTimePosSpace == -1 && iTimePosT == -1){
            return sProposedFormat;
        }

        int iTimePosSeparator = sDateAux.indexOf(":");
        if(iTimePosSeparator>=0){ //It has time
            if(iTimePosSpace!=-1) {
                sProposedFormat += ' ';
            } else {
                sProposedFormat += "'T'";
            }

            final int iNextPosSeparator = iTimePosSeparator + 1;
            if(sDateAux.indexOf(':', iNextPosSeparator) >=0) {
                sProposedFormat += "HH:mm:ss";
            } else {
                sProposedFormat += "HH:mm";
            }
        }

        return sProposedFormat;
    }

    /**
     *
     * @param context App context
     * @param aDate DateToTransform
     * @return Date as string in localized format
     */
    public static String toDeviceLocaleDate(final Context context, final Date aDate){
        return DateFormat.getDateFormat(context).format(aDate);
    }

    public static String toDeviceLocaleDate(final Context context, final Calendar aDate){
        return toDeviceLocaleDate(context, aDate.getTime());
    }

    public static String toDeviceLocaleDateTime(final Context context, final Date aDate){
        return
                DateFormat.getDateFormat(context).format(aDate) +
                        " " +
                        DateFormat.getTimeFormat(context).format(aDate)
                ;
    }

    public static String getDeviceLocaleCurrentDateTime(final Context context){
        return toDeviceLocaleDateTime(context, Calendar.getInstance().getTime());
    }

    // Mutates the given Date in place by adding the default zone's offset at that instant. For
    // example, in a zone at UTC+2 (7,200,000 ms) the time moves two hours later.
    public static void fromLocalToUtcDate(final Date aDate){
        aDate.setTime(aDate.getTime() + TimeZone.getDefault().getOffset(aDate.getTime()));
    }

    // Mutates the given Date in place by adding the default zone's offset at that instant.
    public static void fromUtcToLocalDate(final Date aDate){
        aDate.setTime(aDate.getTime() + TimeZone.getDefault().getOffset(aDate.getTime()));
    }

    // Extends the locale date pattern with " HH:mm" or " HH:mm:ss" depending on how many colons
    // follow the first character. A colon at index 0 is ignored.
    public static Date getDateFromLocale(final Context context, final String value) throws Exception {
        SimpleDateFormat format = (SimpleDateFormat) DateFormat.getDateFormat(context);
        final String sPattern = format.toPattern();
        final String sDate = value.trim();
        if(sDate.indexOf(":")>0){
            if(sDate.indexOf(":", sDate.indexOf(":") + 1) > 0) {
                format = new SimpleDateFormat(sPattern + " HH:mm:ss");
            } else {
                format = new SimpleDateFormat(sPattern + " HH:mm");
            }
        }
        return format.parse(sDate);
    }

    public static Calendar getCalendarFromLocale(final Context context, final String value) throws Exception {
        final java.text.SimpleDateFormat format = (SimpleDateFormat) DateFormat.getDateFormat(context);
        final String sPattern = format.toPattern();
        final Calendar cal = Calendar.getInstance();
        cal.setTime(getDateFromLocale(context, value));
        return cal;
    }

    // Null returns null and an empty string returns "". "DT" adds the locale time after the locale
    // date. Any value other than a Date, GregorianCalendar or String fails on the cast. String
    // values are parsed in the default locale and time zone.
    public static String getStringFromDateValue(final Context context, final Object value, final String sDefaultFormat) throws ParseException {
        StringBuilder sb = null;
        if(value == null){
            return null;
        }

        if(value instanceof Date) {
            if(sDefaultFormat.equals("DT")) {
                final Date fechaHora = (Date) value;
                sb = new StringBuilder(toDeviceLocaleDate(context, fechaHora));
                StringBuilder hora = new StringBuilder(

                        DateFormat.getTimeFormat(context).format(

                                fechaHora
                        )
                );
                sb.append(" ");
                sb.append(hora);
            } else {
                sb = new StringBuilder(toDeviceLocaleDate(context, (Date)value));
            }
        } else if(value instanceof GregorianCalendar) {
            if(sDefaultFormat.equals("DT")) {
                sb = new StringBuilder(toDeviceLocaleDate(context, (GregorianCalendar)value));
                StringBuilder hora = new StringBuilder(
                        DateFormat.getTimeFormat(context).format(value)
                );
                sb.append(" ");
                sb.append(hora);
            } else {
                sb = new StringBuilder(toDeviceLocaleDate(context, (GregorianCalendar)value));
            }
        } else {
            final String sDate = (String)value;
            if(sDate.length()>0) {
                final String sCorrectFormat = getCorrectFormatFromStringDate(sDate);
                // Throws ParseException when the text does not match the guessed pattern.
                final Date fechaHora =  new SimpleDateFormat(sCorrectFormat).parse(sDate);

                if (sDefaultFormat.equals("DT")) {
                    sb = new StringBuilder(toDeviceLocaleDate(context, fechaHora));
                    sb.append(" ");
                    sb.append(
                            DateFormat.getTimeFormat(context).format(
                                    fechaHora
                            )
                    );
                } else {
                    sb = new StringBuilder(toDeviceLocaleDate(context, fechaHora));
                }
            }
        }

        if(sb!=null) {
            return sb.toString();
        }

        return "";
    }


}
