/*
 * Collects static helpers used across the program: constant keys, codes and attribute names, then
 * routines that resolve app-relative resource paths, parse dimension, date and time strings, walk
 * view hierarchies, copy, zip and checksum files, read device identifiers, build shortcuts and
 * notifications, start background services and close resources without throwing. Most methods work
 * only on their arguments; the shared state is a few static fields: the build type and compilation
 * flavor set through their setters and read by isDebuggable, the service class cached by
 * startReplicator and stopReplicator, and the application context found by reflection. Path
 * helpers all end in the five-argument getAbsolutePath, whose resource-directory codes 1 to 5
 * match the *_PATH constants. The toast and screenshot methods move work onto the main looper
 * through isUiThread, runOnUiThread and runOnUiThreadAndWait.
 */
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
import android.content.res.Configuration;
import android.database.DatabaseUtils;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.Collections;
import java.util.HashSet;
import xone.utils.StringUtils;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.inputmethod.InputMethodManager;
import java.io.InputStream;
import java.util.Formatter;
import java.util.List;
import xone.utils.IniFileHandler;
import xone.utils.NumberUtils;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Toast;
import androidx.core.app.NotificationCompat;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.pelvera.android.callbacks.DownloadFileCallback;
import com.pelvera.android.threading.RunnableWithException;
import java.net.URL;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import android.content.pm.ActivityInfo;
import android.util.AttributeSet;
import android.util.Base64;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.Adler32;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.Checksum;
import java.util.zip.GZIPInputStream;
import android.annotation.SuppressLint;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.CountDownTimer;
import android.os.Looper;
import com.pelvera.android.threading.StateRunnable;
import java.io.Closeable;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Random;
import java.util.logging.Handler;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Debug;
import android.os.Environment;
import android.telephony.SmsMessage;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import xone.utils.BundleUtils;
import xone.utils.IntentUtils;
import xone.utils.JsonUtils;
import android.content.ActivityNotFoundException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Matrix;
import androidx.core.content.res.ResourcesCompat;
import java.io.FileFilter;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.MappedByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;

/**
 * Every member is static, so the class acts as a namespace and is not used as an object; its only
 * nested types are the ScriptLanguage enum and the private StackTraceException.
 */
@SuppressWarnings({"UnusedDeclaration","UNUSED_SYMBOL","unused WeakerAccess"})
public class Utils {

/*
    ------------------------------------------------------------------------------------------------
    Variables de clase públicas y accesibles desde otras clases.
    ------------------------------------------------------------------------------------------------
*/

    public static final int DATE_DIALOG_ID = 2000;
    public static final int EDITINLINE_DIALOG_ID = 2002;
    public static final int BACK_ACTION_DIALOG_ID = 2003;
    public static final int MESSAGEBOX_DIALOG_ID = 2004;
    public static final int NOAPPINSTALLED = 2011;
    public static final int LONGPRESS_DIALOG_ID = 2009;
    public static final int GENERIC_EXECUTE_NODE = 2022;

    // Codes in the 1000 range; the CODE RESULTS block further down uses the same range
    // (START_REPLICATOR is 1005, RELAYOUT_ALL 1016), so a new code should be checked against both
    // blocks.
    public static final int FINISH_ACTIVITY = 1000;
    public static final int LOAD_TABITEMS_FINISH = 1001;
    public static final int FINISH_ACTIVITY_ERROR = 1002;
    public static final int CONTINUE_LOAD_TABITEMS_FINISH = 1003;
    public static final int CONTINUE_AFTER_CONFIGURATION_CHANGE = 1004;
    public static final int ENSURE_VISIBLE_PROP = 1009;
    public static final int ANIMATION_START = 1010;
    public static final int ANIMATION_END = 1011;
    public static final int CONTINUE_AFTER_CONFIGURATION_CHANGE_STEP2 = 1017;

    // Key read from each app's license.ini by getAllInstalledLicenseNumbers, which passes the same
    // literal "License".
    public static final String LICENSE_FIELD_NAME = "License";

    // Resource-directory codes matching the iResourceDirectory argument of getAbsolutePath: 1
    // selects the per-app files path, 3 the fonts folder, 4 the bd folder and 5 the certificates
    // folder under the execution path; code 2, the icons folder, is RESOURCES_PATH further down.
    public static final int FILES_PATH = 0x001;
    public static final int FONTS_PATH = 0x003;
    public static final int BD_PATH = 0x004;
    public static final int CERTIFICATES_PATH = 0x005;

    // Path relativos
    public static final String FONTS_PATH_NAME = "fonts";
    public static final String BD_PATH_NAME = "bd";
    public static final String CERTIFICATES_PATH_NAME = "certificates";

    // Semicolon-separated glob patterns, the same shape as VIDEO_EXTENSIONS further down;
    // SEMICOLON_STRING holds the separator.
    public static final String IMAGEN_EXTENSIONS = "*.jpg;*.png;*.bmp;*.gif";

    // Collection-level attribute and node names in lower case with hyphens;
    // COLL_ORIENTATION_LANDSCAPE, _PORTRAIT and _SENSOR are values rather than names, and
    // COLL_NODE_SELECTEDITEM has the same text as SELECTED_ITEM further down.
    public static final String COLL_REMOTE_MAPCOLL = "remote-mapcoll";
    public static final String COLL_NODE_ONDISMISS = "ondismiss";
    public static final String COLL_NODE_ONTOUCH = "ontouch";
    public static final String COLL_NODE_SELECTEDITEM = "selecteditem";
    public static final String COLL_NODE_LONGPRESSITEM = "longpressitem";
    public static final String COLL_SCREEN_ORIENTATION = "screen-orientation";
    public static final String COLL_LOGIN_COLL = "login-coll";
    public static final String COLL_LOGOFF_COLL = "logoff-coll";
    public static final String COLL_TAB_ORIENTATION = "tab-orientation";
    public static final String COLL_SHOW_TOOLBAR = "show-toolbar";
    public static final String COLL_GRID_TOOLBAR_BGCOLOR = "toolbar-bgcolor";
    public static final String COLL_GRID_TOOLBAR_FORECOLOR = "toolbar-forecolor";
    public static final String COLL_FIXED_GROUP = "fixed-group";
    public static final String COLL_CELL_WIDTH = "cell-width";
    public static final String COLL_CELL_HEIGHT = "cell-height";
    public static final String COLL_CELL_ODD_COLOR = "cell-odd-color";
    public static final String COLL_CELL_EVEN_COLOR = "cell-even-color";
    public static final String COLL_CELL_BGCOLOR = "cell-bgcolor";
    public static final String COLL_CELL_BGCOLOR_OUT = "cell-bgcolor_out";
    public static final String COLL_CELL_FORECOLOR = "cell-forecolor";
    public static final String COLL_CELL_FORECOLOR_OUT = "cell-forecolor_out";
    public static final String COLL_CELL_BORDER_COLOR = "cell-border-color";
    public static final String COLL_CELL_BORDER_WIDTH = "cell-border-width";
    public static final String COLL_CELL_SELECTED_BGCOLOR = "cell-selected-bgcolor";
    public static final String COLL_CELL_SELECTED_FORECOLOR = "cell-selected-forecolor";
    public static final String COLL_CELL_SELECTED_BORDER_COLOR = "cell-selected-border-color";
    public static final String COLL_CELL_SELECTED_BORDER_WIDTH = "cell-selected-border-width";
    public static final String COLL_TAB_HEIGHT = "tab-height";
    public static final String COLL_ORIENTATION_LANDSCAPE = "landscape";
    public static final String COLL_ORIENTATION_PORTRAIT = "portrait";
    public static final String COLL_ORIENTATION_SENSOR = "sensor";
    public static final String COLL_EDITINLINE_ROWS = "editinline-rows";

    public static final String COLL_WINDOW_KEYBOARD_BEHAVIOUR = "window-keyboard-behaviour";

    public static final String DEVICE_ORIENTATION_HORIZONTAL = "horizontal";
    public static final String DEVICE_ORIENTATION_VERTICAL = "vertical";

    public static final String COLL_COLLPROPS = "collprops";
    public static final String COLL_COLL = "coll";
    public static final String COLL_RESOLUTION_WIDTH = "resolution-width";
    public static final String COLL_RESOLUTION_HEIGHT = "resolution-height";

    public static final String APP = "app";

    public static final String COLL_LOAD_IMGBK = "load-imgbk";
    public static final String COLL_LOAD_WAIT = "load-wait";
    public static final String COLL_LOADALL = "loadall";

    public static final String ATTR_THEME = "theme";
    public static final String ATTR_SCALE_FONTSIZE = "scale-fontsize";

    // Tag prefixes delimited by ## like MACRO_TAG; getTagFormat prepends such a prefix to a value
    // and getValueFromTagFormat returns the text after its first occurrence, so '##ITEM##' with
    // 'name' round-trips to 'name'.
    public static final String GROUPPAGER_TAG_PREFIX = "##GROUPPAGER##";
    public static final String GROUP_TAG_PREFIX = "##GROUP##";
    public static final String EDIT_PROPITEM_TAG_PREFIX = "##ITEM##";
    public static final String EDIT_FRAME_TAG_PREFIX = "##FRAME##";
    public static final String PROP_ATTRVALUE_SLIDER = "slider";
    public static final String PROP_ATTRVALUE_ROUNDED_SLIDER = "rounded-slider";
    /************************************************************************************/
    /**
     * START Actions & Intents & Result codes
     */
    public static final String ACTION_SET_FRAMEWORK_LOCKED_BY_SECURE_PROVISIONING = "com.pelvera.live.SET_FRAMEWORK_LOCKED_BY_SECURE_PROVISIONING";

    /**
     * Devuelve el código de actividad "XOneAndroid -> LoadApp"
     */
    public static final int ACTIVITY_LOADAPP = 500;
    /**
     * Devuelva el codigo de actividad "Update"
     */
    public static final int ACTIVITY_UPDATE = 501;
    /**
     * Devuelve el código de actividad "AppStreaming -> Login"
     */
    public static final int ACTIVITY_CUSTOM_LOGIN = 502;
    /**
     * Devuelve el código de actividad "Entity/Collection -> Edit"
     */
    public static final int ACTIVITY_EDIT_ITEM = 503;
    /**
     * Devuelve el código de actividad para sacar cámara de vídeo
     */
    public static final int ACTIVITY_VIDEO_CAMERA = 504;
    /**
     * Devuelve el código de actividad para sacar la pantalla de firma digital manuscrita.
     */
    public static final int ACTIVITY_SIGN = 505;
    /**
     * Devuelve el código de actividad de "XOneAminGps_xxx -> Net -> IFrame"
     */
    public static final int ACTIVITY_MAPCOLL = 506;
    /**
     * Devuelve el código de actividad para sacar la camara de fotos
     */
    public static final int ACTIVITY_PHOTO_CAMERA = 508;
    /**
     * Devuelve el código de actividad "AppStreaming -> logoff"
     */
    public static final int ACTIVITY_CUSTOM_LOGOFF = 509;
    /**
     * Devuelve el código de actividad "MainColl Item"
     */
    public static final int ACTIVITY_MAINCOLL_ITEM = 510;
    /**
     * Devuelve codigo de actividad al cargar App desde Main Menu
     */
    public static final int ACTIVITY_ENTRY_POINT = 511;
    /**
     * Devuelve el codigo de actividad "AppStreaming -> PickFile"
     */
    public static final int ACTIVITY_PICK_FILE = 512;

    /**
     * Devuelve codigo de actividad resultado al lanzar aplicación desde la lista de
     * las aplicaciones de usuario.
     */
    public static final int ACTIVITY_LAUNCH_APP = 516;
    /**
     * Devuelve en el resultCode para indicar una error!
     */
    public static final int ACTIVITY_RESULT_CODE_ERROR = 12;
    /**
     * Devuelve en el resultCode para que se haga un DoBeforeSaveAll, StartObject u otra operacion.
     */
    public static final int ACTIVITY_RESULT_CODE_DIRTY = 10;
    /**
     * Devuelve en el resultCode para indicar que no se haga nada cuando se cierra la ventana de Edicion
     */
    public static final int ACTIVITY_RESULT_CODE_NOACTION = 11;

    /**
     * Actividad devuelta para salir de la aplicación.
     */
    public static final int ACTIVITY_RESULT_CODE_EXITAPP = 14;
    /*
     * Devuelve el código de actividad para seleccionar un fichero manualmente
     */
    public static final int ACTIVITY_PICK_FILE_MANUALLY = 517;

    // Request code in the 4000 range, apart from the 500-range activity codes above and the
    // 2000-range dialog ids.
    public static final int ANDROID_INTENT_REQUEST_CODE_CALLBACK = 4000;

    /*
     * Devuelve el código de actividad para sacar la pantalla de lector de códigos de barra o QR.
     */
    public static final int ACTIVITY_SCAN_BARCODE = 515;
    /**
     * END Actions & Intents
     */
    /************************************************************************************/
    public static final int ITEM_CLICK = 300;
    // Codes in the 300, 400 and 700 ranges; XONE_GRIDVIEW_MOVE_PREV and _NEXT (302, 303) in the
    // CODE RESULTS block sit between ITEM_CLICK and ADD_GRIDVIEW_ITEM.
    public static final int ADD_GRIDVIEW_ITEM = 304;
    public static final int LOAD_APPWIZARD = 305;
    public static final int EDITVIEW_REFRESH_TABSHEADER = 400;
    public static final int EDITVIEW_DOBEFOREEDIT = 402;
    public static final int EDITVIEW_STARTOBJECT = 403;
    public static final int DATALIST_ADAPTER_NOTIFY_CHANGE = 404;
    public static final int DATALIST_FINISH_POPULATE_DATA = 405;
    public static final int DATALIST_UPDATE_FOOTER = 405;
    public static final int DOEXTEXECUTE_FINISH = 406;
    public static final int DOEXTEXECUTE_START = 407;
    public static final int EDITVIEW_DOAFTEREDIT = 409;
    public static final int HANDLE_ERRORS = 701;
    public static final int GET_MORE_RECORDS = 702;
    public static final int CONTINUE_ON_CREATE = 2025;

    // APP_NAME and LAST_EXECUTED_APP_FIELD_NAME share the text "appname", which is also the extra
    // key getFrameworkIntent puts on its launch intent; LAST_EXECUTED_APP_FILE_NAME is the ini
    // file written by setLastAppExecutedField and read by getLastAppExecutedField.
    public static final String APP_NAME = "appname";
    public static final String LAST_EXECUTED_APP_FIELD_NAME = "appname";
    public static final String LAST_EXECUTED_USER_FIELD_NAME = "user";
    public static final String LAST_EXECUTED_APP_FILE_NAME = "lastexecuted.ini";
    public static final String CACHE_DIRECTORY = "cache";
    public static final String CACHE_MEDIA_DIRECTORY = "cache/media";

    public static final String HOSTNAME = "HostName";
    public static final String HOSTNAME2 = "HostName2";
    public static final String DEFAUT_FILES_PATH = "files/";
    // Same number that hideNotification cancels, so a notification posted with this id is the one
    // that method removes.
    public static final int APP_XONEUI_ID = 155555;
    public static final String INI_ATTR_LICENSE = "license";
    public static final String EMPTY_STRING = "";
    public static final String MESSAGE_NODENAME = "nodename";
    public static final String MESSAGE_PARAMS = "params";

    // Action names paired with the LIVE_SETUP_INTENT_EXTRA_* keys below; as plain strings they
    // only match when sender and receiver both use them verbatim.
    public static final String LIVE_SETUP_CHANGE_TITLE_ACTION = "live_setup_change_title_action";
    public static final String LIVE_SETUP_UPDATE_STATUS_ACTION = "live_setup_update_status_action";
    public static final String LIVE_SETUP_PROGRESS_BAR_UPDATE_APPLICATION_ACTION = "live_setup_progress_bar_update_application_action";
    public static final String LIVE_SETUP_PROGRESS_BAR_UPDATE_DATABASE_ACTION = "live_setup_progress_bar_update_database_action";
    public static final String LIVE_SETUP_FINISH_AND_LAUNCH_APP_ACTION = "live_setup_finish_and_launch_app_action";

    public static final String LIVE_SETUP_INTENT_EXTRA_LAUNCH_SETUP = "launch_setup";
    public static final String LIVE_SETUP_INTENT_EXTRA_TITLE = "title";
    public static final String LIVE_SETUP_INTENT_EXTRA_STATUS = "status";
    public static final String LIVE_SETUP_INTENT_EXTRA_CHECKBOX_CHECKED = "checkbox_checked";
    public static final String LIVE_SETUP_INTENT_EXTRA_APP_INSTALLED = "app_installed";
    public static final String LIVE_SETUP_INTENT_EXTRA_DATABASE_INSTALLED = "database_installed";
    public static final String LIVE_SETUP_INTENT_EXTRA_PROGRESS = "progress";
    public static final String LIVE_SETUP_INTENT_EXTRA_PROGRESS_BAR_VISIBLE = "progress_bar_visible";
    public static final String LIVE_SETUP_INTENT_EXTRA_MAX = "max";

    public static final String EMPTY_STRING_WITH_SPACE = " ";

    public static final String ALIGN_TOP = "top";
    public static final String ALIGN_LEFT = "left";
    public static final String ALIGN_BOTTOM = "bottom";
    public static final String ALIGN_RIGHT = "right";
    public static final String ALIGN_CENTER = "center";

    public static final String INTRANSITION = "intransition";
    public static final String INTRANSITION_DURATION = "intransition_duration";
    public static final String OUTTRANSITION = "outtransition";
    public static final String OUTTRANSITION_DURATION = "outtransition_duration";

    public static final String BARCODE_TARGET = "barcode_target";
    public static final String BARCODE_TYPE_LABEL = "barcode_type";
    public static final String BARCODE_CODES_LABEL = "barcode_tcodes";
    // Printer type codes: the three device kinds are 1 to 3, while the two script variants use the
    // separate values 99 and 999.
    public static final int PRINTER_ZEBRA = 1;
    public static final int PRINTER_DATECS = 2;
    public static final int PRINTER_BROTHER = 3;
    public static final int PRINTER_SCRIPT_GENERIC = 999;
    public static final int PRINTER_SCRIPT_SPECIFIED = 99;
    // ALPHANUMERIC puts the ten digits in front of the 26 letters, 36 characters in all;
    // getRandomAlphabeticString builds from its own A-Z literal rather than from these fields.
    private static final String ALPHABETIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final String ALPHANUMERIC = "0123456789" + ALPHABETIC;
    // GZIP magic bytes 0x1f 0x8b read as a little-endian short
    private static final int GZIP_MAGIC_HEADER = 0x8b1f;
    // Authority of the content provider queried by getDeviceIdFromDpc and
    // getMultipleDeviceIdsFromDpc; both build their URI from the same text written inline.
    private static final String DPC_DATA_PROVIDER_AUTHORITY = "com.pelvera.dpc.dataprovider";
    // Flavor name compared by isDebuggable and isPlayStoreDeveloperVersion with the value passed
    // to setCompilationFlavor.
    private static final String PLAY_STORE_DEVELOPER_FLAVOR = "playStoreDeveloper";
    public static final String MENU_MODE_PREF_NAME = "menu_mode";
    public static final int MENU_MODE_LIST = 1;
    public static final int MENU_MODE_GRID = 2;
    // Menu bit flags meant to be OR-ed together and tested with hasFlag or checkMask; the value 32
    // is not assigned, so the set jumps from 16 to 64.
    public static final int MENU_MASK_ADD = 1;
    public static final int MENU_MASK_EDIT = 2;
    public static final int MENU_MASK_DELETE = 4;
    public static final int MENU_MASK_EXIT = 8;
    public static final int MENU_MASK_FILTRAR = 16;
    public static final int MENU_MASK_SAVE = 64;
    public static final int MENU_MASK_SORT = 128;
    public static final int MENU_MASK_REFRESH = 256;
    public static final int MENU_MASK_VIEW = 512;
    // Union of the add, edit, delete, exit, filter and save bits: 1 + 2 + 4 + 8 + 16 + 64 = 95,
    // leaving out sort, refresh and view.
    public static final int MENU_MASK_HASCOLLMENU = 95;
    // All 24 low bits set (0xFFFFFF), so checkMask against it is true for every menu bit defined
    // above.
    public static final int MENU_MASK_FULLMASK = 16777215;
    // Visibility bits in the same power-of-two style; MASK_EDIT_VISIBLE | MASK_LIST_VISIBLE is 3.
    public static final int MASK_EDIT_VISIBLE = 1;
    public static final int MASK_LIST_VISIBLE = 2;
    public static final int MASK_CONTENT_VISIBLE = 4;
    public static final int MASK_DROPDOWN_VISIBLE = 8;
    public static final int FRAMEWORK_STATUS_NOT_RUNNING = 0;
    public static final int FRAMEWORK_STATUS_NOT_LOGGED_IN_YET = 1;
    public static final int FRAMEWORK_STATUS_RUNNING = 2;
    // The only two channel names addNotificationChannelsIfNeeded recognises: the first becomes an
    // IMPORTANCE_HIGH channel, the second an IMPORTANCE_LOW channel without sound.
    public static final String NOTIFICATION_CHANNEL_FRAMEWORK_HIGH_PRIORITY = "XOneAndroidFrameworkHighPriority";
    public static final String NOTIFICATION_CHANNEL_FRAMEWORK_LOW_PRIORITY = "XOneAndroidFrameworkLowPriority";
    public static final String JAVASCRIPT_LANGUAGE = "javascript";
    public static final int DEFAULT_ANIMATION_DURATION = 600;
    public static final int DEFAULT_BUTTON_HEIGHT = 60; // Altura por defecto en px para un botón
    /************************************************************************************/
    public static final String MAPPINGS_EXTV2 = ".xne";
    public static final String MAPPINGS_EXTV1 = ".xml";
    public static final String MAPPINGS_FILEV1 = "mappings" + MAPPINGS_EXTV1;
    public static final String MAPPINGS_FILEV2 = "mappings" + MAPPINGS_EXTV2;
    // Standard APK MIME type; launchInstallationIntent passes the same literal to setDataAndType.
    public static final String MIME_TYPE_APK = "application/vnd.android.package-archive";
    public static final String NOTIFY_COLL = "notify_coll";
    public static final String NOTIFY_ICON = "notify_icon";
    public static final String NOTIFY_MODE = "notify_mode";
    public static final String NOTIFY_TITLE = "notify_title";
    public static final String NOTIFY_MASK = "notify_mask";
    public static final String METHOD_EXECUTENODE = "executenode";
    public static final String METHOD_FIREEVENT = "fireevent";
    public static final String METHOD_START_NAVIGATOR = "startnavigator";
    // Unit suffixes handled by getDimensionFromString and getMarginFromString; because "dp"
    // contains "p", those parsers test for "dp" before "p", and a bare number without suffix is a
    // separate case.
    public static final String MEASURE_XONE_PIXELS = "p";
    public static final String MEASURE_XONE_PERCENT = "%";
    public static final String MEASURE_XONE_DEVICE_INDEPENDENT_PIXELS = "dp";
    public static final String PROP_ATTR_AUTO_FONTSIZE = "auto-fontsize";
    public static final String PROP_ATTR_BGCOLOR = "bgcolor";
    public static final String PROP_ATTR_BGCOLOR_PRESSED = "bgcolor-pressed";
    public static final String PROP_ATTR_BGCOLOR_DISABLED = "bgcolor-disabled";
    public static final String PROP_ATTR_BORDER_COLOR = "border-color";
    public static final String PROP_ATTR_BORDER_WIDTH = "border-width";
    // The attribute text is spelled "bordr-width-selected", so lookups must go through this
    // constant rather than retyping the name.
    public static final String PROP_ATTR_BORDER_WIDTH_SELECTED = "bordr-width-selected";
    public static final String PROP_ATTR_BORDER = "border";
    public static final String PROP_ATTR_BORDER_LEFT = "border-left";
    public static final String PROP_ATTR_BORDER_TOP = "border-top";
    public static final String PROP_ATTR_BORDER_RIGHT = "border-right";
    public static final String PROP_ATTR_BORDER_BOTTOM = "border-bottom";
    public static final String PROP_ATTR_BORDER_CORNER_RADIUS = "border-corner-radius";
    public static final String PROP_ATTR_ALIGN = "align";
    public static final String PROP_ATTR_BMARGIN = "bmargin";
    public static final String PROP_ATTR_BMARGIN_INSIDE = "bpadding";
    public static final String PROP_ATTR_BOTTOM = "bottom";
    public static final String PROP_ATTR_CACHETIMEOUT = "cache-timeout";
    public static final String ORIENTATION_LEFT = "left";
    public static final String ORIENTATION_RIGHT = "right";
    public static final String ORIENTATION_TOP = "top";
    public static final String ORIENTATION_BOTTOM = "bottom";
    public static final String GROUP_TAB_WIDTH = "tab-width";
    public static final String GROUP_ATTR_CACHE_GROUPS = "cache-groups";
    public static final String GROUP_ATTR_DRAWER_ORIENTATION = "drawer-orientation";
    public static final String GROUP_ATTR_FIXED = "fixed";
    public static final String GROUP_ATTR_GROUP_SWIPE = "group-swipe";
    public static final String GROUP_ATTR_PAGE_LIMIT_OFF = "page-limit-off";
    public static final String FRAME_ATTR_MODAL = "modal";
    public static final String MINI_DEVICE = "mini";
    public static final String PHONE_DEVICE = "phone";
    public static final String HIGHPHONE_DEVICE = "hiphone";
    public static final String HIDE_SCROLLBAR = "hide-scrollbar";
    public static final String LOADAPP_RECEIVER_ACTION = "LoadAppActivityReceiver";
    public static final String PROP_ATTR_ATTALLOW = "attach-allowed";
    public static final String PROP_ATTR_AUTOLINK = "autolink";
    public static final String PROP_ATTR_AUTOSCROLL = "autoscroll";
    public static final String PROP_ATTR_AUTO_SOFTINPUT = "show-softinput";
    public static final String PROP_ATTR_ALLOW_SWIPE = "allow-swipe";
    public static final String PROP_ATTR_ALLOW_INPUT_FILTER = "allow-input-filter";
    public static final String PROP_ATTR_ANALYZE_EXIF_METADATA = "analyze-exif-metadata";
    public static final String PROP_ATTR_ABORT_ON_ERROR = "abort-on-error";
    public static final String PROP_ATTR_ANIMATIONIN = "animation-in";
    public static final String PROP_ATTR_ANIMATIONIN_DELAY = "animation-in-delay";
    public static final String PROP_ATTR_ANIMATIONOUT = "animation-out";
    public static final String PROP_ATTR_ANIMATIONOUT_DELAY = "animation-out-delay";
    public static final String PROP_ATTR_APPLY_CSS = "apply-css";
    public static final String PROP_ATTR_BARCODE = "barcode";
    public static final int ALLOW_EDIT = 1;
    public static final int ALLOW_VIEW = 2;
    public static final String ACTIONBAR = "actionbar";
    public static final String DATE_SEPARATOR = "/";
    public static final String HOUR_SEPARATOR = ":";
    public static final String MIN = "min";
    public static final String MAX = "max";
    public static final String BUILD_TYPE_DEBUG = "debug";
    public static final String BUILD_TYPE_RELEASE = "release";
    public static final String NAVIGATIONDRAWER = "navigationdrawer";
    public static final String PLATFORM_NAME = "platform";
    /**********************************Constantes DatePicker************************/
    public static final int HOUR = 0;
    public static final int MINUTE = 1;
    public static final int MILI = 3;
    // String forms of flag values; TRUE_VALUE and ZERO_VALUE are declared further down next to
    // these.
    public static final String POSITIVE_VALUE = "1";
    public static final String NEGATIVE_VALUE = "-1";
    public static final String FALSE_VALUE = "false";
    public static final String INTENT_EXTRA_LOADAPP_COMMAND = "loadAppCommand";
    public static final String INTENT_EXTRA_LOADAPP_FINISHED = "finished";
    public static final String INTENT_EXTRA_LOADAPP_TEXT_VALUE = "textValue";
    public static final String INTENT_EXTRA_LOADAPP_TEXT_RESOURCE_ID = "textResourceId";
    public static final String INTENT_EXTRA_LOADAPP_UPDATE_MESSAGES = "updateMessages";
    public static final String INTENT_EXTRA_LIVE_APP_NAME = "app-name";
    public static final String INTENT_EXTRA_LIVE_ID_TASK = "id-task";
    public static final String INTENT_EXTRA_LIVE_PACKAGE_NAME = "live-package-name";
    public static final String INTENT_EXTRA_LIVE_RECEIVER = "live-receiver";
    public static final String INTENT_EXTRA_CODE = "code";
    public static final String INTENT_EXTRA_SOURCE = "source";
    public static final String INTENT_EXTRA_DATABASE_PATH = "database-path";
    public static final String INTENT_EXTRA_MESSAGE = "message";
    public static final String INTENT_EXTRA_MANUAL_LAUNCH = "manual_launch";
    public static final String LIVE_INTENT_EXTRA_REASON = "reason";
    // macros & var names
    public static final String MACRO_TAG = "##";
    public static final String MAINFRAME_TAG = MACRO_TAG + "MAINFRAME" + MACRO_TAG;
    /* name of parent item for main menu populating */
    public static final String MAIN_MENU_PARENT_ITEM = MACRO_TAG + "MAINENTRYPOINT" + MACRO_TAG;
    public static final String MACRO_DEFAULT = MACRO_TAG + "DEFAULT" + MACRO_TAG;
    public static final int ASSET_PROGRESS_DIALOG = 2024;
    /************************************************************************************/
    public static final String COLOR_BLUE = "#FF0000FF";
    public static final String COLOR_BLACK = "#000000";
    public static final String COLOR_BLACK_NOTRANSPARENT = "#FF000000";
    public static final String COLOR_TRANSPARENT = "#00000000";
    public static final String ENSUREVISIBLE_SELECTED_ITEM = "ensure-visible-selected-item";

    // ---- Utils.2.java ----

    public static final String TRUE_VALUE                           = "true";
    public static final String ZERO_VALUE                           = "0";

    public static final String XONE_MAINENTRY                       = "mainEntry";

    /////////////////////////////////////////////////////////////////////////////////
    // Propiedades de controles de edición
    public static final int PROP_DEFAULT_LABELWIDTH                 = 10;
    public static final int PROP_DEFAULT_CONTENTLINES               = 10;
    public static final int PROP_DEFAULT_FIELDSIZE                  = 14;

    public static final String PROP_NAME                            = "prop";
    // Property type codes of one to five upper-case letters; PROP_TYPE_CHECKBOX is "NC" and
    // PROP_TYPE_CLOCK is "TT", so the codes cannot be derived from the names.
    public static final String PROP_TYPE_TEXT                       = "T";
    public static final String PROP_TYPE_NUMERIC                    = "N";
    public static final String PROP_TYPE_DATE                       = "D";
    public static final String PROP_TYPE_DATETIME                   = "DT";
    public static final String PROP_TYPE_BUTTON                     = "B";
    public static final String PROP_TYPE_WEB                        = "WEB";
    public static final String PROP_TYPE_CHECKBOX                   = "NC";
    public static final String PROP_TYPE_IMAGEN                     = "IMG";
    public static final String PROP_TYPE_THTML                      = "THTML";
    public static final String PROP_TYPE_LABEL                      = "TL";
    public static final String PROP_TYPE_CLOCK                      = "TT"; // TIME
    public static final String PROP_TYPE_PASSWORD                   = "X";
    public static final String PROP_TYPE_DRAW                       = "DR";
    public static final String PROP_TYPE_PHOTO                      = "PH";
    public static final String PROP_TYPE_VIDEO                      = "VD";
    public static final String PROP_TYPE_ATTACHMENT                 = "AT";
    public static final String PROP_TYPE_CONTENT                    = "Z";

    public static final String PROP_ATTR_NAME                       = "name";
    public static final String PROP_ATTR_TYPE                       = "type";
    public static final String PROP_ATTR_CAPTION                    = "caption";
    public static final String PROP_ATTR_IMG_CAMERA                 = "img-camera";
    public static final String PROP_ATTR_IMG_VIDEO                  = "img-video";
    public static final String PROP_ATTR_IMG_ATT                    = "img-att";
    public static final String PROP_ATTR_IMG_ATT_WIDTH              = "img-att-width";
    public static final String PROP_ATTR_IMG_ATT_HEIGHT             = "img-att-height";
    public static final String PROP_ATTR_IMG_PHONE                  = "img-phone";
    public static final String PROP_ATTR_IMG_PHONE_WIDTH            = "img-phone-width";
    public static final String PROP_ATTR_IMG_PHONE_HEIGHT           = "img-phone-height";
    public static final String PROP_ATTR_IMG_ROTATE                 = "img-rotate";
    public static final String PROP_ATTR_IMG_WIDTH                  = "img-width";
    public static final String PROP_ATTR_IMG_HEIGHT                 = "img-height";
    public static final String PROP_ATTR_MESSAGE                    = "message";
    public static final String PROP_ATTR_FORCEONCHANGE              = "forceonchange";
    public static final String PROP_ATTR_HEIGHT                     = "height";
    public static final String PROP_ATTR_ERROR_IMAGE                = "error-image";
    public static final String PROP_ATTR_KEEP_ASPECT_RATIO          = "keep-aspect-ratio";
    public static final String PROP_ATTR_HIDE_NO_PICTURE            = "hide-no-picture";
    public static final String PROP_ATTR_IMG_SEARCH                 = "img-search";
    public static final String PROP_ATTR_IMAGENBK                   = "imgbk";
    public static final String PROP_ATTR_IMG_DELETE                 = "img-delete";
    public static final String PROP_ATTR_IMG_DELETE_WIDTH           = "img-delete-width";
    public static final String PROP_ATTR_IMG_DELETE_HEIGHT          = "img-delete-height";
    public static final String PROP_ATTR_WIDTH_TO_TEXT              = "width-to-text";
    public static final String PROP_ATTR_WIDTH                      = "width";
    public static final String PROP_ATTR_ONFOCUS                    = "onfocus";
    public static final String PROP_ATTR_ONCHANGE                   = "onchange";
    public static final String PROP_ATTR_ONLOSTFOCUS                = "onlostfocus";
    public static final String PROP_ATTR_POSTONCHANGE               = "postonchange";
    public static final String PROP_ATTR_LEFT                       = "left";
    public static final String PROP_ATTR_RIGHT                      = "right";
    public static final String PROP_ATTR_TOP                        = "top";
    public static final String PROP_ATTR_LMARGIN                    = "lmargin";
    public static final String PROP_ATTR_TMARGIN                    = "tmargin";
    public static final String PROP_ATTR_RMARGIN                    = "rmargin";
    public static final String PROP_ATTR_IMG                        = "img";
    public static final String PROP_ATTR_IMG_SEL                    = "img-sel";
    public static final String PROP_ATTR_IMG_SEL_DEPRECATED         = "imgsel";
    public static final String PROP_ATTR_IMG_DISABLED               = "img-disabled";
    public static final String PROP_ATTR_IMG_TIME                   = "img-time";
    public static final String PROP_ATTR_IMG_TIME_WIDTH             = "img-time-width";
    public static final String PROP_ATTR_IMG_TIME_HEIGHT            = "img-time-height";
    public static final String PROP_ATTR_IMG_DATE                   = "img-date";
    public static final String PROP_ATTR_IMG_DATE_WIDTH             = "img-date-width";
    public static final String PROP_ATTR_IMG_DATE_HEIGHT            = "img-date-height";
    public static final String PROP_ATTR_IMG_BARCODE_WIDTH          = "img-barcode-width";
    public static final String PROP_ATTR_IMG_BARCODE_HEIGHT         = "img-barcode-height";
    public static final String PROP_ATTR_IMG_SPINNER                = "img-spinner";
    public static final String PROP_ATTR_LABELBOX                   = "labelbox";
    public static final String PROP_ATTR_LABELWIDTH                 = "labelwidth";
    public static final String PROP_ATTR_FRAMEBOX                   = "framebox";
    public static final String PROP_ATTR_GROUP                      = "group";
    public static final String PROP_ATTR_SUBGROUP                   = "subgroup";
    public static final String PROP_ATTR_FLDNAME                    = "fldname";
    public static final String PROP_ATTR_FIELDSIZE                  = "fieldsize";
    public static final String PROP_ATTR_TEXT_FIELDSIZE             = "text-fieldsize";
    public static final String PROP_ATTR_LABELFONTSIZE              = "labelfontsize";
    public static final String PROP_ATTR_LABELFONT_NAME             = "labelfont-name";
    public static final String PROP_ATTR_LABELFONT_BOLD             = "labelfont-bold";
    public static final String PROP_ATTR_LABELFONT_ITALIC           = "labelfont-italic";
    public static final String PROP_ATTR_LABELFONT_UNDERLINE        = "labelfont-underline";
    public static final String PROP_ATTR_TEXT_ALIGN                 = "text-align";
    public static final String PROP_ATTR_CELL_ALIGN                 = "cell-align";
    public static final String PROP_ATTR_LABEL_ALIGN                = "label-align";
    public static final String PROP_ATTR_LABELSHADOW                = "labelshadow";
    public static final String PROP_ATTR_ZORDER                     = "zorder";
    public static final String PROP_ATTR_VALUE                      = "value";
    public static final String PROP_ATTR_SCALES_TO_FIT              = "scales-to-fit";
    public static final String PROP_ATTR_FONTNAME                   = "fontname";
    public static final String PROP_ATTR_FONTBOLD                   = "fontbold";
    public static final String PROP_ATTR_FONTITALIC                 = "fontitalic";
    public static final String PROP_ATTR_FONTUNDERLINE              = "fontunderline";
    public static final String PROP_ATTR_TEXTFONT_NAME              = "textfont-name";
    public static final String PROP_ATTR_TEXT_FONT_BOLD             = "textfont-bold";
    public static final String PROP_ATTR_TEXT_FONT_ITALIC           = "textfont-italic";
    public static final String PROP_ATTR_TEXT_FONT_UNDERLINE        = "textfont-underline";
    public static final String PROP_ATTR_FONTSIZE                   = "fontsize";
    public static final String PROP_ATTR_TEXT_FONTSIZE              = "textfont-size";
    public static final String PROP_ATTR_FORECOLOR                  = "forecolor";
    public static final String PROP_ATTR_TEXT_FORECOLOR             = "text-forecolor";
    public static final String PROP_ATTR_TEXT_FORECOLOR_FOCUS       = "text-forecolor-focus";
    public static final String PROP_ATTR_LABEL_WRAP                 = "label-wrap";
    public static final String PROP_ATTR_FLOATING                   = "floating";
    public static final String PROP_ATTR_CELL_BORDER_COLOR          = "cell-border-color";
    public static final String PROP_ATTR_TEXT_BORDER                = "text-border";
    public static final String PROP_ATTR_TEXT_BORDER_LEFT           = "text-border-left";
    public static final String PROP_ATTR_TEXT_BORDER_RIGHT          = "text-border-right";
    public static final String PROP_ATTR_TEXT_BORDER_TOP            = "text-border-top";
    public static final String PROP_ATTR_TEXT_BORDER_BOTTOM         = "text-border-bottom";
    public static final String PROP_ATTR_CELL_OTHER_MONTH_BGCOLOR   = "cell-other-month-bgcolor";
    public static final String PROP_ATTR_SCROLL                     = "scroll";
    public static final String PROP_ATTR_NEWLINE                    = "newline";
    public static final String PROP_ATTR_SHOWINLINE                 = "showinline";
    public static final String PROP_ATTR_INDEX                      = "index";
    public static final String PROP_ATTR_VIEWMODE                   = "viewmode";
    public static final String PROP_ATTR_TEXT_BGCOLOR               = "text-bgcolor";
    public static final String PROP_ATTR_TEXT_BGCOLOR_FOCUS         = "text-bgcolor-focus";
    public static final String PROP_ATTR_TEXT_BGCOLOR_DISABLED      = "text-bgcolor-disabled";
    public static final String PROP_ATTR_FORECOLOR_PRESSED          = "forecolor-pressed";
    public static final String PROP_ATTR_FORECOLOR_DISABLED         = "forecolor-disabled";
    public static final String PROP_ATTR_TEXT_FORECOLOR_DISABLED    = "text-forecolor-disabled";
    public static final String PROP_ATTR_PHONE                      = "phone";
    public static final String PROP_ATTR_PATH                       = "path";
    public static final String PROP_ATTR_SIZE                       = "size";
    public static final String PROP_ATTR_MASK                       = "mask";
    public static final String PROP_ATTR_UPPERCASE                  = "upper";
    public static final String PROP_ATTR_LOWERCASE                  = "lower";
    public static final String PROP_ATTR_TITLE                      = "title";
    public static final String PROP_ATTR_CONTENTSRC                 = "src";
    public static final String PROP_ATTR_CONTENT_ALLOW_VIEW         = "allow-view";
    public static final String PROP_ATTR_EMBED                      = "embed";
    public static final String PROP_ATTR_READONLY                   = "readonly";
    public static final String PROP_ATTR_NUMERIC                    = "numeric";
    public static final String PROP_ATTR_IMG_SIGN                   = "img-sign";
    public static final String PROP_ATTR_LISTVIEW_VISIBLE           = "listview-visible";
    public static final String PROP_ATTR_REFRESH_PROP               = "refresh-prop";
    public static final String PROP_ATTR_DROPCOLL                   = "dropcoll";
    public static final String PROP_ATTR_FRAME                      = "frame";
    public static final String PROP_ATTR_LINES                      = "lines";
    public static final String PROP_ATTR_ORIENTATION                = "orientation";
    public static final String PROP_ATTR_VALUE_HORIZONTAL           = "horizontal";
    public static final String PROP_ATTR_VALUE_VERTICAL             = "vertical";
    public static final String PROP_ATTR_FIXED_LINES                = "fixed-lines";
    public static final String PROP_ATTR_IMG_UNDO                   = "img-undo";
    public static final String PROP_ATTR_FILTER                     = "filter";
    public static final String PROP_ATTR_TOOLTIP                    = "tooltip";
    public static final String PROP_ATTR_TOOLTIP_FORECOLOR          = "tooltip-forecolor";
    public static final String PROP_ATTR_ICON                       = "icon";
    public static final String PROP_ATTR_IMG_ROTATE_SEL             = "img-rotate-sel";
    public static final String PROP_ATTR_GRID_HEADER                = "grid-header";
    public static final String PROP_ATTR_CALENDAR_VIEWMODE          = "calendar-viewmode";
    public static final String PROP_ATTR_WEEKDAYS_ALIGN             = "weekdays-align";
    public static final String PROP_ATTR_WEEKDAYS_BGCOLOR           = "weekdays-bgcolor";
    public static final String PROP_ATTR_WEEKDAYS_FORECOLOR         = "weekdays-forecolor";
    public static final String PROP_ATTR_WEEKDAYS_FONTSIZE          = "weekdays-fontsize";
    public static final String PROP_ATTR_WEEKDAYS_LONGNAME          = "weekdays-longname";
    public static final String PROP_ATTR_EXECUTE_ASYNC              = "execute-async";
    public static final String PROP_ATTR_ZOOM                       = "zoom";
    public static final String PROP_ATTR_RMARGIN_INSIDE             = "rpadding";
    public static final String PROP_ATTR_LMARGIN_INSIDE             = "lpadding";
    public static final String PROP_ATTR_TMARGIN_INSIDE             = "tpadding";
    public static final String PROP_ATTR_LOCKED                     = "locked";
    public static final String PROP_ATTR_IMG_TOOLBAR_NEW            = "img-toolbar-new";
    public static final String PROP_ATTR_IMG_TOOLBAR_REFRESH        = "img-toolbar-refresh";
    public static final String PROP_ATTR_DIVIDER_BACKGROUND         = "divider-background";
    public static final String PROP_ATTR_DIVIDER_COLOR              = "divider-color";
    public static final String PROP_ATTR_DIVIDER_HEIGHT             = "divider-height";
    public static final String PROP_ATTR_LISTVIEW_POSITION          = "listview-position";
    public static final String PROP_ATTR_LINKEDFIELD                = "linkedfield";
    public static final String PROP_ATTR_MAPFLD                     = "mapfld";
    public static final String PROP_ATTR_MAPCOL                     = "mapcol";
    public static final String PROP_ATTR_MAPCOLVALUES               = "mapcol-values";
    public static final String PROP_ATTR_LINKFILTER                 = "linkfilter";
    public static final String PROP_ATTR_FIXEDTEXT                  = "fixed-text";
    public static final String PROP_ATTR_OPER                       = "oper";
    public static final String PROP_ATTR_CLASSID                    = "classid";
    public static final String PROP_ATTR_SCALE                      = "scale";
    public static final String PROP_ATTR_MAX_DURATION               = "max-duration";
    public static final String PROP_ATTR_SOUND                      = "sound";
    public static final String PROP_ATTR_REFRESH                    = "refresh";
    public static final String PROP_ATTR_REFRESH_OWNER              = "refresh-owner";
    public static final String PROP_ATTR_METHOD                     = "method";
    public static final String PROP_ATTR_CONTENTNAME                = "contents";
    public static final String PROP_ATTR_FIXEDBOTTOM                = "fixedbottom";
    public static final String PROP_ATTR_ZOOM_ENABLE                = "zoom-enable";
    public static final String PROP_ATTR_ZOOM_MAX_SCALE             = "zoom-max-scale";
    public static final String PROP_ATTR_SELECT_ALL_TEXT_ON_FOCUS   = "select-all-text-on-focus";
    public static final String PROP_ATTR_DISABLEEDIT                = "disableedit";
    public static final String PROP_ATTR_DISABLEVISIBLE             = "disablevisible";
    public static final String PROP_ATTR_ITEM_ADDED_ANIMATION       = "item-added-animation";
    public static final String PROP_ATTR_ICON_ORIENTATION           = "icon-orientation";
    public static final String PROP_ATTR_DRAGGABLE_SCROLLBAR        = "draggable-scrollbar";
    public static final String PROP_ATTR_EDITINROW                  = "edit-inrow";
    public static final String PROP_ATTR_ELEVATION                  = "elevation";
    public static final String PROP_ATTR_USE_CACHE                  = "use-cache";
    public static final String PROP_ATTR_FILE_MAXWIDTH              = "file-maxwidth";
    public static final String PROP_ATTR_FILE_MAXHEIGHT             = "file-maxheight";
    public static final String PROP_ATTR_TAB_BGCOLOR                = "tab-bgcolor";
    public static final String PROP_ATTR_TAB_BGCOLOR_DISABLED       = "tab-bgcolor-disabled";
    public static final String PROP_ATTR_TAB_FORECOLOR              = "tab-forecolor";
    public static final String PROP_ATTR_TAB_FORECOLOR_DISABLED     = "tab-forecolor-disabled";
    public static final String PROP_ATTR_ROTATE_BUTTON              = "rotate-button";
    public static final String PROP_ATTR_SOFTWARE_INPUT             = "software-input";
    public static final String PROP_ATTR_RECORDS_LIMIT              = "records-limit";
    public static final String PROP_ATTR_PAGING_ENABLED             = "paging-enabled";
    public static final String PROP_ATTR_LOAD_ASYNC                 = "load-async";
    public static final String PROP_ATTR_LINKEDTO                   = "linkedto";
    public static final String PROP_ATTR_PULL_TO_REFRESH            = "pull-to-refresh";

    public static final String PROP_ATTR_LISTVIEW_LINE              = "listview-line";

    ////////////////////////////////////////////////////////////////
    //                      REPLICATOR                            //
    ////////////////////////////////////////////////////////////////
    public static final String REPLICATOR_SHARED_NAME               = "com.pelvera.replicator.shared";
    public static final String REPLICATOR_SHARED_TX                 = "tx";
    public static final String REPLICATOR_SHARED_RX                 = "rx";

    public static final String REPLICATOR_SHARED_TX_SESSION         = "txsession";
    public static final String REPLICATOR_SHARED_RX_SESSION         = "rxsession";
    public static final String REPLICA_EXTERNAL_PACKAGE             = "com.pelvera.replicator";
    public static final String REPLICATOR_EXTRA_SOURCE_PACKAGE_NAME = "sourcePackageName";
    public static final String REPLICATOR_ACTION_CLEAN_RESTART      = "clean-restart";
    public static final String REPLICATOR_SOURCE_SECURE_PROVISIONING = "replicator-source-secure-provisioning";

    // getDataFilePath appends the same name, repexchange, to the app's files folder;
    // REPLICATOR_STOP is the action stopReplicator sets on its intent.
    public static final String REPLICA_EXCHANGE_FILE                = "repexchange";
    public static final String REPLICATOR_STOP                      = "com.pelvera.android.framework.replica.stop";



    ////////////////////////////////////////////////////////////////
    //                       CODE RESULTS                         //
    ////////////////////////////////////////////////////////////////
    public static final int XONE_GRIDVIEW_MOVE_PREV                 = 302;
    public static final int XONE_GRIDVIEW_MOVE_NEXT                 = 303;

    public static final int REFRESH_LISTVIEW                        = 100;
    public static final int SORT_LISTVIEW                           = 101;
    public static final int START_GPS_CONFIG                        = 2019;
    public static final int START_BARCODE_SCANNER                   = 2018;

    public static final int START_REPLICATOR                        = 1005;
    public static final int SHOW_TABCONTENT                         = 1007;
    public static final int SHOW_TABBYID                            = 1008;
    public static final int START_EXECUTE_SCRIPT                    = 2005;
    public static final int STOP_EXECUTE_SCRIPT                     = 2006;
    public static final int WAIT_DIALOG_ID                          = 2007;
    public static final int REFRESH_VIEW                            = 2008;
    public static final int REFRESH_VIEW_CUSTOM                     = 2015;
    public static final int REFRESH_PANEL                           = 2012;
    public static final int SHOW_INFO_DIALOG                        = 2017;
    public static final int SHOW_LOGIN_DIALOG                       = 2016;
    public static final int QUITAPP                                 = 704;
    public static final int SLIDEVIEW_DIALOG_ID                     = 2014;
    public static final int TIME_DIALOG_ID                          = 2001;
    public static final int WAIT_PROGRESS_DIALOG_ID                 = 2023;
    public static final int TABS_ASYNC                              = 1006;
    public static final int RELAYOUT_ALL                            = 1016;
    public static final int SET_MAX_WAIT_DIALOG                     = 1015;
    public static final int UPDATE_WAIT_DIALOG                      = 1014;
    public static final int SHOW_MESSAGEBOX_DIALOG                  = 2027;
    public static final int UPDATE_PHOTOINTENT                      = 1013;
    public static final int SHOW_INFO_MESSAGE                       = 700;
    public static final int SHOW_MESSAGEBOX                         = 705;
    public static final int UPDATE_ASSET_DIALOG                     = 2026;

    public static final String SELECTED_ITEM                        = "selecteditem";
    public static final String SELECTED_ITEM_START_INDEX            = "selected-item-start-index";
    public static final String SHOW_SELECTED_ITEM                   = "show-selected-item";

    // Keys for values kept in a saved-instance Bundle; the group and index keys reuse the texts of
    // PROP_ATTR_GROUP and PROP_ATTR_INDEX.
    public static final String SAVED_INSTANCE_ACTION                = "savedaction";

    public static final String SAVED_INSTANCE_COLLNAME              = "collname";
    public static final String SAVED_INSTANCE_GROUP                 = "group";
    public static final String SAVED_INSTANCE_INDEX                 = "index";
    public static final String SAVED_INSTANCE_PROPSELECTED          = "propselected";
    public static final String SAVED_INSTANCE_PHOTOPATH             = "photopath";



    // Device class names next to MINI_DEVICE, PHONE_DEVICE and HIGHPHONE_DEVICE above; isMini,
    // isHighPhone, isTablet, isWatchDevice and isRoundScreen are the boolean tests with matching
    // names.
    public static final String WATCH_ROUND_DEVICE       = "watchround";
    public static final String WATCH_SQUARE_DEVICE      = "watchsquare";
    public static final String TABLET_DEVICE            = "tablet";

    // RESOURCES_PATH is resource-directory code 2 of getAbsolutePath, the icons folder named by
    // RESOURCES_PATH_NAME; SECOND also equals 2 and is the seconds index of getTimePartFromString.
    public static final String RESOURCES_PATH_NAME      = "icons";
    public static final String USE_BARACODA             = "baracoda-connect";
    public static final int    RESOURCES_PATH           = 2;
    public static final int    SECOND                   = 2;

    public static final String VIDEO_EXTENSIONS         = "*.3gp;*.mp4";

    public static final String SEMICOLON_STRING         = ";";
    public static final String SERVER_FIELD_NAME        = "ServerADDR";

    // Log tag texts; TAG_FRAMEWORK holds the tag literal that most DebugLog calls in this class
    // pass directly, and TAG_REPLICATOR the one used by the replicator start and stop methods.
    public static final String TAG_TWITTER              = "XoneTwitter";
    public static final String TAG_JAVASCRIPT           = "XoneJavaScript";
    public static final String TAG_SCRIPT               = "XoneScript";
    public static final String TAG_FRAMEWORK            = "XoneAndroidFramework";
    public static final String TAG_REPLICATOR           = "XOneReplicator";
    public static final String TAG_DEBUG_LOG            = "XoneDebug.log";
    public static final String TAG_PERFORMANCE_TESTS    = "PerformanceTests";
    public static final String TAG_DATABASE_LOG         = "XoneDatabase.log";
    public static final String TAG_UI_LOG               = "XoneUI.log";
    public static final String TAG_LIVEWEBSOCKET        = "XoneLiveWSocket";
    public static final String TAG_XONE_ACTIVITY        = "Xone Activity";

    public static final String VBSCRIPT_LANGUAGE        = "vbscript";

    // Extra put on the service intent by startReplicator, stopReplicator and runLiveService when
    // they fall back to startForegroundService.
    public static final String SERVICE_INTENT_EXTRA_FOREGROUND = "isForegroundService";


    // ---- Utils.3.java ----

    private static final int ZIP_MAGIC_HEADER = 1347093252;
    // Build type and compilation flavor, null until setBuildType and setCompilationFlavor run; the
    // getters turn null into an empty string, and both isDebuggable overloads read them.
    private static String sBuildType;
    private static String sCompilationFlavor;
    // Service class found by name on the first startReplicator or stopReplicator call and reused
    // afterwards; while the class is absent it stays null and those calls return false.
    private static Class<?> clsReplicatorService;
    // Reflection cache for getApplicationContext: the class loaded by name and its static
    // getContext method, kept so the lookups run once.
    private static Method getApplicationContextMethod;
    private static Class<?> cXoneApp;
    private static final String str1 = "aAbBcCdDeEfFgGhHiIjJkKlLmMnNoOpPqQrRsStTuUvVwWxXyYzZ0123456789 _@$&";
    private static final String str2 = "Qq\u00f1\u00d1Aa:;ZzWwSs()XxEeDdCc!\u00a1RrFfVvTt-_GgBbYy.*HhNnUu{}J2MI1KO7LP@&?^+";

    // Markers and relative folders in the upper-case non-production form that getAbsolutePath
    // recognises for ##FILESPATH## and ##APP##.
    public static final String[] RESOURCES_SEARCH = { "##FILESPATH##", "./icons", "##APP##", "./fonts" };



    // Creates empty .nomedia files in the app's files folder and its icons folder, only when the
    // storage write permission passes PermissionManager's check; without it nothing is written and
    // no error is raised.
    public static void createNoMediaFile(final Context context, final String sAppName, final String sExecutionPath) {
        if(!PermissionManager.isPermissionGrantedFullCheck(context.getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return;
        }

        createFilesNoMedia(sAppName, sExecutionPath);
        createIconsNoMedia(sAppName, sExecutionPath);
    }

    // Resolves '.nomedia' with non-production casing and directory code 1: the name starts with
    // '.' but not './', so getAbsolutePath takes its code-1 branch and returns
    // FileUtils.getFilesPath(sAppName, ".nomedia").
    private static void createFilesNoMedia(final String sAppName, final String sExecutionPath) {
        final String sPath = getAbsolutePath(sAppName, sExecutionPath, ".nomedia", false, 1);

        if(TextUtils.isEmpty(sPath)){
            return;
        }

        final File fFile = new File(sPath);
        // An existing marker is left as it is, so repeated calls write nothing.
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
            // createNewFile returns false when the file appeared in the meantime; that case is
            // only logged, so a missing marker never reaches the caller as an error.
            if(!fFile.createNewFile()) {
                DebugLog("XoneAndroidFramework", "Cannot create .nomedia on " + fFile.getAbsolutePath());
            }
        } catch (final IOException e) {
            e.printStackTrace();
        }
    }

    // Same steps as createFilesNoMedia with directory code 2, so the marker lands at the execution
    // path plus 'icons/.nomedia'.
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

    // A null list is ignored; each file goes through deleteFileSafely, so one failure does not
    // stop the rest.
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

    // Never throws: null and missing files are skipped, a false return from delete is only logged,
    // and any exception from the checks is printed.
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

    // Logs the exception's message, or its simple class name when the message is null or empty, so
    // a NullPointerException without text still shows as 'NullPointerException'.
    public static void DebugLog(final CharSequence sTag, final Throwable e){
        final String sMessage =e.getMessage();
        CustomLog.v(sTag, TextUtils.isEmpty(sMessage) ? e.getClass().getSimpleName() : sMessage);
    }

    // Every DebugLog and DebugLogError overload hands its arguments unchanged to CustomLog.v or
    // CustomLog.e; the String overloads mirror the CharSequence ones and isProduction is passed
    // straight through.
    public static void DebugLog(final CharSequence sTag, final ByteArrayBuffer buffer){
        CustomLog.v(sTag, buffer);
    }

    public static void DebugLog(final CharSequence sTag, final CharSequence sMessage){
        CustomLog.v(sTag, sMessage);
    }

    // Uses the same fixed tag literal that most callers in this class pass explicitly.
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

    // Resolves an icon reference: http or https URLs are returned untouched, names containing '/'
    // or starting with '.' are resolved through getAbsolutePath with non-production casing and
    // directory code 2, so './img/a.png' becomes a path under the execution folder.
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
        // Reached for plain names and for empty or null ones; the result stays relative, e.g.
        // 'logo.png' becomes 'icons/logo.png', unlike the absolute paths returned above.
        return "icons/" + sImage;
    }

    // Looks for the value in the resource folders in the order files (1), fonts (3), bd (4), icons
    // (2) and returns the first path that exists; an http or https value is returned without any
    // check.
    public static String getPathFromAllResources(final String sAppName, final String sExecutionPath, String sValue) throws FileNotFoundException {

        if (!TextUtils.isEmpty(sValue) && (sValue.toLowerCase().startsWith("http://") || sValue.toLowerCase().startsWith("https://"))) {
            return sValue;
        }

        // getFile throws NullPointerException when the resolved path is empty, so an empty value
        // fails here rather than with FileNotFoundException.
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

        // Only the last candidate's name is reported; every candidate ends in the same name, so it
        // names the missing file.
        throw new FileNotFoundException("File " + fFile.getName() + " not found on any resource directory");

    }

    // Turns backslashes into slashes and, in production mode, lowercases the whole path:
    // 'Img\Logo.PNG' becomes 'img/logo.png' in production and 'Img/Logo.PNG' otherwise.
    public static String fixPath(final String sPath, final boolean isProduction) {
        if (sPath == null) {
            throw new NullPointerException("fixPath(): Empty path parameter");
        }

        // After the replacement no backslash is left, so the recursive call only applies the
        // casing step and returns.
        if (sPath.contains("\\")) {
            //Replace \ with /
            return fixPath(sPath.replace("\\", "/"), isProduction);
        }

        return isProduction ? sPath.toLowerCase() : sPath;
    }

    // Convenience overloads default to production casing (true) and directory code 1; the Context
    // overload ignores its context.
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

    public static File getFile(final String sAppName, final String sExecutionPath, final String sPath, final boolean isProduction, final int iResourceDirectory) {
        final String sAbsolutePath = getAbsolutePath(sAppName, sExecutionPath, sPath, isProduction, iResourceDirectory);
        if(TextUtils.isEmpty(sAbsolutePath)){
            throw new NullPointerException("getFile(): sPath == null");
        }
        return new File(sAbsolutePath);
    }

    // Wraps getPathFromAllDirectories and turns every exception, including its argument checks,
    // into null.
    public static String getPathFromAllDirectoriesSafe(final String sAppName, final String sExecutionPath, final String sValue) {
        try {
            return getPathFromAllDirectories(sAppName, sExecutionPath, sValue);
        } catch (final Exception e) {
            return null;
        }
    }

    public static String getPathFromAllDirectories(final String sAppName, final String sExecutionPath, final String sValue) {
        if (TextUtils.isEmpty(sExecutionPath)) throw new IllegalArgumentException("getPathFromAllDirectories(): sExecutionPath == null");
        return getPathFromAllDirectories(sAppName, new File(sExecutionPath), sValue);
    }

    // Validates every input first, then tries executionPath/files/value and next the app files
    // path from getAbsolutePath with code 1; when neither exists the computed files path is still
    // returned, so the caller gets a path that may not exist.
    public static String getPathFromAllDirectories(final String sAppName, final File executionPath, final String sValue) {
        if(TextUtils.isEmpty(sAppName)) throw new IllegalArgumentException("getPathFromAllDirectories(): sAppName == null");
        if(executionPath == null) throw new IllegalArgumentException("getPathFromAllDirectories(): sExecutionPath == null");
        if(TextUtils.isEmpty(sValue)) throw new IllegalArgumentException("getPathFromAllDirectories(): sValue == null");
        if(!executionPath.exists()) throw new IllegalArgumentException("getPathFromAllDirectories(): Execution path does not exist");
        if(!executionPath.isDirectory()) throw new IllegalArgumentException("getPathFromAllDirectories(): Execution path is not a directory");

        // Joined as path segments: an execution path '/x' gives '/x/files/<value>', accepted only
        // as an existing regular file.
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

    // Returns null instead of any exception from getFileFromAllDirectories, including its
    // not-found NullPointerException.
    public static File getFileFromAllDirectoriesSafe(final String sAppName, final String sExecutionPath, final String sValue) {
        try {
            return getFileFromAllDirectories(sAppName, sExecutionPath, sValue);
        } catch (final Exception e) {
            return null;
        }
    }

    public static File getFileFromAllDirectories(final String sAppName, final String sExecutionPath, final String sValue) {
        if (TextUtils.isEmpty(sExecutionPath)) throw new IllegalArgumentException("getFileFromAllDirectories(): sExecutionPath == null");
        return getFileFromAllDirectories(sAppName, new File(sExecutionPath), sValue);
    }

    // Same search order as getPathFromAllDirectories, but a miss in both places throws
    // NullPointerException instead of returning the unchecked path.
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

    // Joins File and CharSequence arguments with File.separator, skipping nulls, and returns the
    // result only when it exists as a regular file; ('/x' as File, 'files', 'a.png') builds
    // '/x/files/a.png/', and java.io.File drops the trailing separator. Any other argument type
    // throws IllegalArgumentException.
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


    // Central resolver behind the overloads above. It returns null for an empty path and http or
    // https values in their given case, normalises separators and casing with fixPath, rewrites
    // '/rw/xone' prefixes to the app marker, then resolves by prefix: the app marker against the
    // execution path, the files marker against the app files path, './', '/' or '../' paths
    // against the execution path, and bare names by resource-directory code. sExecutionPath must
    // be non-null once the first two checks pass.
    public static String getAbsolutePath(final String sAppName, String sExecutionPath, final String sPath, final boolean isProduction, final int iResourceDirectory) {
        String sAux;

        if (TextUtils.isEmpty(sPath)) {
            return null;
        }
        sAux = sPath.toLowerCase();
        if (sAux.startsWith("http://") || sAux.startsWith("https://")) {
            return sPath;
        }

        // Marker case must follow fixPath: in production the whole path was lowercased, so only
        // '##app##' and '##filespath##' can still match.
        sAux = fixPath(sPath, isProduction);
        final String sMarkerApp, sMarkerFilespath;
        if(isProduction){
            sMarkerApp = "##app##";
            sMarkerFilespath = "##filespath##";
        } else {
            sMarkerApp = "##APP##";
            sMarkerFilespath = "##FILESPATH##";
        }

        // A leading slash before the app marker is dropped so '/##APP##/x' resolves like
        // '##APP##/x'.
        if (sAux.startsWith("/" + sMarkerApp)) {
            sAux = sAux.replace("/" + sMarkerApp, sMarkerApp);
        }
        // The iconos form is tested first because it also starts with the shorter '/rw/xone'; it
        // maps to the marker plus '/icons'.
        if (sAux.startsWith("/rw/xone/iconos")) {
            sAux = sAux.replace("/rw/xone/iconos", sMarkerApp + "/icons");
        }
        else if (sAux.startsWith("/rw/xone")) {
            sAux = sAux.replace("/rw/xone", sMarkerApp);
        }

        // Guarantees a trailing separator so the relative pieces below can be appended directly.
        if (!sExecutionPath.endsWith(File.separator)) {
            sExecutionPath = sExecutionPath + File.separator;
        }

        // replace swaps every occurrence of the marker for '.', so '##APP##/icons/a.png' becomes
        // './icons/a.png' before being combined with the execution path.
        if (sAux.startsWith(sMarkerApp)) {
            return FileUtils.getFormatPathFile(sExecutionPath, sAux.replace(sMarkerApp, "."));
        } else if (sAux.startsWith(sMarkerFilespath)) {
            return FileUtils.getFilesPath(sAppName, sAux.replace(sMarkerFilespath, "."));
        }
        else if (sAux.startsWith("./") || sAux.startsWith("/") || sAux.startsWith("../")) {
            // A path starting with '/' is also taken relative to the execution path, not as a
            // device-absolute path.
            return FileUtils.getFormatPathFile(sExecutionPath, sAux);
        } else {
            // 1 = files, 2 = icons, 3 = fonts, 4 = bd, 5 = certificates
            if (iResourceDirectory == 2) {
                // A name already starting with 'icons/' is not prefixed again, so 'icons/a.png'
                // and 'a.png' resolve to the same file.
                if (sAux.startsWith("icons/")) {
                    return FileUtils.getFormatPathFile(sExecutionPath, sAux);
                } else {
                    return FileUtils.getFormatPathFile(sExecutionPath, "icons/" + sAux);
                }
            } else if (iResourceDirectory == 1) {
                // Code 1 and every code not listed here end in the app files path.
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

    // Builds a throwaway TextPaint with the given alignment, size and typeface and returns its
    // recommended line spacing; the colour set on it does not affect the measurement.
    public static float getTextFontSpacing(final Paint.Align alignment, final float fontSize, final Typeface aTypeface){
        TextPaint textPaint = new TextPaint();
        textPaint.setARGB(0xFF, 0xFF, 0xFF, 0xFF);
        textPaint.setTextAlign(alignment);
        textPaint.setTextSize(fontSize);
        textPaint.setTypeface(aTypeface);

        return textPaint.getFontSpacing();
    }

    // Returns the tight box around the glyphs relative to the baseline origin, so top is usually
    // negative and the width can differ from the advance width; sValue must not be null.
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

    // Converts dp to pixels and truncates toward zero: 3dp at density 1.33 gives 3.99 and returns
    // 3.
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

    // For the DIP unit applyDimension multiplies by the display density, e.g. 10 at density 2.75
    // gives 27.5.
    public static float toPixels(final DisplayMetrics displayMetrics, final float fDimension) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, fDimension, displayMetrics);
    }

    // Returns 0 unless the framework action bar exists, is showing and the theme resolves
    // actionBarSize; the height then comes from that theme attribute, not from the bar's measured
    // view.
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

    // Returns the top edge of the window's visible display frame, the height of whatever system
    // area lies above the window's visible part.
    public static int getStatusBarHeight(final Window window) {
        Rect rectangle = new Rect();
        View view = window.getDecorView();
        view.getWindowVisibleDisplayFrame(rectangle);
        return rectangle.top;
    }

    // Integer.decode accepts a sign, '0x' or '#' hex and leading-zero octal, so '0x1F' gives 31
    // and '010' gives 8; empty input or any parse failure returns the default.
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

    // Double.valueOf expects '.' as decimal separator, so '1,5' falls back to the default while
    // '1.5e2' gives 150.0.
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

    // Infers a SimpleDateFormat pattern from the text's shape. A '/' after the first character
    // switches the separator from '-' to '/'. Without a space or a 'T' the pattern is date only.
    // With one of them and at least one ':', a space or quoted 'T' is added, then HH:mm:ss when a
    // second ':' follows the first, else HH:mm; text shaped yyyy-MM-ddTHH:mm yields
    // "yyyy-MM-dd'T'HH:mm". A space or T without ':' keeps the date-only pattern.
    public static String getCorrectFormatFromStringDate(final String sDate){
        String sDateAux  = sDate.trim();
        String sProposedFormat;
        String sEspId  = "-";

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
        // Uses the device's short date format setting, so order and separators follow the user's
        // locale.
        return DateFormat.getDateFormat(context).format(aDate);
    }

    public static String toDeviceLocaleDate(final Context context, final Calendar aDate){
        return toDeviceLocaleDate(context, aDate.getTime());
    }

    // Date and time in the device formats joined by one space; the time part follows the device's
    // 12/24-hour setting.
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

    // Mutates the given Date in place by subtracting the default zone's offset at that instant.
    // For example, in a zone at UTC+2 (7,200,000 ms) the time moves two hours earlier.
    public static void fromLocalToUtcDate(final Date aDate){
        aDate.setTime(aDate.getTime() - TimeZone.getDefault().getOffset(aDate.getTime()));
    }

    // Inverse of fromLocalToUtcDate: adds the default zone's offset, so at UTC+2 the time moves
    // two hours later.
    public static void fromUtcToLocalDate(final Date aDate){
        aDate.setTime(aDate.getTime() + TimeZone.getDefault().getOffset(aDate.getTime()));
    }

    // Starts from the device date pattern and, when the value has a ':' after its first character,
    // appends ' HH:mm:ss' if a second ':' follows and ' HH:mm' otherwise; parse throws
    // ParseException when the text does not fit.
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

    // Parses through getDateFromLocale and puts the result into a default-zone Calendar.
    public static Calendar getCalendarFromLocale(final Context context, final String value) throws Exception {
        final java.text.SimpleDateFormat format = (SimpleDateFormat) DateFormat.getDateFormat(context);
        final String sPattern = format.toPattern();
        final Calendar cal = Calendar.getInstance();
        cal.setTime(getDateFromLocale(context, value));
        return cal;
    }

    // Formats a date-like value for display. null gives null; a Date or GregorianCalendar is
    // formatted with the device date format; anything else is cast to String, so other types throw
    // ClassCastException, and parsed with the pattern from getCorrectFormatFromStringDate. A
    // format of exactly "DT" appends a space and the device time format. An empty string returns
    // "" because nothing is built.
    public static String getStringFromDateValue(final Context context, final Object value, final String sDefaultFormat) throws ParseException {
        StringBuilder sb = null;
        if(value == null){
            return null;
        }

        if(value instanceof Date) {
            // equals is called on sDefaultFormat, so it must be non-null whenever the value is.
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
                        DateFormat.getTimeFormat(context).format(((GregorianCalendar)value).getTime())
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
                // Parsed in the default locale; text that does not fit the inferred pattern throws
                // ParseException to the caller.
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



    // ---- Utils.4.java ----
	public static HashSet<String> getRefreshFields(String p_strBuffer, boolean p_boolSkipRefresh)
	{
		// Extracts field names listed after a refresh keyword. With p_boolSkipRefresh false, start
		// and length stay 0 and the whole buffer is the list. With true, the keyword's position
		// decides and null is returned if it is absent. The keyword at the very end, or followed
		// by a comma, yields {"255"}, which the code's comments call all fields. Otherwise commas
		// split the rest: 'REFRESH(name,age)' gives {name, age}; items are not trimmed, so
		// 'refresh(a, b)' gives 'a' and ' b'.
		String lBuffer = p_strBuffer;
		
		if (TextUtils.isEmpty(lBuffer))
			return null;
		
		int start 		= 0;
		int length 		= 0;
		if (p_boolSkipRefresh)
		{
			// Found in a lower-cased copy, so any casing matches; 7 is the length of 'refresh',
			// making finalPos point just past it.
			start = lBuffer.toLowerCase().indexOf("refresh");
			length = 7;
		}
		
		// Only reachable when the keyword search failed.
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
		
		// A missing closing parenthesis takes everything after '(' instead of failing.
		if (lBuffer.startsWith("(")) {
			int endPos = lBuffer.indexOf(")");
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
			String[] split = lBuffer.split(",");
			return Utils.toHashSet(split);
		}
	}
	
	// Returns a new mutable set, empty for null or empty input; duplicates collapse, so ('a', 'a',
	// 'b') gives two entries.
	public static HashSet<String> toHashSet(String... values) {
		if (values == null || values.length <= 0)
			return new HashSet<String>();
		
        HashSet<String> lReturnValue = new HashSet<>(values.length);
        Collections.addAll(lReturnValue, values);
        return lReturnValue;
    }

	// Removes at most one leading and one trailing quote, each ' or " independently, so 'abc"
	// becomes abc and a lone quote becomes an empty string.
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

	// Prepares a filter value for SQL text. sqlEscapeString wraps the value in single quotes and
	// doubles inner ones, then cleanStringValue strips the outer pair, so O'Neil becomes O''Neil.
	// When the type contains ##F the value is read as a device-format date and returned as a
	// quoted database date: ##FFVAL## pins it to the start of the day, ##FTVAL## to 23:59:59.
	// psType must not be null.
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
	        // Parsed with the device's short date format, so the value must be in that form;
	        // failures propagate as ParseException.
	        cal.setTime(DateFormat.getDateFormat(poContext).parse(lsReturnValue.toString()));

			if (strType.equals("##FFVAL##"))
			{
	    		cal.set(Calendar.AM_PM, Calendar.AM);
	    		// The appended time text only steers the pattern inference below to HH:mm:ss; the
	    		// Calendar fields set alongside carry the actual time.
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

    		// Slashes are replaced so the inferred pattern always uses '-': with time appended it
    		// is 'yyyy-MM-dd HH:mm:ss', otherwise 'yyyy-MM-dd', and the result is wrapped in
    		// single quotes.
    		lsSimpleDateFormat = Utils.getCorrectFormatFromStringDate(lsReturnValue.toString().replace("/", "-"));
    		strResult = new SimpleDateFormat(lsSimpleDateFormat).format(cal.getTime());	
    		lsReturnValue = "'" + strResult  + "'";
		}

		return lsReturnValue;
	}

	// True for the size classes above normal, that is large and xlarge screens.
	public static boolean isTablet(Context context)
	{
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_NORMAL;
	}

	// Tests the layout size with bitwise AND against the NORMAL and SMALL constants: normal and
	// large sizes enter the diagonal test, small returns true directly, xlarge or undefined give
	// false. The diagonal comes from pixels over dpi: 480x800 at 240 dpi is 2 by 3.33 inches,
	// about 3.89 inches, not below 3.4, so false.
	public static boolean isMini(Context context)
	{
		boolean   lbReturnValue = false;
		int 	liScreenLayout = context.getResources().getConfiguration().screenLayout; 
		
		if ((liScreenLayout & Configuration.SCREENLAYOUT_SIZE_NORMAL) > 0)
		{
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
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

	// Compares pixel size with thresholds that swap with orientation: portrait needs width above
	// 700 and height above 1200, landscape the reverse, so a 720x1280 portrait display counts; the
	// size test uses the same bitwise check as isMini.
	public static boolean isHighPhone(Context poContext)
	{
		boolean lbReturnValue = false;
		
		if((poContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_NORMAL) > 0)
		{
			DisplayMetrics loDisplayMetrics = poContext.getResources().getDisplayMetrics();
		
			if(poContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
				lbReturnValue = (loDisplayMetrics.widthPixels > 700 && loDisplayMetrics.heightPixels > 1200);
			else
				lbReturnValue = (loDisplayMetrics.widthPixels > 1200 && loDisplayMetrics.heightPixels > 700);
		}		
			
		return lbReturnValue;
	}

	// Tries the view itself, then its subtree, then repeats from each ancestor, so the match
	// nearest in the hierarchy wins; every step up searches that ancestor's whole subtree again.
	// Returns null once the parent is not a View.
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

    // Walks from the view up through its ancestors comparing the fully qualified class name
    // exactly, so subclasses do not match; returns the first match, possibly the view itself, or
    // null at the top.
    @SuppressWarnings("unchecked")
	public static <T extends View> T getViewFirstInstanceOfParent(final View poCurrentView, final String tagToFind)
    {
        if(poCurrentView == null)
            return null;
        
        if (poCurrentView.getClass().getName().equals(tagToFind))
            return (T) poCurrentView;

        // call upward recursion if the view was not found
        final ViewParent viewParent = poCurrentView.getParent();
        return Utils.getViewFirstInstanceOfParent(viewParent instanceof View ? (View)viewParent : null, tagToFind);
    }
    
    // Like getViewFirstID but by tag: the view's own String tag is compared through
    // StringUtils.StringsAreEqual, while the subtree search uses findViewWithTag, which compares
    // with equals; then the search climbs to the parent.
    @SuppressWarnings("unchecked")
	public static <T extends View> T getViewFirstTag(View poCurrentView, final String idToFind)
    {
        if(poCurrentView == null)
            return null;

        Object currentTag = poCurrentView.getTag();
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

    // Only direct children are examined, in index order; tagToFind must not be null because equals
    // is called on it.
    @SuppressWarnings("unchecked")
	public static <T extends View> T getFirstChildByTag(ViewGroup poViewGroup, Object tagToFind)
    {
    	if(poViewGroup == null)
    		return null;
    	
        for(int i = 0; i<poViewGroup.getChildCount(); i++)
        {
        	if(tagToFind.equals(poViewGroup.getChildAt(i).getTag()))
        		return (T)poViewGroup.getChildAt(i);
        }
        
        return null;
    }

    // Null-tolerant wrappers whose result is cast to the caller's expected type; a wrong type
    // shows up as ClassCastException where the result is assigned.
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

	// Returns the text of any TextView, including subclasses such as EditText and Button, and null
	// for other views.
	public static CharSequence getValueFromView(View view)
	{
		if (view instanceof TextView)
			return ((TextView)view).getText();

		return null;
	}
	
	// Plain concatenation: '##GROUP##' and 'main' give '##GROUP##main'.
	public static String getTagFormat(String psTag, String psValue)
	{			
		return psTag + psValue;
	}
	
	// Returns what follows the first occurrence of the tag anywhere in the value, so
	// '##ITEM##name' gives 'name'; a value without the tag, or an empty tag, comes back unchanged.
	// psValue must not be null when a tag is given.
	public static String getValueFromTagFormat(String psTag, String psValue)
	{
		if (TextUtils.isEmpty(psTag))
			return psValue;
		
		int i = psValue.indexOf(psTag);
		
		if ( i >= 0 && i < psValue.length())
			return psValue.substring(i + psTag.length());
		else if (i >= 0)
			return "";
		
		return psValue;
	}

	// Scales a size from the original screen to the application screen in integer arithmetic,
	// multiplying before dividing: 100 with original 1080 and app 720 gives 72000 / 1080 = 66. A
	// negative original size means no scaling; zero throws ArithmeticException.
	public static int getRelativeDimension(int piDimension, int piOriginalScreenSize, int piApplicationScreenSize)
	{
		if (piOriginalScreenSize < 0)
			return piDimension;

		return (piDimension * piApplicationScreenSize / piOriginalScreenSize) ;
	}
	
	// Same scaling with rounding instead of truncation: 100.0 from 1080 to 720 is 66.67 and
	// returns 67; a negative original only rounds the value.
	public static int getRelativeDimension(double pdDimension, int piOriginalScreenSize, int piApplicationScreenSize)
	{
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
		// The misspelled getDimesionFromString overloads forward their arguments unchanged to
		// getDimensionFromString; the short forms pass -1 as original screen size and the
		// application size as component reference, so no scaling applies and percentages are taken
		// of that size.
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

	// Forwards to the two-argument string parser, whose second parameter is the base for
	// percentages.
	@Deprecated
	public static int getDimesionFromString(String strSize, int piApplicationSize)
	{
		return getDimensionFromString(strSize, piApplicationSize);
	}
	
	// Overloads without an original size pass -1 for it and for defaultIfMissing, and use the
	// application size as the percentage base.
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

	// Parses a size string by suffix. 'dp' is tested first because it contains 'p': '20dp' with
	// original 1080, app 720 and density 2 scales to 20*720/1080 = 13, then 26 pixels. 'p' gives
	// scaled pixels without density. '%' takes a share of the component reference, or of the
	// application size when the reference is negative: '50%' of 600 is 300; -2 when the
	// application size is negative. Empty input returns defaultIfMissing.
	public static int getDimensionFromString(Resources res, String strSize, int piOriginalScreenSize, int piOriginalComponentReferenceSize, int piApplicationSize, int defaultIfMissing)
	{
		if(TextUtils.isEmpty(strSize))
			return defaultIfMissing;
		
		int dpIndex;
		int pIndex;
		int percIndex;
		
		strSize = strSize.trim();
		
		dpIndex = strSize.indexOf("dp");
		// Integer.valueOf needs whole numbers here, so '1.5dp' throws NumberFormatException.
		if (dpIndex >= 0)
			return (int)toPixels(res, getRelativeDimension(Integer.valueOf(strSize.substring(0, dpIndex)).intValue(), piOriginalScreenSize, piApplicationSize));
		
		pIndex = strSize.indexOf("p");
		if (pIndex >= 0)
			return getRelativeDimension(Integer.valueOf(strSize.substring(0, pIndex)).intValue(), piOriginalScreenSize, piApplicationSize);
		
		
		percIndex = strSize.indexOf("%");
		if (percIndex >= 0)
		{
			// The application size gates percentages even when the component reference supplies
			// the base.
			if (piApplicationSize >= 0)
				return piOriginalComponentReferenceSize < 0
					? (int)(piApplicationSize * (Double.valueOf(strSize.substring(0, percIndex)) / 100.0))
					: (int)(piOriginalComponentReferenceSize * (Double.valueOf(strSize.substring(0, percIndex)) / 100.0));
			else
				return -2;
		}
		else
		{
			// A bare number is scaled as pixels when an original screen size is positive, and
			// converted as dp when that size is negative; negative bare numbers pass through
			// unchanged, so sentinels such as -1 survive.
			int intval = Integer.valueOf(strSize);
			if (intval >= 0)
				return piOriginalScreenSize > 0
					? getRelativeDimension(intval, piOriginalScreenSize, piApplicationSize)
					: (int)toPixels(res, getRelativeDimension(intval, piOriginalScreenSize, piApplicationSize));
			else
				return intval;
		}
	}
	
	// Same parsing as getDimensionFromString except for bare numbers, which are always taken as dp
	// and converted without screen scaling: '12' at density 2 gives 24.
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
			int intval = Integer.valueOf(strSize);
			return (intval >= 0 ? (int)toPixels(res, intval) : intval);
		}
	}
	
	// Parser without density: any text containing 'p' returns its leading integer, so '12p' and
	// also '12dp' give 12; '25%' of 400 gives 100; other text is parsed as an integer. Empty input
	// returns -1.
	public static int getDimensionFromString(String strSize, int piOriginalScreenSize)
	{
		int pIndex;
		int percIndex;
		
		if(TextUtils.isEmpty(strSize))
			return -1;
		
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

	// Margin parser whose scaling uses piApplicationSize as source and
	// piOriginalComponentReferenceSize as target in getRelativeDimension. 'dp' is scaled then
	// converted, 'p' only scaled. Percentages take piOriginalScreenSize, with -2 when the
	// component reference is negative. Bare numbers are multiplied by 10 and truncated, '1.5'
	// becoming 15, then scaled when the application size is positive or converted from dp
	// otherwise; negative results pass through. Empty input gives 0.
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
					if (piOriginalComponentReferenceSize >= 0)
						return (int)(piOriginalScreenSize * Double.valueOf(strSize.substring(0, percIndex)) / 100.0);
					else
						return -2;
				}
				else
				{
					// El tamaño viene en dp
					int dp = (int)(Double.valueOf(strSize) * 10);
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

	// Unscaled margin parser: 'dp' converts with density, 'p' returns the integer, '%' uses
	// integer arithmetic so '33%' of 200 is 66 and a fractional percentage throws
	// NumberFormatException, -2 when the size is negative. A bare number is multiplied by 10 and
	// truncated without density conversion, so '0.8' gives 8.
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
					if (piOriginalScreenSize >= 0)
						return (piOriginalScreenSize * Integer.valueOf(strSize.substring(0, percIndex)).intValue() / 100);
					else
						return -2;
				}
				else
				{
					// El tamaño viene en dp
					double dp = Double.valueOf(strSize) * 10;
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
    	// Returns false instead of throwing when copyFile fails with IOException; other
    	// exceptions, such as IllegalArgumentException for null arguments, still propagate.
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
		// String and mixed overloads reject empty arguments, wrap them in File objects and
		// delegate to the File version.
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
		// Copies a regular file, creating the destination's parent folders and overwriting an
		// existing destination.
		if(poSource == null)
			throw new IllegalArgumentException("Error, empty source file parameter");
		
		if(poDestination == null)
			throw new IllegalArgumentException("Error, empty target path parameter");
		
		File loParentFile = poDestination.getParentFile();
		if(loParentFile != null && !loParentFile.exists())
		{
			if(!loParentFile.mkdirs())
				throw new IOException("Cannot create target file parent folder " + loParentFile.getAbsolutePath());
		}
		
		// Checked after the parent folder is created, so a missing source can still leave new
		// empty folders behind.
		if(!poSource.exists())
			throw new FileNotFoundException("Error, file " + poSource.getAbsolutePath() + " does not exist");

		if(!poSource.isFile())
			throw new FileNotFoundException("Error, path " + poSource.getAbsolutePath() + " is not a file");

		// Copying a file onto itself returns early; opening the FileOutputStream below would
		// otherwise truncate the source before any byte is read.
		if(poSource.getAbsolutePath().equals(poDestination.getAbsolutePath()))
			return;

	    FileChannel source = null;
	    FileChannel destination = null;
	    FileInputStream oInputStream = null;
	    FileOutputStream oOutputStream = null;
	    
		try {
			oInputStream = new FileInputStream(poSource);
			// FileOutputStream truncates an existing destination at this point.
			oOutputStream = new FileOutputStream(poDestination);
			
			source = oInputStream.getChannel();
		    destination = oOutputStream.getChannel();
		    
		    File parent = poDestination.getParentFile();
			if (parent != null && !parent.exists() && !parent.mkdirs())
			   throw new IOException("Error, cannot create parent directory " + parent.getAbsolutePath());

		    // An empty source skips transferFrom and leaves an empty destination, since the output
		    // stream already truncated it.
		    if (source.size() > 0)
		        destination.transferFrom(source, 0, source.size());
		} finally {
			// Closes channels and streams even when the copy fails; closeSafely swallows close
			// errors so they cannot hide the exception that ended the copy.
			closeSafely(source, destination, oInputStream, oOutputStream);
		}
	}
	
	// Renames through File.renameTo and turns a false return into IOException, for example when
	// the target lies on another file system.
	public static void renameFile(File poSource, File poDestination) throws IOException 
	{
		if(poSource == null)
			throw new IllegalArgumentException("Error, empty source file parameter");
		
		if(poDestination == null)
			throw new IllegalArgumentException("Error, empty target path parameter");
		
		if(!poSource.exists())
			throw new FileNotFoundException("Error, file " + poSource.getAbsolutePath() + " does not exist");
	    	    
        if(!poSource.renameTo(poDestination))
        	throw new IOException("Cannot rename file " + poSource.getAbsolutePath() + " to " + poDestination.getAbsolutePath()); 
	}

	/*
	 * Copy a source folder to a destination folder (only subdirectories and files are copied)
	 */
	public static void copyDirectory(File poSource, File poDestination, boolean pboolOverwrite) throws IOException 
	{
		// Copies a directory tree. An existing destination is deleted first when pboolOverwrite is
		// true and rejected otherwise; the destination is created, files go through copyFile and
		// subfolders recurse. Entries that are neither files nor folders are skipped, and a null
		// listing copies nothing.
		if(poSource == null)
			throw new IllegalArgumentException("Error, empty source directory parameter");

		if(poDestination == null)
			throw new IllegalArgumentException("Error, empty target directory parameter");

		if(!poSource.exists())
			throw new FileNotFoundException("Error, source directory " + poSource.getAbsolutePath() + " does not exist");

		if(!poSource.isDirectory())
			throw new FileNotFoundException("Error, source path " + poSource.getAbsolutePath() + " is not a directory");
	        
	    if(poDestination.exists())
	    {
	    	if(pboolOverwrite)
	    		deleteFolder(poDestination);
	    	else
	    		throw new IOException("Error, target path " + poDestination.getAbsolutePath() + " already exists"); 
	    }
	    
	    // mkdirs also returns false for a folder that exists, so a deletion above that left the
	    // destination in place ends here as IOException.
	    if(!poDestination.mkdirs())
	    	throw new IOException("Cannot create directory " + poDestination.getAbsolutePath());
	    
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


    // ---- Utils.5.java ----

    public static void copyMediaFile(InputStream oInputStream, File oFile)
            throws IOException {
        // A FileInputStream is copied channel to channel after creating the parent folder, and its
        // channel is closed afterwards, which closes the stream too. Any other stream is read in
        // 1,000,000-byte chunks; that branch creates no parent folder and does not close the
        // input, which stays with the caller.
        if (oInputStream instanceof FileInputStream) {
            FileOutputStream oOutput = null;
            FileChannel oOutputChannel = null;
            FileChannel oInputChannel = null;
            try {
                // Create parent
                File oParent = oFile.getParentFile();
                if (oParent != null && !oParent.exists() && !oParent.mkdirs()) {
                    throw new IOException ("Cannot create parent directory " + oParent.getAbsolutePath());
                }

                oOutput = new FileOutputStream(oFile);
                oInputChannel = ((FileInputStream)oInputStream).getChannel();
                oOutputChannel = oOutput.getChannel();

                if (oInputChannel.size() > 0)
                    oOutputChannel.transferFrom(oInputChannel, 0, oInputChannel.size());
            }
            finally {
                closeSafely(oInputChannel, oOutputChannel, oOutput);
            }
        }
        else {
            FileOutputStream oOutput = new FileOutputStream(oFile);
            try {
                byte[] buf = new byte[1000000];
                int iRead;
                while ((iRead = oInputStream.read(buf)) != -1) {
                    oOutput.write(buf, 0, iRead);
                }
            }
            finally {
                closeSafely(oOutput);
            }
        }
    }

    // Right-aligns the text in a field of the given width with Formatter, then turns every space
    // into '0': '7' with width 3 gives '007'. Spaces inside the text are replaced as well, and
    // longer text is not cut.
    public static String ceroLeftPaddingString(String sOriginal, int iCharsToPad) {
        StringBuilder sb = new StringBuilder();
        Formatter formatter = new Formatter(sb);
        formatter.format("%" + iCharsToPad + "s", sOriginal);
        formatter.close();

        return sb.toString().replace(" ", "0");
    }

    // Parses decimal text and reports whether any bit of the mask is set: '6' with 2 is true
    // because 6 & 2 = 2, '6' with 9 is false; empty text is false and non-numeric text throws
    // NumberFormatException.
    public static boolean checkBit(String sIntBitFieldValue, int iValToCheck) {
        if (StringUtils.IsEmptyString(sIntBitFieldValue)) return false;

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
        // A non-zero fixed margin is read in tenths of dp: 1.2 becomes 12dp, 24 pixels at density
        // 2; zero falls back to the given dp value. A null dFixedMargin throws when unboxed.
        return (int) (dFixedMargin == 0 ? toPixels(oContext, iDocContentMarginInside) : toPixels(oContext, (float) (dFixedMargin * 10)));
    }

    public static String getAndroidId(Context oContext) {
        return Settings.Secure.getString(oContext.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    // Returns "" instead of null when the WiFi manager, connection info or address is missing; the
    // address may be the fixed placeholder that getMultipleDeviceIds filters out.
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
        // Replaces ':', '/' and '\' with '_' so the id fits in one path segment: 'aa:bb:cc'
        // becomes 'aa_bb_cc'.
        return getDeviceId(oContext).
                replace(":", "_").
                replace("/", "_").
                replace("\\", "_");
    }

    // Throws NullPointerException rather than returning null when the service is unavailable.
    public static InputMethodManager getInputMethodManager(Context oContext) {
        Object oInputMM = getService(oContext, Context.INPUT_METHOD_SERVICE);
        if (oInputMM instanceof InputMethodManager)
            return (InputMethodManager) oInputMM;

        throw new NullPointerException("Cannot obtain InputMethodManager service");
    }

    // Always asks the application context; the generic cast is unchecked, so a type mismatch only
    // surfaces as ClassCastException where the caller assigns the result.
    public static <T> T getService(Context oContext, String sServiceName) {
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

    // The USB service exists from API 12; below that, and when the service is missing, an
    // exception is thrown instead of returning null.
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public static UsbManager getUsbManager(Context oContext) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            UsbManager oUsbManager = (UsbManager) oContext.getApplicationContext().
                    getSystemService(Context.USB_SERVICE);

            if (oUsbManager == null)
                throw new NullPointerException("Cannot obtain UsbManager service");

            return oUsbManager;
        }

        throw new UnsupportedOperationException("Access to USB devices is unsupported on API levels below 12 (Android 3.1)");
    }

    // Logs every identifier source in one diagnostic message: API level, on API 26+ the default
    // IMEI, IMEIs of slots 0 to 4 and the MEID, then getDeviceId, WiFi MAC and Android ID. Nothing
    // here catches SecurityException, so the phone-state permission must be granted; empty values
    // leave their label blank.
    public static void listDeviceIds(Context oContext) {
        oContext = oContext.getApplicationContext();

        TelephonyManager oTM = getTelephonyManager(oContext);

        StringBuilder oBuilder = new StringBuilder("Android API level: ");
        oBuilder.append(Build.VERSION.SDK_INT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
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

    // From API 23 the telephony manager reports the slot count; older devices count 1 when
    // getDeviceId returns text and 0 otherwise.
    public static int getPhoneCount(Context oContext){
        oContext = oContext.getApplicationContext();

        TelephonyManager oTM = getTelephonyManager(oContext);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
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

        // Starts from the managed-device ids, an empty set unless
        // isMdmManagedProfileOrDeviceOwnerActive reports true, and adds to that set.
        HashSet<String> oData = getMultipleDeviceIdsFromDpc(oContext);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Per-slot ids from API 23; the first SecurityException ends the loop but keeps ids
            // already added, and a slot count of 0 falls back to the default id.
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
            // The fixed MAC placeholder reported when the real address is hidden is not a device
            // id, so it is skipped.
            if (!TextUtils.equals(sWifiMac, "02:00:00:00:00:00"))
                oData.add(sWifiMac);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                oData.add(oTM.getMeid());
            } catch (SecurityException oSecEx) {
                // Ignorar
            }
        }

        // Se añade siempre el Android ID
        oData.add(getAndroidId(oContext));
        // Sources may have returned null or empty strings; both are removed so callers only see
        // real ids.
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
        // The slot count from getPhoneCount bounds both loops; IMEIs are collected before MEIDs.
        int iNumberOfSIMCards = getPhoneCount(oContext);

        HashSet<String> oData = new HashSet<>();

        try {
            for (int iCurrentIteration = 0; iCurrentIteration < iNumberOfSIMCards; iCurrentIteration++) {
                oData.add(oTM.getImei(iCurrentIteration));
            }

            for (int iCurrentIteration = 0; iCurrentIteration < iNumberOfSIMCards; iCurrentIteration++) {
                oData.add(oTM.getMeid(iCurrentIteration));
            }
        }
        catch (SecurityException oSecEx) {
            // One SecurityException ends both loops; ids collected before it are still returned.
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

        String sDeviceId = getDeviceIdFromDpc(oContext);
        if (!TextUtils.isEmpty(sDeviceId))
            return sDeviceId;

        // Reached only without a managed-device id. From API 26 the IMEI is used, or the MEID when
        // it is empty, and a SecurityException leaves the value null; older versions use
        // getDeviceId.
        TelephonyManager oTM = getTelephonyManager(oContext);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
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

        // Any non-empty value wins here, including an Android ID found above; the debuggable
        // fallback below runs only when every source came back empty.
        if (!TextUtils.isEmpty(sDeviceId))
            return sDeviceId;

        if (((TextUtils.isEmpty(sDeviceId)) ||
                (TextUtils.equals(sDeviceId, "000000000000000"))) &&
                ((oContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0))
            return "1234567890";

        return "";
    }

    // Reads PRIMARY_DEVICE_ID from the provider's first row, querying only when
    // isMdmManagedProfileOrDeviceOwnerActive reports true. Every failure, including a missing
    // column whose index -1 makes getString throw, ends in "", and the cursor is closed in the
    // finally block.
    public static String getDeviceIdFromDpc(Context oContext) {
        Cursor oCursor = null;

        try {
            String sDeviceId = "";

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

    // Reads IMEI_COUNT from the first row, then columns IMEI0 up to IMEI<count-1>, so a count of 2
    // reads IMEI0 and IMEI1. A missing provider, cursor, row or column, or a count of zero, yields
    // an empty set.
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
        // Returns "" when reading the SIM serial is refused for lack of permission.
        TelephonyManager oTM = getService(oContext.getApplicationContext(), Context.TELEPHONY_SERVICE);
        try {
            return oTM.getSimSerialNumber();
        }
        catch (SecurityException oSecEx) {
            return "";
        }
    }

    // getLine1Number may return null when the number is unavailable.
    public static String getPhoneNumber(Context oContext) {
        TelephonyManager oTM = getService(oContext, Context.TELEPHONY_SERVICE);
        return oTM.getLine1Number();
    }

    // Cancels notification id 155555, the value of APP_XONEUI_ID.
    public static void hideNotification(Context oContext) {
        NotificationManager oNM = getService(oContext, Context.NOTIFICATION_SERVICE);
        oNM.cancel(155555);
    }

    /**
     * Obtiene una parte de una hora en formato hh:mm:ss[.ms]
     * 0 = horas, 1 = minutos, 2 = segundos, 3 = milisegundos
     */
    public static int getTimePartFromString(String sTimeValue, int iPartNum) {
        // Splits on ':' and returns one numeric part, or -1 when the text is empty or the part is
        // missing. For '12:34:56.789', part 0 is 12, 1 is 34, 2 is 56 and 3 is 789, taken after
        // the dot; a fourth ':' field takes precedence for part 3. Other part numbers give -1, and
        // non-numeric fields throw NumberFormatException.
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
                    String[] aPartsSec = aParts[2].split("\\.");
                    if (aPartsSec.length == 1)
                        return Integer.valueOf(aParts[2]);
                    else
                        return Integer.valueOf(aPartsSec[0]);
                }
                else
                    return -1;

            case 3:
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
        // Builds the path only; the repexchange folder is not created here.
        return new File (oContext.getFilesDir().getAbsolutePath() + "/repexchange");
    }

    /**
     * Solo para rutas
     */
    public static String getWellFormedFilePath(String sPath) {
        // Replaces, in this order, space with '_', '?' with '$', '=' with '$$' and '&' with '$_':
        // 'a b?x=1&y' becomes 'a_b$x$$1$_y'. String.replace is literal, so '$' needs no escaping.
        return sPath.replace(" ", "_").
                replace("?", "$").
                replace("=", "$$").
                replace("&", "$_");
    }

    /**
     * Borra completamente una carpeta y su contenido
     */
    public static void deleteFolder(File oFolder) {
        // Deletes a folder and all it holds, depth first; a missing path or a plain file is left
        // untouched. Failures are logged and the walk continues, so the tree can end up partly
        // deleted.
        if (!oFolder.exists()) return;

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

        if (!oFolder.delete())
            DebugLog("XoneAndroidFramework", "Error, cannot delete " + oFolder.getAbsolutePath());
    }

    /**
     * Borra el contenido de una carpeta
     * @return true si la carpeta tenía contenido
     */
    public static boolean deleteFolderContents(File oFolder) {
        // Deletes everything inside the folder but keeps the folder; the result tells whether
        // there were entries, not whether every deletion succeeded.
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

    // Adds getLeft of the view and its ancestors until the parent is the root view, giving the
    // offset inside the root: left 10 inside a layout at left 20 gives 30. Each parent is cast to
    // View.
    public static int getRelativeLeft(View myView) {
        if (myView.getParent() == myView.getRootView())
            return myView.getLeft();
        else
            return myView.getLeft() + getRelativeLeft((View) myView.getParent());
    }

    // Same accumulation with getTop.
    public static int getRelativeTop(View myView) {
        if (myView.getParent() == myView.getRootView())
            return myView.getTop();
        else
            return myView.getTop() + getRelativeTop((View) myView.getParent());
    }

    public static int getRelativeBottom(View myView) {
        if (myView.getParent() == myView.getRootView())
            return myView.getBottom();
        else
            return myView.getBottom() + getRelativeTop((View) myView.getParent());
    }

    /**
     *Obtener la extensión del fichero
     */
    public static String getFileExtension(String sFilePath) {
        // Returns the lower-cased text after the last dot: 'photo.JPG' gives 'jpg' and 'a.tar.gz'
        // gives 'gz'; no dot gives "".
        if (TextUtils.isEmpty(sFilePath)) return "";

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
        // hasExtra skips the lookup for an absent key; getStringExtra still returns null when the
        // stored value is not a String.
        if (oIntent.hasExtra(sExtraName))
            return oIntent.getStringExtra(sExtraName);

        return null;
    }

    // Joins folder and name with '/' and reads the key through the File overload.
    public static String getFieldFromFile(String sPath, String sFileName, String sKeyValue) {
        return getFieldFromFile(new File(sPath + "/" + sFileName), sKeyValue);
    }

    /**
     * Obtiene el valor de un campo clave/valor
     * @param oConfigFile Fichero de configuración
     * @param sKeyValue Nombre del campo en el fichero
     * @return El valor, o null si el fichero no existe
     */
    public static String getFieldFromFile(File oConfigFile, String sKeyValue) {
        // A missing file returns null; otherwise IniFileHandler loads the whole file and the key's
        // value is returned as that class gives it.
        if (!oConfigFile.exists()) return null;

        IniFileHandler oFileHandler = new IniFileHandler();
        oFileHandler.LoadFile(oConfigFile);
        return oFileHandler.getValue(sKeyValue);
    }

    // Scans the device's running services for the replicator service, matching the fully qualified
    // class name only.
    public static boolean isReplicatorServiceRunning(Context oContext) {
        ActivityManager manager = (ActivityManager) getService(oContext, Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningServiceInfo> lstServices = manager.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo oService : lstServices) {
            if ("com.pelvera.replicator.ReplicatorIntentService".equals(oService.service.getClassName()))
                return true;
        }

        return false;
    }

    // Returns the element cast to the caller's type, or the default when the array is null or too
    // short; a null element comes back as null, not as the default.
    public static <T> T SafeGetParameter(Object[] oParamList, int iParameterIndex, T oDefaultValue) {
        if (oParamList == null) return oDefaultValue;
        if (oParamList.length <= iParameterIndex) return oDefaultValue;

        return (T) oParamList[iParameterIndex];
    }

    // Unlike SafeGetParameter, a null element also yields the default; other values go through
    // NumberUtils.SafeToInt with the same default.
    public static int SafeGetInteger(Object[] oParamList, int iParameterIndex, int iDefaultValue) {
        if (oParamList == null) return iDefaultValue;
        if (oParamList.length <= iParameterIndex) return iDefaultValue;
        Object oValue = oParamList[iParameterIndex];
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
        // A null array counts as zero parameters, so it passes only when zero are expected;
        // otherwise the length must match exactly.
        if (oParameters == null) {
            if (oExpectedParamCount != 0)
                throw new IllegalArgumentException("Error de ejecución. Número incorrecto de parámetros para '" +
                        sFunctionName + "'");
        }
        else if (oParameters.length != oExpectedParamCount)
            throw new IllegalArgumentException("Error de ejecución. Número incorrecto de parámetros para '" +
                    sFunctionName + "'");
    }



    // ---- Utils.6.java ----
    public static void CheckIfUserInterfaceThread(String sMethodName) {
        // Throws when called on the main thread, guarding methods that block and must run on a
        // worker thread.
        if (isUiThread()) {
            throw new IllegalStateException(sMethodName + " cannot be called from the UI thread");
        }
    }

    // Accepts counts from the minimum to the maximum inclusive, where a maximum of -1 means no
    // upper limit and a null array counts as zero; with min 1 and max 3, zero or four parameters
    // throw.
    public static void CheckIncorrectParamRange(String sCommandName, Object[] params, int nMinParamCount, int nMaxParamCount) {
        if (params == null) {
            if (nMinParamCount != 0) {
                throw new IllegalArgumentException("Error de ejecución. Número incorrecto de parámetros para '" + sCommandName + "'");
            }
            return;
        }
        if (params.length < nMinParamCount) {
            throw new IllegalArgumentException("Error de ejecución. Número incorrecto de parámetros para '" + sCommandName + "'");
        } else if (params.length > nMaxParamCount && nMaxParamCount != -1) {
            throw new IllegalArgumentException("Error de ejecución. Número incorrecto de parámetros para '" + sCommandName + "'");
        }
    }

    // Checks only the lower bound; the message names the required minimum.
    public static void CheckMinimumParamCount(String sCommandName, Object[] params, int nMinParamCount) {
        if (params == null) {
            if (nMinParamCount != 0) {
                throw new IllegalArgumentException("Error de ejecución. Se necesita un mínimo de " + nMinParamCount + " parámetros para '" + sCommandName + "'");
            }
            return;
        }
        if (params.length < nMinParamCount) {
            throw new IllegalArgumentException("Error de ejecución. Se necesita un mínimo de " + nMinParamCount + " parámetros para '" + sCommandName + "'");
        }
    }

    // Captures the view's drawing cache to a PNG file. On the main thread the cache is built
    // directly; elsewhere the same steps run through runOnUiThreadAndWait, which blocks until they
    // finish. A null bitmap writes nothing. The cache is switched off again only if it was off
    // before, so a cache the view already used is kept.
    @SuppressWarnings("deprecation")
	public static void takeScreenshotFromView(final View view, File pngFile) throws Exception {
        final boolean bCache = view.isDrawingCacheEnabled();
        Bitmap bitmap;
        if ( isUiThread() ) {
            view.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
            view.setDrawingCacheEnabled(true);
            view.buildDrawingCache();
            bitmap = view.getDrawingCache();
        } else {
            bitmap = runOnUiThreadAndWait( new RunnableWithException<Bitmap>() {
				@Override
				public void run() {
					view.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
					view.setDrawingCacheEnabled(true);
					view.buildDrawingCache();
					setResult(view.getDrawingCache());
				}
            });
        }
        if ( bitmap != null ) {
            // FileOutputStream does not create folders, so the target's parent must already exist.
            FileOutputStream fos = new FileOutputStream(pngFile);
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            } finally {
                closeSafely(fos);
            }
        }
        if (!bCache) {
            view.setDrawingCacheEnabled(false);
        }
    }

    // Writes the drawing cache scaled to exactly width by height, aspect ratio not kept, in the
    // given format. When scaling happened the cache bitmap is recycled at once; afterwards the
    // cache is disabled and the written bitmap recycled whatever the earlier cache state. Nothing
    // is written when the cache is null.
    @SuppressWarnings("deprecation")
	public static void takeScreenshotFromView(View view, Bitmap.CompressFormat format, int width, int height, String filename) throws FileNotFoundException {
        view.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);	
        view.setDrawingCacheEnabled(true);	
        Bitmap screenCapture = view.getDrawingCache();
        if (screenCapture == null) {
            return;
        }
        Bitmap scaledScreenCapture;
        if (screenCapture.getWidth() != width || screenCapture.getHeight() != height) {
            scaledScreenCapture = Bitmap.createScaledBitmap(screenCapture, width, height, false);
            if (!screenCapture.isRecycled()) {
                screenCapture.recycle();
            }
        } else {
            scaledScreenCapture = screenCapture;
        }
        File file = new File(filename);
        FileOutputStream out = new FileOutputStream(file);
        try {
            scaledScreenCapture.compress(format, 100, out);
        } finally {
            closeSafely(out);
        }
        view.setDrawingCacheEnabled(false);
        if (!scaledScreenCapture.isRecycled()) {
            scaledScreenCapture.recycle();
        }
    }

    @SuppressWarnings("deprecation")
	public static Bitmap takeScreenshotFromView(View view) {
        final boolean bCache = view.isDrawingCacheEnabled();
        view.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        view.setDrawingCacheEnabled(true);
        Bitmap r = view.getDrawingCache();
        // The copy must be taken before the cache is disabled and recycled below. A cache that the
        // view had before stays its own.
        Bitmap b = Bitmap.createBitmap(r);
        view.setDrawingCacheEnabled(bCache);
        if (!bCache)
            PicturesUtils.recycleBitmapSafely(r);
        return b;
    }

    // Overloads turn the URL and destination into Uri and File for downloadFileSync(Uri, File).
    public static void downloadFileSync(String urlFile, File destinationFile) throws IOException, InterruptedException {
        downloadFileSync(Uri.parse(urlFile), destinationFile);
    }

    public static void downloadFileSync(String urlFile, String destinationFilePath) throws IOException, InterruptedException {
        File destinationFile = new File(destinationFilePath);
        downloadFileSync(Uri.parse(urlFile), destinationFile);
    }

    public static void downloadFileSync(URL urlFile, String destinationFile) throws IOException, InterruptedException {
        File file = new File(destinationFile);
        downloadFileSync(Uri.parse(urlFile.toString()), file);
    }

    public static void downloadFileSync(URL urlFile, File destinationFile) throws IOException, InterruptedException {
        downloadFileSync(Uri.parse(urlFile.toString()), destinationFile);
    }

    public static void downloadFileSync(Uri urlFile, String destinationFilePath) throws IOException, InterruptedException {
        downloadFileSync(urlFile, new File(destinationFilePath));
    }

    // Downloads over HTTP or HTTPS into a file and blocks the calling thread. The parent folder is
    // created first; other schemes, checked case-sensitively, throw IllegalArgumentException. The
    // request has a 15-second timeout, the client writes directly to the destination path,
    // Future.get waits for the result, and the loop then polls the callback every 100 ms until it
    // reports completion. Finally the file must exist as a regular file.
    public static void downloadFileSync(Uri uriFile, File destinationFile) throws IOException, InterruptedException {
        File parentFile = destinationFile.getParentFile();
        if ((parentFile != null) && (!parentFile.exists()) && (!parentFile.mkdirs())) {
            throw new IOException("Download failed! Cannot create parent folder " + parentFile.getAbsolutePath());
        }
        String sFile = uriFile.toString();
        if (!sFile.startsWith("http://") && !sFile.startsWith("https://")) {
            throw new IllegalArgumentException("Invalid URL");
        }
        
         DebugLog("XoneAndroidFramework", 
                "Downloading file " + sFile + 
                " to " + destinationFile.getAbsolutePath() + "...");

        
        AsyncHttpGet get = new AsyncHttpGet(uriFile);
        get.setTimeout(15000);
        DownloadFileCallback cb = new DownloadFileCallback();
        Future<File> f = AsyncHttpClient.getDefaultInstance().executeFile(get, destinationFile.getAbsolutePath(), cb);
        File resultFile ;
        try {
            resultFile = f.get();
        } catch (ExecutionException e) {
            // ExecutionException goes to ExceptionUtils.throwUnchecked and what that returns is
            // thrown.
            throw ExceptionUtils.throwUnchecked(e);
        }
        // Wait until the callback reports the download as finished
        while (!cb.isFinished()) {
            Thread.sleep(100);
        }
        if (resultFile == null) {
            throw new NullPointerException("Download failed, file == null");
        }
        if (!resultFile.exists()) {
            throw new IOException("Download failed, file doesn't exist");
        }
        if (!resultFile.isFile()) {
            throw new NullPointerException("Download failed, path " + resultFile.getAbsolutePath() + " is not a file");
        }

        DebugLog("XoneAndroidFramework", "Download OK!");
    }
    
	// Builds a launcher-style MAIN intent for the package's activity whose class name ends with
	// 'mainEntry', with the app name as the 'appname' extra. An empty package name means this
	// app's own package; the flag 1 passed below is PackageManager.GET_ACTIVITIES, which the
	// lookup needs to see the activity list.
	public static Intent getFrameworkIntent(Context context, String sFrameworkPackageName, String sFrameworkEntryPointAppName) throws NameNotFoundException 
	{
		Intent result = new Intent();
		
		if (TextUtils.isEmpty(sFrameworkPackageName) == true)
			sFrameworkPackageName = getFrameworkPackageName(context);
			
		final String sFrameworkEntryPointClass = getFrameworkEntryPointClass(context, sFrameworkPackageName, "mainEntry", 1);
			
		if (TextUtils.isEmpty(sFrameworkEntryPointClass) == true)
			throw new NullPointerException("Cannot get framework entry point class");
			
		result.setComponent(new ComponentName(sFrameworkPackageName, sFrameworkEntryPointClass));

		result.setAction(Intent.ACTION_MAIN);
		result.addCategory(Intent.CATEGORY_LAUNCHER);
		result.putExtra("appname", sFrameworkEntryPointAppName);
			
		return result;
	}

	// Decodes the PNG and scales it to a launcher icon size chosen by density: up to 120 dpi 36
	// px, up to 160 dpi 48, up to 240 dpi 72, up to 320 dpi 96, above that 144; 280 dpi gives
	// 96x96. Returns null when the file is missing.
	@SuppressWarnings("deprecation")
	public static Bitmap getShortcutBitmap(Context context, File fileICONPNG) {
		if ((fileICONPNG.exists() == false) || (fileICONPNG.isFile() == false)) {
			return null;
		}
		Bitmap bmpBase = BitmapFactory.decodeFile(fileICONPNG.getAbsolutePath());
		WindowManager windowManager =	(WindowManager) getService(context, Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(metrics);
		bmpBase.setDensity(metrics.densityDpi);
            Bitmap bmpFinal;
            // Scale the icon to the launcher icon size of the screen density
            if (metrics.densityDpi <= 120) {
                bmpFinal = Bitmap.createScaledBitmap(bmpBase, 36, 36, true);
            } else if (metrics.densityDpi <= 160) {
                    bmpFinal = Bitmap.createScaledBitmap(bmpBase, 48, 48, true);
            } else if (metrics.densityDpi <= 240) {
                    bmpFinal = Bitmap.createScaledBitmap(bmpBase, 72, 72, true);
            } else if (metrics.densityDpi <= 320) {
				bmpFinal = Bitmap.createScaledBitmap(bmpBase, 96, 96, true);
            } else if (metrics.densityDpi <= 480) {
                bmpFinal = Bitmap.createScaledBitmap(bmpBase, 144, 144, true);
            } else {
                bmpFinal = Bitmap.createScaledBitmap(bmpBase, 144, 144, true);
            }
            // sameAs compares size and pixels, so the base is recycled only when the scaled image
            // differs from it, which also covers createScaledBitmap handing back the source
            // unchanged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1 && !bmpFinal.sameAs(bmpBase)) {
		    	bmpBase.recycle();
		    }
		return bmpFinal;
	}

	// Scans this app's data folder, the parent of the files folder, for folders accepted by
	// isXoneAppFolder, takes each name after 'app_', resolves its icon with getAppIcon, then
	// requests one shortcut per app. The result lists every app found, true when createAppShortcut
	// reported success and false when the icon was missing or the request failed.
	public static ArrayList<IconCreationResult> createAllAppsShortcut(Context context,
			String sFrameworkPackageName) throws NameNotFoundException, IOException 
			{
		File[] aFiles = new File(context.getFilesDir().getParent()).listFiles();
		ArrayList<IconCreationResult> aResult = new ArrayList<IconCreationResult>();
		ArrayList<IconCreationTask> aTasks = new ArrayList<IconCreationTask>();
		if (aFiles != null) 
		{
			for (File file : aFiles) 
			{
				if (isXoneAppFolder(file))
				{
					// substring(4) removes the 'app_' prefix that isXoneAppFolder required.
					String sFrameworkEntryPointAppName = file.getName().substring(4);
					File appFolder = getAppIcon(context, sFrameworkPackageName, sFrameworkEntryPointAppName);
					aTasks.add(new IconCreationTask(sFrameworkEntryPointAppName, appFolder));
				}
			}
		}
		for (IconCreationTask task : aTasks) 
		{
			String appName = task.getAppName();
			File icon = task.getIcon();
			if ((icon.exists() == true) && (icon.isFile() == true)) 
			{
				if (createAppShortcut(context, icon, sFrameworkPackageName, appName)) 
				{
					aResult.add(new IconCreationResult(appName, true));
				} 
				else 
				{
					aResult.add(new IconCreationResult(appName, false));
				}
			} 
			else 
			{
				aResult.add(new IconCreationResult(appName, false));
			}
		}
		return aResult;
	}
	
    // A folder qualifies when it exists, its name starts with 'app_' and it holds a regular
    // license.ini file.
    public static boolean isXoneAppFolder(File folder) 
    {
        if (folder == null) return false;
        if (!folder.exists()) return false;

     	//Primero, el directorio debe comenzar por "app_"
        if (!folder.getName().startsWith("app_")) 
		{
			return false;
		}
        
        //Además, dentro del directorio ha de estar license.ini
		File licenseFile = new File(folder, "license.ini");
		if ((licenseFile.exists() == false) || (licenseFile.isFile() == false)) 
		{
			return false;
		}
		return true;
    }
    
    // Locates '<data dir>/app_<session>/icon.png': when isXOneLiveEmbedded is true the data dir is
    // this app's own, otherwise that of the given package, which must be installed or
    // NameNotFoundException is thrown. The icon file itself is not checked.
    public static File getAppIcon(Context context, String sFrameworkPackageName, String sSessionName) throws NameNotFoundException 
    {
    	String sPathFolder;
    	
    	if (Utils.isXOneLiveEmbedded(context) == true)
    		sPathFolder = context.getFilesDir().getParent() + "/app_" + sSessionName;
    	else {
    		PackageManager manager = context.getPackageManager();
    		PackageInfo inf = manager.getPackageInfo(sFrameworkPackageName, 0);
    		sPathFolder = inf.applicationInfo.dataDir + "/app_" + sSessionName;
    	}
    	return new File(sPathFolder, "icon.png");
    }
    
	// Requests a home-screen shortcut that launches the given app. The label is the Caption from
	// app.ini beside the icon, or the app name. From API 26 a pinned shortcut with the app name as
	// id is requested, returning false when the launcher does not support pinning or the request
	// is rejected; older versions send the INSTALL_SHORTCUT broadcast. true means the request was
	// made, not that the user accepted it.
	@SuppressWarnings("deprecation")
	public static boolean createAppShortcut(Context context, File fileICONPNG, String sFrameworkPackageName, String sFrameworkEntryPointAppName) throws NameNotFoundException, IOException 
	{
		String sCaption = getFieldFromFile(fileICONPNG.getParent(), "app.ini", "Caption");
		if (TextUtils.isEmpty(sCaption) == true)
			sCaption = sFrameworkEntryPointAppName;

		Bitmap bmpFinal = Utils.getShortcutBitmap(context, fileICONPNG);
		Intent intent = getFrameworkIntent(context, sFrameworkPackageName, sFrameworkEntryPointAppName);
		
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ShortcutManager manager = (ShortcutManager) getService(context, Context.SHORTCUT_SERVICE);
            if (!manager.isRequestPinShortcutSupported()) {
            	DebugLog("XoneAndroidFramework",
                        "Cannot create shortcut for app " + sFrameworkEntryPointAppName + 
                        ", shortcuts are disabled on this launcher application, or they are not supported."
                );
                return false;
            }
            ShortcutInfo.Builder builder = new ShortcutInfo.Builder(context, sFrameworkEntryPointAppName);
            builder.setIntent(intent);
            builder.setShortLabel(sCaption);
            if (bmpFinal != null) {
                builder.setIcon(Icon.createWithBitmap(bmpFinal));
            }
            try {
                // requestPinShortcut throws IllegalStateException when the app is not in the
                // foreground; that case is reported as false.
                manager.requestPinShortcut(builder.build(), null);
            } catch (IllegalStateException e) {
            	DebugLog("XoneAndroidFramework",
                        "Cannot create new shortcut for application " + sFrameworkEntryPointAppName + 
                        ", no activity or service in foreground."
                );
                return false;
            }
        } else {
            Intent finalIntent = new Intent();
            finalIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, bmpFinal);
            finalIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
            finalIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, sCaption);
            // Launchers may ignore this broadcast, so the true returned below only says it was
            // sent.
            finalIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            context.sendBroadcast(finalIntent);
        }
		return true;
	}

	// Variant for this app's own package with caller-given caption, icon and extras. A missing
	// icon falls back to app_<name>/icon.png in the data folder, a missing caption to the app.ini
	// Caption and then to the name; false only when no icon file exists. Extras are merged into
	// the launch intent. duplicateAllowed only affects the broadcast branch; on API 26+ no support
	// check runs and exceptions propagate.
	@SuppressWarnings("deprecation")
	public static boolean createCustomShortcut(Context context, String sFrameworkEntryPointAppName, String sFrameworkShortcutCaption, File iconFile, boolean duplicateAllowed, Bundle extras) throws NameNotFoundException
	{
    	PackageManager manager = context.getPackageManager();
        final String sFrameworkPackageName = context.getPackageName();
		PackageInfo inf = manager.getPackageInfo(sFrameworkPackageName, 0);
        File appFolder = new File(inf.applicationInfo.dataDir, "/app_" + sFrameworkEntryPointAppName);
        // If there is no file to be returned, just use the application icon
        if ((iconFile == null) || (!iconFile.exists()) || (!iconFile.isFile())) {

            iconFile = new File(appFolder, "/icon.png");
        }
        String appName = sFrameworkShortcutCaption;
        if (TextUtils.isEmpty(appName) == true) {
            appName = getFieldFromFile(appFolder.getAbsolutePath(), "app.ini", "Caption");
            if (TextUtils.isEmpty(appName)) {
                appName = sFrameworkEntryPointAppName;
            }
        }
		if ((iconFile.exists() == false) || (iconFile.isFile() == false)) {
			return false;
		}
		Bitmap bmpFinal = Utils.getShortcutBitmap(context, iconFile);
		Intent intent = getFrameworkIntent(context, sFrameworkPackageName, sFrameworkEntryPointAppName);
		intent.putExtras(extras);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ShortcutManager sManager = (ShortcutManager) getService(context, Context.SHORTCUT_SERVICE);
            ShortcutInfo.Builder builder = new ShortcutInfo.Builder(context, sFrameworkEntryPointAppName);
            builder.setIntent(intent);
            builder.setShortLabel(appName);
            if (bmpFinal != null) {
                builder.setIcon(Icon.createWithBitmap(bmpFinal));
            }
            sManager.requestPinShortcut(builder.build(), null);
        } else {

            Intent finalIntent = new Intent();
            finalIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, bmpFinal);
            finalIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
            finalIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, appName);
            if (!duplicateAllowed) {
                finalIntent.putExtra("duplicate", false); // may it's already there so don't duplicate
            }
            finalIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            context.sendBroadcast(finalIntent);
        }
		return true;
	}
	
	// Sends the UNINSTALL_SHORTCUT broadcast on every API level, resolving the caption like
	// createCustomShortcut when none is given, and reports true whatever happens to the broadcast.
	public static boolean deleteCustomShortcut(Context context, String sFrameworkEntryPointAppName, String sFrameworkShortcutCaption) throws NameNotFoundException {
		final String sFrameworkPackageName = context.getPackageName();
		if (TextUtils.isEmpty(sFrameworkShortcutCaption) == true) {
			PackageManager manager = context.getPackageManager();
			PackageInfo inf = manager.getPackageInfo(sFrameworkPackageName, 0);
			File appFolder = new File(inf.applicationInfo.dataDir, "/app_" + sFrameworkEntryPointAppName);
			sFrameworkShortcutCaption = getFieldFromFile(appFolder.getAbsolutePath(), "app.ini", "Caption");
			if (TextUtils.isEmpty(sFrameworkShortcutCaption)) {
				sFrameworkShortcutCaption = sFrameworkEntryPointAppName;
			}
		}
		Intent intent = getFrameworkIntent(context, sFrameworkPackageName, sFrameworkEntryPointAppName);
		Intent finalIntent = new Intent();
		finalIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
		finalIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, sFrameworkShortcutCaption);
		finalIntent.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");
		context.sendBroadcast(finalIntent);	
		return true;
	}
	
	// True when the package manager knows the package; NameNotFoundException means not installed.
	public static boolean isInstalled(Context context, String sPackageName) {
		PackageManager pm = context.getApplicationContext().getPackageManager();
		boolean isInstalled = false;
		try {
			PackageInfo pi = pm.getPackageInfo(sPackageName, 0);
			if (pi!=null){
				isInstalled = true;
			}
		} catch (PackageManager.NameNotFoundException nnfe) {
		}
		return isInstalled;
	}

    // Shows a long toast from any thread: directly on the main thread, otherwise posted through
    // the activity when the context is one, or through the main looper. The toast is always built
    // with the application context.
    public static void showToast(final Context context, final int nMessageId) {
        if (isUiThread()) {
            Toast.makeText(context.getApplicationContext(), nMessageId, Toast.LENGTH_LONG).show();
        } else {
			final Runnable now = new Runnable() {
                public void run() {
                    Toast.makeText(context.getApplicationContext(), nMessageId, Toast.LENGTH_LONG).show();
                }
            };
            if (context instanceof Activity) {
                ((Activity) context).runOnUiThread(now);
            } else {
                runOnUiThread(now);
            }
        }
    }

    public static void showToast(View view, CharSequence sMessage) {
        showToast(view.getContext().getApplicationContext(), sMessage);
    }

    // Same dispatch as the resource-id overload, for a text message.
    public static void showToast(final Context context, final CharSequence sMessage) {
        if (isUiThread()) {
            Toast.makeText(context.getApplicationContext(), sMessage, Toast.LENGTH_LONG).show();
        } else {
			final Runnable now = new Runnable() {
                public void run() {
                    Toast.makeText(context.getApplicationContext(), sMessage, Toast.LENGTH_LONG).show();
                }
            };
            if (context instanceof Activity) {
                ((Activity) context).runOnUiThread(now);
            } else {
                runOnUiThread(now);
            }
        }
    }

    public static void showNotification(Context context, int nIndex, CharSequence sMessageTitle, CharSequence sMessage, int nLogo) {
        showNotification(context, null, nIndex, sMessageTitle, sMessage, nLogo);
    }
    
    // Posts a notification under id nIndex, replacing any earlier one with that id. The channel
    // comes from addNotificationChannelsIfNeeded; null means the builder gets no channel. Priority
    // is max from API 16, white lights blink one second on and off from API 11, text shows
    // expanded, and tapping fires an empty broadcast whose PendingIntent is keyed by nIndex and
    // replaced each time; auto-cancel removes the notification on tap.
    public static void showNotification(Context context, String sChannelName, int nIndex, CharSequence sMessageTitle, CharSequence sMessage, int nLogo) {
        Context applicationContext = context.getApplicationContext();
        NotificationManager notificationService =
                (NotificationManager) getService(applicationContext, Context.NOTIFICATION_SERVICE);

        // Create notification channel if necessary
        // Ask for a valid channel name
        String sChannelId = addNotificationChannelsIfNeeded(applicationContext, sChannelName);
        
        // Notification creator using the channel id, if not empty
        NotificationCompat.Builder builder = 
        		TextUtils.isEmpty(sChannelId) ? 
        				new NotificationCompat.Builder(applicationContext) : 
        					new NotificationCompat.Builder(applicationContext,sChannelId);
        
        builder.setSmallIcon(nLogo);
        builder.setContentText(sMessage);
        builder.setContentTitle(sMessageTitle);
        builder.setAutoCancel(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            builder.setLights(0xFFFFFFFF, 1000, 1000);
        }
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(sMessage));
        builder.setContentIntent(PendingIntent.getBroadcast(applicationContext, nIndex, new Intent(), PendingIntent.FLAG_CANCEL_CURRENT));
        notificationService.notify(nIndex, builder.build());
    }
    
    // Maps a channel name to an existing or new channel id. Only the two framework names are
    // known: high priority gets IMPORTANCE_HIGH with lights, vibration and a green light, low
    // priority IMPORTANCE_LOW with the same and no sound. Returns null for an empty name, below
    // API 26 where channels do not exist, and for unknown names, which are logged. An existing
    // channel is returned as it is; its settings are not applied again.
    public static String addNotificationChannelsIfNeeded(Context context, String sChannelName) {   	

        if (TextUtils.isEmpty(sChannelName)) return null;
        
    	NotificationManager notificationService = (NotificationManager) getService(context, Context.NOTIFICATION_SERVICE);
        
        // If Android version is less than 8 (O) , no notifications channel needed so return null
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return null;
        
        // If notification channel is high priority, lights and vibration are enabled
        if (sChannelName.compareTo("XOneAndroidFrameworkHighPriority") == 0) {
    		// The id of the channel.
    		String id = "XOneAndroidFrameworkHighPriority";
    		// The user-visible name of the channel.
    		CharSequence name = "XOneAndroidFramework high priority channel";
    		// Notification channel importance level
    		int importance = NotificationManager.IMPORTANCE_HIGH;
    		// Check if notifications channel already exists
    		NotificationChannel mChannel = notificationService.getNotificationChannel(id);
    		// If notification channel doesn't exists
    		if (mChannel == null) {
                // Create new notification channel
    			mChannel = new NotificationChannel(id, name, importance);
    			// Enable light
                mChannel.enableLights(true);
                // Enable vibration
                mChannel.enableVibration(true);
                // Led green color
                mChannel.setLightColor(Color.GREEN);
                // Add notification channel to notification service
                notificationService.createNotificationChannel(mChannel);
            }
    		return id;
    	}
        
        // If notification channel is low priority, sound is disabled
        if (sChannelName.compareTo("XOneAndroidFrameworkLowPriority") == 0) {
    		// The id of the channel.
    		String id = "XOneAndroidFrameworkLowPriority";
    		// The user-visible name of the channel.
    		CharSequence name = "XOneAndroidFramework low priority channel";
    		// Notification channel importance level
    		int importance = NotificationManager.IMPORTANCE_LOW;
    		// Check if notifications channel already exists
    		NotificationChannel mChannel = notificationService.getNotificationChannel(id);
    		// If notification channel doesn't exists
    		if (mChannel == null) {
                // Create new notification channel
    			mChannel = new NotificationChannel(id, name, importance);
    			// Enable light
                mChannel.enableLights(true);
                // Enable vibration
                mChannel.enableVibration(true);
                // Led green color
                mChannel.setLightColor(Color.GREEN);
                // Disable sound
                mChannel.setSound(null,null);
                // Add notification channel to notification service
                notificationService.createNotificationChannel(mChannel);
            }
    		return id;
    	}
    	DebugLog("XoneAndroidFramework", "Cannot add notification channel " + sChannelName + ", it is not defined, ignoring.");
    	return null;
    }
    
    public static void dismissNotification(Context context, int nNotificationId) {
        NotificationManager notificationService =
                (NotificationManager) getService(context, Context.NOTIFICATION_SERVICE);
        notificationService.cancel(nNotificationId);
    }

    // Returns true at the first sign of root: test-keys in the build tags, either of two superuser
    // management packages, Superuser.apk in /system/app, or an su binary in one of four folders.
    // These are file and package checks only; nothing runs su.
    public static boolean isDeviceRooted(Context context) {
        // get from build info
        String buildTags = Build.TAGS;
        if (buildTags != null && buildTags.contains("test-keys")) {
            return true;
        }

        // check for known superuser packages
        if (isInstalled(context, "eu.chainfire.supersu")) {
            return true;
        }
        if (isInstalled(context, "com.noshufou.android.su")) {
            return true;
        }
        if (new File("/system/app/Superuser.apk").exists()) {
            return true;
        }

        // check if an su binary is present
        if (new File("/system/xbin/su").exists()) {
            return true;
        }
        if (new File("/system/sbin/su").exists()) {
            return true;
        }
        if (new File("/bin/su").exists()) {
            return true;
        }
        return new File("/sbin/su").exists();
    }

    public static boolean isIgnoringBatteryOptimizations(Context context) {
        Context appContext = context.getApplicationContext();
        return isIgnoringBatteryOptimizations(appContext, appContext.getPackageName());
    }

    // Before API 23 there are no battery optimizations to be exempt from, so true is returned.
    @TargetApi(Build.VERSION_CODES.M)
    public static boolean isIgnoringBatteryOptimizations(Context context, String packageName) {
        Context appContext = context.getApplicationContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager manager = getPowerManager(appContext);
            return manager.isIgnoringBatteryOptimizations(packageName);
        }
        return true;
    }

    // ---- Utils.7.java ----

    public static String getInputStreamChecksum(InputStream inputStream) throws IOException {
        return getInputStreamChecksum(inputStream, "adler32");
    }

    // Reads the stream to its end in 128-byte chunks and returns the unsigned 32-bit checksum as a
    // decimal string. 'adler32' selects Adler-32 and every other name, known or not, CRC-32: an
    // empty stream gives '1' with Adler-32 and '0' with CRC-32. The stream, even one passed in by
    // the caller, is closed afterwards.
    @SuppressWarnings("WeakerAccess")
    public static String getInputStreamChecksum(InputStream inputStream, String checkSumName) throws IOException {
        long result;
        CheckedInputStream checkedInputStream = null;

        try {
            Checksum checksum;

            if (checkSumName.compareTo("adler32") == 0) {
                checksum = new Adler32();
            } else if (checkSumName.compareTo("crc32") == 0) {
                checksum = new CRC32();
            } else {
                checksum = new CRC32();
            }

            checkedInputStream = new CheckedInputStream(inputStream, checksum);

            byte[] buffer = new byte[128];

            //noinspection StatementWithEmptyBody
            while (checkedInputStream.read(buffer) >= 0);

            result = checkedInputStream.getChecksum().getValue();
        } finally {
            closeSafely(checkedInputStream);
        }

        return String.valueOf(result);
    }


    public static String getFileChecksum(File file) throws IOException, NoSuchAlgorithmException {
        return getFileChecksum(file, "adler32", false);
    }

    @SuppressWarnings("WeakerAccess")
    public static String getFileChecksum(File file, String algorithm, boolean urlDecoded) throws IOException, NoSuchAlgorithmException {
        String checksum;

        if (TextUtils.isEmpty(algorithm)) {
            algorithm = "crc32";
        }

        if (algorithm.equals("sha1") || algorithm.equals("sha2") || algorithm.equals("sha256") || algorithm.equals("sha512")) {
            MessageDigest id = MessageDigest.getInstance(algorithm.toUpperCase(Locale.US));
            byte[] digest = getFileBytes(file);
            id.update(digest);
            checksum = Base64.encodeToString(id.digest(), urlDecoded ? Base64.URL_SAFE | Base64.NO_WRAP : Base64.NO_WRAP);
        } else {
            FileInputStream fs = null;

            try {
                fs = new FileInputStream(file);
                checksum = getInputStreamChecksum(fs, algorithm);
            } finally {
                closeSafely(fs);
            }
        }

        return checksum;
    }

    public static String getSha1FileChecksum(File file) throws NoSuchAlgorithmException, IOException {
        return getFileChecksum(file, "sha1", false);
    }

    public static byte[] getFileBytes(File file) throws IOException {
        FileInputStream fis = null;
        ByteArrayOutputStream baos = null;
        byte[] retVal;

        try {
            fis = new FileInputStream(file);
            baos = new ByteArrayOutputStream();

            copy(fis, baos);

            retVal = baos.toByteArray();
        }
        finally {
            closeSafely(fis, baos);
        }

        return retVal;
    }

    public static long copy(InputStream input, OutputStream output) throws IOException {
        long count = copyLarge(input, output);
        return (count > Integer.MAX_VALUE) ? -1L : count;
    }

    public static long copyLarge(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[4096];
        long count = 0L;

        for (int n; -1 != (n = input.read(buffer));) {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }

    public static void copyRawResource(Context context, int rawResourceId, File target) throws IOException {
        if (context == null)
            throw new IllegalArgumentException("Null context object");

        copyRawResource(context.getApplicationContext().getResources(), rawResourceId, target);
    }

    public static void copyRawResource(Resources resources, int rawResourceId, File target) throws IOException {
        if (resources == null)
            throw new IllegalArgumentException("Null resources object");

        if (target == null)
            throw new IllegalArgumentException("Empty target parameter");

        FileOutputStream targetFos = null;
        InputStream rawResourceIs = null;

        try {
            rawResourceIs = resources.openRawResource(rawResourceId);
            targetFos = new FileOutputStream(target);
            copyLarge(rawResourceIs, targetFos);
        } finally {
            closeSafely(targetFos, rawResourceIs);
        }
    }

    public static void inspectList(List<?> list) {
        String tag =  "XoneAndroidFramework";

        if (list == null || list.size() == 0) {
            DebugLog(tag, "inspectList(): List is empty");
            return;
        }

        int listLenght = list.size();
        Object o;

        for (int pos = 0; pos < listLenght; pos ++) {
            o = list.get(pos);

            if (o == null)
                o = "";

            DebugLog(tag, "Item: " + pos + " Value: " + o.toString());
        }
    }

    public static void inspectIntent(String TAG, Intent intent) {
        StringBuilder sb = inspectIntentInternal(intent);

        DebugLog(TAG, sb);
    }

    public static void inspectBundle(String TAG, Bundle bundle) {
        StringBuilder sb = inspectBundleInternal(bundle);

        DebugLog(TAG, sb);
    }

    private static StringBuilder inspectIntentInternal(Intent intent) {
        StringBuilder finalStringBuilder = new StringBuilder();

        if (intent == null) {
            finalStringBuilder.append("inspectIntent(): intent == null");
            return finalStringBuilder;
        }

        StringBuilder flags = inspectIntentFlagsInternal(intent);
        StringBuilder extras = inspectBundleInternal(intent.getExtras());

        finalStringBuilder.append(flags).append('\n').append(extras);

        return finalStringBuilder;
    }

    private static StringBuilder inspectIntentFlagsInternal(Intent intent) {
        StringBuilder flagStringBuilder = new StringBuilder();

        if (intent == null) {
            flagStringBuilder.append("inspectIntentFlags(): intent == null");
            return flagStringBuilder;
        }

        List<Field> fields = WrapReflection.SafeGetFields(Intent.class);
        ArrayList<Field> intentFlagFields = new ArrayList<>();

        for (Field field : fields) {
            if (field.getName().startsWith("FLAG_ACTIVITY_"))
                intentFlagFields.add(field);
        }

        int activeFlags = intent.getFlags();
        int fieldValue;

        for (Field field : intentFlagFields) {
            fieldValue = (Integer)WrapReflection.SafeStaticInvokeGetField(field);

            if ((activeFlags & fieldValue) == fieldValue) {
                appendNewFlag(flagStringBuilder, field.getName());
            }
        }

        if (flagStringBuilder.length() <= 0) {
            flagStringBuilder.append("No flags were set on this intent");
        }

        return flagStringBuilder;
    }

    private static void appendNewFlag(StringBuilder stringBuilder, String flagName) {
        if (stringBuilder.length() != 0)
            stringBuilder.append("\n");

        stringBuilder.append(flagName);
    }

    private static StringBuilder inspectBundleInternal(Bundle bundle) {
        StringBuilder finalStringBuilder = new StringBuilder();

        if (bundle == null) {
            finalStringBuilder.append("No extras found for this bundle");
        } else {
            Set<String> extras = bundle.keySet();
            
            if (extras == null || extras.size() <= 0) {
                finalStringBuilder.append("Bundle is empty");
            } else {
                Object value;
                String className;

                for (String key : extras) {
                    value = bundle.get(key);

                    if (value != null)
                        className = value.getClass().getCanonicalName();
                    else
                        className = "";

                    StringBuilder builder = new StringBuilder();

                    builder.append("Extra ");

                    if (!TextUtils.isEmpty(className))
                        builder.append(className);

                    builder.append(' ');
                    builder.append(key);
                    builder.append(" -> ");

                    if (value == null) {
                        builder.append("null");
                    } else if (value.getClass().isArray()) {
                        if (value instanceof byte[]) {
                            builder.append(new String((byte[]) value));
                        } else {
                            for (Object o : (Object[]) value) {
                                builder.append(o);
                                builder.append(',');
                            }
                        }
                    } else if (value instanceof Intent) {
                        StringBuilder sb = inspectIntentInternal((Intent) value);

                        builder.append("Child intent values: ");
                        builder.append(sb);
                    }
                    else if (value instanceof Bundle) {
                        StringBuilder sb = inspectBundleInternal((Bundle) value);

                        builder.append("Child bundle values: ");
                        builder.append(sb);
                    }
                    else {
                        builder.append(value);
                    }
                    
                    finalStringBuilder.append('\n').append(builder);
                }
            }
        }

        return finalStringBuilder;
    }

    public static void inspectMap(Map<?, ?> extras) {
        String TAG = "XoneAndroidFramework";

        if (extras == null || extras.size() <= 0) {
            DebugLog(TAG, "No data found for this map");
        } else {
            Object value;
            String className;

            for (Object key : extras.keySet()) {
                value = extras.get(key);

                if (value != null)
                    className = value.getClass().getCanonicalName();
                else
                    className = "";

                StringBuilder builder = new StringBuilder();

                builder.append("Extra ");

                if (!TextUtils.isEmpty(className))
                    builder.append(className);

                builder.append(' ');
                builder.append(key);
                builder.append(" -> ");

                if (value == null) {
                    builder.append("null");
                } else if (value.getClass().isArray()) {
                    if (value instanceof byte[]) {
                        builder.append(new String((byte[]) value));
                    } else {
                        for (Object o : (Object[]) value) {
                            builder.append(o);
                            builder.append(',');
                        }
                    }
                } else {
                    builder.append(value);
                }

                DebugLog(TAG, builder);
            }
        }
    }

    public static void inspectViewHierarchyTagsOnParents(final ViewParent currentParent) {
        String TAG = "inspectViewHierarchyTags";

        ViewParent parent = currentParent;

        if (parent == null) {
            DebugLog(TAG, "Cima de la jerarquía de views alcanzada.");
            return;
        }

        try {
            Object tagValue = parent.getClass().getMethod("getTag").invoke(parent);

            if (tagValue == null)
                DebugLog(TAG, "Objeto " + parent.getClass().getSimpleName() + " Tag: null");
            else
                DebugLog(TAG, "Objeto " + parent.getClass().getSimpleName() + " Tag: " + tagValue.toString());
        } catch (NoSuchMethodException ignored) {
            DebugLog(TAG, "Objeto " + parent.getClass().getSimpleName() + " sin método getTag()");
        } catch (Exception e) {
            e.printStackTrace();
        }

        inspectViewHierarchyTagsOnParents(parent.getParent());
    }

    public static void inspectViewHierarchyTagsOnChildren(View parentView, boolean enumerateAllChilds) {
        if (parentView == null)
            return;

        int childCount;

        Method getChildCountMethod = WrapReflection.SafeGetMethod(parentView.getClass(), "getChildCount");

        if (getChildCountMethod != null) {
            Object value = WrapReflection.SafeInvoke(parentView, getChildCountMethod);

            if (value == null)
                return;

            childCount = (Integer) value;
        }
        else {
            childCount = 0;
        }

        if (childCount == 0)
            return;

        Method getChildAtMethod = WrapReflection.SafeGetMethod(parentView.getClass(), "getChildAt", new Class[]{int.class});

        if (getChildAtMethod == null) {
            DebugLog("inspectViewHierarchyTags", "Objeto " + parentView.getClass().getSimpleName() + " sin metodo getChildAt()");
            return;
        }

        View childAt;

        for (int childPos = 0; childPos < childCount; childPos ++) {
            childAt = (View) WrapReflection.SafeInvoke(parentView, getChildAtMethod, childPos);

            if (childAt == null)
                continue;

            Method getTagMethod = WrapReflection.SafeGetMethod(childAt, "getTag");

            if (getTagMethod == null) {
                DebugLog("inspectViewHierarchyTags", "Objeto " + childAt.getClass().getSimpleName() + " sin metodo getTag()");
                continue;
            }

            Object tagValue = WrapReflection.SafeInvoke(childAt, getTagMethod);

            if (tagValue == null)
                DebugLog("inspectViewHierarchyTags", "Objeto " + childAt.getClass().getSimpleName() + " Tag: " + "null");
            else
                DebugLog("inspectViewHierarchyTags", "Objeto " + childAt.getClass().getSimpleName() + " Tag: " + tagValue.toString());

            if (enumerateAllChilds)
                inspectViewHierarchyTagsOnChildren(childAt, true);
        }
    }

    public static void inspectHeaderFields(URLConnection urlConnection) {
        String TAG = "XoneAndroidFramework";

        if (urlConnection == null) {
            DebugLog(TAG, "inspectHeaderFields(): Empty urlConnection parameter");
            return;
        }

        Map<String, List<String>> headerFields = urlConnection.getHeaderFields();

        for (String key : headerFields.keySet()) {
            List<String> values = headerFields.get(key);

            if (values == null) {
                DebugLog(TAG, "Header field: " + key + " Value: Empty");
                continue;
            }

            for (String value : values) {
                DebugLog(TAG, "Header field: " + key + " Value: " + value);
            }
        }
    }

    public static void inspectAttributeSet(AttributeSet attributeSet) {
        String TAG = "XoneAndroidFramework";

        if (attributeSet == null) {
            DebugLog(TAG, "inspectAttributeSet(): attributeSet == null");
            return;
        }

        int attributeCount = attributeSet.getAttributeCount();

        if (attributeCount <= 0) {
            DebugLog(TAG, "inspectAttributeSet(): attributeSet.getAttributeCount() == 0");
            return;
        }

        StringBuilder builder = new StringBuilder();
        String item;

        for (int itemPosition = 0; itemPosition < attributeCount; itemPosition ++) {
            builder.append('\n');

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                item = attributeSet.getAttributeNamespace(itemPosition);
                builder.append("Namespace: ");

                if (!TextUtils.isEmpty(item))
                    builder.append(item);
                else
                    builder.append("null");
            }

            builder.append(" Attribute: ");

            item = attributeSet.getAttributeName(itemPosition);

            if (!TextUtils.isEmpty(item))
                builder.append(item);
            else
                builder.append("null");

            builder.append(" Value: ");

            item = attributeSet.getAttributeValue(itemPosition);

            if (!TextUtils.isEmpty(item))
                builder.append(item);
            else
                builder.append("null");
        }

        DebugLog(TAG, builder);
    }

    public static boolean isDebuggable(Context ctx) {
        if ((ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
            return true;
        else {
            String compilationFlavor = getCompilationFlavor();

            if (!TextUtils.isEmpty(compilationFlavor) && compilationFlavor.equals("playStoreDeveloper"))
                return true;
        }

        return false;
    }

    public static boolean isDebuggable() {
        String buildVariant = getBuildType();

        if (buildVariant.equals("debug"))
            return true;
        else {
            String compilationFlavor = getCompilationFlavor();

            if (!TextUtils.isEmpty(compilationFlavor) && compilationFlavor.equals("playStoreDeveloper"))
                return true;
        }

        return false;
    }

    public static String getFrameworkPackageName(Context context) {
        return context.getApplicationContext().getPackageName();
    }

    @SuppressWarnings("SameParameterValue")
    public static String getFrameworkEntryPointClass(Context context, String packageName, String entryPointClassNameSuffix, int flags) throws PackageManager.NameNotFoundException {
        Context appContext = context.getApplicationContext();
        PackageManager packageManager = appContext.getPackageManager();
        PackageInfo packageInfo = packageManager.getPackageInfo(packageName, flags);
        ActivityInfo[] activityInfo = packageInfo.activities;

        if (activityInfo.length > 0) {
            for (ActivityInfo activity : activityInfo) {
                if (activity.name.endsWith(entryPointClassNameSuffix))
                    return activity.name;
            }
        }

        throw new NullPointerException("Cannot find framework entry point class");
    }

    public static String getFrameworkDataDir(Context context) {
        ApplicationInfo appInfo = context.getApplicationInfo();

        return appInfo.dataDir;
    }

    public static boolean startReplicator(Context context, String origen, String replicatorAction, Bundle parameterBundle) {
        if (clsReplicatorService == null) {
            clsReplicatorService = WrapReflection.SafeGetClass("com.pelvera.replicator.ReplicatorIntentService");

            if (clsReplicatorService == null) {
                return false;
            }
        }

        context = context.getApplicationContext();

        if (TextUtils.isEmpty(origen))
            origen = "Framework";

        Intent i = new Intent();
        i.setClass(context, clsReplicatorService);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("com.pelvera.android.replicator.source", origen);

        if (parameterBundle != null)
            i.putExtra("com.pelvera.android.replicator.params", parameterBundle);

        if (!TextUtils.isEmpty(replicatorAction))
            i.setAction(replicatorAction);

        ComponentName cn;

        try {
            cn = context.startService(i);
        } catch (IllegalStateException illegalState) {
            int targetSdkVersion = Utils.getTargetSdkVersion(context);

            if (targetSdkVersion < 26 || Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                throw illegalState;

            DebugLog("XOneReplicator", "Utils.startReplicator(): Catched an IllegalStateException while starting replicator cyle, targetSdkVersion >= 26 and Android >= 8.X, retrying as a foreground service");
            i.putExtra("isForegroundService", true);
            cn = context.startForegroundService(i);
        }

        return (cn != null);
    }

    public static boolean startReplicator(Context context, String replicatorPackageName, String replicatorClassName, String origen, String replicatorAction, Bundle parameterBundle) {
        context = context.getApplicationContext();

        if (TextUtils.isEmpty(origen))
            origen = "Framework";

        Intent i = new Intent();
        i.setClassName(replicatorPackageName, replicatorClassName);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("com.pelvera.android.replicator.source", origen);

        if (parameterBundle != null) {
            i.putExtra("com.pelvera.android.replicator.params", parameterBundle);
        }

        if (!TextUtils.isEmpty(replicatorAction)) {
            i.setAction(replicatorAction);
        }

        ComponentName cn;

        try {
            cn = context.startService(i);
        } catch (IllegalStateException illegalState) {
            int targetSdkVersion = Utils.getTargetSdkVersion(context);

            if (targetSdkVersion < 26 || Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                throw illegalState;

            DebugLog("XOneReplicator", "Utils.startReplicator(): Catched an IllegalStateException while starting replicator cyle, targetSdkVersion >= 26 and Android >= 8.X, retrying as a foreground service");
            i.putExtra("isForegroundService", true);
            cn = context.startForegroundService(i);
        }

        return (cn != null);
    }

    @SuppressWarnings("UnusedReturnValue")
    public static boolean stopReplicator(Context context) {
        if (clsReplicatorService == null) {
            clsReplicatorService = WrapReflection.SafeGetClass("com.pelvera.replicator.ReplicatorIntentService");

            if (clsReplicatorService == null) {
                return false;
            }
        }

        context = context.getApplicationContext();

        Intent i = new Intent();
        i.setClass(context, clsReplicatorService);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("com.pelvera.android.replicator.source", "Framework");
        i.setAction("com.pelvera.android.framework.replica.stop");

        ComponentName cn;

        try {
            cn = context.startService(i);
        } catch (IllegalStateException illegalState) {
            int targetSdkVersion = Utils.getTargetSdkVersion(context);

            if (targetSdkVersion < 26 || Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                throw illegalState;

            DebugLog("XOneReplicator", "Utils.startReplicator(): Catched an IllegalStateException while starting replicator cyle, targetSdkVersion >= 26 and Android >= 8.X, retrying as a foreground service");
            i.putExtra("isForegroundService", true);
            cn = context.startForegroundService(i);
        }

        return (cn != null);
    }

    public static void unbindDrawables(View view) {
        if (view.getBackground() != null)
            view.getBackground().setCallback(null);

        if (view instanceof ViewGroup) {
            ViewGroup vGroup = (ViewGroup)view;
            int childrenCount = vGroup.getChildCount();

            for (int i = 0; i < childrenCount; i++)
                unbindDrawables(vGroup.getChildAt(i));

            try {
                vGroup.removeAllViews();
            } catch (UnsupportedOperationException ignored) {
            }
        }
    }

    public static boolean isGzipStream(byte[] bytes) {
        int head = ((int)bytes[0] & 0xFF) | ((bytes[1] << 8) & 0xFF00);
        return (GZIPInputStream.GZIP_MAGIC == head);
    }

    public static boolean isZippedFile(File path) {
        boolean ret = false;

        try {
            if (path.isDirectory())
                return false;

            if (!path.canRead())
                return false;

            if (path.length() >= 4) {
                FileInputStream fis = null;
                BufferedInputStream bis = null;
                DataInputStream dis = null;
                int test;

                try {
                    fis = new FileInputStream(path);
                    bis = new BufferedInputStream(fis);
                    dis = new DataInputStream(bis);

                    test = dis.readInt();
                } finally {
                    closeSafely(dis, bis, fis);
                }

                // ZIP local file header signature "PK\3\4"
                if (test == ZIP_MAGIC_HEADER) ret = true;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        return ret;

    }

    public static void zipFile(File target) throws IOException {
        String zipPath = target.getAbsolutePath() + ".zip";
        zipFiles(new File(zipPath), target);
    }

    public static void zipFiles(File result, ArrayList<File> files) throws IOException {
        zipFiles(result, files.toArray(new File[0]));
    }


    // ---- Utils.8.java ----

    public static void zipFiles(File destinationZipFile, File... srcFiles)
	    throws IOException {
	if (srcFiles == null || srcFiles.length <= 0)
	    throw new IllegalArgumentException(
		    "zipFiles(): No files to compress");

	ZipOutputStream zos = null;
	FileOutputStream fos = null;

	byte[] buffer = new byte[3072 * 1024]; // 3 MB
	int length = 0;

	try {
	    fos = new FileOutputStream(destinationZipFile);
	    zos = new ZipOutputStream(fos);

	    for (File srcFile : srcFiles) {
		if (!srcFile.exists() || !srcFile.isFile())
		    throw new FileNotFoundException("zipFiles(): File "
			    + srcFile.getAbsolutePath() + " not found");

		ZipEntry entry = new ZipEntry(srcFile.getName());

		zos.setLevel(Deflater.BEST_COMPRESSION);
		zos.putNextEntry(entry);
		FileInputStream fis = new FileInputStream(
			srcFile.getAbsolutePath());
		try {
		    while ((length = fis.read(buffer)) > 0)
			zos.write(buffer, 0, length);
		} finally {
		    closeSafely(fis);
		}
	    }
	} finally {
	    closeZipOutputStreamEntrySafely(zos);
	    closeSafely(zos, fos);
	}
    }

    public static int zipDirectory(String src, String dest) {
	return zipDirectory(new File(src), new File(dest));
    }

    public static int zipDirectory(File directoryToZip, File outzipFile) {

	int result = 0;

	FileOutputStream fos = null;
	ZipOutputStream zos = null;

	try {
	    fos = new FileOutputStream(outzipFile);
	    zos = new ZipOutputStream(fos);

	    zos.setLevel(Deflater.BEST_COMPRESSION);
	    addFolder(zos, directoryToZip.getAbsolutePath(),
		    directoryToZip.getAbsolutePath());

	} catch (Exception ex) {
	    ex.printStackTrace();
	    result = -1;
	} finally {
	    closeSafely(zos, fos);
	}

	return result;
    }

    public static void unzipFile(File file) throws IOException {
	unzipFile(file, null);
    }

    public static void unzipFile(File srcFile, File destinationDirectory)
	    throws IOException {

	if (srcFile == null)
	    throw new NullPointerException("unzipFile(): Empty file parameter");

	if (!srcFile.isFile())
	    throw new FileNotFoundException("unzipFile(): File "
		    + srcFile.getAbsolutePath() + " not found");

	if (!isZippedFile(srcFile))
	    throw new IOException("unzipFile(): File "
		    + srcFile.getAbsolutePath() + " is not zipped");

	FileInputStream fis = null;
	ZipInputStream zis = null;
	FileOutputStream fos = null;

	byte[] b = new byte[1024];
	int length = 0;

	try {

	    File srcDirectory = srcFile.getParentFile();

	    if ((srcDirectory != null) && !srcDirectory.exists())
		if (!srcDirectory.mkdirs())
		    throw new IOException(
			    "unzipFile(): Cannot create parent directory "
				    + srcDirectory.getAbsolutePath());

	    if (destinationDirectory == null)
		destinationDirectory = srcDirectory;

	    fis = new FileInputStream(srcFile);
	    zis = new ZipInputStream(fis);

	    ZipEntry ze = zis.getNextEntry();

	    while (ze != null) {
		String fileName = ze.getName();

		if (File.separatorChar == '/')
		    fileName = fileName.replace('\\', '/');

		File newFile = new File(destinationDirectory, fileName);

		if (!isInsideDirectory(destinationDirectory, newFile))
		    throw new IOException("unzipFile(): Entry " + ze.getName()
			    + " is outside of the destination directory");

		File parentFile = newFile.getParentFile();

		if ((parentFile != null) && !parentFile.exists()) {
		    if (!parentFile.mkdirs())
			throw new IOException(
				"unzipFile(): Cannot create parent directory "
					+ parentFile.getAbsolutePath());
		}

		if (ze.isDirectory()) {
		    if (!newFile.exists())
			if (!newFile.mkdirs())
			    throw new IOException(
				    "unzipFile(): Cannot create directory "
					    + newFile.getAbsolutePath());

		    ze = zis.getNextEntry();
		    continue;
		}

		fos = new FileOutputStream(newFile);
		try {
		    while ((length = zis.read(b)) > 0)
			fos.write(b, 0, length);
		} finally {
		    closeSafely(fos);
		}

		ze = zis.getNextEntry();
	    }

	    zis.closeEntry();

	} finally {
	    closeSafely(zis, fis);
	}
    }

    private static boolean isInsideDirectory(File directory, File file)
	    throws IOException {
	String base = (directory != null ? directory : new File(""))
		.getCanonicalPath();
	String path = file.getCanonicalPath();
	String prefix = base.endsWith(File.separator) ? base : base
		+ File.separator;
	return path.equals(base) || path.startsWith(prefix);
    }

    private static void addFolder(ZipOutputStream zos, String path,
	    String srcFolder) throws IOException {

	File folder = new File(path);

	if (!folder.exists())
	    return;

	int length = 0;

	if (folder.isDirectory()) {

	    if (!(path.equalsIgnoreCase(srcFolder))) {

		String name = path.substring(srcFolder.length() + 1)
			+ File.separatorChar;

		ZipEntry entry = new ZipEntry(name);
		zos.putNextEntry(entry);
	    }

	    File[] fileList = folder.listFiles();

	    if (fileList != null) {
		int len = fileList.length;

		for (int i = 0; i < len; i++) {
		    File file = fileList[i];
		    addFolder(zos, file.getAbsolutePath(), srcFolder);
		}
	    }

	} else {
	    String name = path.substring(srcFolder.length() + 1);

	    ZipEntry ze = new ZipEntry(name);
	    zos.putNextEntry(ze);

	    FileInputStream fis = new FileInputStream(path);
	    try {
		byte[] b = new byte[1024];

		while ((length = fis.read(b)) > 0)
		    zos.write(b, 0, length);
	    } finally {
		closeSafely(fis);
	    }

	    zos.closeEntry();
	}
    }

    public static void showToastWithDuration(final Toast toast, long duration) {
	if (duration <= 0)
	    duration = 9000L;

	final Runnable runnableToast = new Runnable() {
	    @Override
	    public void run() {
		toast.show();
	    }
	};

	runOnUiThread(runnableToast);

	// Re-show the toast every second until the requested duration has elapsed
	new CountDownTimer(duration, 1000L) {
	    public void onTick(long millisUntilFinished) {
		runOnUiThread(runnableToast);
	    }

	    public void onFinish() {
		runOnUiThread(runnableToast);
	    }
	}.start();
    }

    public static void showToastWithDuration(Context context, int idRes,
	    long duration) {
	Toast toast = Toast.makeText(context, idRes, Toast.LENGTH_SHORT);
	showToastWithDuration(toast, duration);
    }

    public static void showToastWithDuration(Context context,
	    CharSequence text, long duration) {
	Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
	showToastWithDuration(toast, duration);
    }

    public static String getRandomAlphabeticString(int length) {
	String CHAR_LIST = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	StringBuilder randomStringBuilder = new StringBuilder(length);

	for (int i = 0; i < length; i++) {
	    Random rand = new Random();
	    int randomNum = rand.nextInt(CHAR_LIST.length());
	    randomStringBuilder.append(CHAR_LIST.charAt(randomNum));
	}

	return randomStringBuilder.toString();
    }

    public static void closeSafely(Closeable closeable) {
	if (closeable == null)
	    return;

	try {
	    closeable.close();
	} catch (Exception ex) {
	    ex.printStackTrace();
	}
    }

    public static void closeSafely(Closeable... closeables) {
	if (closeables == null)
	    return;

	if (closeables.length <= 0)
	    return;

	for (int i = 0; i < closeables.length; i++) {
	    try {
		if (closeables[i] == null)
		    continue;

		closeables[i].close();
	    } catch (Exception ex) {
		ex.printStackTrace();
	    }

	    closeables[i] = null;
	}
    }

    public static void closeEntrySafely(ZipOutputStream zos) {
	if (zos == null)
	    return;

	try {
	    zos.closeEntry();
	} catch (IOException ex) {
	    ex.printStackTrace();
	}
    }

    public synchronized static void closeSafely(Handler handler) {
	if (handler == null)
	    return;

	try {
	    handler.close();
	} catch (Exception ex) {
	    ex.printStackTrace();
	}
    }

    public synchronized static void closeSafely(Handler... handlers) {
	if (handlers == null)
	    return;

	if (handlers.length <= 0)
	    return;

	for (int i = 0; i < handlers.length; i++) {
	    try {
		if (handlers[i] == null)
		    continue;

		handlers[i].close();
	    } catch (Exception ex) {
		ex.printStackTrace();
	    }

	    handlers[i] = null;
	}
    }

    public synchronized static void closeCursorSafely(Cursor cursor) {
	if (cursor == null)
	    return;

	try {
	    cursor.close();
	} catch (Exception ex) {
	    ex.printStackTrace();
	}
    }

    public synchronized static void closeCursorSafely(Cursor... cursors) {
	if (cursors == null)
	    return;

	if (cursors.length <= 0)
	    return;

	for (int i = 0; i < cursors.length; i++) {
	    try {
		if (cursors[i] == null)
		    continue;

		cursors[i].close();
	    } catch (Exception ex) {
		ex.printStackTrace();
	    }

	    cursors[i] = null;
	}
    }

    public synchronized static void closeSQLiteDatabaseSafely(
	    SQLiteDatabase sqliteDatabase) {
	if (sqliteDatabase == null)
	    return;

	try {
	    sqliteDatabase.close();
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    public synchronized static void closeSQLiteDatabaseSafely(
	    SQLiteDatabase... sqliteDatabases) {
	if (sqliteDatabases == null)
	    return;

	if (sqliteDatabases.length <= 0)
	    return;

	for (int i = 0; i < sqliteDatabases.length; i++) {
	    closeSQLiteDatabaseSafely(sqliteDatabases[i]);
	    sqliteDatabases[i] = null;
	}
    }

    public synchronized static void closeSocketSafely(Socket socket) {
	if (socket == null)
	    return;

	try {
	    if (socket.isClosed())
		return;

	    socket.close();

	} catch (Exception ex) {
	    ex.printStackTrace();
	}
    }

    public synchronized static void closeSocketSafely(Socket... sockets) {
	if (sockets == null)
	    return;

	if (sockets.length <= 0)
	    return;

	for (int i = 0; i < sockets.length; i++) {
	    closeSocketSafely(sockets[i]);
	    sockets[i] = null;
	}
    }

    public synchronized static void closeServerSocketSafely(
	    ServerSocket... serverSockets) {
	if (serverSockets == null)
	    return;

	for (ServerSocket serverSocket : serverSockets) {
	    closeServerSocketSafely(serverSocket);
	}
    }

    public synchronized static void closeServerSocketSafely(
	    ServerSocket serverSocket) {
	if (serverSocket == null)
	    return;

	try {
	    serverSocket.close();
	} catch (Exception ex) {
	    ex.printStackTrace();
	}
    }

    private static void closeZipOutputStreamEntrySafely(
	    ZipOutputStream zipOutputStream) {
	if (zipOutputStream == null)
	    return;

	try {
	    zipOutputStream.closeEntry();
	} catch (Exception ex) {
	    ex.printStackTrace();
	}
    }

    public static void recycleBitmapSafely(Bitmap... bitmaps) {
	if (bitmaps == null)
	    return;

	for (Bitmap bitmap : bitmaps) {
	    if (bitmap != null)
		recycleBitmapSafely(bitmap);
	}
    }

    public static void recycleBitmapSafely(Bitmap bitmap) {
	if (bitmap == null)
	    return;

	try {
	    if (bitmap.isRecycled())
		return;

	    bitmap.recycle();
	} catch (Exception ex) {
	    ex.printStackTrace();
	}
    }

    public static synchronized void disconnectSafely(
	    HttpURLConnection httpURLConnection) {
	if (httpURLConnection == null)
	    return;

	try {
	    httpURLConnection.disconnect();
	} catch (Exception ex) {
	    ex.printStackTrace();
	}
    }

    public static synchronized void disconnectSafely(
	    HttpURLConnection... httpURLConnections) {
	if (httpURLConnections == null)
	    return;

	if (httpURLConnections.length <= 0)
	    return;

	for (int i = 0; i < httpURLConnections.length; i++) {
	    try {
		if (httpURLConnections[i] == null)
		    continue;

		httpURLConnections[i].disconnect();
	    } catch (Exception ex) {
		ex.printStackTrace();
	    }

	    httpURLConnections[i] = null;
	}
    }

    public static boolean isUiThread() {
	Looper looper = Looper.myLooper();

	if (looper == null)
	    return false;

	Looper mainLooper = Looper.getMainLooper();
	return looper.equals(mainLooper);
    }

    public static void runOnUiThread(Runnable runnable, Context context) {
	if (context instanceof Activity)
	    runOnUiThread(runnable, (Activity) context);
	else
	    runOnUiThread(runnable);
    }

    public static void runOnUiThread(Runnable runnable, View view) {
	if (isUiThread())
	    runnable.run();
	else
	    view.post(runnable);
    }

    public static void runOnUiThread(Runnable runnable, Activity activity) {
	/*
	 * Post through the activity only while it is alive; otherwise fall
	 * back to the main looper.
	 */
	if (isActivityAlive(activity))
	    activity.runOnUiThread(runnable);
	else
	    runOnUiThread(runnable);
    }

    @SuppressLint("NewApi")
    public static boolean isActivityAlive(Activity activity) {
	if (activity == null)
	    return false;

	// Activity.isDestroyed() is only available from API 17
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
	    return !activity.isDestroyed();
	} else
	    return true;
    }

    public static void runOnUiThread(Runnable runnable) {
	if (isUiThread())
	    runnable.run();
	else {
	    android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
	    handler.post(runnable);
	}
    }

    public static void runOnUiThreadDelayed(Runnable runnable, long delay) {
	if (isUiThread())
	    runnable.run();
	else {
	    android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
	    handler.postDelayed(runnable, delay);
	}
    }

    public static <T> T runOnUiThreadAndWait(
	    RunnableWithException<T> runnableWithException, Activity activity)
	    throws Exception {
	if (isUiThread()) {
	    runnableWithException.run();
	    return runnableWithException.getResult();
	}

	StateRunnable<T> stateRunnable = new StateRunnable<T>(
		runnableWithException);
	activity.runOnUiThread(stateRunnable);

	while (!stateRunnable.isFinished())
	    Thread.sleep(100);

	Exception exception = stateRunnable.getException();

	if (exception != null)
	    throw exception;

	return runnableWithException.getResult();
    }

    public static <T> T runOnUiThreadAndWait(
	    RunnableWithException<T> runnableWithException, View view)
	    throws Exception {
	if (isUiThread()) {
	    runnableWithException.run();
	    return runnableWithException.getResult();
	}

	StateRunnable<T> stateRunnable = new StateRunnable<T>(
		runnableWithException);
	view.post(stateRunnable);

	while (!stateRunnable.isFinished())
	    Thread.sleep(100);

	Exception exception = stateRunnable.getException();

	if (exception != null)
	    throw exception;

	return runnableWithException.getResult();
    }

    public static <T> T runOnUiThreadAndWait(
	    RunnableWithException<T> runnableWithException)
	    throws InterruptedException {
	if (isUiThread()) {
	    try {
		runnableWithException.run();
		return runnableWithException.getResult();
	    } catch (Exception ex) {
		throw ExceptionUtils.throwUnchecked(ex);
	    }
	}

	android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
	StateRunnable<T> stateRunnable = new StateRunnable<T>(
		runnableWithException);

	handler.post(stateRunnable);

	while (!stateRunnable.isFinished())
	    Thread.sleep(100);

	Exception exception = stateRunnable.getException();

	if (exception != null)
	    throw ExceptionUtils.throwUnchecked(exception);

	return runnableWithException.getResult();
    }

    public static String generateEventKey(String eventName,
	    String eventTypeName) {
	return eventName + "_$_" + eventTypeName;
    }

    public static String getOneFromMultipleValues(String value) {
	return getOneFromMultipleValues(value, ";");
    }

    public static String getOneFromMultipleValues(String value,
	    String multipleItemDelimiter) {
	try {
	    if (TextUtils.isEmpty(value))
		return "";

	    String delimiter = ";";

	    if (!TextUtils.isEmpty(multipleItemDelimiter))
		delimiter = multipleItemDelimiter;

	    String[] values = value.split(delimiter);

	    if (values.length == 0)
		return "";

	    return values[0];

	} catch (Exception ex) {
	    ex.printStackTrace();
	}

	return "";
    }

    private static Context appContext = null;

    public static Context getApplicationContext() {

	if (appContext != null)
	    return appContext;

	try {
	    if (getApplicationContextMethod != null)
		return (Context) getApplicationContextMethod.invoke(null);

	    if (cXoneApp == null)
		cXoneApp = Class
			.forName("com.pelvera.android.framework.xoneApp");

	    getApplicationContextMethod = cXoneApp
		    .getDeclaredMethod("getContext");

	    appContext = (Context) getApplicationContextMethod.invoke(null);

	    return appContext;

	} catch (Exception ex) {
	    ex.printStackTrace();
	}

	return null;
    }

    public static void doSignatureCheck(Context context, String appPackageName) {
	if (!isSignatureValid(context, appPackageName))
	    throw new SecurityException("Signature verification failed");
    }

    public static boolean isSignatureValid(Context context, String appPackageName) {
	return isSignatureValid(context.getPackageManager(),
		context.getPackageName(), appPackageName);
    }

    public static boolean isSignatureValid(PackageManager packageManager,
	    String packageName, String appPackageName) {
	ArrayList<String> targetAppSignatures = getSignatureArray(
		packageManager, appPackageName);
	ArrayList<String> originalSignatures = getSignatureArray(
		packageManager, packageName);

	for (String signature : targetAppSignatures)
	    if (!originalSignatures.contains(signature))
		throw new SecurityException("Signature is invalid");

	return true;
    }

    public static ArrayList<String> getSignatureArray(
	    PackageManager packageManager, String packageName) {
	try {
	    PackageInfo packageInfo = packageManager.getPackageInfo(
		    packageName, PackageManager.GET_SIGNATURES);
	    Signature[] signatures = packageInfo.signatures;

	    ArrayList<String> signatureToVerifyArray = new ArrayList<String>(
		    signatures.length);

	    for (Signature signature : signatures)
		signatureToVerifyArray.add(new String(signature.toChars()));

	    return signatureToVerifyArray;

	} catch (PackageManager.NameNotFoundException ex) {
	    throw new RuntimeException(ex);
	}
    }

    public static void copyAssetFile(Context context, String assetFileName,
	    File destinationFile) {
	copyAssetFile(context.getApplicationContext().getAssets(), assetFileName,
		destinationFile);
    }

    public static void copyAssetFile(final AssetManager assetManager,
	    String assetFileName, File destinationFile) {
	InputStream in = null;
	FileOutputStream out = null;

	try {
	    in = assetManager.open(assetFileName);

	    out = new FileOutputStream(destinationFile);
	    byte[] buffer = new byte[1024];
	    int read;

	    while ((read = in.read(buffer)) != -1)
		out.write(buffer, 0, read);

	    if (!destinationFile.exists())
		throw new IOException("copyAssetFile(): Cannot copy file "
			+ destinationFile.getAbsolutePath());

	    if (!destinationFile.isFile())
		throw new IOException("copyAssetFile(): "
			+ destinationFile.getAbsolutePath() + " is not a file");

	} catch (IOException ex) {
	    throw new RuntimeException(ex);
	} finally {
	    closeSafely(out, in);
	}
    }

    public static void showFlags(Intent intent) {
	try {
	    Field[] fields = Intent.class.getDeclaredFields();

	    for (Field field : fields) {
		String fieldName = field.getName();

		if (!fieldName.startsWith("FLAG_"))
		    continue;

		int fieldMask = field.getInt(null);
		int intentFlags = intent.getFlags();

		if ((fieldMask & intentFlags) != 0)
		    DebugLog("DemoAppLog", "Flag name: "
			    + fieldName);
	    }

	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    // ---- Utils.9.java ----


    public static String getThrowableStackTrace(ArrayList<Throwable> lst) {

        if (null == lst || lst.size() <= 0)
            return "";

        StringWriter stringWriter = null;
        PrintWriter printWriter = null;
        try {
            stringWriter = new StringWriter();
            printWriter = new PrintWriter(stringWriter);

            for (Throwable what : lst) {
                what.printStackTrace(printWriter);
                printWriter.append('\n');
            }

            return stringWriter.toString();
        } finally {
            closeSafely(printWriter, stringWriter);
        }
    }

    public static String getThrowableStackTrace(Throwable ex) {

        StringWriter stringWriter = null;
        PrintWriter printWriter = null;
        try {
            stringWriter = new StringWriter();
            printWriter = new PrintWriter(stringWriter);
            ex.printStackTrace(printWriter);
            return stringWriter.toString();

        } finally {
            closeSafely(printWriter, stringWriter);
        }
    }

    public static String getThrowableFullStackTrace(Throwable throwable) {
        if (null == throwable)
            return "";

        StringWriter stringWriter = new StringWriter();

        stringWriter.write('\n');

        StackTraceElement[] stackTrace = throwable.getStackTrace();
        if (null != stackTrace && stackTrace.length > 0) {
            stringWriter.write(throwable.getClass() + ": "
                    + throwable.getMessage());
            stringWriter.write('\n');

            for (StackTraceElement stackTraceElement : stackTrace) {
                stringWriter
                        .write("    at "
                                + stackTraceElement.getClassName()
                                + "."
                                + stackTraceElement.getMethodName()
                                + "("
                                + stackTraceElement.getFileName()
                                + ":"
                                + stackTraceElement.getLineNumber()
                                + ")");
                stringWriter.write('\n');
            }
        }

        throwable = throwable.getCause();
        while (null != throwable) {
            stackTrace = throwable.getStackTrace();

            if (null == stackTrace || stackTrace.length <= 0) {
                throwable = throwable.getCause();
                continue;
            }

            stringWriter.write("Caused by:");
            stringWriter.write('\n');
            stringWriter.write(throwable.getClass() + ": "
                    + throwable.getMessage());
            stringWriter.write('\n');

            for (StackTraceElement stackTraceElement : stackTrace) {
                stringWriter
                        .write("    at "
                                + stackTraceElement.getClassName()
                                + "."
                                + stackTraceElement.getMethodName()
                                + "("
                                + stackTraceElement.getFileName()
                                + ":"
                                + stackTraceElement.getLineNumber()
                                + ")");
                stringWriter.write('\n');
            }

            throwable = throwable.getCause();
        }

        return stringWriter.toString();
    }

    public static void printFullStackTrace(Throwable e) {
        if (null == e)
            return;

        String stackTrace = getThrowableFullStackTrace(e);
        if (TextUtils.isEmpty(stackTrace))
            return;

        System.err.print(stackTrace);
    }

    public static String getThrowableMessage(Throwable e) {
        if (null == e)
            return "";

        String exceptionName = e.getClass().getSimpleName();
        String errorMessage = e.getMessage();

        if (!TextUtils.isEmpty(errorMessage))
            exceptionName += "(): " + errorMessage;

        return exceptionName;
    }

    public static JSONObject getProcessRamSize(Context act) throws JSONException {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN)
            return new JSONObject().put("Error", "Android version not supported");

        int pid = android.os.Process.myPid();

        ActivityManager activityManager = (ActivityManager) getService(act, Context.ACTIVITY_SERVICE);
        Debug.MemoryInfo[] array = activityManager.getProcessMemoryInfo(new int[]{pid});

        int pss = array[0].getTotalPss();
        int priv = array[0].getTotalPrivateDirty();
        int shared = array[0].getTotalSharedDirty();

        return new JSONObject().put("PSS",
                pss).put("PRIV", priv).put("SHARED", shared);

    }

    public static JSONObject getProcessRamStack(Context act) throws JSONException {

        JSONObject result = new JSONObject();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            result.put("Error", "Android version not supported");
            return result;
        }

        ActivityManager activityManager = (ActivityManager) getService(act, Context.ACTIVITY_SERVICE);
        long mheapSize = activityManager.getMemoryClass();
        int pid = android.os.Process.myPid();

        Debug.MemoryInfo[] array = activityManager.getProcessMemoryInfo(new int[]{pid});

        int pss = array[0].getTotalPss();
        int priv = array[0].getTotalPrivateDirty();
        int shared = array[0].getTotalSharedDirty();

        Runtime runtime = Runtime.getRuntime();

        long total = runtime.maxMemory();
        long used = runtime.totalMemory() - runtime.freeMemory();
        long free = runtime.freeMemory();

        result.put("TOTAL", total);
        result.put("MAX", mheapSize);
        result.put("USED", used);
        result.put("FREE", free);

        return result;
    }

    public static String formatMemoryResponse(Context act, String text) throws JSONException {
        JSONObject memoryContent = getProcessRamStack(act);

        StringBuilder response = new StringBuilder(text);
        response.append("\r\n");
        response.append(String.format("%s%12s%12s", "MAX", "USED", "FREE"));
        response.append("\r\n");
        response.append(String.format(
                "%s%12s%12s",
                android.text.format.Formatter.formatShortFileSize(act,
                        JsonUtils.SafeGetLong(memoryContent, "MAX") * 1024L * 1024L),
                android.text.format.Formatter.formatShortFileSize(act,
                        JsonUtils.SafeGetLong(memoryContent, "USED")),
                android.text.format.Formatter.formatShortFileSize(act,
                        JsonUtils.SafeGetLong(memoryContent, "FREE"))
        ));

        return response.toString();
    }

    public static String formatMemoryResponseSize(Context act, String text) throws JSONException {
        JSONObject memoryContent = getProcessRamSize(act);

        StringBuilder response = new StringBuilder(text);
        response.append("\r\n");
        response.append(String.format("%s%12s%12s", "PSS", "PRIV", "SHARED"));
        response.append("\r\n");
        response.append(String.format(
                "%s%12s%12s",
                JsonUtils.SafeGetString(memoryContent, "PSS", "0"),
                JsonUtils.SafeGetString(memoryContent, "PRIV", "0"),
                JsonUtils.SafeGetString(memoryContent, "SHARED", "0")
        ));

        return response.toString();
    }

    @Nullable
    public static CharSequence SafeGetText(TextView textView) {
        return SafeGetText(textView, null);
    }

    @Nullable
    public static CharSequence SafeGetText(TextView textView, CharSequence defaultValue) {
        if (null == textView)
            return defaultValue;

        CharSequence charSequence = textView.getText();
        if (TextUtils.isEmpty(charSequence))
            return defaultValue;

        return charSequence;
    }

    public static void setBuildType(String buildType) {
        sBuildType = buildType;
    }

    public static String getBuildType() {
        if (TextUtils.isEmpty(sBuildType))
            return "";

        return sBuildType;
    }

    public static void setCompilationFlavor(String compilationFlavor) {
        sCompilationFlavor = compilationFlavor;
    }

    public static String getCompilationFlavor() {
        if (TextUtils.isEmpty(sCompilationFlavor))
            return "";

        return sCompilationFlavor;
    }

    public static boolean isPlayStoreDeveloperVersion() {
        if (TextUtils.isEmpty(sCompilationFlavor)) return false;
        else return sCompilationFlavor.equals("playStoreDeveloper");
    }

    public static byte[] readFileToByteArray(String filename) throws IOException {
        return readFileToByteArray(new java.io.File(filename), false);
    }

    public static byte[] readFileToByteArray(java.io.File file) throws IOException {
        return readFileToByteArray(file, false);
    }

    public static byte[] readFileToByteArray(java.io.File file, boolean trim) throws IOException {
        byte[] buff;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            buff = Files.readAllBytes(file.toPath());
        } else {
            buff = new byte[(int) file.length()];
            InputStream inputStream = null;
            try {
                inputStream = new FileInputStream(file);
                if (inputStream.read(buff) == -1)
                    throw new IOException("EOF reached while trying to read the whole file");
            } finally {
                closeSafely(inputStream);
            }
        }

        if (!trim)
            return buff;

        int startTrim = 0;
        for (int i = 0; i < buff.length; i++) {
            if (buff[i] != 0) {
                startTrim = i;
                break;
            }
        }

        int endTrim = 0;
        for (int i = buff.length - 1; i > 0; i--) {
            if (buff[i] != 0) {
                endTrim = i;
                break;
            }
        }

        return Utils.copyBufferRange(buff, startTrim, endTrim + 1);
    }

    public static StringBuilder readFile(String filename) throws IOException {
        return readFile(new java.io.File(filename));
    }

    public static JSONArray readJsonArrayFile(java.io.File file) throws IOException, JSONException {
        return readJsonArrayFile(file, "UTF-8");
    }

    public static JSONArray readJsonArrayFile(java.io.File file, String charsetName) throws IOException, JSONException {
        StringBuilder stringBuffer = readFile(file, charsetName);
        return new JSONArray(stringBuffer.toString());
    }

    public static JSONObject readJsonFile(InputStream inputStream) throws IOException, JSONException {
        return readJsonFile(inputStream, "UTF-8");
    }

    public static JSONObject readJsonFile(InputStream inputStream, String charsetName) throws IOException, JSONException {
        StringBuilder stringBuffer = readFile(inputStream, charsetName);
        return new JSONObject(stringBuffer.toString());
    }

    public static JSONObject readJsonFile(java.io.File file) throws IOException, JSONException {
        return readJsonFile(file, "UTF-8");
    }

    public static JSONObject readJsonFile(java.io.File file, String charsetName) throws IOException, JSONException {
        StringBuilder stringBuffer = readFile(file, charsetName);
        return new JSONObject(stringBuffer.toString());
    }

    public static StringBuilder readFile(java.io.File file) throws IOException {
        return readFile(file, "UTF-8");
    }

    public static StringBuilder readFile(String filename, String charset) throws IOException {
        return readFile(new java.io.File(filename), charset);
    }

    public static StringBuilder readFile(java.io.File file, String charset) throws IOException {

        StringBuilder buffer = new StringBuilder();

        FileInputStream fileInputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;

        try {
            fileInputStream = new FileInputStream(file);
            inputStreamReader = new InputStreamReader(fileInputStream, charset);
            bufferedReader = new BufferedReader(inputStreamReader);

            String line = bufferedReader.readLine();
            while (line != null) {
                buffer.append(line);
                buffer.append('\n');
                line = bufferedReader.readLine();
            }
        } finally {
            closeSafely(bufferedReader, inputStreamReader, fileInputStream);
        }

        return buffer;
    }

    public static StringBuilder readFile(InputStream inputStream, String charset) throws IOException {

        StringBuilder buffer = new StringBuilder();

        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;

        try {
            inputStreamReader = new InputStreamReader(inputStream, charset);
            bufferedReader = new BufferedReader(inputStreamReader);

            String line = bufferedReader.readLine();
            while (line != null) {
                buffer.append(line);
                buffer.append('\n');
                line = bufferedReader.readLine();
            }
        } finally {
            closeSafely(bufferedReader, inputStreamReader, inputStream);
        }

        return buffer;
    }

    public static String readInputStreamToString(InputStream request) throws IOException {
        return readInputStreamToString(request, "UTF-8");
    }

    public static String readInputStreamToString(InputStream inputStream, String charsetName) throws IOException {
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            copyLarge(inputStream, output);

            return new String(output.toByteArray(), charsetName);
        } finally {
            closeSafely(inputStream);
        }
    }

    public static byte[] readInputStreamToByteArray(InputStream request) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        copyLarge(request, output);

        return output.toByteArray();
    }

    public static void writeFileSafe(byte[] content, String filename) {
        try {
            writeFile(content, new java.io.File(filename));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void writeFile(byte[] content, String filename) throws IOException {
        writeFile(content, new java.io.File(filename));
    }

    public static void writeFile(byte[] content, java.io.File f) throws IOException {
        FileOutputStream fout = null;
        try {
            fout = new FileOutputStream(f, false);
            fout.write(content);
        } finally {
            closeSafely(fout);
        }
    }

    public static void printCertificate(Certificate cert) {
        printCertificate((X509Certificate) cert);
    }

    public static void printCertificate(X509Certificate cert) {

        DebugLog("AndroidFramework", "Version: " + cert.getVersion());
        DebugLog("AndroidFramework",
                "Serial number: " + cert.getSerialNumber().toString(16));
        DebugLog("AndroidFramework", "Subject DN: " + cert.getSubjectDN());
        DebugLog("AndroidFramework", "Issuer DN: " + cert.getIssuerDN());
        DebugLog("AndroidFramework", "Not before: " + cert.getNotBefore());
        DebugLog("AndroidFramework", "Not after: " + cert.getNotAfter());
        DebugLog("AndroidFramework", "Signature algorithm: " + cert.getSigAlgName());

        byte[] signature = cert.getSignature();
        if (null != signature)
            DebugLog("AndroidFramework", "Signature: "
                    + new BigInteger(signature).toString(16));

        PublicKey publicKeyParameters = cert.getPublicKey();
        if (null != publicKeyParameters) {
            byte[] asBytes = publicKeyParameters.getEncoded();
            if (null != asBytes) {
                StringBuilder buffer = new StringBuilder();
                for (int i = 0; i < asBytes.length; i++) {
                    buffer.append(asBytes[i]);
                    if (i != asBytes.length - 1)
                        buffer.append(',');
                }
                DebugLog("AndroidFramework", "Public key: " + buffer);
            }
        }
    }

    public static void releaseWakeLockSafely(PowerManager.WakeLock wakeLock) {

        if (null == wakeLock)
            return;

        try {
            wakeLock.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static SmsMessage[] getMessagesFromIntent(Intent intent) {

        Object[] smsExtra = IntentUtils.SafeGetSerializable(intent, "pdus", null);

        if (null == smsExtra)
            return new SmsMessage[0];

        if (smsExtra.length == 0)
            return new SmsMessage[0];

        byte[][] bff = new byte[smsExtra.length][];

        for (int index = 0; index < smsExtra.length; index++)
            bff[index] = (byte[]) smsExtra[index];

        byte[][] pduObjs = bff;

        SmsMessage[] pdu = new SmsMessage[pduObjs.length];
        for (int i = 0; i < pduObjs.length; i++) {
            pdu[i] = SmsMessage.createFromPdu(pduObjs[i]);
        }

        return pdu;
    }

    public static boolean isXOneLiveEmbedded(Context context) throws PackageManager.NameNotFoundException {
        if (null != context) {
            context = context.getApplicationContext();

            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);

            if (null != appInfo) {
                if (null == appInfo.metaData)
                    return false;

                if (BundleUtils.SafeGetBoolean(appInfo.metaData, "isXOneFramework", false))
                    return true;
            }
        }

        // Si no se ha detectado por metadatos, intentar con la clase xoneApp
        try {
            Class.forName("com.pelvera.android.framework.xoneApp");
        } catch (ClassNotFoundException e) {
            return false;
        }

        return true;
    }

    public static PackageInfo getPackageInfo(PackageManager packageManager,
                                             String packageName) {
        try {
            return packageManager.getPackageInfo(packageName,
                    PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private static ConnectivityManager getConnectivityManager(Context context) {
        Object connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!(connectivityManager instanceof ConnectivityManager))
            throw new NullPointerException("Cannot obtain ConnectivityManager instance");

        return (ConnectivityManager) connectivityManager;
    }

    public static ConnectionQuality getConnectionQuality(Context c) {

        NetworkInfo activeNetworkInfo = getConnectivityManager(c.getApplicationContext()).getActiveNetworkInfo();

        if (null == activeNetworkInfo)
            return ConnectionQuality.SLOW;

        if (!activeNetworkInfo.isConnected())
            return ConnectionQuality.SLOW;

        int networkType = activeNetworkInfo.getType();
        int networkSubType = activeNetworkInfo.getSubtype();

        if (networkType == ConnectivityManager.TYPE_WIFI) {
            return ConnectionQuality.VERY_FAST;
        }
        if (networkType == ConnectivityManager.TYPE_ETHERNET) {
            return ConnectionQuality.VERY_FAST;
        }
        if (networkType == ConnectivityManager.TYPE_WIMAX) {
            return ConnectionQuality.VERY_FAST;
        }
        if (networkType == ConnectivityManager.TYPE_BLUETOOTH) {
            return ConnectionQuality.SLOW;
        }
        if (networkType == ConnectivityManager.TYPE_VPN) {
            return ConnectionQuality.FAST;
        }
        if (networkType == ConnectivityManager.TYPE_MOBILE) {
            switch (networkSubType) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    return ConnectionQuality.SLOW;

                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                    return ConnectionQuality.FAST;

                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return ConnectionQuality.VERY_SLOW;

                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_LTE:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    return ConnectionQuality.VERY_FAST;

                default:
                    return ConnectionQuality.SLOW;
            }
        }

        return ConnectionQuality.SLOW;
    }

    // Substitutes each character found in the plain alphabet by the one at the same position
    // in the mapped alphabet; characters outside the alphabet become '\0'.
    public static String o(CharSequence text) {

        final CharSequence map = "aAbBcCdDeEfFgGhHiIjJkKlLmMnNoOpPqQrRsStTuUvVwWxXyYzZ0123456789 _@$&";

        final CharSequence mapTo = "Qq\u00f1\u00d1Aa:;ZzWwSs()XxEeDdCc!\u00a1RrFfVvTt-_GgBbYy.*HhNnUu{}J2MI1KO7LP@&?^+";

        int len = text.length();
        char[] the_mapping = new char[len];

        for (int i = 0; i < len; i++) {
            char ch = text.charAt(i);
            int n_map = map.toString().indexOf(ch);

            if (n_map != -1)
                the_mapping[i] = mapTo.charAt(n_map);
        }

        return new String(the_mapping);
    }

    // Inverse substitution of o(CharSequence).
    /**
     * Values given in the hidden "O:" form (IDS client id and secret) are not read here: the
     * program keeps no key to them. Give them in plain form.
     */
    public static String mapAlphabetReverse(String text) {
        throw new UnsupportedOperationException("Hidden settings values are not read; give the plain value");
    }

    public static String u(CharSequence text) {

        final CharSequence mapTo = "aAbBcCdDeEfFgGhHiIjJkKlLmMnNoOpPqQrRsStTuUvVwWxXyYzZ0123456789 _@$&";

        final CharSequence map = "Qq\u00f1\u00d1Aa:;ZzWwSs()XxEeDdCc!\u00a1RrFfVvTt-_GgBbYy.*HhNnUu{}J2MI1KO7LP@&?^+";

        int len = text.length();
        char[] the_mapping = new char[len];

        for (int i = 0; i < len; i++) {
            char ch = text.charAt(i);
            int n_map = map.toString().indexOf(ch);

            if (n_map != -1)
                the_mapping[i] = mapTo.charAt(n_map);
        }

        return new String(the_mapping);
    }

    public static Uri getFileUri(Context context, java.io.File file) throws IOException {
        context = context.getApplicationContext();
        String filePath = file.getCanonicalPath();

        File internalDir = context.getFilesDir().getParentFile();
        String appFolder = internalDir.getCanonicalPath();
        if (filePath.startsWith(appFolder)) {
            Uri fileUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);

            return fileUri;
        }

        int targetSdkVersion = Utils.getTargetSdkVersion(context);
        if (targetSdkVersion < Build.VERSION_CODES.N)
            return Uri.fromFile(file);
        else {
            // Estos archivos se encuentran grabados en la memoria interna del teléfono,
            // si no están dentro de la carpeta de la aplicación
            File externalStorage = Environment.getExternalStorageDirectory();
            if (null == externalStorage)
                return Uri.fromFile(file);

            String SDCARD_FOLDER_PATH = externalStorage.getCanonicalPath();
            if (!filePath.startsWith(SDCARD_FOLDER_PATH))
                return Uri.fromFile(file);
        }

        return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);

    }

    // ---- Utils.10.java ----
    public enum ScriptLanguage {
        JAVASCRIPT,
        VBSCRIPT,
    }

    /**
     * Returns the API level this applications targets.
     */
    public static int getTargetSdkVersion(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context argument cannot be null");
        }

        Context applicationContext = context.getApplicationContext();

        if (applicationContext == null) {
            throw new NullPointerException("Cannot obtain application context");
        }

        ApplicationInfo applicationInfo = applicationContext.getApplicationInfo();

        if (applicationInfo == null) {
            throw new NullPointerException("Cannot obtain application info");
        }

        return applicationInfo.targetSdkVersion;
    }

    public static void launchInstallationIntent(Context context, File file) throws IOException {
        Uri uri = getFileUri(context, file);

        if (getTargetSdkVersion(context) >= Build.VERSION_CODES.N && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Intent result = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            result.setData(uri);
            result.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            result.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(result);
        } else {
            try {
                Intent promptInstall = new Intent(Intent.ACTION_VIEW);
                promptInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                promptInstall.setDataAndType(uri, "application/vnd.android.package-archive");
                context.startActivity(promptInstall);
            } catch (ActivityNotFoundException e) {
                DebugLog("XoneAndroidFramework", "An ActivityNotFoundException happened while trying to install APK. Retrying without using the FileProvider uri.");
                Intent promptInstall = new Intent(Intent.ACTION_VIEW);
                promptInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // For API levels < Build.VERSION_CODES.N the APK is copied to external storage first
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    // Checking external storage permission
                    if (!PermissionManager.isPermissionGrantedFullCheck(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        throw new SecurityException("External storage permission is needed to install APKs on API levels < 24");
                    }

                    // Getting temp file
                    File tempApkFile = new File(Environment.getExternalStorageDirectory(), "temp.apk");

                    // And finally copying APK to temp file
                    copyFile(file, tempApkFile);

                    uri = Uri.fromFile(tempApkFile);
                } else {
                    uri = Uri.fromFile(file);
                }

                promptInstall.setDataAndType(uri, "application/vnd.android.package-archive");
                context.startActivity(promptInstall);
            }
        }
    }

    public static StringBuilder runCommand(CharSequence command) throws IOException, InterruptedException {
        Process process = Runtime.getRuntime().exec(command.toString());
        StringBuilder output = getCommandOutputText(process);
        int exitCode = process.waitFor();

        // A non-zero exit code is thrown as RuntimeException with the command, the code and any
        // stderr text. Stdout is read before waiting for the exit code.
        if (exitCode != 0) {
            StringBuilder message = new StringBuilder();

            message.append("Command execution failed.\nCommand line: ")
                    .append(command)
                    .append("\nExit code: ")
                    .append(exitCode);

            StringBuilder errorText = getCommandErrorText(process);

            if (!TextUtils.isEmpty(errorText)) {
                message.append("\nError message: ").append(errorText);
            }

            throw new RuntimeException(message.toString());
        }

        return output;
    }

    private static StringBuilder getCommandOutputText(Process process) throws IOException {
        InputStream inputStream = process.getInputStream();

        try {
            return getCommandText(inputStream);
        } finally {
            closeSafely(inputStream);
        }
    }

    private static StringBuilder getCommandErrorText(Process process) throws IOException {
        InputStream errorStream = process.getErrorStream();

        try {
            return getCommandText(errorStream);
        } finally {
            closeSafely(errorStream);
        }
    }

    // Reads all lines of the stream, concatenated without line separators
    private static StringBuilder getCommandText(InputStream stream) throws IOException {
        if (stream == null) {
            return new StringBuilder();
        }

        InputStreamReader streamReader = null;
        BufferedReader reader = null;

        try {
            streamReader = new InputStreamReader(stream);
            reader = new BufferedReader(streamReader);

            StringBuilder result = new StringBuilder();
            String line;

            while ((line = reader.readLine()) != null) {
                result.append(line);
            }

            return result;
        } finally {
            closeSafely(reader, streamReader, stream);
        }
    }

    public static String bytesToHexString(byte[] fileBytes) {
        final char[] hexArray = "0123456789ABCDEF".toCharArray();
        StringBuilder hexString = new StringBuilder();

        for (byte fileByte : fileBytes) {
            int v = fileByte & 0xFF;
            hexString.append(hexArray[v >>> 4]).append(hexArray[v & 0x0F]);
        }

        return hexString.toString();
    }

    public static boolean isWatchDevice(Context context) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            return context.getApplicationContext().getPackageManager().hasSystemFeature("android.hardware.type.watch");
        }

        return false;
    }

    public static boolean isRoundScreen(Context context) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            return context.getApplicationContext().getResources().getBoolean(R.bool.is_round_screen);
        }

        return false;
    }

    public static Typeface getDefaultTypeface(Context context) {
        return ResourcesCompat.getFont(context.getApplicationContext(), R.font.quicksand_book);
    }

    public static String bytesToJavaHexArrayInitializer(byte[] bytes) {
        final char[] hexArray = "0123456789ABCDEF".toCharArray();
        StringBuilder hexString = new StringBuilder();

        for (byte aByte : bytes) {
            int v = aByte & 0xFF;
            hexString
                    .append("(byte) 0x")
                    .append(hexArray[v >>> 4])
                    .append(hexArray[v & 0x0F])
                    .append(", ");
        }

        String result = hexString.toString();

        return result.endsWith(", ") ? result.substring(0, result.lastIndexOf(", ")) : result;
    }

    public static byte[] reverseAsciiStringToBytes(String arg) throws CharacterCodingException {
        return reverseStringToBytes(arg, "ASCII");
    }

    public static byte[] reverseUtf7StringToBytes(String arg) throws CharacterCodingException {
        return reverseStringToBytes(arg, "UTF-7");
    }

    public static byte[] reverseUtf8StringToBytes(String arg) throws CharacterCodingException {
        return reverseStringToBytes(arg, "UTF-8");
    }

    public static byte[] reverseStringToBytes(String arg, String charSet) throws CharacterCodingException {
        CharsetEncoder encoder = Charset.forName(charSet).newEncoder();

        encoder.onUnmappableCharacter(CodingErrorAction.REPORT);
        encoder.onMalformedInput(CodingErrorAction.REPORT);

        ByteBuffer bb = encoder.encode(CharBuffer.wrap(arg));
        byte[] result = new byte[bb.remaining()];

        bb.get(result);

        return result;
    }

    @Deprecated
    public static boolean isPluginEmbedded(Context context, String pluginId) {
        boolean bResult = true;

        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(pluginId, 0);

            if (info != null) {
                bResult = false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            bResult = true;
        }

        return bResult;
    }

    @Deprecated
    public static Bitmap resizeBitmap(Bitmap source, int maxWidth, int maxHeight) {
        int originalWidth = source.getWidth();
        int originalHeight = source.getHeight();

        Matrix matrix = new Matrix();

        matrix.postScale(1.0f * maxWidth / originalWidth, 1.0f * maxHeight / originalHeight);

        Bitmap result = Bitmap.createBitmap(source, 0, 0, originalWidth, originalHeight, matrix, false);

        if (originalWidth != maxWidth || originalHeight != maxHeight) {
            recycleBitmapSafely(source);
        }

        return result;
    }

    public static boolean isLaunchedFromHome(Intent launchIntent) {
        return launchIntent != null && launchIntent.hasCategory(Intent.CATEGORY_LAUNCHER);
    }

    public static boolean runLiveService(Context context, Class<?> serviceClass, Intent launchIntent, String source) {
        boolean manualLaunch = isLaunchedFromHome(launchIntent);
        Context appContext = context.getApplicationContext();

        if (isLiveServiceRunning(appContext, serviceClass) && !manualLaunch) {
            return false;
        }

        Intent intent = new Intent(appContext, serviceClass);

        intent.putExtra("source", source);
        intent.putExtra("manual_launch", manualLaunch);

        try {
            return appContext.startService(intent) != null;
        } catch (IllegalStateException e) {
            if (getTargetSdkVersion(appContext) >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Utils.DebugLog("XoneAndroidFramework", "runLiveService(): Catched an IllegalStateException while starting live cyle, targetSdkVersion >= 26 and Android >= 8.X, retrying as a foreground service");

                intent.putExtra("isForegroundService", true);

                return appContext.startForegroundService(intent) != null;
            } else {
                throw e;
            }
        }
    }

    public static boolean runLiveService(Context context, String pluginId, String clsName, boolean manual_launch, String source) {
        Context appContext = context.getApplicationContext();

        if (isLiveServiceRunning(appContext, clsName)) {
            return false;
        }

        Intent intent = new Intent();

        intent.setClassName(pluginId, clsName);
        intent.putExtra("source", source);
        intent.putExtra("manual_launch", manual_launch);

        try {
            return appContext.startService(intent) != null;
        } catch (IllegalStateException e) {
            if (getTargetSdkVersion(appContext) >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Utils.DebugLog("XoneAndroidFramework", "runLiveService(): Catched an IllegalStateException while starting live cyle, targetSdkVersion >= 26 and Android >= 8.X, retrying as a foreground service");

                intent.putExtra("isForegroundService", true);

                return appContext.startForegroundService(intent) != null;
            } else {
                throw e;
            }
        }
    }

    public static boolean runLiveService(Context context, Class<?> serviceClass, boolean manual_launch, String source) {
        Context appContext = context.getApplicationContext();

        if (isLiveServiceRunning(appContext, serviceClass)) {
            return false;
        }

        Intent intent = new Intent(appContext, serviceClass);

        intent.putExtra("source", source);
        intent.putExtra("manual_launch", manual_launch);

        try {
            return appContext.startService(intent) != null;
        } catch (IllegalStateException e) {
            if (getTargetSdkVersion(appContext) >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Utils.DebugLog("XoneAndroidFramework", "runLiveService(): Catched an IllegalStateException while starting live cyle, targetSdkVersion >= 26 and Android >= 8.X, retrying as a foreground service");

                intent.putExtra("isForegroundService", true);

                return appContext.startForegroundService(intent) != null;
            } else {
                throw e;
            }
        }
    }

    private static boolean isLiveServiceRunning(Context context, Class<?> serviceClass) {
        return isLiveServiceRunning(context, serviceClass.getName());
    }

    private static boolean isLiveServiceRunning(Context context, String serviceClassName) {
        Context appContext = context.getApplicationContext();
        ActivityManager manager = getActivityManager(appContext);
        List<ActivityManager.RunningServiceInfo> runningServices = manager.getRunningServices(Integer.MAX_VALUE);

        //noinspection ConstantConditions
        for (int i = 0; i < runningServices.size(); i++) {
            if (appContext.getPackageName().equals(runningServices.get(i).service.getPackageName()) && serviceClassName.equals(runningServices.get(i).service.getClassName())) {
                return true;
            }
        }

        return false;
    }

    public static ActivityManager getActivityManager(Context context) {
        ActivityManager result = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);

        if (result == null) {
            throw new NullPointerException("Cannot obtain ActivityManager service");
        }

        return result;
    }

    public static String explainQueryPlan(SQLiteOpenHelper openHelper, CharSequence query) {
        if (TextUtils.isEmpty(query)) {
            return "";
        }

        //noinspection ConstantConditions
        SQLiteDatabase db = openHelper.getReadableDatabase();

        try {
            return explainQueryPlan(db, query);
        } finally {
            closeSQLiteDatabaseSafely(db);
        }
    }

    public static String explainQueryPlan(SQLiteDatabase db, String tableName, String[] projection, String selection, String[] selectionArgs) {
        StringBuilder queryBuilder = new StringBuilder();

        queryBuilder.append("SELECT ");

        for (int i = 0; i < projection.length; i++) {
            queryBuilder.append(projection[i]);

            if (i < projection.length - 1) {
                queryBuilder.append(',');
            }
        }

        queryBuilder.append(" FROM ").append(tableName);

        for (String selectionArg : selectionArgs) {
            selection = selection.replaceFirst("\\?", selectionArg);
        }

        queryBuilder.append(" WHERE ").append(selection);

        return explainQueryPlan(db, queryBuilder);
    }

    public static String explainQueryPlan(SQLiteDatabase db, CharSequence query) {
        if (TextUtils.isEmpty(query)) {
            return "";
        }

        Cursor cursor = null;

        try {
            //noinspection ConstantConditions
            cursor = db.rawQuery("EXPLAIN QUERY PLAN " + query, null);

            if (!cursor.moveToFirst()) {
                return "";
            }

            StringBuilder result = new StringBuilder();
            int detailColumnIndex = cursor.getColumnIndex("detail");

            do {
                String detail = cursor.getString(detailColumnIndex);

                if (detail == null) {
                    detail = "";
                }

                result.append(detail).append('\n');
            } while (cursor.moveToNext());

            return result.toString();
        } finally {
            Utils.closeCursorSafely(cursor);
        }
    }

    public static MappedByteBuffer toMappedByteBuffer(File file) {
        if (file == null) {
            throw new IllegalArgumentException("File parameter cannot be null");
        }

        if (!file.exists()) {
            throw new IllegalArgumentException("File " + file.getAbsolutePath() + " does not exist");
        }

        if (!file.isFile()) {
            throw new IllegalArgumentException("Path " + file.getAbsolutePath() + " is not a file");
        }

        RandomAccessFile raf = null;
        FileChannel channel = null;

        try {
            raf = new RandomAccessFile(file, "r");
            channel = raf.getChannel();

            //noinspection ConstantConditions
            return channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
        } catch (Exception e) {
            throw ExceptionUtils.throwUnchecked(e);
        } finally {
            closeSafely(channel, raf);
        }
    }

    public static void setLastAppExecutedField (Context ctx, String strValue, String strField) throws IOException {
        File iniFile = new File(ctx.getApplicationContext().getFilesDir(), "lastexecuted.ini");

        if (!iniFile.exists()) {
            if (!iniFile.createNewFile()) {
                throw new IOException("Cannot create file " + iniFile.getAbsolutePath());
            } // fi
        } // fi

        IniFileHandler iniFileHandler = new IniFileHandler(iniFile);
        iniFileHandler.setValue(strField, strValue);
        iniFileHandler.save(iniFile);
    }

    public static String getLastAppExecutedField (Context ctx, String strField, String def) throws IOException {
        File iniFile = new File(ctx.getApplicationContext().getFilesDir(), "lastexecuted.ini");

        if (!iniFile.exists()) {
            return def;
        } // fi

        IniFileHandler iniFileHandler = new IniFileHandler(iniFile);
        String value = iniFileHandler.getValue(strField);

        return !TextUtils.isEmpty(value) ? value : def;
    }

    /**
     * Returns a temporary folder: the cache directory when both the target SDK
     * and the device are at API level 29 or later, otherwise the xone/tmpfolder
     * directory in external storage, which is created if needed.
     *
     * @param context The application context
     * @return A valid File object
     * @throws IOException If the external storage folder cannot be created
     */
    public static File getTempFolder(Context context) throws IOException {
        Context applicationContext = context.getApplicationContext();

        if (getTargetSdkVersion(applicationContext) >= Build.VERSION_CODES.Q && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return applicationContext.getCacheDir();
        } else {
            File tmpFolder = new File(Environment.getExternalStorageDirectory(), "xone/tmpfolder");

            if (tmpFolder.exists()) {
                return tmpFolder;
            } else if (!tmpFolder.mkdirs()) {
                if (!tmpFolder.canWrite()) {
                    throw new IOException("Cannot create directory " + tmpFolder.getAbsolutePath() + ", write permission for this folder is not granted");
                } else {
                    throw new IOException("Cannot create directory " + tmpFolder.getAbsolutePath());
                }
            }

            return tmpFolder;
        }
    }

    /**
     * Copies values between fromIndex and toIndex.
     */
    public static byte[] copyBufferRange(byte[] original, int fromIndex, int toIndex) {
        int newLength = toIndex - fromIndex;

        if (newLength < 0) {
            throw new IllegalArgumentException(fromIndex + " > " + toIndex);
        }

        byte[] copy = new byte[newLength];

        System.arraycopy(original, fromIndex, copy, 0, Math.min(original.length - fromIndex, newLength));

        return copy;
    }

    public static ArrayList<String> getAllInstalledLicenseNumbers(Context context) throws IOException {
        Context appContext = context.getApplicationContext();
        PackageManager packageManager = appContext.getPackageManager();

        ApplicationInfo applicationInfo;

        try {
            applicationInfo = packageManager.getApplicationInfo(appContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw ExceptionUtils.throwUnchecked(e);
        }

        @SuppressWarnings("ConstantConditions")
        File[] lstFiles = new File(applicationInfo.dataDir).listFiles(new FileFilter() {
            @Override
            public boolean accept(File f) {
                if ((f != null) && (f.exists()) && (f.isDirectory())) {
                    String fName = f.getName();

                    if (TextUtils.isEmpty(fName)) {
                        return false;
                    }

                    if (!fName.startsWith("app_")) {
                        return false;
                    }

                    File fLicense = new File(f, "/license.ini");

                    return fLicense.exists() && fLicense.isFile();
                }

                return false;
            }
        });

        if ((lstFiles == null) || (lstFiles.length <= 0)) {
            return new ArrayList<>();
        }

        ArrayList<String> reusltList = new ArrayList<>();

        for (File f : lstFiles) {
            if (f != null) {
                File fLicense = new File(f, "license.ini");
                IniFileHandler iniHandler = new IniFileHandler(fLicense);
                String license = iniHandler.getValue("License");

                if (!TextUtils.isEmpty(license)) {
                    reusltList.add(license);
                }
            }
        }

        return reusltList;
    }

    public static String getReplicaInventaryDeviceInfo(Context context, boolean isJson) {
        DisplayMetrics displayMetrics = context.getApplicationContext().getResources().getDisplayMetrics();
        StringBuilder text = new StringBuilder();

        if (isJson) {
            text.append('"');
        }

        text.append(Build.MANUFACTURER).append(" ");

        if (!TextUtils.isEmpty(Build.MODEL)) {
            text.append(Build.MODEL);
        } else if (!TextUtils.isEmpty(Build.DEVICE)) {
            text.append(Build.DEVICE);
        }

        text.append(" ")
                .append(Build.PRODUCT)
                .append(" Display:")
                .append(displayMetrics.widthPixels)
                .append("X")
                .append(displayMetrics.heightPixels);

        if (isJson) {
            text.append('"');
        }

        return text.toString();
    }

    public static void DebugLogStackTrace() {
        new StackTraceException().printStackTrace();
    }

    private static class StackTraceException extends Throwable {
        public StackTraceException() {
        }
    }

    public static boolean hasFlag(int flags, int flag) {
        return ((flags & flag) == flag);
    }

    public static boolean checkMask(int mask, int characteristics) {
        return (mask & characteristics) > 0;
    }

    public static int getZoom(int zoom, int screenSize) {
        return (zoom <= 0)?zoom:(int) (zoom * (screenSize / 100.0f));
    }

    public static boolean isTaskKillerInstalled (Context ctx) {
        return false;
    }

}
