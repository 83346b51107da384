package com.pelvera.android.utils;

/**
 * Holds only static final constants and has no behaviour. Java copies String and int constants
 * like these into every class that uses them, so a changed value takes effect only in classes that
 * are rebuilt.
 */
public class Utils {

    /**
     * These are String text, not a boolean or an int, so they are compared as strings: "true" and
     * "0" match only these exact characters.
     */
    public static final String TRUE_VALUE                           = "true";
    public static final String ZERO_VALUE                           = "0";

    public static final String XONE_MAINENTRY                       = "mainEntry";

    /////////////////////////////////////////////////////////////////////////////////
    // Propiedades de controles de edición
    public static final int PROP_DEFAULT_LABELWIDTH                 = 10;
    /**
     * Both defaults are 10 but are separate names, so either can change without touching the
     * other.
     */
    public static final int PROP_DEFAULT_CONTENTLINES               = 10;
    public static final int PROP_DEFAULT_FIELDSIZE                  = 14;

    public static final String PROP_NAME                            = "prop";
    /**
     * The type codes are all distinct, but several share a first letter: "T", "THTML", "TL" and
     * "TT" all start with "T". Only an exact comparison tells them apart, and a prefix test would
     * confuse them.
     */
    public static final String PROP_TYPE_TEXT                       = "T";
    public static final String PROP_TYPE_NUMERIC                    = "N";
    public static final String PROP_TYPE_DATE                       = "D";
    /**
     * "D", "DT" and "DR" also share a prefix, so "DT" must never be taken for a date just because
     * it starts with "D".
     */
    public static final String PROP_TYPE_DATETIME                   = "DT";
    public static final String PROP_TYPE_BUTTON                     = "B";
    public static final String PROP_TYPE_WEB                        = "WEB";
    public static final String PROP_TYPE_CHECKBOX                   = "NC";
    public static final String PROP_TYPE_IMAGEN                     = "IMG";
    public static final String PROP_TYPE_THTML                      = "THTML";
    public static final String PROP_TYPE_LABEL                      = "TL";
    /**
     * A clock field uses "TT", not "T"; the two differ only by one extra letter.
     */
    public static final String PROP_TYPE_CLOCK                      = "TT"; // TIME
    public static final String PROP_TYPE_PASSWORD                   = "X";
    public static final String PROP_TYPE_DRAW                       = "DR";
    public static final String PROP_TYPE_PHOTO                      = "PH";
    public static final String PROP_TYPE_VIDEO                      = "VD";
    public static final String PROP_TYPE_ATTACHMENT                 = "AT";
    public static final String PROP_TYPE_CONTENT                    = "Z";

    /**
     * Every attribute key below is lowercase and most are hyphenated. A case-sensitive lookup must
     * use the text exactly as written, for example "img-sel" and not "imgSel".
     */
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
    /**
     * Two spellings of the same attribute name exist side by side: "img-sel" and "imgsel".
     * Removing either constant drops the only name for that spelling.
     */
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
    /**
     * The key text is "src" even though the constant is called CONTENTSRC. Lookups match the text,
     * not the constant name.
     */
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
    /**
     * These two are values for the orientation attribute rather than attribute keys, as their
     * names say.
     */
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
    /**
     * The text of these three is "rpadding", "lpadding" and "tpadding", although the constants are
     * named MARGIN_INSIDE. Renaming a constant leaves the key unchanged. Changing the text changes
     * which attribute is read.
     */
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
    /**
     * The key is "contents", plural, and is separate from "src" above.
     */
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
    /**
     * "tx" and "rx" are short keys. "txsession" and "rxsession" below are separate keys, not
     * suffixed forms built from these at run time.
     */
    public static final String REPLICATOR_SHARED_TX                 = "tx";
    public static final String REPLICATOR_SHARED_RX                 = "rx";

    public static final String REPLICATOR_SHARED_TX_SESSION         = "txsession";
    public static final String REPLICATOR_SHARED_RX_SESSION         = "rxsession";
    /**
     * The shared name above begins with this same package text plus ".shared". Changing one does
     * not change the other.
     */
    public static final String REPLICA_EXTERNAL_PACKAGE             = "com.pelvera.replicator";
    public static final String REPLICATOR_EXTRA_SOURCE_PACKAGE_NAME = "sourcePackageName";
    public static final String REPLICATOR_ACTION_CLEAN_RESTART      = "clean-restart";
    public static final String REPLICATOR_SOURCE_SECURE_PROVISIONING = "replicator-source-secure-provisioning";

    /**
     * "repexchange" is a bare name with no extension or path.
     */
    public static final String REPLICA_EXCHANGE_FILE                = "repexchange";
    public static final String REPLICATOR_STOP                      = "com.pelvera.android.framework.replica.stop";



    ////////////////////////////////////////////////////////////////
    //                       CODE RESULTS                         //
    ////////////////////////////////////////////////////////////////
    public static final int XONE_GRIDVIEW_MOVE_PREV                 = 302;
    /**
     * The two grid moves use the consecutive values 302 and 303.
     */
    public static final int XONE_GRIDVIEW_MOVE_NEXT                 = 303;

    /**
     * Every int code in this block is different from every other, 30 values in all. A new code
     * must avoid all of them so that a single int still identifies a single code.
     */
    public static final int REFRESH_LISTVIEW                        = 100;
    public static final int SORT_LISTVIEW                           = 101;
    /**
     * The codes are not listed in numeric order: 2019 comes before 2018 here. Meaning comes from
     * the value, not from the position in the list.
     */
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
    /**
     * 700, 704 and 705 sit apart from the 1000 and 2000 ranges that the other codes use.
     */
    public static final int QUITAPP                                 = 704;
    public static final int SLIDEVIEW_DIALOG_ID                     = 2014;
    public static final int TIME_DIALOG_ID                          = 2001;
    /**
     * 2023 and the codes 2026 and 2027 leave gaps in the 2000 range. Those gaps are free only if
     * nothing else in the 2000 range uses them.
     */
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

    /**
     * These three keys differ only in hyphens and prefixes, so each must be spelled exactly:
     * "selecteditem" has no hyphen, while "selected-item-start-index" has two.
     */
    public static final String SELECTED_ITEM                        = "selecteditem";
    public static final String SELECTED_ITEM_START_INDEX            = "selected-item-start-index";
    public static final String SHOW_SELECTED_ITEM                   = "show-selected-item";

    public static final String SAVED_INSTANCE_ACTION                = "savedaction";

    public static final String SAVED_INSTANCE_COLLNAME              = "collname";
    /**
     * "group" and "index" here are the same text as the attribute keys PROP_ATTR_GROUP and
     * PROP_ATTR_INDEX. A single map or bundle holding both kinds of entry would let one overwrite
     * the other.
     */
    public static final String SAVED_INSTANCE_GROUP                 = "group";
    public static final String SAVED_INSTANCE_INDEX                 = "index";
    public static final String SAVED_INSTANCE_PROPSELECTED          = "propselected";
    public static final String SAVED_INSTANCE_PHOTOPATH             = "photopath";



    /**
     * The device strings are lowercase with no separators, for example "watchround".
     */
    public static final String WATCH_ROUND_DEVICE       = "watchround";
    public static final String WATCH_SQUARE_DEVICE      = "watchsquare";
    public static final String TABLET_DEVICE            = "tablet";

    public static final String RESOURCES_PATH_NAME      = "icons";
    /**
     * The key text "baracoda-connect" is independent of the constant name USE_BARACODA.
     */
    public static final String USE_BARACODA             = "baracoda-connect";
    /**
     * RESOURCES_PATH and SECOND are both 2 but are unrelated names. Neither should be used where
     * the other is meant, and changing one leaves the other at 2.
     */
    public static final int    RESOURCES_PATH           = 2;
    public static final int    SECOND                   = 2;

    /**
     * This is a semicolon-separated list of wildcard patterns. Splitting it on SEMICOLON_STRING
     * gives "*.3gp" and "*.mp4"; a pattern added here needs its own leading "*." and a ";"
     * separator.
     */
    public static final String VIDEO_EXTENSIONS         = "*.3gp;*.mp4";

    /**
     * ";" has no special meaning in a regular expression, so it can be passed to String.split as
     * is.
     */
    public static final String SEMICOLON_STRING         = ";";
    /**
     * "ServerADDR" has mixed case, unlike the lowercase keys above, so a case-sensitive match
     * needs it exactly as written.
     */
    public static final String SERVER_FIELD_NAME        = "ServerADDR";

    public static final String TAG_TWITTER              = "XoneTwitter";
    public static final String TAG_JAVASCRIPT           = "XoneJavaScript";
    public static final String TAG_SCRIPT               = "XoneScript";
    public static final String TAG_FRAMEWORK            = "XoneAndroidFramework";
    public static final String TAG_REPLICATOR           = "XOneReplicator";
    /**
     * The three tags ending in ".log" have a form different from the other tags, which carry no
     * suffix.
     */
    public static final String TAG_DEBUG_LOG            = "XoneDebug.log";
    public static final String TAG_PERFORMANCE_TESTS    = "PerformanceTests";
    public static final String TAG_DATABASE_LOG         = "XoneDatabase.log";
    public static final String TAG_UI_LOG               = "XoneUI.log";
    public static final String TAG_LIVEWEBSOCKET        = "XoneLiveWSocket";
    /**
     * This tag contains a space, unlike the others.
     */
    public static final String TAG_XONE_ACTIVITY        = "Xone Activity";

    public static final String VBSCRIPT_LANGUAGE        = "vbscript";

    /**
     * This is an intent extra key; its text "isForegroundService" is camel case, unlike the
     * hyphenated keys above.
     */
    public static final String SERVICE_INTENT_EXTRA_FOREGROUND = "isForegroundService";

}
