package com.pelvera.android.utils;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.Formatter;
import java.util.HashSet;
import java.util.List;
import xone.utils.IniFileHandler;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

public class Utils {

    public static void copyMediaFile(InputStream oInputStream, File oFile)
            throws IOException {
        // File streams are copied by channel transfer, and other streams by a buffered loop.
        if (oInputStream instanceof FileInputStream) {
            FileOutputStream oOutput = null;
            FileChannel oOutputChannel = null;
            FileChannel oInputChannel = null;
            try {
                // Create parent
                File oParent = oFile.getParentFile();
                // Only this branch creates missing parent directories. The stream branch expects
                // the parent to exist.
                if (oParent != null && !oParent.exists() && !oParent.mkdirs()) {
                    throw new IOException ("Cannot create parent directory " + oParent.getAbsolutePath());
                }

                oOutput = new FileOutputStream(oFile);
                oInputChannel = ((FileInputStream)oInputStream).getChannel();
                oOutputChannel = oOutput.getChannel();

                // An empty source still leaves an empty, truncated target file.
                if (oInputChannel.size() > 0)
                    oOutputChannel.transferFrom(oInputChannel, 0, oInputChannel.size());
            }
            finally {
                // The input channel is closed here too, so the caller's stream should not be read
                // afterwards.
                closeSafely(oInputChannel, oOutputChannel, oOutput);
            }
        }
        else {
            FileOutputStream oOutput = new FileOutputStream(oFile);
            try {
                // A 1,000,000-byte buffer is allocated on every call.
                byte[] buf = new byte[1000000];
                int iRead;
                while ((iRead = oInputStream.read(buf)) != -1) {
                    oOutput.write(buf, 0, iRead);
                }
            }
            finally {
                // Only the output is closed. The caller keeps ownership of the input stream in
                // this branch.
                closeSafely(oOutput);
            }
        }
    }

    public static String ceroLeftPaddingString(String sOriginal, int iCharsToPad) {
        StringBuilder sb = new StringBuilder();
        Formatter formatter = new Formatter(sb);
        // Right-justifies to the given width with spaces, then turns every space into '0'. ("42",
        // 5) gives "00042". Spaces inside the original also become zeros. A longer string is not
        // cut. A negative width left-justifies, so ("42", -5) gives "42000".
        formatter.format("%" + iCharsToPad + "s", sOriginal);
        formatter.close();

        return sb.toString().replace(" ", "0");
    }

    public static boolean checkBit(String sIntBitFieldValue, int iValToCheck) {
        if (StringUtils.IsEmptyString(sIntBitFieldValue)) return false;

        // True when any bit of the mask is set. ("6", 2) gives true and ("4", 2) gives false. A
        // non-numeric string throws NumberFormatException.
        return (Integer.valueOf(sIntBitFieldValue) & iValToCheck) > 0;
    }

    /**
     * Converts a margin to pixels, depending on device density.
     *
     * @param oContext                 -The current Context
     * @param dFixedMargin             -A fixed margin; if it is 0, iDocContentMarginInside is used instead
     * @param iDocContentMarginInside  -Fallback margin in dp
     * @return int -The margin in pixels
     */
    public static int getMarginFixed(Context oContext, Double dFixedMargin, Integer iDocContentMarginInside) {
        // dFixedMargin is unboxed, so null throws. A non-zero value is scaled by 10 before
        // conversion, so 1.5 becomes 15.
        return (int) (dFixedMargin == 0 ? toPixels(oContext, iDocContentMarginInside) : toPixels(oContext, (float) (dFixedMargin * 10)));
    }

    public static String getAndroidId(Context oContext) {
        return Settings.Secure.getString(oContext.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    public static String getWifiMac(Context oContext) {
        WifiManager oWM = getService(oContext, Context.WIFI_SERVICE);
        if (oWM == null) return "";

        WifiInfo oWI = oWM.getConnectionInfo();
        if (oWI == null) return "";

        String sMac = oWI.getMacAddress();
        if (TextUtils.isEmpty(sMac)) return "";

        return sMac;
    }

    /**
     * Returns the device ID to be used in a path, so it cannot contain certain characters like a path separator
     * This method calls {@link #getDeviceId(Context)}
     *
     * @param oContext - Context to retrieve the application context from
     */
    public static String getDeviceIdForPath(Context oContext) {
        // "aa:bb/cc" becomes "aa_bb_cc", so the ID can be used as a single path segment.
        return getDeviceId(oContext).
                replace(":", "_").
                replace("/", "_").
                replace("\\", "_");
    }

    public static InputMethodManager getInputMethodManager(Context oContext) {
        Object oInputMM = getService(oContext, Context.INPUT_METHOD_SERVICE);
        if (oInputMM instanceof InputMethodManager)
            return (InputMethodManager) oInputMM;

        // Throws instead of returning null, so callers need no null check.
        throw new NullPointerException("Cannot obtain InputMethodManager service");
    }

    public static <T> T getService(Context oContext, String sServiceName) {
        // The cast is unchecked. A wrong T fails with ClassCastException at the caller's
        // assignment. The application context avoids holding on to an Activity.
        return (T) oContext.getApplicationContext().getSystemService(sServiceName);
    }

    public static PowerManager getPowerManager(Context oContext) {
        Object oPowerManager = getService(oContext, Context.POWER_SERVICE);
        if (oPowerManager instanceof PowerManager)
            return (PowerManager)oPowerManager;

        throw new NullPointerException("Cannot obtain PowerManager instance");
    }



    public static TelephonyManager getTelephonyManager(Context oContext) {
        TelephonyManager oTM = (TelephonyManager) oContext.getApplicationContext().
                getSystemService(Context.TELEPHONY_SERVICE);
        if (oTM == null)
            throw new NullPointerException("Cannot obtain TelephonyManager service");

        return oTM;
    }

    @TargetApi(12)
    public static UsbManager getUsbManager(Context oContext) {
        // USB host access needs API 12. Older levels throw instead of returning null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            UsbManager oUsbManager = (UsbManager) oContext.getApplicationContext().
                    getSystemService(Context.USB_SERVICE);

            if (oUsbManager == null)
                throw new NullPointerException("Cannot obtain UsbManager service");

            return oUsbManager;
        }

        throw new UnsupportedOperationException("Access to USB devices is unsupported on API levels below 12 (Android 3.1)");
    }

    public static void listDeviceIds(Context oContext) {
        oContext = oContext.getApplicationContext();

        TelephonyManager oTM = getTelephonyManager(oContext);

        StringBuilder oBuilder = new StringBuilder("Android API level: ");
        oBuilder.append(Build.VERSION.SDK_INT);

        if (Build.VERSION.SDK_INT >= 26) {
            oBuilder.append("\nTelephonyManager.getImei(): ");

            String sIMEI = oTM.getImei();
            if (!TextUtils.isEmpty(sIMEI))
                oBuilder.append(sIMEI);

            // Dual SIM
            for (int iCount = 0; iCount < 5; iCount++) {
                oBuilder.append("\nTelephonyManager.getImei(");
                oBuilder.append(iCount);
                oBuilder.append("): ");

                sIMEI = oTM.getImei(iCount);
                if (!TextUtils.isEmpty(sIMEI))
                    oBuilder.append(sIMEI);
            }

            oBuilder.append("\nTelephonyManager.getMeid(): ");

            String sMEID = oTM.getMeid();
            if (!TextUtils.isEmpty(sMEID))
                oBuilder.append(sMEID);
        }

        // Unlike the ID getters, this method catches no SecurityException, so a missing phone
        // permission makes it throw.
        String sDeviceId = oTM.getDeviceId();
        oBuilder.append("\nTelephonyManager.getDeviceId(): ");

        if (!TextUtils.isEmpty(sDeviceId))
            oBuilder.append(sDeviceId);

        String sWifiMac = getWifiMac(oContext);
        oBuilder.append("\nWiFi MAC: ");

        if (!TextUtils.isEmpty(sWifiMac))
            oBuilder.append(sWifiMac);

        String sAndroidId = getAndroidId(oContext);
        oBuilder.append("\nAndroid ID: ");

        if (!TextUtils.isEmpty(sAndroidId))
            oBuilder.append(sAndroidId);

        DebugLog("XoneAndroidFramework", oBuilder);
    }

    public static int getPhoneCount(Context oContext){
        oContext = oContext.getApplicationContext();

        TelephonyManager oTM = getTelephonyManager(oContext);

        // Below API 23 there is no slot count, so a non-empty getDeviceId() counts as one phone
        // and an empty one as zero.
        if (Build.VERSION.SDK_INT >= 23)
            return oTM.getPhoneCount();

        String sResult = oTM.getDeviceId();
        if (TextUtils.isEmpty(sResult))
            return 0;

        return 1;
    }

    /**
     * Returns a {@link HashSet} with the device IDs from different providers: the XOne DPC values, the
     * {@link TelephonyManager#getDeviceId()} of every slot, the WiFi MAC on API levels below 23, the MEID on
     * API levels 26 and above, and the Android ID.
     *
     * @param oContext - The Context associated to the application
     */
    public static HashSet<String> getMultipleDeviceIds(Context oContext) {
        oContext = oContext.getApplicationContext();

        TelephonyManager oTM = getTelephonyManager(oContext);

        HashSet<String> oData = getMultipleDeviceIdsFromDpc(oContext);

        if (Build.VERSION.SDK_INT >= 23) {
            int iNumberOfSIMCards = oTM.getPhoneCount();

            if (iNumberOfSIMCards > 0) {
                // Dual sim or more
                for (int iSlot = 0; iSlot < iNumberOfSIMCards; iSlot++) {
                    try {
                        oData.add(oTM.getDeviceId(iSlot));
                    } catch (SecurityException oSecEx) {
                        break;
                    }
                }
            }
            else {
                try {
                    oData.add(oTM.getDeviceId());
                } catch (SecurityException oSecEx) {
                    // Ignorar
                }
            }
        } else
            oData.add(oTM.getDeviceId());

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            String sWifiMac = getWifiMac(oContext);
            // This exact MAC literal is left out of the set. Any other MAC, including an empty
            // one, is added and then cleaned up below.
            if (!TextUtils.equals(sWifiMac, "02:00:00:00:00:00"))
                oData.add(sWifiMac);
        }

        if (Build.VERSION.SDK_INT >= 26) {
            try {
                oData.add(oTM.getMeid());
            } catch (SecurityException oSecEx) {
                // Ignorar
            }
        }

        // Se añade siempre el Android ID
        oData.add(getAndroidId(oContext));
        // Earlier adds can insert null or empty values, from missing slots or provider columns, so
        // both are removed last. The set never holds either.
        oData.remove("");
        oData.remove(null);

        return oData;
    }

    /**
     *
     * @param oContext
     * @param sTag Cadena que identifique al consumidor de esta llamada, en principio para identificar el log
     * @return {@link TelephonyManager#getImei(int)} and {@link TelephonyManager#getMeid(int)} for each
     * possible slot
     */
    public static HashSet<String> getImeis(Context oContext, String sTag) {
        oContext = oContext.getApplicationContext();

        TelephonyManager oTM = getTelephonyManager(oContext);
        int iNumberOfSIMCards = getPhoneCount(oContext);

        HashSet<String> oData = new HashSet<>();

        // A single try covers both loops, so one SecurityException skips every later IMEI and all
        // MEIDs. Values read before it are still returned.
        try {
            for (int iCurrentIteration = 0; iCurrentIteration < iNumberOfSIMCards; iCurrentIteration++) {
                oData.add(oTM.getImei(iCurrentIteration));
            }

            for (int iCurrentIteration = 0; iCurrentIteration < iNumberOfSIMCards; iCurrentIteration++) {
                oData.add(oTM.getMeid(iCurrentIteration));
            }
        }
        catch (SecurityException oSecEx) {
            DebugLog(sTag, "A SecurityException happened when attempting to obtain IMEIs. Ignore this.");
        }

        oData.remove(null);
        oData.remove("");

        return oData;
    }

    /**
     * Devuelve el ID del dispositivo
     *
     * Si el dispositivo está bajo gestión de MDM, se devuelve el valor almacenado por el servicio XOne DPC.
     *
     * Para API levels 26 o superiores se devuelve {@link TelephonyManager#getImei()} o, si está vacío,
     * {@link TelephonyManager#getMeid()}. Para el resto, {@link TelephonyManager#getDeviceId()}.
     *
     * Para versiones inferiores a 23 (6.0), en el caso de que no se pueda obtener un valor válido,
     * se devuelve la dirección MAC del dispositivo (el valor de {@link WifiInfo#getMacAddress()}).
     *
     * Si no se puede obtener el valor anterior, se devuelve el Android ID.
     *
     * @param oContext Cualquier Context válido
     * @return  El ID obtenido. Si no se ha obtenido ninguno y está la flag
     * {@link ApplicationInfo#FLAG_DEBUGGABLE} establecida, se devuelve "1234567890"; en otro caso, una cadena vacía.
     */
    public static String getDeviceId(Context oContext) {
        oContext = oContext.getApplicationContext();

        // Lookup order is the device-policy provider, then the IMEI or MEID (API 26+) or
        // getDeviceId(), then the WiFi MAC below API 23, then the Android ID. The first non-empty
        // value that isn't the all-zero string wins.
        String sDeviceId = getDeviceIdFromDpc(oContext);
        if (!TextUtils.isEmpty(sDeviceId))
            return sDeviceId;

        TelephonyManager oTM = getTelephonyManager(oContext);
        if (Build.VERSION.SDK_INT >= 26) {
            try {
                sDeviceId = oTM.getImei();
                if (TextUtils.isEmpty(sDeviceId))
                    sDeviceId = oTM.getMeid();
            } catch (SecurityException oSecEx) {
                // Ignorar
            }
        }
        else
            sDeviceId = oTM.getDeviceId();

        // Si se trata de dispositivos viejos sin teléfono, buscar la Mac
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) &&
                (TextUtils.isEmpty(sDeviceId) || TextUtils.equals(sDeviceId, "000000000000000")))
            sDeviceId = getWifiMac(oContext);

        // Si todo lo demás falla.....se tiene el Android ID
        if (TextUtils.isEmpty(sDeviceId) || TextUtils.equals(sDeviceId, "000000000000000"))
            sDeviceId = Utils.getAndroidId(oContext);

        // From here the ID can only be empty: any all-zero value was already swapped for the
        // Android ID above, so the debug fallback below applies only when every source gave
        // nothing.
        if (!TextUtils.isEmpty(sDeviceId))
            return sDeviceId;

        // The "1234567890" value is returned only for debuggable builds; release builds get an
        // empty string, and callers must handle that.
        if (((TextUtils.isEmpty(sDeviceId)) ||
                (TextUtils.equals(sDeviceId, "000000000000000"))) &&
                ((oContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0))
            return "1234567890";

        return "";
    }

    public static String getDeviceIdFromDpc(Context oContext) {
        Cursor oCursor = null;

        try {
            String sDeviceId = "";

            // The provider is queried only while a managed profile or device owner is active;
            // otherwise the result is "".
            if (!XOne.isMdmManagedProfileOrDeviceOwnerActive(oContext))
                return sDeviceId;

            Context oAppContext = oContext.getApplicationContext();
            final Uri DEVICE_ID_URI = Uri.parse("content://com.pelvera.dpc.dataprovider");

            ContentResolver oResolver = oAppContext.getContentResolver();
            if (oResolver == null)
                return sDeviceId;

            oCursor = oResolver.query(DEVICE_ID_URI, new String[] { "DEVICE_IDS" }, null, null, null);
            if (oCursor == null)
                return sDeviceId;

            if (oCursor.moveToFirst()) {
                sDeviceId = oCursor.getString(oCursor.getColumnIndex("PRIMARY_DEVICE_ID"));
                return TextUtils.isEmpty(sDeviceId) ? "" : sDeviceId;
            }

            return "";
        }
        catch (Exception oError) {
            oError.printStackTrace();
            return "";
        }
        finally {
            closeCursorSafely(oCursor);
        }
    }

    public static HashSet<String> getMultipleDeviceIdsFromDpc(Context oContext) {
        Cursor oCursor = null;

        try {
            if (!XOne.isMdmManagedProfileOrDeviceOwnerActive(oContext))
                return new HashSet<String>();

            Context oAppContext = oContext.getApplicationContext();
            final Uri DEVICE_IDS_URI = Uri.parse("content://com.pelvera.dpc.dataprovider");

            ContentResolver oResolver = oAppContext.getContentResolver();
            if (oResolver == null)
                return new HashSet<>();

            oCursor = oResolver.query(DEVICE_IDS_URI, new String[] { "DEVICE_IDS" }, null, null, null);
            if (oCursor == null)
                return new HashSet<>();

            if (oCursor.moveToFirst()) {
                // The provider row gives a count plus columns "IMEI0" to "IMEI{count-1}". A count
                // of 3 reads IMEI0, IMEI1 and IMEI2. Null cells are added as null.
                int iImeiCount = oCursor.getInt(oCursor.getColumnIndex("IMEI_COUNT"));
                if (iImeiCount <= 0)
                    return new HashSet<>();

                HashSet<String> oResult = new HashSet<>(iImeiCount);
                for (int iImeiNo = 0; iImeiNo < iImeiCount; iImeiNo++)
                    oResult.add(oCursor.getString(oCursor.getColumnIndex("IMEI" + iImeiNo)));

                return oResult;
            }

            return new HashSet<>();
        }
        catch (Exception oError) {
            oError.printStackTrace();
            return new HashSet<>();
        }
        finally {
            closeCursorSafely(oCursor);
        }
    }

    /**
     * Obtiene el número de serie de la SIM - comprobar siempre si se está en
     * {@link PackageManager#FEATURE_TELEPHONY}
     */
    public static String getSimSerialNumber(Context oContext) {
        // A missing permission gives "" instead of throwing.
        TelephonyManager oTM = getService(oContext.getApplicationContext(), Context.TELEPHONY_SERVICE);
        try {
            return oTM.getSimSerialNumber();
        }
        catch (SecurityException oSecEx) {
            return "";
        }
    }

    public static String getPhoneNumber(Context oContext) {
        TelephonyManager oTM = getService(oContext, Context.TELEPHONY_SERVICE);
        return oTM.getLine1Number();
    }

    public static void hideNotification(Context oContext) {
        NotificationManager oNM = getService(oContext, Context.NOTIFICATION_SERVICE);
        // Cancels only a notification posted with this id and no tag.
        oNM.cancel(155555);
    }

    /**
     * Obtiene una parte de una hora en formato hh:mm:ss[.ms]
     * 0 = horas, 1 = minutos, 2 = segundos, 3 = milisegundos
     */
    public static int getTimePartFromString(String sTimeValue, int iPartNum) {
        // Missing parts and part numbers outside 0 to 3 return -1. A non-numeric field throws
        // NumberFormatException.
        if (TextUtils.isEmpty(sTimeValue)) return -1;

        String[] aParts = sTimeValue.split(":");

        switch (iPartNum) {
            case 0:
                if ( aParts.length > 0 )
                    return Integer.valueOf(aParts[0]);
                else
                    return -1;

            case 1:
                if ( aParts.length > 1 )
                    return Integer.valueOf(aParts[1]);
                else
                    return -1;

            case 2:
                if ( aParts.length > 2 ) {
                    // Seconds may carry a fraction. "12:30:45.250" gives 12, 30, 45 and 250 for
                    // parts 0 to 3. The fraction is read as a plain integer, so "45.5" gives 5 for
                    // part 3.
                    String[] aPartsSec = aParts[2].split("\\.");
                    if (aPartsSec.length == 1)
                        return Integer.valueOf(aParts[2]);
                    else
                        return Integer.valueOf(aPartsSec[0]);
                }
                else
                    return -1;

            case 3:
                // A fourth colon field ("12:30:45:250") is also accepted as the milliseconds part.
                if ( aParts.length > 3 )
                    return Integer.valueOf(aParts[3]);
                else if ( aParts.length > 2 ) {
                    String[] aPartsSec = aParts[2].split("\\.");
                    if ( aPartsSec.length > 1 ) return Integer.valueOf(aPartsSec[1]);
                }
        }

        return -1;
    }

    /**
     * Obtiene la ruta donde dejar los ficheros de documentos / ficheros de sistema
     */
    public static File getDataFilePath(Context oContext) {
        // The folder is not created here.
        return new File (oContext.getFilesDir().getAbsolutePath() + "/repexchange");
    }

    /**
     * Solo para rutas
     */
    public static String getWellFormedFilePath(String sPath) {
        // "a b?x=1&y" becomes "a_b$x$$1$_y". The mapping cannot be reversed, because "$$" may come
        // from "=" or from two "?".
        return sPath.replace(" ", "_").
                replace("?", "$").
                replace("=", "$$").
                replace("&", "$_");
    }

    /**
     * Borra completamente una carpeta y su contenido
     */
    public static void deleteFolder(File oFolder) {
        if (!oFolder.exists()) return;

        // A plain file passed here is left in place. Only directories are removed.
        if (!oFolder.isDirectory()) return;

        File[] aContents = oFolder.listFiles();
        if (aContents != null) {
            for (File oCurrentFile : aContents) {
                if (oCurrentFile.isDirectory())
                    deleteFolder(oCurrentFile);
                else if (!oCurrentFile.delete())
                    DebugLog("XoneAndroidFramework", "Error, cannot delete " + oCurrentFile.getAbsolutePath());
            }
        }

        // Deletion failures are only logged. This fails if any child could not be removed.
        if (!oFolder.delete())
            DebugLog("XoneAndroidFramework", "Error, cannot delete " + oFolder.getAbsolutePath());
    }

    /**
     * Borra el contenido de una carpeta
     * @return true si la carpeta tenía contenido
     */
    public static boolean deleteFolderContents(File oFolder) {
        if (!oFolder.exists()) return false;
        if (!oFolder.isDirectory()) return false;

        File[] aContents = oFolder.listFiles();
        if (aContents != null && aContents.length > 0) {
            for (File oCurrentFile : aContents) {
                if (oCurrentFile.isDirectory())
                    deleteFolder(oCurrentFile);
                else if (!oCurrentFile.delete())
                    DebugLog("XoneAndroidFramework", "Error, cannot delete " + oCurrentFile.getAbsolutePath());

            }
            // True means the folder had entries, not that they were all deleted. The folder itself
            // is kept.
            return true;
        }

        return false;
    }

    /**
     * Método auxiliar:
     * Recibe la ruta de la carpeta a borrar y llama al método para borrar el directorio,
     * que no realiza ninguna acción si no existe.
     */
    public static void deleteFolder(String dir_name) {
        deleteFolder(new File(dir_name));
    }

    public static int getRelativeLeft(View myView) {
        // Adds offsets up through each parent until the root view's direct child, giving a
        // position relative to the root view. Every parent on the way must be a View.
        if (myView.getParent() == myView.getRootView())
            return myView.getLeft();
        else
            return myView.getLeft() + getRelativeLeft((View) myView.getParent());
    }

    public static int getRelativeTop(View myView) {
        // Same walk as getRelativeLeft, summing top offsets.
        if (myView.getParent() == myView.getRootView())
            return myView.getTop();
        else
            return myView.getTop() + getRelativeTop((View) myView.getParent());
    }

    public static int getRelativeBottom(View myView) {
        if (myView.getParent() == myView.getRootView())
            return myView.getBottom();
        else
            return myView.getBottom() + getRelativeBottom((View) myView.getParent());
    }

    /**
     *Obtener la extensión del fichero
     */
    public static String getFileExtension(String sFilePath) {
        if (TextUtils.isEmpty(sFilePath)) return "";

        // The last dot decides: "archive.tar.GZ" gives "gz". A trailing dot or no dot gives "".
        int iDotIdx = sFilePath.lastIndexOf(".");
        if (iDotIdx >= 0) {
            return sFilePath.substring(iDotIdx + 1).toLowerCase();
        }

        return "";
    }

    /**
     * Obtiene el texto de la extra string intent de forma segura
     */
    public static String getSafeStringIntentExtra(Intent oIntent, String sExtraName) {
        // Returns null when the extra is absent. getStringExtra also gives null for an extra that
        // is not a String.
        if (oIntent.hasExtra(sExtraName))
            return oIntent.getStringExtra(sExtraName);

        return null;
    }

    public static String getFieldFromFile(String sPath, String sFileName, String sKeyValue) {
        // The folder and file name are joined with "/".
        return getFieldFromFile(new File(sPath + "/" + sFileName), sKeyValue);
    }

    /**
     * Obtiene el valor de un campo clave/valor
     * @param oConfigFile Fichero de configuración
     * @param sKeyValue Nombre del campo en el fichero
     * @return El valor, o null si el fichero no existe
     */
    public static String getFieldFromFile(File oConfigFile, String sKeyValue) {
        // A missing file gives null. Otherwise the result is whatever the INI handler returns for
        // the key.
        if (!oConfigFile.exists()) return null;

        IniFileHandler oFileHandler = new IniFileHandler();
        oFileHandler.LoadFile(oConfigFile);
        return oFileHandler.getValue(sKeyValue);
    }

    public static boolean isReplicatorServiceRunning(Context oContext) {
        ActivityManager manager = (ActivityManager) getService(oContext, Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningServiceInfo> lstServices = manager.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo oService : lstServices) {
            // Matches by class name only, among the services the platform reports as running.
            if ("com.pelvera.replicator.ReplicatorIntentService".equals(oService.service.getClassName()))
                return true;
        }

        return false;
    }

    public static <T> T SafeGetParameter(Object[] oParamList, int iParameterIndex, T oDefaultValue) {
        if (oParamList == null) return oDefaultValue;
        // A present but null element is returned as null, not the default. A negative index
        // throws.
        if (oParamList.length <= iParameterIndex) return oDefaultValue;

        return (T) oParamList[iParameterIndex];
    }

    public static int SafeGetInteger(Object[] oParamList, int iParameterIndex, int iDefaultValue) {
        if (oParamList == null) return iDefaultValue;
        if (oParamList.length <= iParameterIndex) return iDefaultValue;
        Object oValue = oParamList[iParameterIndex];
        // A null element falls back to the default before conversion is tried.
        if (oValue == null) return iDefaultValue;

        return NumberUtils.SafeToInt(oValue, iDefaultValue);
    }

    public static void CheckNullParameters(String sFunctionName, Object[] oParameters) {
        if (oParameters == null)
            throw new IllegalArgumentException("Error de ejecución. Faltan parámetros para '" +
                    sFunctionName + "'");
    }

    /**
     * Comprueba si el número de parámetros pasados a una función no es el esperado
     */
    public static void CheckIncorrectParamCount(String sFunctionName, Object[] oParameters, int oExpectedParamCount) {
        // A null array counts as zero parameters, so it passes only when zero are expected.
        if (oParameters == null) {
            if (oExpectedParamCount != 0)
                throw new IllegalArgumentException("Error de ejecución. Número incorrecto de parámetros para '" +
                        sFunctionName + "'");
        }
        else if (oParameters.length != oExpectedParamCount)
            throw new IllegalArgumentException("Error de ejecución. Número incorrecto de parámetros para '" +
                    sFunctionName + "'");
    }


}
