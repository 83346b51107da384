/*
 * Exposes device and system settings to the app's scripting runtimes as one runtime object,
 * reachable from Rhino JavaScript and through the IRuntimeObject Invoke and type-info interface. A
 * static initializer reflects over the constant fields of Settings.System or Settings.Global,
 * depending on API level, and registers each one as a readable and writable property. It also
 * collects the @ScriptAllowed methods, which every instance then binds as JavaScript functions.
 * Property reads and writes go through GetProperty and SetProperty, reached either from Invoke or
 * from Rhino's get and put, which fall back to ordinary script slots for unknown names. Two
 * operations block the calling thread while polling shared volatile fields: isPasswordSecured
 * waits for a broadcast reply and requestPermissions waits for the permission dialog's outcome.
 */
package com.pelvera.android.script.runtimeobjects;

import android.Manifest;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.instacart.library.truetime.TrueTime;
import com.pelvera.android.framework.R;
import com.pelvera.android.javascript.RhinoUtils;
import com.pelvera.android.javascript.TypeConverter;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.script.RuntimeObjectTools;
import com.pelvera.android.script.exceptions.PropertyNotFoundException;
import com.pelvera.android.utils.ExceptionUtils;
import com.pelvera.android.utils.PermissionManager;
import com.pelvera.android.utils.PermissionsRequestTask;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.android.utils.XOne;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IScriptRuntime;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Kit;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.scripting.vbscript.XoneVBSPropertyManager;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

@ScriptAllowed
public class SystemSettings extends BaseFunction implements IRuntimeObject {
    /**
     * Returned as both the object name and the class name seen by the scripting runtime.
     */
    private static final String NAME = "SystemSettings";

    private static final double HoursPerDay = 24;
    private static final double MinutesPerDay = 60 * HoursPerDay;
    private static final double SecondsPerDay = 60 * MinutesPerDay;

    private static final double SecondsPerHour = 60 * 60;
    private static final double SecondsPerMinute = 60;

    /**
     * Millisecond lengths of a day, a minute and an hour set the scale for the calendar helpers
     * below, for the hour offsets and for the one-hour daylight saving adjustment.
     */
    private static final double msPerDay = 86400000;
    private static final double msPerSecond = 1000;
    private static final double msPerMinute = 60000;

    private static final double MinutesPerHour = 60;

    private static final double msPerHour = 3600000;

    /**
     * Names of the two computed properties that no Settings field backs. GetProperty matches them
     * case-sensitively, and SetProperty accepts only reflected Settings fields, so both are
     * read-only.
     */
    private static final String PROPERTY_GMT_OFFSET_WITH_DAYLIGHT_SAVING_TIME = "GMT_OFFSET_WITH_DAYLIGHT_SAVING_TIME";
    private static final String PROPERTY_GMT_OFFSET = "GMT_OFFSET";

    private static final ArrayList<Method> lstScriptAllowedMethods;
    /**
     * Type info keyed by exact property or function name; GetTypeInfo falls back to a
     * case-insensitive scan of these keys.
     */
    private static Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList;
    /**
     * Maps each reflected Settings constant's field name to its Field; the field's static value is
     * the key used against the settings provider.
     */
    private static HashMap<String, Field> publicFields;
    /**
     * Application context, so the object keeps no reference to an activity; getApp relies on it
     * implementing IXoneAndroidApp.
     */
    private final Context context;
    private final IScriptRuntime scriptRuntime;
    /**
     * Request code handed to PermissionsRequestTask to tag the permission requests made from
     * requestPermissions.
     */
    private static final int REQUEST_CODE_PERMISSIONS_SCRIPT_SYSTEMSETTINGS = 8007;
    /**
     * Action on which the password-check reply is expected; isPasswordSecured also sends this
     * string as the target extra of its query.
     */
    private final IntentFilter intentFilter = new IntentFilter("target_message_result_action");
    /**
     * One receiver instance reused by every isPasswordSecured call; it unregisters itself after
     * each reply.
     */
    private final SystemSettingsBroadcastReceiver receiver = new SystemSettingsBroadcastReceiver(this);
    /**
     * Password-check answer written by the receiver and read once the wait ends; stays false when
     * no reply carries a result.
     */
    private boolean bResult;
    /**
     * Set by the receiver when a reply arrives; volatile because isPasswordSecured polls it from
     * another thread.
     */
    private volatile boolean bFinished;
    /**
     * Null while a permission request is pending, then true or false from the task callbacks;
     * requestPermissions polls it and resets it to null.
     */
    private volatile Boolean bPermissionRequestResult = null;

    /**
     * Registers the script-callable methods as function properties right away, so each new
     * instance is usable from JavaScript without further setup.
     */
    public SystemSettings(Context context, IScriptRuntime scriptRuntime) {
        this.context = context.getApplicationContext();
        this.scriptRuntime = scriptRuntime;
        addJavascriptFunctions();
    }

    /**
     * Invoked when script calls this object as a function, for example as a constructor; returns a
     * fresh instance sharing the same context and runtime rather than this one.
     */
    @Override
    public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        return new SystemSettings(this.getContext(), this.scriptRuntime);
    }

    private Context getContext() {
        return context;
    }

    private PackageManager getPackageManager() {
        return getContext().getPackageManager();
    }

    /**
     * Cast of the application context; throws ClassCastException if the application class does not
     * implement IXoneAndroidApp.
     */
    private IXoneAndroidApp getApp() {
        return (IXoneAndroidApp) getContext();
    }

    private ContentResolver getContentResolver() {
        return getContext().getContentResolver();
    }

    /**
     * Wraps each annotated method in an anonymous Rhino function that forwards the script
     * arguments to RuntimeObjectTools.invokeJsMethod with this instance as target, so script names
     * match the Java method names exactly.
     */
    private void addJavascriptFunctions() {
        if (lstScriptAllowedMethods.size() <= 0)
            return;

        for (final Method method : lstScriptAllowedMethods)
            ScriptableObject.putProperty(this, method.getName(), new BaseFunction() {
                @Override
                public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                    return RuntimeObjectTools.invokeJsMethod(SystemSettings.this, method, args);
                }
            });
    }

    static {
        // Runs before any constructor, so lstScriptAllowedMethods is filled by the time
        // addJavascriptFunctions reads it.
        lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(SystemSettings.class, ScriptAllowed.class);
        initTypeInfoData();
    }

    /**
     * Builds the property table from the public fields of Settings.System before API 17 and of
     * Settings.Global from API 17 on. It then adds the two GMT properties and the scripted
     * function names in lowercase.
     */
    private static void initTypeInfoData() {
        publicFields = new HashMap<>();
        lstTypeInfoList = new Hashtable<>();
        Field[] SettingsConstantsArray;
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
            SettingsConstantsArray = Settings.System.class.getFields();
        else
            SettingsConstantsArray = Settings.Global.class.getFields();

        for (Field currentField : SettingsConstantsArray) {
            String fieldName = currentField.getName();
            XoneVBSTypeInfoHolder typeInfo;
            // Each field is registered under its Java field name, so scripts address a setting by
            // constant name, and GetProperty later reads the field's static value to get the
            // provider key.
            publicFields.put(fieldName, currentField);
            typeInfo = new XoneVBSTypeInfoHolder(fieldName, RuntimeTypeInfoType.RTTI_PROPERTY);
            lstTypeInfoList.put(typeInfo.getName(), typeInfo);
        }

        XoneVBSTypeInfoHolder typeInfo = new XoneVBSTypeInfoHolder(PROPERTY_GMT_OFFSET, RuntimeTypeInfoType.RTTI_PROPERTY);
        lstTypeInfoList.put(typeInfo.getName(), typeInfo);
        typeInfo = new XoneVBSTypeInfoHolder(PROPERTY_GMT_OFFSET_WITH_DAYLIGHT_SAVING_TIME, RuntimeTypeInfoType.RTTI_PROPERTY);
        lstTypeInfoList.put(typeInfo.getName(), typeInfo);

        // Function entries with their declared parameters; the lowercase names let GetTypeInfo's
        // exact lookup hit the same keys that Invoke switches on.
        typeInfo = new XoneVBSTypeInfoHolder("ispasswordsecured", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstTypeInfoList.put(typeInfo.getName(), typeInfo);
        typeInfo = new XoneVBSTypeInfoHolder("getbrightness", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstTypeInfoList.put(typeInfo.getName(), typeInfo);
        typeInfo = new XoneVBSTypeInfoHolder("setbrightness", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeInfo.AddParam("brightness", 2, false);
        lstTypeInfoList.put(typeInfo.getName(), typeInfo);
        typeInfo = new XoneVBSTypeInfoHolder("setbrightnessmode", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeInfo.AddParam("brightnessmode", 2, false);
        lstTypeInfoList.put(typeInfo.getName(), typeInfo);
        typeInfo = new XoneVBSTypeInfoHolder("gethardwareids", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstTypeInfoList.put(typeInfo.getName(), typeInfo);
        typeInfo = new XoneVBSTypeInfoHolder("addpinshortcut", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeInfo.AddParam("object", 8, false);
        lstTypeInfoList.put(typeInfo.getName(), typeInfo);
        typeInfo = new XoneVBSTypeInfoHolder("getnetworktime", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeInfo.AddParam("object", 8, false);
        lstTypeInfoList.put(typeInfo.getName(), typeInfo);
        typeInfo = new XoneVBSTypeInfoHolder("ispermissiongranted", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeInfo.AddParam("object", 8, false);
        lstTypeInfoList.put(typeInfo.getName(), typeInfo);
        typeInfo = new XoneVBSTypeInfoHolder("requestpermissions", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeInfo.AddParam("object", 8, false);
        lstTypeInfoList.put(typeInfo.getName(), typeInfo);
        typeInfo = new XoneVBSTypeInfoHolder("isignoringbatteryoptimizations", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeInfo.AddParam("packageName", 1, true);
        lstTypeInfoList.put(typeInfo.getName(), typeInfo);
        typeInfo = new XoneVBSTypeInfoHolder("requestignorebatteryoptimizations", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstTypeInfoList.put(typeInfo.getName(), typeInfo);
        typeInfo = new XoneVBSTypeInfoHolder("isairplanemode", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstTypeInfoList.put(typeInfo.getName(), typeInfo);
        typeInfo = new XoneVBSTypeInfoHolder("mergejavascriptcache", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstTypeInfoList.put(typeInfo.getName(), typeInfo);
        typeInfo = new XoneVBSTypeInfoHolder("clearjavascriptcache", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstTypeInfoList.put(typeInfo.getName(), typeInfo);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public IRuntimeScope getScope() {
        // Null when the object was built without a runtime.
        return scriptRuntime == null ? null : scriptRuntime.getCurrentScope();
    }

    @Override
    public String getClassName() {
        return NAME;
    }

    @Override
    public String getDefaultMethod() {
        return null;
    }

    /**
     * Tries an exact lookup first, then scans the keys and returns the first one equal to the name
     * ignoring case, so GetBrightness finds getbrightness. Returns null when nothing matches; a
     * null name throws NullPointerException from the Hashtable lookup.
     */
    @Override
    public IRuntimeTypeInfo GetTypeInfo(String p_sName) {
        if (lstTypeInfoList.containsKey(p_sName))
            return lstTypeInfoList.get(p_sName);
        else {
            Iterator<String> valuesIterator = lstTypeInfoList.keySet().iterator();
            String currentValue;
            while (valuesIterator.hasNext()) {
                currentValue = valuesIterator.next();
                if ((!TextUtils.isEmpty(currentValue) && (p_sName.compareToIgnoreCase(currentValue) == 0)))
                    return lstTypeInfoList.get(currentValue);
            }
        }
        return null;
    }

    /**
     * Wraps the named member in a property manager bound to this object and runtime, carrying any
     * index parameters; the type info is null for names GetTypeInfo does not know.
     */
    @Override
    public Object GetPropertyManager(String s, Object[] objects) {
        XoneVBSPropertyManager propManager = new XoneVBSPropertyManager(s, this, scriptRuntime, GetTypeInfo(s));
        propManager.setParameters(objects);
        return propManager;
    }

    /**
     * Invoke type 2 reads a property and 1 writes one, both through GetProperty and SetProperty
     * with the exact name. Type 0 calls a method, matched on the name lowercased with Locale.US,
     * so ISAIRPLANEMODE and isAirplaneMode reach the same case. Unknown names and invoke types
     * throw IllegalArgumentException.
     */
    @Override
    public Object Invoke(String function, int invoketype, Object[] params) throws IllegalAccessException, Settings.SettingNotFoundException, InterruptedException, IOException {
        // Invoke types: 2 = property get, 1 = property put, 0 = method
        if (invoketype == 2)
            return GetProperty(function);
        else if (invoketype == 1) {
            SetProperty(function, params);
            return null;
        } else if (invoketype == 0) {
            switch (function.toLowerCase(Locale.US)) {
                case "ispasswordsecured":
                    return isPasswordSecured();
                case "getbrightness":
                    return getBrightness();
                case "setbrightness":
                    return setBrightness(params);
                case "getbrightnessmode":
                    return getBrightnessMode();
                case "setbrightnessmode":
                    return setBrightnessMode(params);
                case "gethardwareids":
                    return getHardwareIds();
                case "addpinshortcut":
                    return addPinShortcut(params);
                case "getnetworktime":
                    return getNetworkTime(params);
                case "ispermissiongranted":
                    return isPermissionGranted(params);
                case "requestpermissions":
                    return requestPermissions(params);
                case "isignoringbatteryoptimizations":
                    return isIgnoringBatteryOptimizations(params);
                case "requestignorebatteryoptimizations":
                    return requestIgnoreBatteryOptimizations(params);
                case "isairplanemode":
                    return isAirplaneMode();
                case "mergejavascriptcache":
                    return mergeJavascriptCache();
                case "clearjavascriptcache":
                    return clearJavascriptCache();
            }
            throw new IllegalArgumentException(
                    this.getName() + ": Function/method/property " + function + " not implemented");
        }
        throw new IllegalArgumentException(
                getName() + ": Invalid invoke type " + invoketype + " on function/method/property " + function);
    }

    /**
     * Reflected Settings constants take priority over the GMT names. The field's static value is
     * the provider key, read as a string from Settings.System before API 17 or Settings.Global
     * from API 17 on. The result is null when the setting is not stored.
     */
    private Object GetProperty(String property) throws IllegalAccessException {
        Field currentField = publicFields.get(property);
        if (currentField != null) {
            String settingsName = (String) currentField.get(null);
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
                return Settings.System.getString(getContentResolver(), settingsName);
            else
                return Settings.Global.getString(getContentResolver(), settingsName);
        }


        // Exact, case-sensitive match; any other name throws PropertyNotFoundException, which
        // get() uses as its signal to fall back to ordinary script slots.
        if (property.compareTo(PROPERTY_GMT_OFFSET) == 0)
            return getGmtOffset();
        else if (property.compareTo(PROPERTY_GMT_OFFSET_WITH_DAYLIGHT_SAVING_TIME) == 0)
            return getGmtOffsetWithDaylightSaving();
        else
            throw new PropertyNotFoundException(this.getName() + ": Property " + property + " not implemented.");
    }

    /**
     * Requires exactly one value. The runtime type of the value picks the setter: Float, Integer
     * and Long map to the typed setters, Double is narrowed to float, and String is stored as is.
     * A value of any other type matches no branch, so nothing is written and the method returns
     * normally.
     */
    private void SetProperty(String property, Object[] params) throws IllegalAccessException {
        Utils.CheckIncorrectParamCount(property, params, 1);
        final Field currentField = publicFields.get(property);
        if (currentField != null) {
            final String settingsName = (String) currentField.get(null);
            // Same API split as GetProperty, so reads and writes reach the same settings table.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (params[0] instanceof Float)
                    Settings.System.putFloat(getContentResolver(), settingsName, (Float) params[0]);
                else if (params[0] instanceof Integer)
                    Settings.System.putInt(getContentResolver(), settingsName, (Integer) params[0]);
                else if (params[0] instanceof Long)
                    Settings.System.putLong(getContentResolver(), settingsName, (Long) params[0]);
                else if (params[0] instanceof Double)
                    Settings.System.putFloat(getContentResolver(), settingsName, ((Double) params[0]).floatValue());
                else if (params[0] instanceof String)
                    Settings.System.putString(getContentResolver(), settingsName, (String) params[0]);
            } else {
                if (params[0] instanceof Float)
                    Settings.Global.putFloat(getContentResolver(), settingsName, (Float) params[0]);
                else if (params[0] instanceof Integer)
                    Settings.Global.putInt(getContentResolver(), settingsName, (Integer) params[0]);
                else if (params[0] instanceof Long)
                    Settings.Global.putLong(getContentResolver(), settingsName, (Long) params[0]);
                else if (params[0] instanceof Double)
                    Settings.Global.putFloat(getContentResolver(), settingsName, ((Double) params[0]).floatValue());
                else if (params[0] instanceof String)
                    Settings.Global.putString(getContentResolver(), settingsName, (String) params[0]);
            }
            return;
        }

        // Also reached for the two GMT names, which keeps them read-only.
        throw new PropertyNotFoundException(this.getName() + ": Property " + property + " not implemented.");
    }

    /**
     * Raw zone offset in hours, without daylight saving: the milliseconds are divided by 1000, 60
     * and 60, so 19800000 ms gives 5.5 and -18000000 ms gives -5.0.
     */
    public double getGmtOffset() {
        return ((double) TimeZone.getDefault().getRawOffset() / 1000 / 60 / 60);
    }

    /**
     * Current offset from GMT in hours, daylight saving included. getLocalTime adds the raw
     * offset, plus one hour during daylight time; currentDate minus that local value is the
     * negated offset in ms, turned into hours and sign-flipped. Example: raw +1 h in summer gives
     * local = t + 7200000, difference -7200000, then /60000 = -120, /60 = -2, negated 2.0.
     */
    public double getGmtOffsetWithDaylightSaving() {
        final double currentDate = (double) (new Date().getTime());
        // The self-comparison is false only for NaN, and a NaN is passed through without
        // conversion.
        final double localDate = currentDate == currentDate ? getLocalTime(currentDate) : currentDate;
        final double gmtFromConversion = ((currentDate - localDate) / msPerMinute) / 60;
        return gmtFromConversion * -1;
    }

    /**
     * Epoch milliseconds shifted by the default zone's raw offset plus the daylight saving
     * adjustment at t.
     */
    private static double getLocalTime(double t) {
        int tza = TimeZone.getDefault().getRawOffset();
        return t + tza + /* LocalTZA */
                DaylightSavingTA(t);
    }

    /**
     * Day number since the epoch for a year, a 0-based month and a 1-based date. Month overflow
     * carries into the year through floor(month / 12), and a negative remainder is wrapped: month
     * 13 of 1999 becomes month 1 of 2000, and month -1 of 2000 becomes month 11 of 1999.
     */
    private static double MakeDay(double year, double month, double date) {
        year += Math.floor(month / 12);

        month = month % 12;
        if (month < 0) {
            month += 12;
        }

        double t = TimeFromYear(year);
        return Math.floor(t / msPerDay) +
                DayFromMonth((int) month, (int) year) +
                (date - 1);
    }

    /**
     * Days before the 0-based month m, starting from m * 30 and correcting for the alternating 31-
     * and 30-day months and a short February, with one more day from March on in leap years.
     * Example m = 2: 60 + (1 / 2 - 1) = 59, or 60 in a leap year; m = 7: 210 + 3 - 1 = 212.
     */
    private static double DayFromMonth(int m, int year) {
        int day = m * 30;

        if (m >= 7) {
            day += m / 2 - 1;
        } else if (m >= 2) {
            day += (m - 1) / 2 - 1;
        } else {
            day += m;
        }

        if (m >= 2 && IsLeapYear(year)) {
            ++day;
        }

        return day;
    }

    /**
     * The adjustment is always either one hour in milliseconds or zero, depending only on whether
     * the default zone is in daylight time at t.
     */
    private static double DaylightSavingTA(double t) {
        if (t < 0.0) {
            // Negative times are mapped to the same date in an equivalent year before the lookup
            int year = YearFromTime(t);
            year = EquivalentYear(year);
            double day = MakeDay(year, MonthFromTime(t), DateFromTime(t));
            // Rebuilds epoch milliseconds from the day number and the time of day, keeping the
            // wall-clock time but moving it into a year between 1971 and 1996.
            t = MakeDate(day, TimeWithinDay(t));
        }
        // Fractional milliseconds are truncated before the zone is asked.
        Date date = new Date((long) t);
        if (TimeZone.getDefault().inDaylightTime(date)) {
            return msPerHour;
        } else {
            return 0;
        }
    }

    /**
     * Returns the 0-based month of t. g is the day of year minus 59, the days of January and
     * February in a common year, so g < 0 means January (g < -28, days 0 to 30) or February. In
     * leap years g == 0 is 29 February and later days shift back one, so g counts days from 1
     * March. Example: day of year 100 in a common year gives g = 41, estimate 1, and 41 >= 31, so
     * month 3, April.
     */
    private static int MonthFromTime(double t) {
        int year = YearFromTime(t);
        int g = (int) (Day(t) - DayFromYear(year)) - 59;
        if (g < 0) {
            if (g < -28) {
                return 0;
            } else {
                return 1;
            }
        } else if (IsLeapYear(year)) {
            if (g == 0) {
                return 1;
            }
            g -= 1;
        }
        int estimate = g / 30;
        int monthStart;
        // Offsets from 1 March at which April to December begin; estimate 0 can only be March and
        // estimate 10 only December.
        switch (estimate) {
            case 0:
                return 2;
            case 1:
                monthStart = 31;
                break;
            case 2:
                monthStart = 61;
                break;
            case 3:
                monthStart = 92;
                break;
            case 4:
                monthStart = 122;
                break;
            case 5:
                monthStart = 153;
                break;
            case 6:
                monthStart = 184;
                break;
            case 7:
                monthStart = 214;
                break;
            case 8:
                monthStart = 245;
                break;
            case 9:
                monthStart = 275;
                break;
            case 10:
                return 11;
            default:
                // Should never get here.
                throw Kit.codeBug();
        }
        // An estimate that has not reached the next month's start stays one month earlier; the +1
        // and +2 shift the March-based estimate back to a January-based index.
        return g >= monthStart ? estimate + 2 : estimate + 1;
    }

    /**
     * Whole days since the epoch, floored so that times before 1970 fall on the earlier day.
     */
    private static double Day(double t) {
        return Math.floor(t / msPerDay);
    }

    /**
     * Returns the 1-based day of month of t, using the same March-based layout as MonthFromTime.
     * For January and February g0 is shifted so that g0 + 29 is the date: day of year 0 gives g =
     * -59, g0 = -28, result 1. Otherwise the month start and the previous month's length correct
     * an estimate that overshot: g0 = 30 (31 March) takes case 1, 30 - 31 = -1, plus 31 is 30, so
     * the date is 31.
     */
    private static int DateFromTime(double t) {
        int year = YearFromTime(t);
        int g = (int) (Day(t) - DayFromYear(year)) - 59;
        int g0 = g;
        if (g < 0) {
            if (g < -28) {
                g0 = g + 31;
            }
            return g0 + 28 + 1;
        } else if (IsLeapYear(year)) {
            if (g == 0) {
                return 29;
            }
            --g0;
        }
        int monthStart = 31;
        int previousMonthLength = 30;
        switch (g0 / 30) {
            case 0:
                return g0 + 1;
            case 1:
                previousMonthLength = 31;
                break;
            case 2:
                monthStart = 61;
                break;
            case 3:
                monthStart = 92;
                previousMonthLength = 31;
                break;
            case 4:
                monthStart = 122;
                break;
            case 5:
                monthStart = 153;
                previousMonthLength = 31;
                break;
            case 6:
                monthStart = 184;
                previousMonthLength = 31;
                break;
            case 7:
                monthStart = 214;
                break;
            case 8:
                monthStart = 245;
                previousMonthLength = 31;
                break;
            case 9:
                monthStart = 275;
                break;
            case 10:
                return g0 - 275 + 1;
            default:
                // Should never get here.
                throw Kit.codeBug();
        }
        int date = g0 - monthStart;
        if (date < 0) {
            date += previousMonthLength;
        }
        return date + 1;
    }

    /**
     * Finds the year containing t by binary search. Dividing the day count by 366 and by 365 gives
     * the two ends of the range, and their order flips for negative t. When a middle year starts
     * at or before t and the next one starts after t, that middle year is returned at once.
     */
    private static int YearFromTime(double t) {
        // Years of 366 and 365 days bound the searched year
        int l = (int) Math.floor((t / msPerDay) / 366.0) + 1970;
        int r = (int) Math.floor((t / msPerDay) / 365.0) + 1970;
        if (r < l) {
            int temp = l;
            l = r;
            r = temp;
        }

        while (r > l) {
            int m = (l + r) / 2;
            if (TimeFromYear(m) > t) {
                r = m - 1;
            } else {
                l = m + 1;
                if (TimeFromYear(l) > t) {
                    return m;
                }
            }
        }

        return l;
    }

    /**
     * Epoch milliseconds at 1 January 00:00 of year y.
     */
    private static double TimeFromYear(double y) {
        return DayFromYear(y) * msPerDay;
    }

    /**
     * Days from 1970-01-01 to 1 January of y, adding Gregorian leap days: every fourth year, less
     * the centuries, plus every 400th year. Example: y = 1973 gives 365 * 3 + 1 - 0 + 0 = 1096,
     * with 1972 the only leap year; years before 1970 give negative counts.
     */
    private static double DayFromYear(double y) {
        return 365 * (y - 1970) +
                Math.floor((y - 1969) / 4.0) -
                Math.floor((y - 1901) / 100.0) +
                Math.floor((y - 1601) / 400.0);
    }

    /**
     * Picks a year between 1971 and 1996 with the same leap status as year and the same value of
     * (day number of 1 January + 4) mod 7, so moved dates keep their weekday. The mod result is
     * wrapped into 0 to 6 for years before 1970, where DayFromYear is negative.
     */
    private static int EquivalentYear(int year) {
        int day = (int) DayFromYear(year) + 4;
        day = day % 7;
        if (day < 0) {
            day += 7;
        }
        if (IsLeapYear(year)) {
            switch (day) {
                case 0:
                    return 1984;
                case 1:
                    return 1996;
                case 2:
                    return 1980;
                case 3:
                    return 1992;
                case 4:
                    return 1976;
                case 5:
                    return 1988;
                case 6:
                    return 1972;
            }
        } else {
            switch (day) {
                case 0:
                    return 1978;
                case 1:
                    return 1973;
                case 2:
                    return 1985;
                case 3:
                    return 1986;
                case 4:
                    return 1981;
                case 5:
                    return 1971;
                case 6:
                    return 1977;
            }
        }
        // Should never get here.
        throw Kit.codeBug();
    }

    /**
     * Gregorian rule: divisible by 4, except centuries not divisible by 400, so 2000 is a leap
     * year and 1900 is not.
     */
    private static boolean IsLeapYear(int year) {
        return year % 4 == 0 &&
                (year % 100 != 0 || year % 400 == 0);
    }

    /**
     * Script property reads try the settings and GMT properties first. Any other name, including
     * the bound method names, falls through to Rhino's own slots. Reflection access failures are
     * rethrown unchecked.
     */
    @Override
    public Object get(String name, Scriptable start) {
        try {
            return GetProperty(name);
        } catch (PropertyNotFoundException I) {
            return super.get(name, start);
        } catch (IllegalAccessException I) {
            throw new RuntimeException(I);
        }
    }

    /**
     * A script assignment writes a setting when the name is a reflected constant. Any other name
     * is stored as an ordinary script property instead, and other failures are rethrown unchecked.
     */
    @Override
    public void put(String name, Scriptable start, Object value) {
        try {
            SetProperty(name, new Object[]{value});
        } catch (PropertyNotFoundException I) {
            super.put(name, start, value);
        } catch (Exception I) {
            throw new RuntimeException(I);
        }
    }

    /**
     * Null before API 8, so callers check for null before use.
     */
    private DevicePolicyManager getDpm() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.FROYO)
            return null;
        else
            return (DevicePolicyManager) getService(Context.DEVICE_POLICY_SERVICE);
    }

    /**
     * Profile or device owners ask the DevicePolicyManager directly. Otherwise the result starts
     * false and is returned as is unless XOne.isMdmManagedProfileOrDeviceOwnerActive reports true.
     * In that case an explicit broadcast goes to a fixed receiver class in another package, and
     * the thread sleeps in 100 ms steps until the receiver marks the call finished.
     */
    @ScriptAllowed
    public boolean isPasswordSecured() throws InterruptedException {
        if (XOne.isProfileOrDeviceOwner(this.getContext())) {
            final DevicePolicyManager dpm = getDpm();
            return dpm != null && dpm.isActivePasswordSufficient();
        } else {
            // Reset before each query, so a finished flag or an answer left from an earlier call
            // cannot end this wait early.
            setFinished(false);
            setResult(false);
            if (!XOne.isMdmManagedProfileOrDeviceOwnerActive(this.getContext())) {
                return getResult();
            } else {
                // Registered before the query is sent, so a fast reply cannot arrive before anyone
                // is listening.
                getContext().registerReceiver(receiver, intentFilter);
                Intent intent = new Intent();
                intent.setClassName("com.pelvera.live.services", "com.pelvera.mdm.receivers.MessagesReceiver");
                intent.putExtra("message", "isPasswordSecured");
                intent.putExtra("target", "target_message_result_action");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Confirms that the target receiver is installed, since with nobody to answer the
                // loop below would never end; otherwise the receiver is unregistered and false is
                // returned.
                List<ResolveInfo> lst = getContext().getPackageManager().queryBroadcastReceivers(intent, 0);
                if (lst != null && lst.size() > 0) {
                    getContext().sendBroadcast(intent);
                    while (!getFinished()) Thread.sleep(100);
                } else {
                    getContext().unregisterReceiver(receiver);
                }
                return getResult();
            }
        }
    }

    /**
     * Screen brightness as a percentage of 255, so a stored 128 gives 128 / 255 * 100 ≈ 50.2;
     * throws SettingNotFoundException when the setting is absent.
     */
    @ScriptAllowed
    public double getBrightness() throws Settings.SettingNotFoundException {
        return ((double) Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS) / 255) * 100;
    }

    /**
     * Takes a percentage, clamps it to 0..100 and scales it to 0..255 with truncation: 50 gives
     * 127.5 and then 127. When settings cannot be written, it opens the write-settings screen and
     * returns false without writing, so the script must call again once access is granted.
     */
    @ScriptAllowed
    public boolean setBrightness(Object... params) {
        Utils.CheckNullParameters("SetBrightness", params);
        Utils.CheckIncorrectParamCount("SetBrightness", params, 1);
        double dBrightness = NumberUtils.SafeToDouble(params[0]);
        if (dBrightness < 0)
            dBrightness = 0;
        else if (dBrightness > 100)
            dBrightness = 100;

        dBrightness = (dBrightness / 100) * 255;
        ContentResolver cr = getContentResolver();
        if (doWriteSettingsPermissionCheck())
            return false;
        return Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS, (int) dBrightness);
    }

    /**
     * Maps the stored mode to manual or automatic; any other stored value throws.
     */
    @ScriptAllowed
    public String getBrightnessMode() throws Settings.SettingNotFoundException {
        final int brightnessMode = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
        switch (brightnessMode) {
            case Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL:
                return "manual";
            case Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC:
                return "automatic";
        }
        throw new IllegalArgumentException("GetBrightnessMode(): Unknown brightness mode " + brightnessMode);
    }

    /**
     * Accepts only the exact lowercase strings manual and automatic; other casing or values throw
     * before the permission check. When writing is not allowed, the check opens the settings
     * screen and false is returned.
     */
    @ScriptAllowed
    public boolean setBrightnessMode(Object... params) {
        Utils.CheckNullParameters("SetBrightnessMode", params);
        Utils.CheckIncorrectParamCount("SetBrightnessMode", params, 1);
        String sBrightnessMode = StringUtils.SafeToString(params[0]);
        if (TextUtils.isEmpty(sBrightnessMode))
            throw new IllegalArgumentException("SetBrightnessMode" + "(): Empty brightness mode");

        int brightnessMode;
        if (sBrightnessMode.compareTo("manual") == 0)
            brightnessMode = Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL;
        else if (sBrightnessMode.compareTo("automatic") == 0)
            brightnessMode = Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
        else
            throw new IllegalArgumentException("SetBrightnessMode(): Unknown brightness mode " + sBrightnessMode);
        ContentResolver cr = getContentResolver();
        if (doWriteSettingsPermissionCheck())
            return false;
        return Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE, brightnessMode);
    }

    /**
     * Builds a script object with deviceIdCount, deviceId0 to deviceIdN-1, wifiMacAddress and
     * androidId. On API 23 and later every phone slot is asked; slots that throw SecurityException
     * or return empty are skipped, and the kept ids are renumbered from 0. With two slots where
     * only the second answers, the result is deviceIdCount 1 and deviceId0.
     */
    @ScriptAllowed
    public NativeObject getHardwareIds() {
        NativeObject result = new NativeObject();

        TelephonyManager telephonyManager = getService(Context.TELEPHONY_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            int phoneCount = telephonyManager.getPhoneCount();
            ArrayList<String> lstDevids = new ArrayList<>();
            String deviceId;
            for (int i = 0; i < phoneCount; ++i) {
                try{
                    deviceId = telephonyManager.getDeviceId(i);
                } catch (SecurityException e) {
                    continue;
                }
                if (!TextUtils.isEmpty(deviceId))
                    lstDevids.add(deviceId);
            }
            ScriptableObject.putProperty(result, "deviceIdCount", lstDevids.size());
            for (int i = 0; i < lstDevids.size(); ++i) {
                ScriptableObject.putProperty(result, "deviceId" + i, lstDevids.get(i));
            }
        } else {
            String deviceId = telephonyManager.getDeviceId();
            if (TextUtils.isEmpty(deviceId))
                ScriptableObject.putProperty(result, "deviceIdCount", 0);
            else {
                ScriptableObject.putProperty(result, "deviceIdCount", 1);
                ScriptableObject.putProperty(result, "deviceId0", deviceId);
            }
        }
        String androidId = null;
        String wifiMacAddress = Utils.getWifiMac(this.getContext());
        if (TextUtils.isEmpty(wifiMacAddress))
            wifiMacAddress = "";
        // A missing MAC and the fixed address compared here both come out as an empty string.
        ScriptableObject.putProperty(result, "wifiMacAddress", TextUtils.equals(wifiMacAddress, "02:00:00:00:00:00") ? "" : wifiMacAddress);
        androidId = Utils.getAndroidId(this.getContext());
        ScriptableObject.putProperty(result, "androidId", androidId);
        return result;
    }

    /**
     * Validates a script object with id, label, icon file and optional extras before checking the
     * API level. The id is copied into the extras, which travel in the launch intent built by
     * getPinShortcutIntent. The shortcut is first published as a dynamic shortcut, and only on API
     * 26 and later is the launcher also asked to pin it, so on API 25 it is a dynamic shortcut
     * only. Returns null on success.
     */
    @ScriptAllowed
    public Object addPinShortcut(Object... params) throws FileNotFoundException {
        Utils.CheckNullParameters("AddPinShortcut", params);
        Utils.CheckIncorrectParamCount("AddPinShortcut", params, 1);
        if (!(params[0] instanceof NativeObject))
            throw new IllegalArgumentException("Invalid parameter type");
        NativeObject param = (NativeObject) params[0];
        String sId = RhinoUtils.SafeGetString(param, "id", null);
        String sLabel = RhinoUtils.SafeGetString(param, "label", null);
        File fIcon = RhinoUtils.SafeGetIconFile(this.getContext(), param, "icon", null);
        Bundle intentExtras = RhinoUtils.SafeGetNativeObjectAsBundle(param, "extras", null);

        if (TextUtils.isEmpty(sId)) throw new IllegalArgumentException("AddPinShortcut" + "(): Empty id parameter");
        if (TextUtils.isEmpty(sLabel)) throw new IllegalArgumentException("AddPinShortcut" + "(): Empty label parameter");
        if (fIcon == null) throw new IllegalArgumentException("AddPinShortcut" + "(): Empty icon parameter");
        if (!fIcon.exists())
            throw new FileNotFoundException("AddPinShortcut" + "(): File " + fIcon.getAbsolutePath() + " doesn't exists");
        else if (!fIcon.isFile())
            throw new FileNotFoundException("AddPinShortcut" + "(): Path " + fIcon.getAbsolutePath() + " is not a file");

        if (intentExtras == null)
            intentExtras = new Bundle();

        intentExtras.putSerializable("id", sId);

        // BitmapFactory returns null for an unreadable image, reported here as
        // IllegalArgumentException before any shortcut service call.
        Bitmap iconBitmap = BitmapFactory.decodeFile(fIcon.getAbsolutePath());
        if (iconBitmap == null) throw new IllegalArgumentException("AddPinShortcut" + "(): Cannot decode icon " + fIcon.getAbsolutePath());

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N_MR1)
            throw new UnsupportedOperationException("AddPinShortcut" + "(): Not available on API levels below 25");

        ShortcutManager shortcutManager = getService(Context.SHORTCUT_SERVICE);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            if (!shortcutManager.isRequestPinShortcutSupported())
                throw new UnsupportedOperationException("AddPinShortcut" + "(): Pin shortcuts not available on this launcher app");
        }
        ShortcutInfo.Builder builder = new ShortcutInfo.Builder(getContext(), sId);
        builder.setShortLabel(sLabel);
        builder.setLongLabel(sLabel);
        builder.setIcon(Icon.createWithBitmap(iconBitmap));
        builder.setIntent(getPinShortcutIntent(intentExtras));

        ArrayList<ShortcutInfo> shortcuts = new ArrayList<ShortcutInfo>();

        shortcuts.add(builder.build());
        // addDynamicShortcuts returns false when the call is throttled or the shortcut is not
        // added, and either case throws here.
        if (!shortcutManager.addDynamicShortcuts(shortcuts))
            throw new IllegalStateException("AddPinShortcut" + "(): Failed adding shortcut. Is the shortcut limit reached?");
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O && !shortcutManager.requestPinShortcut(shortcuts.get(0), null))
            throw new IllegalStateException("AddPinShortcut" + "(): Failed requesting pin shortcut");

        return null;
    }

    /**
     * Returns the network time as a script date. TrueTime is set up only once per process with a
     * blocking NTP query that can throw IOException. The host comes from the ntpServer field of
     * the optional argument, or from a built-in default when no argument is passed. Once it is set
     * up, later calls ignore ntpServer.
     */
    @ScriptAllowed
    public Scriptable getNetworkTime(Object... params) throws IOException {
        Utils.CheckIncorrectParamRange("GetNetworkTime", params, 0, 1);
        NativeObject invokeparams = Utils.SafeGetParameter(params, 0, null);
        if (!TrueTime.isInitialized()) {
            String sNTPHost;
            if (invokeparams != null)
                sNTPHost = RhinoUtils.SafeGetString(invokeparams, "ntpServer", "");
            else
                sNTPHost = "time.google.com";
            // Reached when an argument object lacks ntpServer, because a missing field falls back
            // to the empty string.
            if (TextUtils.isEmpty(sNTPHost))
                throw new IllegalArgumentException("GetNetworkTime" + "(): Empty NTP server argument");
            TrueTime.build().withNtpHost(sNTPHost).initialize();
        }
        Object result = TypeConverter.toJavascript(TrueTime.now());
        return (Scriptable) result;
    }

    /**
     * Permissions as returned by PermissionManager.getDeclaredPermissions, converted to a script
     * array.
     */
    @ScriptAllowed
    public NativeArray getDeclaredPermissions() {
        List<String> declaredPermissions = PermissionManager.getDeclaredPermissions(this.getContext());
        return new NativeArray(declaredPermissions.toArray());
    }

    /**
     * Declared permissions that pass PermissionManager's full check, kept in the order the
     * declared list returns them.
     */
    @ScriptAllowed
    public NativeArray getGrantedPermissions() {
        List<String> declaredPermissions = PermissionManager.getDeclaredPermissions(this.getContext());
        ArrayList<String> grantedPermissions = new ArrayList<>();
        for (String permission : declaredPermissions)
            if (PermissionManager.isPermissionGrantedFullCheck(this.getContext(), permission))
                grantedPermissions.add(permission);
        return new NativeArray(grantedPermissions.toArray());
    }

    /**
     * The complement of getGrantedPermissions over the same declared list.
     */
    @ScriptAllowed
    public NativeArray getNotGrantedPermissions() {
        List<String> declaredPermissions = PermissionManager.getDeclaredPermissions(this.getContext());
        ArrayList<String> ungrantedPermissions = new ArrayList<>();
        for (String permission : declaredPermissions)
            if (!PermissionManager.isPermissionGrantedFullCheck(this.getContext(), permission))
                ungrantedPermissions.add(permission);
        return new NativeArray(ungrantedPermissions.toArray());
    }

    /**
     * Takes one permission name or an array of names. A name the PackageManager knows is checked
     * as is; an unknown name is treated as a permission group and expanded to its members. The set
     * drops duplicates, and the answer is PermissionManager.arePermissionsGranted over every
     * collected name.
     */
    @ScriptAllowed
    public boolean isPermissionGranted(Object... params) {
        Utils.CheckIncorrectParamCount("IsPermissionGranted", params, 1);
        HashSet<String> permissions = new HashSet<>();
        PackageManager pm = this.getPackageManager();
        Object param = params[0];
        if (param instanceof CharSequence) {
            String sPermission = param.toString();
            // Empty strings are rejected only on this single-name path; array elements are checked
            // only for null and type.
            if (TextUtils.isEmpty(sPermission))
                throw new IllegalArgumentException("IsPermissionGranted" + "(): Empty permission argument");
            try {
                if (pm.getPermissionInfo(sPermission, 0) != null)
                    permissions.add(sPermission);
            } catch (PackageManager.NameNotFoundException ignored) {
                permissions.addAll(PermissionManager.resolvePermissionGroup(sPermission));
            }
        } else if (param instanceof NativeArray) {
            NativeArray permissionsArray = (NativeArray) param;
            for (int i = 0; i < permissionsArray.size(); i++) {
                Object element = permissionsArray.get(i);
                if (element == null)
                    throw new IllegalArgumentException("IsPermissionGranted" + "(): Empty permission group value found in array position: " + i);
                else if (!(element instanceof CharSequence))
                    throw new IllegalArgumentException("IsPermissionGranted" + "(): Invalid argument of type " + element.getClass().getSimpleName() + " found in array position: " + i);
                String sPermission = element.toString();
                try {
                    if (pm.getPermissionInfo(sPermission, 0) != null)
                        permissions.add(sPermission);
                } catch (PackageManager.NameNotFoundException ex) {
                    permissions.addAll(PermissionManager.resolvePermissionGroup(sPermission));
                }
            }
        } else throw new IllegalArgumentException("IsPermissionGranted" + "(): Invalid argument of type " + param.getClass().getSimpleName());

        return PermissionManager.arePermissionsGranted(this.getContext(), permissions);
    }

    /**
     * Blocks until the user answers the permission dialog. It is synchronized because the outcome
     * travels through the shared field bPermissionRequestResult, so a second caller waits for the
     * first to finish. Takes a script object with permissions, an optional requestMessage that
     * falls back to a localized string when empty, and mandatory, which defaults to false; names
     * are resolved as in isPermissionGranted.
     */
    @ScriptAllowed
    public synchronized boolean requestPermissions(Object... params) throws InterruptedException {
        Utils.CheckIncorrectParamRange("RequestPermissions", params, 1, -1);
        Set<String> permissions = new HashSet<>();
        PackageManager pm = this.getPackageManager();
        Object param = params[0];
        if (!(param instanceof NativeObject)) throw new IllegalArgumentException("RequestPermissions" + "(): Invalid argument type");
        NativeObject requestParams = (NativeObject) param;
        boolean bMandatory = false;
        String sRequestMessage = RhinoUtils.SafeGetString(requestParams, "requestMessage", null);
        if (TextUtils.isEmpty(sRequestMessage))
            sRequestMessage = context.getString(R.string.you_must_enable_permissions_to_use_this_app);
        bMandatory = RhinoUtils.SafeGetBoolean(requestParams, "mandatory", false);
        NativeArray sPermissions = RhinoUtils.SafeGetNativeArray(requestParams, "permissions", null);
        if (sPermissions == null || sPermissions.getLength() <= 0)
            throw new IllegalArgumentException("RequestPermissions" + "(): Empty permissions array");
        for (Object element : sPermissions) {
            String sPermission = element.toString();
            if (TextUtils.isEmpty(sPermission))
                throw new IllegalArgumentException("RequestPermissions" + "(): Empty permission argument");
            try {
                if (pm.getPermissionInfo(sPermission, 0) != null)
                    permissions.add(sPermission);
            } catch (PackageManager.NameNotFoundException ex) {
                permissions.addAll(PermissionManager.resolvePermissionGroup(sPermission));
            }
        }

        // The request needs a visible activity; without one the call fails before any dialog
        // appears.
        IXoneActivity activity = (IXoneActivity) this.getApp().getLastEditView();
        if (activity == null)
            throw new NullPointerException("RequestPermissions" + "(): No activity is visible, cannot request permissions");
        PermissionsRequestTask task = new PermissionsRequestTask(
                bMandatory, REQUEST_CODE_PERMISSIONS_SCRIPT_SYSTEMSETTINGS,
                sRequestMessage, permissions.toArray(new String[0])) {
            @Override
            public void onPermissionsGranted(List<String> grantedPermissions) {
                bPermissionRequestResult = true;
            }

            @Override
            public void onPermissionsDenied(List<String> deniedPermissions) {
                bPermissionRequestResult = false;
            }
        };
        try {
            activity.requestNeededPermissions(task);
        } catch (Exception e) {
            throw ExceptionUtils.throwUnchecked(e);
        }

        // Polls every 100 ms until a task callback sets the field, so those callbacks must run on
        // another thread than this loop or it never ends.
        while (bPermissionRequestResult == null)
            Thread.sleep(100);

        // Resetting in finally returns this request's answer and still leaves the field null for
        // the next request.
        try {
            return bPermissionRequestResult;
        } finally {
            bPermissionRequestResult = null;
        }
    }

    /**
     * Checks the given package, or this app's own when no argument is passed; before API 23 there
     * are no battery optimizations to ignore, so true is returned.
     */
    @ScriptAllowed
    public boolean isIgnoringBatteryOptimizations(Object... params) {
        Utils.CheckIncorrectParamRange("IsIgnoringBatteryOptimizations", params, 0, 1);
        String sPackageName = (params == null || params.length <= 0) ? getPackageName() : StringUtils.SafeToString(params[0]);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;
        return getPowerManager().isIgnoringBatteryOptimizations(sPackageName);
    }

    /**
     * When the optional flag is true (the default) and REQUEST_IGNORE_BATTERY_OPTIMIZATIONS is
     * granted, it opens the system dialog asking to exempt this package; otherwise it opens the
     * general optimization settings list. Returns false only when no edit view is visible. True
     * means an activity was started, not that the user agreed.
     */
    @ScriptAllowed
    public boolean requestIgnoreBatteryOptimizations(Object... params) {
        Utils.CheckIncorrectParamRange("RequestIgnoreBatteryOptimizations", params, 0, 1);
        boolean bAskPermission = (params == null || params.length <= 0) ? true : NumberUtils.SafeToBool(params[0], true);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;
        Intent intent = null;
        Utils.DebugLog("XoneAndroidFramework", "SystemSettings.requestIgnoreBatteryOptimizations() has been invoked");
        Activity activity = getApp().getLastEditView();
        if (activity == null) {
            Utils.DebugLog("XoneAndroidFramework", "No edit view is visible, cannot request battery optimization whitelist");
            return false;
        }
        if (bAskPermission && PermissionManager.isPermissionGranted((Context) getApp(), Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS))
            intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + getPackageName()));
        else intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        activity.startActivity(intent);
        return true;
    }

    /**
     * The airplane mode flag is read from Global from API 17 on and from System before; a missing
     * value counts as off.
     */
    @ScriptAllowed
    public boolean isAirplaneMode() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
            return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
        else
            return Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * Delegates to XOneJavascript and returns true whenever no exception is thrown.
     */
    @ScriptAllowed
    public boolean mergeJavascriptCache() throws IOException {
        XOneJavascript.mergeDexFiles();
        return true;
    }

    /**
     * Same contract as mergeJavascriptCache: returns true whenever the clear completes without
     * throwing.
     */
    @ScriptAllowed
    public boolean clearJavascriptCache() {
        XOneJavascript.clearAllClassCaches(this.getApp());
        return true;
    }

    @ScriptAllowed
    public String getPackageName() {
        return getContext().getPackageName();
    }

    @ScriptAllowed
    public int getApiLevel() {
        return android.os.Build.VERSION.SDK_INT;
    }

    @ScriptAllowed
    public String getAndroidVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    /**
     * ApplicationInfo.minSdkVersion exists only from API 24, so older devices throw
     * UnsupportedOperationException.
     */
    @ScriptAllowed
    public int getMinSdkVersion() throws PackageManager.NameNotFoundException {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(context.getPackageName(), 0);
            return ai.minSdkVersion;
        }
        throw new UnsupportedOperationException("Not available on API levels lower than 24 (Android Nougat)");
    }

    /**
     * Read from this package's own ApplicationInfo; the lookup cannot miss for the running
     * package, though it still declares NameNotFoundException.
     */
    @ScriptAllowed
    public int getTargetSdkVersion() throws PackageManager.NameNotFoundException {
        ApplicationInfo ai = getPackageManager().getApplicationInfo(context.getPackageName(), 0);
        return ai.targetSdkVersion;
    }

    /**
     * Throws NullPointerException when the service is missing or of another type, so callers never
     * receive null.
     */
    private PowerManager getPowerManager() {
        Object pm = getService(Context.POWER_SERVICE);
        if (!(pm instanceof PowerManager))
            throw new NullPointerException("Cannot obtain PowerManager instance");
        return (PowerManager) pm;
    }

    /**
     * Explicit VIEW intent to a fixed activity alias in this package; the shortcut's extras,
     * including its id, ride inside it as intentBundle, along with executeOnMessage set to true.
     */
    private Intent getPinShortcutIntent(Bundle bundle) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setClassName(getContext(), "com.pelvera.android.framework.MainEntryMessageAlias");
        intent.putExtra("executeOnMessage", true);
        intent.putExtra("intentBundle", bundle);
        return intent;
    }

    /**
     * Epoch milliseconds from a day number plus milliseconds into that day.
     */
    private static double MakeDate(double day, double time) {
        return day * msPerDay + time;
    }

    /**
     * Milliseconds since midnight, wrapped into 0..msPerDay for times before 1970: -1 ms gives
     * 86399999.
     */
    private static double TimeWithinDay(double t) {
        double result = t % msPerDay;
        if (result < 0) {
            result += msPerDay;
        }
        return result;
    }

    /**
     * Unchecked cast to whatever type the caller assigns to; a mismatch fails with
     * ClassCastException at the caller's assignment.
     */
    private <T> T getService(String name){
        return (T) this.getContext().getSystemService(name);
    }

    private boolean getResult() {
        return this.bResult;
    }

    private void setResult(boolean bResult) {
        this.bResult = bResult;
    }

    private boolean getFinished() {
        return this.bFinished;
    }

    private void setFinished(boolean bFinished) {
        this.bFinished = bFinished;
    }

    /**
     * Receives the password-check reply and hands it to the SystemSettings instance that waits for
     * it.
     */
    private static class SystemSettingsBroadcastReceiver extends BroadcastReceiver {
        private final SystemSettings systemSettings;

        public SystemSettingsBroadcastReceiver(SystemSettings systemSettings) {
            this.systemSettings = systemSettings;
        }

        /**
         * The finally block runs even for a null intent or missing extras, so the waiting loop
         * always ends, with the result left false. Because the receiver unregisters itself here,
         * every isPasswordSecured call must register it again.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent == null) return;
                Bundle extras = intent.getExtras();
                if (extras == null) return;
                // A reply without the result key reads as false.
                systemSettings.setResult(extras.getBoolean("result"));
            } finally {
                context.unregisterReceiver(this);
                systemSettings.setFinished(true);
            }
        }
    }

    /**
     * Checks whether system settings may be written, opening the write settings screen if not.
     *
     * @return Returns true if the permission to write system settings hasn't been granted, prompting the user to grant it.
     */
    private boolean doWriteSettingsPermissionCheck() {
        if (canWriteSettings())
            return false;
        launchEnableWriteSettings();
        return true;
    }

    /**
     * @return Returns true if the app is allowed to write system settings.
     */
    private boolean canWriteSettings() {
        // Before API 23 no runtime check exists for writing system settings, so writes are treated
        // as allowed.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M)
            return true;
        return android.provider.Settings.System.canWrite((Context) getApp());
    }

    /**
     * Opens the write-settings screen for this package from API 23 on. It does nothing on older
     * versions or when no edit view is visible, and in either case the caller still returns false.
     */
    private void launchEnableWriteSettings() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M)
            return;
        Activity p_Activity = getApp().getLastEditView();
        if (p_Activity == null)
            return;
        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
        intent.setData(Uri.parse("package:" + this.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        p_Activity.startActivity(intent);
    }
}
