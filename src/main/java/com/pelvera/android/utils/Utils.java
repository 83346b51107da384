package com.pelvera.android.utils;

/**
 * Holds only static final constants, so nothing here has state or behaviour; every value is fixed
 * when the class loads.
 */
public class Utils {

/*
    ------------------------------------------------------------------------------------------------
    Variables de clase públicas y accesibles desde otras clases.
    ------------------------------------------------------------------------------------------------
*/

    public static final int DATE_DIALOG_ID = 2000;
    /**
     * Dialog ids run from 2000 upward. Each must differ from the others here so that one id opens
     * one dialog.
     */
    public static final int EDITINLINE_DIALOG_ID = 2002;
    public static final int BACK_ACTION_DIALOG_ID = 2003;
    public static final int MESSAGEBOX_DIALOG_ID = 2004;
    public static final int NOAPPINSTALLED = 2011;
    public static final int LONGPRESS_DIALOG_ID = 2009;
    public static final int GENERIC_EXECUTE_NODE = 2022;

    public static final int FINISH_ACTIVITY = 1000;
    public static final int LOAD_TABITEMS_FINISH = 1001;
    public static final int FINISH_ACTIVITY_ERROR = 1002;
    public static final int CONTINUE_LOAD_TABITEMS_FINISH = 1003;
    public static final int CONTINUE_AFTER_CONFIGURATION_CHANGE = 1004;
    public static final int ENSURE_VISIBLE_PROP = 1009;
    public static final int ANIMATION_START = 1010;
    public static final int ANIMATION_END = 1011;
    public static final int CONTINUE_AFTER_CONFIGURATION_CHANGE_STEP2 = 1017;

    /**
     * Starts with a capital "L". INI_ATTR_LICENSE is lowercase "license", and String.equals treats
     * the two as different.
     */
    public static final String LICENSE_FIELD_NAME = "License";

    /**
     * These path kinds are plain codes, not bit flags. FONTS_PATH (3) shares bit 0x001 with
     * FILES_PATH, so a test with & would match both; compare with == instead.
     */
    public static final int FILES_PATH = 0x001;
    public static final int FONTS_PATH = 0x003;
    public static final int BD_PATH = 0x004;
    public static final int CERTIFICATES_PATH = 0x005;

    // Path relativos
    public static final String FONTS_PATH_NAME = "fonts";
    /**
     * Relative to a base directory, so the name carries no leading or trailing "/".
     */
    public static final String BD_PATH_NAME = "bd";
    public static final String CERTIFICATES_PATH_NAME = "certificates";

    /**
     * Four wildcard patterns joined by ";". Splitting on ";" gives "*.jpg", "*.png", "*.bmp" and
     * "*.gif".
     */
    public static final String IMAGEN_EXTENSIONS = "*.jpg;*.png;*.bmp;*.gif";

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

    /**
     * These prefixes write "##" literally rather than using MACRO_TAG, so changing MACRO_TAG
     * leaves them as they are.
     */
    public static final String GROUPPAGER_TAG_PREFIX = "##GROUPPAGER##";
    public static final String GROUP_TAG_PREFIX = "##GROUP##";
    public static final String EDIT_PROPITEM_TAG_PREFIX = "##ITEM##";
    public static final String EDIT_FRAME_TAG_PREFIX = "##FRAME##";
    /**
     * Attribute value text, compared as written; "rounded-slider" on the next line is a distinct
     * value, not a variant of this one.
     */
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

    /**
     * Sits well apart from the 500-range activity request codes, so a result carrying 4000 cannot
     * be mistaken for one of them.
     */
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
    /**
     * Sits in the 2000 range beside the dialog ids, not among the 1000-range message codes above.
     */
    public static final int CONTINUE_ON_CREATE = 2025;

    public static final String APP_NAME = "appname";
    /**
     * Same text as APP_NAME ("appname") but a separate constant, so changing one does not change
     * the other.
     */
    public static final String LAST_EXECUTED_APP_FIELD_NAME = "appname";
    public static final String LAST_EXECUTED_USER_FIELD_NAME = "user";
    public static final String LAST_EXECUTED_APP_FILE_NAME = "lastexecuted.ini";
    public static final String CACHE_DIRECTORY = "cache";
    /**
     * Written out in full rather than built from CACHE_DIRECTORY. Renaming CACHE_DIRECTORY still
     * leaves this path under "cache".
     */
    public static final String CACHE_MEDIA_DIRECTORY = "cache/media";

    public static final String HOSTNAME = "HostName";
    public static final String HOSTNAME2 = "HostName2";
    /**
     * Ends with "/", so a file name can be appended straight after it.
     */
    public static final String DEFAUT_FILES_PATH = "files/";
    public static final int APP_XONEUI_ID = 155555;
    /**
     * Lowercase, unlike LICENSE_FIELD_NAME ("License"), so the two are different keys under
     * case-sensitive comparison.
     */
    public static final String INI_ATTR_LICENSE = "license";
    public static final String EMPTY_STRING = "";
    public static final String MESSAGE_NODENAME = "nodename";
    public static final String MESSAGE_PARAMS = "params";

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

    /**
     * A single space, not an empty string. It has length 1 and does not equal EMPTY_STRING.
     */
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
    public static final int PRINTER_ZEBRA = 1;
    public static final int PRINTER_DATECS = 2;
    public static final int PRINTER_BROTHER = 3;
    public static final int PRINTER_SCRIPT_GENERIC = 999;
    public static final int PRINTER_SCRIPT_SPECIFIED = 99;
    /**
     * Uppercase A-Z only, 26 characters.
     */
    private static final String ALPHABETIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    /**
     * Digits come first, then ALPHABETIC, for 36 characters in all. Index 0-9 holds '0'-'9', index
     * 10 is 'A' and index 35 is 'Z'. It has only uppercase letters, and it must stay after
     * ALPHABETIC under the same forward-reference rule.
     */
    private static final String ALPHANUMERIC = "0123456789" + ALPHABETIC;
    // GZIP magic bytes 0x1f 0x8b read as a little-endian short
    private static final int GZIP_MAGIC_HEADER = 0x8b1f;
    private static final String DPC_DATA_PROVIDER_AUTHORITY = "com.pelvera.dpc.dataprovider";
    private static final String PLAY_STORE_DEVELOPER_FLAVOR = "playStoreDeveloper";
    public static final String MENU_MODE_PREF_NAME = "menu_mode";
    public static final int MENU_MODE_LIST = 1;
    public static final int MENU_MODE_GRID = 2;
    /**
     * Each MENU_MASK value is a single bit, so flags combine with | and are tested with &. For
     * example, ADD | DELETE | EXIT = 1+4+8 = 13. A new flag needs a power of two not already
     * taken.
     */
    public static final int MENU_MASK_ADD = 1;
    public static final int MENU_MASK_EDIT = 2;
    public static final int MENU_MASK_DELETE = 4;
    public static final int MENU_MASK_EXIT = 8;
    public static final int MENU_MASK_FILTRAR = 16;
    public static final int MENU_MASK_SAVE = 64;
    public static final int MENU_MASK_SORT = 128;
    public static final int MENU_MASK_REFRESH = 256;
    public static final int MENU_MASK_VIEW = 512;
    /**
     * Equals ADD | EDIT | DELETE | EXIT | FILTRAR | SAVE: 1+2+4+8+16+64 = 95. SORT, REFRESH and
     * VIEW are left out, so a new menu flag is not part of this set unless the sum is updated.
     */
    public static final int MENU_MASK_HASCOLLMENU = 95;
    /**
     * 16777215 is 0xFFFFFF, the low 24 bits all set. It covers every MENU_MASK flag above, the
     * highest being 512 (bit 9), and leaves room for flags up to 0x800000.
     */
    public static final int MENU_MASK_FULLMASK = 16777215;
    /**
     * Visibility bits, combined with |. Edit and list visible together is 3, and all four visible
     * is 15.
     */
    public static final int MASK_EDIT_VISIBLE = 1;
    public static final int MASK_LIST_VISIBLE = 2;
    public static final int MASK_CONTENT_VISIBLE = 4;
    public static final int MASK_DROPDOWN_VISIBLE = 8;
    /**
     * Ordered from not running (0) through not logged in yet (1) to running (2).
     */
    public static final int FRAMEWORK_STATUS_NOT_RUNNING = 0;
    public static final int FRAMEWORK_STATUS_NOT_LOGGED_IN_YET = 1;
    public static final int FRAMEWORK_STATUS_RUNNING = 2;
    public static final String NOTIFICATION_CHANNEL_FRAMEWORK_HIGH_PRIORITY = "XOneAndroidFrameworkHighPriority";
    public static final String NOTIFICATION_CHANNEL_FRAMEWORK_LOW_PRIORITY = "XOneAndroidFrameworkLowPriority";
    public static final String JAVASCRIPT_LANGUAGE = "javascript";
    public static final int DEFAULT_ANIMATION_DURATION = 600;
    /**
     * Pixels, not dp, so the height does not scale with screen density.
     */
    public static final int DEFAULT_BUTTON_HEIGHT = 60; // Altura por defecto en px para un botón
    /************************************************************************************/
    public static final String MAPPINGS_EXTV2 = ".xne";
    public static final String MAPPINGS_EXTV1 = ".xml";
    /**
     * Must stay below MAPPINGS_EXTV1 and MAPPINGS_EXTV2, because Java rejects a static initializer
     * that reads a later-declared static field by simple name. This gives "mappings.xml", and the
     * next line gives "mappings.xne".
     */
    public static final String MAPPINGS_FILEV1 = "mappings" + MAPPINGS_EXTV1;
    public static final String MAPPINGS_FILEV2 = "mappings" + MAPPINGS_EXTV2;
    public static final String MIME_TYPE_APK = "application/vnd.android.package-archive";
    public static final String NOTIFY_COLL = "notify_coll";
    public static final String NOTIFY_ICON = "notify_icon";
    public static final String NOTIFY_MODE = "notify_mode";
    public static final String NOTIFY_TITLE = "notify_title";
    public static final String NOTIFY_MASK = "notify_mask";
    public static final String METHOD_EXECUTENODE = "executenode";
    public static final String METHOD_FIREEVENT = "fireevent";
    public static final String METHOD_START_NAVIGATOR = "startnavigator";
    /**
     * Suffix text for pixel sizes; "%" and "dp" follow for percent and device-independent pixels,
     * so a size string ends with one of these three.
     */
    public static final String MEASURE_XONE_PIXELS = "p";
    public static final String MEASURE_XONE_PERCENT = "%";
    public static final String MEASURE_XONE_DEVICE_INDEPENDENT_PIXELS = "dp";
    public static final String PROP_ATTR_AUTO_FONTSIZE = "auto-fontsize";
    public static final String PROP_ATTR_BGCOLOR = "bgcolor";
    public static final String PROP_ATTR_BGCOLOR_PRESSED = "bgcolor-pressed";
    public static final String PROP_ATTR_BGCOLOR_DISABLED = "bgcolor-disabled";
    public static final String PROP_ATTR_BORDER_COLOR = "border-color";
    public static final String PROP_ATTR_BORDER_WIDTH = "border-width";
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
    /**
     * Same strings as the ALIGN_* values above, but they are separate constants; changing one set
     * does not change the other.
     */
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
    /**
     * Numbers kept as text, so compare with equals against the strings "1" and "-1", not with
     * ints.
     */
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
    /**
     * Expands to "##MAINFRAME##". MAIN_MENU_PARENT_ITEM and MACRO_DEFAULT below are built the same
     * way, so all three follow any change to MACRO_TAG. All three must stay below MACRO_TAG.
     */
    public static final String MAINFRAME_TAG = MACRO_TAG + "MAINFRAME" + MACRO_TAG;
    /* name of parent item for main menu populating */
    public static final String MAIN_MENU_PARENT_ITEM = MACRO_TAG + "MAINENTRYPOINT" + MACRO_TAG;
    public static final String MACRO_DEFAULT = MACRO_TAG + "DEFAULT" + MACRO_TAG;
    /**
     * Shares the 2000 range with the dialog ids at the top of the class, and is distinct from each
     * of them.
     */
    public static final int ASSET_PROGRESS_DIALOG = 2024;
    /************************************************************************************/
    public static final String COLOR_BLUE = "#FF0000FF";
    /**
     * Six digits with no alpha part. COLOR_BLACK_NOTRANSPARENT writes black with an explicit FF
     * alpha, but the two strings are not equal, so a text comparison treats them as different
     * values.
     */
    public static final String COLOR_BLACK = "#000000";
    public static final String COLOR_BLACK_NOTRANSPARENT = "#FF000000";
    public static final String COLOR_TRANSPARENT = "#00000000";
    public static final String ENSUREVISIBLE_SELECTED_ITEM = "ensure-visible-selected-item";
}
