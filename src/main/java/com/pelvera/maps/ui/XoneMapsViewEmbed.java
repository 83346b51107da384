/*
 * Embeds a Google map in a form as a DrawerLayout: a FrameLayout hosts the map fragment and a side
 * ListView lists points of interest. The view is built from a data object's property attributes
 * through either createView, or from preloaded parallel lists through createViewWithPreloadedData,
 * and in each case adds a map fragment to the frame. When onMapReady delivers the map, location
 * permission is checked, this view registers itself as every map listener, and markers are loaded
 * from the content collection or the preloaded lists. Script-callable methods draw routes, lines,
 * encoded polylines, areas, markers and a two-marker distance meter, kept in keyed maps so Refresh
 * can redraw them after the map is cleared. Map, marker, camera and location callbacks become
 * script events queued on AsyncTask.SERIAL_EXECUTOR.
 */
package com.pelvera.maps.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.ButtCap;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Dot;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.SquareCap;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.maps.android.PolyUtil;
import com.google.maps.android.SphericalUtil;
import com.pelvera.absclass.FrameBitmapData;
import com.pelvera.android.events.EventHolderList;
import com.pelvera.android.javascript.RhinoUtils;
import com.pelvera.android.javascript.TypeConverter;
import com.pelvera.android.script.events.EventCallbackAsyncTask;
import com.pelvera.android.script.events.EventOnDistanceMeter;
import com.pelvera.android.script.events.EventOnLineClicked;
import com.pelvera.android.script.events.EventOnLocationChanged;
import com.pelvera.android.script.events.EventOnLocationReady;
import com.pelvera.android.script.events.EventOnMapClicked;
import com.pelvera.android.script.events.EventOnMapLongClicked;
import com.pelvera.android.script.events.EventOnMapMoveEnded;
import com.pelvera.android.script.events.EventOnMapMoveStarted;
import com.pelvera.android.script.events.EventOnMapReady;
import com.pelvera.android.script.events.EventOnMarkerDragEnd;
import com.pelvera.android.script.runtimeobjects.GpsTools;
import com.pelvera.android.threading.RunnableWithException;
import com.pelvera.android.utils.PermissionManager;
import com.pelvera.android.utils.PermissionsRequestTask;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.formula.FormulaUtils;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IErrorHandler;
import com.pelvera.interfaces.IMapScriptObject;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCSSBaseObject;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.maps.R;
import com.pelvera.maps.asynctasks.DrawRouteAsyncTask;
import com.pelvera.maps.asynctasks.ExecuteSelectedItemNodeAsyncTask;
import com.pelvera.maps.asynctasks.GoogleMapLoadMarkersAsyncTask;
import com.pelvera.maps.data.MarkerData;
import com.pelvera.maps.data.MarkerOptionsWrapper;
import com.pelvera.maps.runnables.AddMarkerRunnable;
import com.pelvera.maps.script.MarkerScriptWrapper;
import com.pelvera.maps.tools.FragmentTools;
import com.pelvera.maps.tools.GoogleMapTools;
import com.pelvera.properties.PropData;
import com.pelvera.ui.controls.ControlsUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptableObject;

import xone.runtime.core.CXoneNameValuePair;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * The class itself implements every map listener interface, so doOnMapReady registers this one
 * object for marker clicks, drags, info windows, map clicks, long clicks, camera idle, camera move
 * start and location changes. Script-drawn shapes live in five maps (routes, lines, external
 * polylines, external markers, external areas); Refresh redraws them from those maps after
 * googleMap.clear() has wiped the map.
 */
@ScriptAllowed
public class XoneMapsViewEmbed extends DrawerLayout implements IXoneView, IMapScriptObject,
        GoogleMap.OnMyLocationChangeListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnMapClickListener,
        GoogleMap.OnMapLongClickListener, OnMapReadyCallback, GoogleMap.OnInfoWindowClickListener,
        GoogleMap.OnMarkerDragListener, GoogleMap.OnCameraIdleListener, GoogleMap.OnCameraMoveStartedListener {

    /**
     * These three package names are compared in routeTo to choose the target app and in
     * doApplicationInstalledCheck to choose the error text when that package is not installed.
     */
    private static final String PACKAGE_NAME_GOOGLE_MAPS = "com.google.android.apps.maps";
    private static final String PACKAGE_NAME_OSMAND = "net.osmand";
    private static final String PACKAGE_NAME_OSMAND_PLUS = "net.osmand.plus";

    /**
     * Zoom used whenever no level is given: by doOnMapReady, showMyLocation, onMyLocationChange,
     * zoomTo and zoomToMyLocation.
     */
    private static final float ZOOM_DEFAULT = 14.0f;
    /** Google's web services (directions, geocoding), unless the prop's googleapis-url names another address. */
    private static final String GOOGLE_APIS_URL = "https://maps.googleapis.com/maps/api/";
    /**
     * Pixel lengths for the Gap and Dash items; the three lists below combine them with a Dot, and
     * getPattern returns them by the names "dotted", "dashed" and "mixed".
     */
    private static final int PATTERN_GAP_LENGTH_PX = 20;
    private static final int PATTERN_DASH_LENGTH_PX = 25;
    private static final Dot DOT = new Dot();
    private static final Dash DASH = new Dash(PATTERN_DASH_LENGTH_PX);
    private static final Gap GAP = new Gap(PATTERN_GAP_LENGTH_PX);
    /**
     * Arrays.asList gives fixed-size lists, and one instance of each pattern is shared by every
     * line, area and distance line that uses that style.
     */
    private static final List<PatternItem> PATTERN_DOTTED = Arrays.asList(DOT, GAP);
    private static final List<PatternItem> PATTERN_DASHED = Arrays.asList(DASH, GAP);
    private static final List<PatternItem> PATTERN_MIXED = Arrays.asList(DOT, GAP, DOT, DASH, GAP);

    /**
     * Parent content that supplies the host activity and receives addViewToContentList; it is set
     * only by the two createView paths, which is why showMap, the only code here that reads it, is
     * reached only through them.
     */
    private IEditBaseContent vParent;
    private IXoneObject dataObject;
    /**
     * Collection named by the prop's "contents" attribute; loadMarkers hands it to
     * GoogleMapLoadMarkersAsyncTask when data is not preloaded.
     */
    private IXoneCollection dataCollection;
    private FrameLayout innerFrameLayout = null;
    private ListView navList = null;
    /**
     * Refresh reads this to pick between a full createView and a plain reload; it turns true only
     * after the map fragment was added, so any early return in creation makes the next Refresh try
     * again.
     */
    private boolean bIsCreated;
    /**
     * Set false by showMap and true by showMapWithPreloadedData; loadMarkers and onMarkerClick
     * branch on it.
     */
    private boolean bIsDataPreloaded;
    private PoisListAdapter poisListAdapter = null;
    /**
     * Pixel size of the control; moveToBounds uses both when positive, and the preloaded path
     * stores MATCH_PARENT (-1) here until its posted runnable reads the measured size.
     */
    private int nWidth;
    private int nHeight;
    private XoneDataLayout dataLayout = null;
    private String sPropName = null;
    private int nParentWidth;
    private int nParentHeight;
    private int nScreenWidth;
    private int nScreenHeight;
    /**
     * Defaults until doCreateView or doCreateViewFramework2 overwrite them from the prop's
     * attributes; the preloaded path sets its own three values explicitly.
     */
    private boolean bZoomToMyLocation = false;
    private boolean bZoomToPois = true;
    private boolean bShowPois = false;
    private boolean bShowGoogleButtons = true;
    private boolean bClearLinesOnRefresh = true;
    private boolean bClearMarkersOnRefresh = true;
    /**
     * Distance in meters within which a tap counts as hitting an external polyline, passed to
     * PolyUtil.isLocationOnPath in isPolylineClick.
     */
    private float nCheckPolylineClickTolerance = 20;
    private boolean bIgnoreGeocodingErrors = false;
    /**
     * Base address passed to the geocoder when a preloaded point has no coordinates; setApiUrl
     * keeps it non-empty.
     */
    private String sApiUrl = GOOGLE_APIS_URL;

    /**
     * Last fix from onMyLocationChange or the one read in doOnMapReady; null until a fix arrives,
     * and zoomToMyLocation returns null while it is.
     */
    private Location lastLocation;
    /**
     * Route and line polylines keyed by the script's id; each id owns a list because
     * addPointToRoute and addPointToLine append one polyline per call under the same id.
     */
    private final HashMap<String,ArrayList<Polyline>> mapRoutePolylines = new HashMap<>();
    private final HashMap<String,ArrayList<Polyline>> mapLinePolylines = new HashMap<>();
    /**
     * Polylines from drawEncode keyed by their id; isPolylineClick tests taps only against these,
     * and the redraw and remove methods take keys out and put them back.
     */
    private final ConcurrentHashMap<String,Polyline> mapExternalPolylines = new ConcurrentHashMap<>();

    /**
     * Script markers kept for redraw and click callbacks, keyed by the marker id at insertion;
     * addMarker stores only markers created with persist true.
     */
    private final ConcurrentHashMap<String, MarkerScriptWrapper> mapExternalMarkers = new ConcurrentHashMap<>();
    /**
     * The single polyline joining the two distance-meter markers; each drag removes it and
     * replaces it with a new one.
     */
    private Polyline distanceLine = null;
    private final ConcurrentHashMap<String, Polygon> mapExternalAreas = new ConcurrentHashMap<>();
    
    public XoneMapsViewEmbed(Context context) {
        super(context);
    }

    public XoneMapsViewEmbed(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XoneMapsViewEmbed(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Builds the two drawer children: the map frame added first, then the list, which becomes the
     * sliding drawer once refreshSize or the preloaded path gives it DrawerLayout params with
     * START gravity. innerFrameLayout and navList are null until this runs, so
     * createView(PropData) needs an instance from getNewFrameV2Instance, which calls it.
     */
    private void init() {
        bIsCreated = false;
        innerFrameLayout = new FrameLayout(getContext());
        navList = new ListView(getContext());
        navList.setBackgroundColor(Color.WHITE);
        // The adapter is shared: GoogleMapLoadMarkersAsyncTask receives it,
        // addMarkerInternal(MarkerData) adds to it, and onMarkerClick looks markers up in it by
        // id.
        poisListAdapter = new PoisListAdapter(this);
        navList.setAdapter(poisListAdapter);
        addView(innerFrameLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(navList);
    }

    /**
     * Cached answer for isUserLocationEnabled off the UI thread; it keeps its last value when the
     * UI-thread runnable returns no result.
     */
    private boolean bIsUserLocationEnabled;

    /**
     * Reads the prop's "contents" attribute, which names the collection of map points; null when
     * there is no data object or no prop name.
     */
    public String getContentName() throws Exception {
        IXoneObject obj = getDataObject();
        if(obj == null)
            return null;
        if(TextUtils.isEmpty(sPropName))
            return null;
        return obj.FieldPropertyValue(sPropName, "contents");
    }

    /**
     * Resolves the collection named by getContentName through the data object's Contents;
     * executeSelectedItem reads its "selecteditem" node from here.
     */
    private IXoneCollection getContentCollection() throws Exception {
        IXoneObject obj = getDataObject();
        if(obj == null)
            return null;

        String sCollectionName = getContentName();
        if(TextUtils.isEmpty(sCollectionName))
            return null;

        return obj.Contents(sCollectionName);
    }

    @Override
    public void createView(Context context,
                           IXoneAndroidApp app,
                           IEditBaseContent parent,
                           IXoneObject dataObject,
	                       XoneDataLayout dataLayout,
	                       Boolean bFloating,
	                       Boolean bIsSeparator,
	                       Boolean bIsHidden,
	                       Boolean bIsDisabled,
	                       IXoneCSSBaseObject cssItem,
    	                   int nParentWidth, 
    	                   int nParentHeight,
    	                   int nScreenWidth,
    	                   int nScreenHeight,
    	                   int nCellIndex,
    	                   List<FrameBitmapData> lstFrameBitmaps,
    	                   int nZoomX,
    	                   int nZoomY)
   	    						throws Exception {
        
        // Rebuilds the frame and list and resets bIsCreated before any field below is read.
        init();

    	this.dataLayout = dataLayout;
    	// The prop name keys every FieldPropertyValue lookup and every getEventCallback lookup in
    	// this class, and becomes the view tag below.
    	sPropName = this.dataLayout.getPropData().getPropName();

    	vParent = parent;
    	this.dataObject = dataObject;

        this.nParentWidth = nParentWidth; 
        this.nParentHeight = nParentHeight; 
        this.nScreenWidth = nScreenWidth;
        this.nScreenHeight = nScreenHeight;
        
		// Emptied so the fragment added by showMap is the frame's only child.
		innerFrameLayout.removeAllViews();
        setTag(sPropName);
		doCreateView();
    }

    /**
     * Order: size, then the content collection (missing name or collection throws), then every
     * attribute, then bounds, and only then the activity and Play services checks. A return at
     * either check leaves bIsCreated false and no fragment added, so the next Refresh calls
     * createView again.
     */
    private void doCreateView() throws Exception {
        IXoneObject dataObject = getDataObject();
        if(dataObject == null)
            return;

        // Sets nWidth and nHeight and the drawer list's params before the map is added.
        refreshSize();

    	String sCollectionName = getContentName();
        if(TextUtils.isEmpty(sCollectionName))
            throw new IllegalArgumentException("Property " + sPropName + " in collection " + dataObject.getOwnerCollection().getName() + " has not declared contents attribute");
    	
    	dataCollection = dataObject.Contents(sCollectionName);
    	if(dataCollection == null)
            throw new IllegalArgumentException("Collection " + sCollectionName + " not found");

        // Defaults when an attribute is absent: zoom-to-my-location false, zoom-to-pois true,
        // show-pois true, show-google-buttons true, clear-lines-on-refresh true,
        // clear-markers-on-refresh false, line-click-tolerance 20, ignore-geocoding-errors false.
        String sZoomToMyLocation = dataObject.FieldPropertyValue(sPropName, "zoom-to-my-location");
        bZoomToMyLocation = NumberUtils.SafeToBool(sZoomToMyLocation, false);

        String sZoomToPois = dataObject.FieldPropertyValue(sPropName, "zoom-to-pois");
        bZoomToPois = NumberUtils.SafeToBool(sZoomToPois, true);

        String sShowPois = dataObject.FieldPropertyValue(sPropName, "show-pois");
        bShowPois = NumberUtils.SafeToBool(sShowPois, true);

        String sShowGoogleButtons = dataObject.FieldPropertyValue(sPropName, "show-google-buttons");
        bShowGoogleButtons = StringUtils.ParseBoolValue(sShowGoogleButtons, true);

        String sClearLinesOnRefresh = dataObject.FieldPropertyValue(sPropName, "clear-lines-on-refresh");
        bClearLinesOnRefresh = StringUtils.ParseBoolValue(sClearLinesOnRefresh, true);

        String sClearMarkersOnRefresh = dataObject.FieldPropertyValue(sPropName, "clear-markers-on-refresh");
        bClearMarkersOnRefresh = StringUtils.ParseBoolValue(sClearMarkersOnRefresh, false);

        String sLineClickTolerance = dataObject.FieldPropertyValue(sPropName, "line-click-tolerance");
        nCheckPolylineClickTolerance = NumberUtils.SafeToFloat(sLineClickTolerance, 20);

        String sIgnoreGeocodingErrors = dataObject.FieldPropertyValue(sPropName, "ignore-geocoding-errors");
        bIgnoreGeocodingErrors = StringUtils.ParseBoolValue(sIgnoreGeocodingErrors, false);

        // An empty or missing googleapis-url leaves Google's default address in sApiUrl.
        setApiUrl(dataObject.FieldPropertyValue(sPropName, "googleapis-url"));

        //restrict map to bounds
        String sRestrictMapToBounds = dataObject.FieldPropertyValue(sPropName, "restrict-map-to-bounds");
        // The attribute is a comma list of latitude,longitude pairs. "40.0,-3.8,40.6,-3.5" splits
        // into 4 items, gives points (40.0,-3.8) and (40.6,-3.5), and the builder makes the box
        // with those corners. An odd count such as "40.0,-3.8,40.6" is ignored; a non-numeric item
        // makes Double.parseDouble throw NumberFormatException.
        if(!TextUtils.isEmpty(sRestrictMapToBounds)) {
            String[] splitCoordinates = sRestrictMapToBounds.split(",");
            if(splitCoordinates.length > 0 && (splitCoordinates.length % 2 == 0)) {
                LatLngBounds.Builder latLngBuilder = new LatLngBounds.Builder();
                for(int i = 0; i < splitCoordinates.length; i += 2) {
                    double dLatitude = Double.parseDouble(splitCoordinates[i]);
                    double dLongitude = Double.parseDouble(splitCoordinates[i + 1]);
                    LatLng latLng = new LatLng(dLatitude, dLongitude);
                    latLngBuilder.include(latLng);
                }

                // Stored here and applied in doOnMapReady, because the map does not exist yet at
                // this point.
                this.latLngBoundsRestrictMap = latLngBuilder.build();
            }
        }

        // The map fragment goes through a support FragmentManager, so a host that is not a
        // FragmentActivity gets no map and bIsCreated stays false.
        if(!(vParent.getXoneActivity() instanceof FragmentActivity)) {
            return;
        }

        // Gives the frame the id under which showMap adds the fragment.
        innerFrameLayout.setId(getAndroidApp().getId());

        // May show Play services' resolution dialog; any outcome other than SUCCESS stops creation
        // here.
        if(isGoogleMapsApiUnavailable()) {
            return;
        }

        vParent.addViewToContentList(this);
        showMap();
        bIsCreated = true;
    }

    /**
     * Creation path for createView(PropData): visibility comes from the "disablevisible" formula,
     * the tag is prefixed "##ITEM##", and an empty contents attribute returns silently instead of
     * throwing. It reads neither googleapis-url nor restrict-map-to-bounds, so sApiUrl and the
     * bounds keep whatever they held before.
     */
    private void doCreateViewFramework2() throws Exception	{
        IXoneObject obj = getDataObject();
        if(obj == null)
            return;

        // A formula that evaluates true hides the whole control; otherwise it is shown.
        if (FormulaUtils.evalFormula(obj, obj.FieldPropertyValue(sPropName, "disablevisible")))
        	setVisibility(View.GONE);
        else
        	setVisibility(View.VISIBLE);
        
		innerFrameLayout.removeAllViews();
		innerFrameLayout.setId(getAndroidApp().getId());
        
        setTag("##ITEM##" + sPropName);
        String sContentName = getContentName();
        
        if(TextUtils.isEmpty(sContentName))
        	return;
        
        dataCollection = obj.Contents(sContentName);
        if(dataCollection == null)
            throw new NullPointerException("XoneMapsViewEmbed(): Collection " + sContentName + " not found.");
        
        String sZoomToMyLocation = obj.FieldPropertyValue(sPropName, "zoom-to-my-location");
        bZoomToMyLocation = NumberUtils.SafeToBool(sZoomToMyLocation, false);

        String sZoomToPois = obj.FieldPropertyValue(sPropName, "zoom-to-pois");
        bZoomToPois = NumberUtils.SafeToBool(sZoomToPois, true);

        String sShowPois = obj.FieldPropertyValue(sPropName, "show-pois");
		bShowPois = NumberUtils.SafeToBool(sShowPois, true);
		
        String sShowGoogleButtons = obj.FieldPropertyValue(sPropName, "show-google-buttons");
        bShowGoogleButtons = StringUtils.ParseBoolValue(sShowGoogleButtons, true);

        String sClearLinesOnRefresh = obj.FieldPropertyValue(sPropName, "clear-lines-on-refresh");
        bClearLinesOnRefresh = StringUtils.ParseBoolValue(sClearLinesOnRefresh, true);

        String sClearMarkersOnRefresh = obj.FieldPropertyValue(sPropName, "clear-markers-on-refresh");
        bClearMarkersOnRefresh = StringUtils.ParseBoolValue(sClearMarkersOnRefresh, false);

        String sLineClickTolerance = obj.FieldPropertyValue(sPropName, "line-click-tolerance");
        nCheckPolylineClickTolerance = NumberUtils.SafeToFloat(sLineClickTolerance, 20);

        nWidth = Utils.getDimensionFromString(getContext(), obj.FieldPropertyValue(sPropName, "width"), getAndroidApp().getBaseWidth(), nParentWidth, nScreenWidth, nParentWidth);
        nHeight = Utils.getDimensionFromString(getContext(), obj.FieldPropertyValue(sPropName, "height"), getAndroidApp().getBaseHeight(), nParentHeight, nScreenHeight, nParentHeight);
        setLayoutParams(new LinearLayout.LayoutParams(nWidth, nHeight));

        // The drawer list takes two thirds of the control width at full height: a width of 900 px
        // gives 900/1.5 = 600 px. START gravity is what makes DrawerLayout treat the list as the
        // sliding drawer.
        navListDrawerLayoutParams = new DrawerLayout.LayoutParams((int)(nWidth/1.5),nHeight);
        navListDrawerLayoutParams.gravity = GravityCompat.START;
        navList.setLayoutParams(navListDrawerLayoutParams);

        if(!(vParent.getXoneActivity() instanceof FragmentActivity)) {
			return;
		}

        if(isGoogleMapsApiUnavailable()) {
            return;
        }

        vParent.addViewToContentList(this);
        showMap();
        bIsCreated = true;
    }

    /**
     * Recomputes the control size from the prop's "width" and "height" attributes and resizes the
     * drawer list to match; nothing happens without a data object.
     */
    private void refreshSize() throws Exception {
        IXoneObject obj = getDataObject();
        if(obj == null) {
            return;
        }
        nWidth = Utils.getDimensionFromString(getContext(), obj.FieldPropertyValue(sPropName, "width"), getAndroidApp().getBaseWidth(), nParentWidth, nScreenWidth);
        nHeight = Utils.getDimensionFromString(getContext(), obj.FieldPropertyValue(sPropName, "height"), getAndroidApp().getBaseHeight(), nParentHeight, nScreenHeight);
        setLayoutParams(new LinearLayout.LayoutParams(nWidth, nHeight));

        navListDrawerLayoutParams = new DrawerLayout.LayoutParams((int)(nWidth/1.5),nHeight);
        navListDrawerLayoutParams.gravity = GravityCompat.START;
        navList.setLayoutParams(navListDrawerLayoutParams);
    }

    /**
     * Second entry point: stores the parent, object, prop name and sizes, then runs
     * doCreateViewFramework2. It does not call init, so the instance must come from
     * getNewFrameV2Instance.
     */
    public void createView(IEditBaseContent vParent, IXoneObject dataObject, PropData propData, int nParentWidth, int nParentHeight, int nScreenWidth, int nScreenHeight) throws Exception {
        this.vParent = vParent;
		this.dataObject = dataObject;
        sPropName = propData.getPropName();
        
        this.nParentWidth = nParentWidth; 
        this.nParentHeight = nParentHeight; 
        this.nScreenWidth = nScreenWidth;
        this.nScreenHeight = nScreenHeight;
        
        doCreateViewFramework2();
	}

    /**
     * Preloaded-path state read by loadMarkers: the three lists are read by the same index, so the
     * address and description lists must be at least as long as the coordinate list, or get throws
     * IndexOutOfBoundsException.
     */
    private String sContentName;
    private ArrayList<String> lstCoordinates;
    private ArrayList<String> lstAddresses;
    private ArrayList<String> lstDescriptions;
    private String sMarkerIcon;

    //Create view using lists with corresponding data
    //Used when we want to create view based on preloaded data.
    public void createViewWithPreloadedData(String propName,
                                            String contentName,
                                            ArrayList<String> descriptions,
                                            ArrayList<String> coordinates,
                                            ArrayList<String> addresses,
                                            String markerIcon) {
        // Builds the view from preloaded lists instead of a data object: fixed options (no zoom to
        // my location, zoom to POIs, POIs shown), full-parent size, and a map fragment added
        // through the context's FragmentActivity. This path sets no data object, so event handlers
        // that first read getDataObject find whatever object an earlier call left, if any.
        init();
        setVisibility(View.VISIBLE);
        innerFrameLayout.removeAllViews();
        innerFrameLayout.setId(getAndroidApp().getId());

        setTag("##ITEM##" + propName);
        if(TextUtils.isEmpty(contentName)) {
            return;
        }

        this.bZoomToMyLocation = false;
        this.bZoomToPois = true;
        this.bShowPois = true;

        try {
            nWidth = ViewGroup.LayoutParams.MATCH_PARENT;
            nHeight = ViewGroup.LayoutParams.MATCH_PARENT;

            setLayoutParams(new LinearLayout.LayoutParams(nWidth, nHeight));


            // Deferred to the UI thread's queue so the drawer width is taken from getWidth and
            // getHeight rather than from the MATCH_PARENT value of -1 stored above; a measured
            // width of 1080 gives a 720 px drawer.
            navList.post(new Runnable() {
                @Override
                public void run() {
                    nWidth = getWidth();
                    nHeight = getHeight();
                    navListDrawerLayoutParams = new DrawerLayout.LayoutParams((int)(nWidth/1.5),nHeight);
                    navListDrawerLayoutParams.gravity = GravityCompat.START;
                    navList.setLayoutParams(navListDrawerLayoutParams);
                }
            });


        } catch(Exception e) {
           e.printStackTrace();
        }

        // The lists and content name are stored only after this check, so a failed check leaves no
        // preloaded data behind.
        if(isGoogleMapsApiUnavailable()) {
            return;
        }

        sPropName = propName;
        lstDescriptions = descriptions;
        lstCoordinates = coordinates;
        lstAddresses = addresses;
        sContentName = contentName;
        sMarkerIcon = markerIcon;
        showMapWithPreloadedData();

        bIsCreated = true;
    }

    /**
     * Creates the map fragment on the first call and reuses it afterwards, marks the data as
     * preloaded so loadMarkers reads the stored lists, and adds the fragment to the frame through
     * the context cast to FragmentActivity.
     */
    private void showMapWithPreloadedData() {
        if(mapFragment == null) {
            // Normal map type, no compass, zoom buttons on, rotation allowed, tilt off;
            // useViewLifecycleInFragment(false) ties the map's lifecycle to the fragment rather
            // than to its view.
            GoogleMapOptions googleMapOptions = new GoogleMapOptions();
            googleMapOptions.mapType(GoogleMap.MAP_TYPE_NORMAL)
                    .compassEnabled(false)
                    .zoomControlsEnabled(true)
                    .rotateGesturesEnabled(true)
                    .tiltGesturesEnabled(false)
                    .useViewLifecycleInFragment(false);

            mapFragment = XoneGoogleMapsFragment.newInstance(googleMapOptions);
        }

        bIsDataPreloaded = true;
        FragmentTools.addFragment(getFragmentActivity().getSupportFragmentManager(),
                innerFrameLayout.getId(),
                mapFragment,
                false,
                "");
    }

    /**
     * Returns false only for SUCCESS. A user-resolvable code shows Play services' error dialog
     * when one is available; any other code is logged with its readable name from
     * toPlayServicesErrorString. Both of those cases return true, so callers stop creating the
     * map.
     */
    private boolean isGoogleMapsApiUnavailable() {
        GoogleApiAvailability instance = GoogleApiAvailability.getInstance();
        int playServicesAvailability = instance.isGooglePlayServicesAvailable(getApplicationContext());
        switch(playServicesAvailability) {
            case ConnectionResult.SUCCESS:
                return false;

            default:
                if(instance.isUserResolvableError(playServicesAvailability)) {
                    // getErrorDialog can return null, hence the check before show().
                    Dialog errorDialog = instance.getErrorDialog(getActivity(), playServicesAvailability, 7878);
                    if(errorDialog != null) {
                        errorDialog.show();
                    }

                    return true;
                } else {
                    Utils.DebugLog("XoneAndroidFramework", getString(R.string.google_api_not_present,
                            playServicesAvailability,
                            toPlayServicesErrorString(playServicesAvailability)));
                }
        }

        return true;
    }

    /**
     * Turns a ConnectionResult code into its constant name for the log line, e.g. SERVICE_MISSING
     * gives "SERVICE_MISSING"; any code not listed gives "Unknown".
     */
    private String toPlayServicesErrorString(int playServicesAvailability) {
        switch (playServicesAvailability) {
            case ConnectionResult.SUCCESS:
                return "SUCCESS";

            case ConnectionResult.SERVICE_MISSING:
                return "SERVICE_MISSING";

            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                return "SERVICE_VERSION_UPDATE_REQUIRED";

            case ConnectionResult.SERVICE_DISABLED:
                return "SERVICE_DISABLED";

            case ConnectionResult.SERVICE_INVALID:
                return "SERVICE_INVALID";

            case ConnectionResult.SERVICE_UPDATING:
                return "SERVICE_UPDATING";

            case ConnectionResult.SERVICE_MISSING_PERMISSION:
                return "SERVICE_MISSING_PERMISSION";

            default:
                return "Unknown";
        }
    }

	@Override
	public IXoneCSSBaseObject getCSSItem() {
		return null;
	}

    public IXoneObject getDataObject() {
        return dataObject;
    }

	/**
	 * Unchecked cast of the view's context; a context of another type throws ClassCastException at
	 * the caller's assignment.
	 */
	private <T extends FragmentActivity> T getFragmentActivity() {
        return (T) getContext();
    }

    private <T extends Activity> T getActivity() {
        return (T) getContext();
    }

    private IXoneActivity getXOneActivity() {
        return (IXoneActivity) getActivity();
    }

    /**
     * The activity must implement IErrorHandler, which receives the error; only a null context
     * cast falls back to printing the stack trace.
     */
    private void handleError(Throwable e) {
        IErrorHandler errorHandler = (IErrorHandler) getActivity();
        if(errorHandler == null) {
            e.printStackTrace();
            return;
        }

        errorHandler.handleError(e);
    }

    private String getString(int resId, Object... args) {
        return getContext().getString(resId, args);
    }

    private Context getApplicationContext() {
        return getContext().getApplicationContext();
    }

    /**
     * The application object must implement IXoneAndroidApp; the cast throws otherwise.
     */
    private IXoneAndroidApp getAndroidApp() {
        return (IXoneAndroidApp) getApplicationContext();
    }

    private IXoneApp getAppData() {
        return getAndroidApp().appData();
    }

    /**
     * Bounds parsed from restrict-map-to-bounds; doOnMapReady applies them when not null.
     */
    private LatLngBounds latLngBoundsRestrictMap;
    private DrawerLayout.LayoutParams navListDrawerLayoutParams;
    /**
     * The marker load in flight, if any: loadMarkers cancels the previous one before starting
     * another, and onDetachedFromWindow cancels it.
     */
    private GoogleMapLoadMarkersAsyncTask loadMarkersAsyncTask;
    private XoneGoogleMapsFragment mapFragment;

    public String getApiUrl() {
        return sApiUrl;
    }

    /** The address of Google's web services that the prop's googleapis-url names; empty for Google's own. */
    public void setApiUrl(String sGoogleApisUrl) {
        // Null or "" restores the default address; any other string is used exactly as given.
        sApiUrl = TextUtils.isEmpty(sGoogleApisUrl) ? GOOGLE_APIS_URL : sGoogleApisUrl;
    }

    public XoneGoogleMapsFragment getMapFragment() {
        return mapFragment;
    }

	/**
	 * Same fragment setup as showMapWithPreloadedData, but marks the data as not preloaded so
	 * loadMarkers starts the collection task, and gets the FragmentManager from the parent's
	 * activity.
	 */
	private void showMap() {
        if(mapFragment == null) {
            GoogleMapOptions googleMapOptions = new GoogleMapOptions();
            googleMapOptions.mapType(GoogleMap.MAP_TYPE_NORMAL)
                            .compassEnabled(false)
                            .zoomControlsEnabled(true)
                            .rotateGesturesEnabled(true)
                            .tiltGesturesEnabled(false)
                            .useViewLifecycleInFragment(false);

            mapFragment = XoneGoogleMapsFragment.newInstance(googleMapOptions);
        }

        bIsDataPreloaded = false;
        // Both callers return early unless this activity is a FragmentActivity, so the cast holds
        // here.
        FragmentActivity fragmentActivity = (FragmentActivity) vParent.getXoneActivity();
        FragmentTools.addFragment(fragmentActivity.getSupportFragmentManager(),
                innerFrameLayout.getId(),
                mapFragment,
                false,
                "");
	}

	@Override
    public void Refresh(Context context, 
			IXoneAndroidApp app, 
			IEditBaseContent parent, 
			IXoneObject dataObject,
			XoneDataLayout dataLayout,
			Boolean bIsDisabled, 
			IXoneCSSBaseObject cssItem,
			int nParentWidth,
			int nParentHeight,
			int nScreenWidth,
			int nScreenHeight,
			int nCellIndex,
			List<FrameBitmapData> lstFrameBitmaps,
			int nZoomX,
			int nZoomY)
					throws Exception	{
        // The new object and layout are stored before the created check, so both the create branch
        // and the reload branch read them.
        this.dataObject = dataObject;
		this.dataLayout = dataLayout;
        // A view whose creation stopped early is created again here, with the floating, separator
        // and hidden flags passed as false.
        if(!isCreated()) {
            createView(context,
                    app,
                    parent,
                    dataObject,
                    dataLayout,
                    false,
                    false,
                    false,
                    bIsDisabled,
                    cssItem,
                    nParentWidth,
                    nParentHeight,
                    nScreenWidth,
                    nScreenHeight,
                    nCellIndex,
                    lstFrameBitmaps,
                    nZoomX,
                    nZoomY);

            refreshVisibilityHypermedia();
            return;
        }

		// commonCreate calls googleMap.clear(), which removes every marker and shape, so the
		// redraw calls below must come after it.
		commonCreate();
        refreshVisibilityHypermedia();

        // With clear-markers-on-refresh false, persisted script markers are added back from
        // mapExternalMarkers.
        if(!bClearMarkersOnRefresh) {
            redrawExternalMarkers();
        }

        // With clear-lines-on-refresh false, routes, lines, encoded polylines and areas are drawn
        // again from their maps.
        if(!bClearLinesOnRefresh) {
            redrawAllRoutes();
            redrawAllLines();
            redrawAllExternalsPolylines();
            redrawAllExternalsAreas();
        }
	}

	/**
	 * Hides or shows the control from ControlsUtils.isPropertyHidden for the prop; does nothing
	 * without a data object.
	 */
	private void refreshVisibilityHypermedia() throws InterruptedException {
        IXoneObject obj = getDataObject();
        if(obj == null) {
            return;
        }
        boolean bHidden = ControlsUtils.isPropertyHidden(obj, dataLayout, sPropName);

        if(bHidden) {
            setVisibility(View.GONE);
        } else {
            setVisibility(View.VISIBLE);
        }
    }

	/**
	 * Lighter refresh: swaps the data object, clears and reloads markers, applies the
	 * "disablevisible" formula, and when lines are kept redraws routes and lines only, not
	 * external markers, polylines or areas.
	 */
	public void refresh(IXoneObject obj) throws Exception {
        this.dataObject = obj;
        commonCreate();
        refreshVisibility();

        if(!bClearLinesOnRefresh) {
            redrawAllRoutes();
            redrawAllLines();
        }
    }

    /**
     * Re-adds every stored encoded polyline by copying its points, width, color, geodesic flag and
     * pattern into new options, then stores the new Polyline under the same key; does nothing when
     * the map is not ready.
     */
    private void redrawAllExternalsPolylines() {
        if(mapExternalPolylines.size() <= 0) {
            return;
        }

        //In Google Maps you must remove a polyline
        //And again draw a new one in order to refresh from a point
        GoogleMap googleMap = getGoogleMap();
        if(googleMap == null) {
            return;
        }
        // Keys are copied to an array first because each loop step removes a key and puts it back.
        String[] externalPolylineKeys = mapExternalPolylines.keySet().toArray(new String[0]);
        for(String sPolylineKey : externalPolylineKeys) {
            Polyline currentPolyline = mapExternalPolylines.remove(sPolylineKey);
            if(currentPolyline != null) {
                PolylineOptions polylineOptions = new PolylineOptions();
                polylineOptions.addAll(currentPolyline.getPoints());
                polylineOptions.width(currentPolyline.getWidth());
                polylineOptions.color(currentPolyline.getColor());
                polylineOptions.geodesic(currentPolyline.isGeodesic());
                polylineOptions.pattern(currentPolyline.getPattern());

                Polyline drawnPolyline = googleMap.addPolyline(polylineOptions);
                mapExternalPolylines.put(sPolylineKey, drawnPolyline);
            }
        }
    }

    private void redrawAllExternalsAreas() {
        if(mapExternalAreas.size() <= 0) {
            return;
        }

        GoogleMap googleMap = getGoogleMap();
        if(googleMap == null) {
            return;
        }
        String[] externalAreasKeys = mapExternalAreas.keySet().toArray(new String[0]);
        for(String sPolygonKey : externalAreasKeys) {
            Polygon currentPolygon = mapExternalAreas.remove(sPolygonKey);
            if(currentPolygon != null) {
                PolygonOptions polygonOptions = new PolygonOptions();
                polygonOptions.addAll(currentPolygon.getPoints());
                polygonOptions.strokeWidth(currentPolygon.getStrokeWidth());
                polygonOptions.strokeColor(currentPolygon.getStrokeColor());
                polygonOptions.geodesic(currentPolygon.isGeodesic());
                polygonOptions.strokePattern(currentPolygon.getStrokePattern());
                polygonOptions.fillColor(currentPolygon.getFillColor());

                Polygon drawnPolygon = googleMap.addPolygon(polygonOptions);
                mapExternalAreas.put(sPolygonKey, drawnPolygon);
            }
        }
    }

    /**
     * Re-adds every polyline of every stored line, keeping each one's points, color and pattern;
     * width is fixed at 5 and geodesic at true, whatever the stored values were.
     */
    private void redrawAllLines() {
        if(mapLinePolylines.size() <= 0) {
            return;
        }

        //In Google Maps you must remove a polyline
        //And again draw a new one in order to refresh from a point
        GoogleMap googleMap = getGoogleMap();
        if(googleMap == null) {
            return;
        }
        // Iterating the live key set is acceptable here because the loop only puts values under
        // keys that already exist, which is not a structural change to the HashMap.
        Set<String> mapLinePolylineKeys = mapLinePolylines.keySet();
        for(String sLineId : mapLinePolylineKeys) {
            ArrayList<Polyline> currentLinePolyline = mapLinePolylines.get(sLineId);
            if(currentLinePolyline == null) {
                continue;
            }

            ArrayList<Polyline> drawnLinePolylines = new ArrayList<>();
            for(Polyline currentLine : currentLinePolyline) {
                List<LatLng> lstLatLng = currentLine.getPoints();
                PolylineOptions currentLineOptions = new PolylineOptions();

                currentLineOptions.addAll(lstLatLng);
                currentLineOptions.width(5);
                currentLineOptions.color(currentLine.getColor());
                currentLineOptions.geodesic(true);
                currentLineOptions.pattern(currentLine.getPattern());
                drawnLinePolylines.add(googleMap.addPolyline(currentLineOptions));
            }

            mapLinePolylines.put(sLineId, drawnLinePolylines);
        }
    }

    /**
     * Re-adds every stored route segment as a 5-wide geodesic polyline in its original color and
     * replaces the list under the same route id.
     */
    private void redrawAllRoutes() {
        if(mapRoutePolylines.size() <= 0) {
            return;
        }

        //In Google Maps you must remove a polyline
        //And again draw a new one in order to refresh from a point
		GoogleMap googleMap = getGoogleMap();
        if(googleMap == null) {
            return;
        }
        Set<String> mapRoutePolylineKeys = mapRoutePolylines.keySet();
        for(String sRouteId : mapRoutePolylineKeys) {
            ArrayList<Polyline> currentRoutePolyline = mapRoutePolylines.get(sRouteId);
            if(currentRoutePolyline == null) {
                continue;
            }

            ArrayList<Polyline> drawnRoutePolylines = new ArrayList<>();
            for(Polyline currentRoute : currentRoutePolyline) {
                List<LatLng> lstLatLng = currentRoute.getPoints();
                PolylineOptions currentRouteOptions = new PolylineOptions();
                // Only points 0 and 1 of each stored segment are redrawn; a segment with fewer
                // than two points makes get throw IndexOutOfBoundsException.
                currentRouteOptions.add(lstLatLng.get(0),lstLatLng.get(1)).width(5).color(currentRoute.getColor()).geodesic(true);
                drawnRoutePolylines.add(googleMap.addPolyline(currentRouteOptions));
            }

            mapRoutePolylines.put(sRouteId, drawnRoutePolylines);
        }
    }

	/**
	 * Same visibility rule as doCreateViewFramework2: the "disablevisible" formula hides the
	 * control when true.
	 */
	private void refreshVisibility() throws Exception 	{
		IXoneObject obj = getDataObject();
        if(obj == null) {
            return;
        }

        if (FormulaUtils.evalFormula(obj, obj.FieldPropertyValue(sPropName, "disablevisible"))) {
            setVisibility(View.GONE);
        } else {
            setVisibility(View.VISIBLE);
        }
	}
	
    @Override
    public boolean isCreated() {
        return bIsCreated;
    }
    
    /**
     * Clears everything on the map, markers and shapes alike, then loads markers again; with no
     * map yet only loadMarkers runs, and its collection branch also returns when the map is null.
     */
    private void commonCreate() throws Exception {
        GoogleMap googleMap = getGoogleMap();
        if(googleMap != null) {
            googleMap.clear();
        }

        loadMarkers();
    }

    /**
     * With no fix yet, the null goes down to showLocation(LatLng), which ignores it.
     */
    private void showMyLocation(float nZoomLevel) {
        if(lastLocation == null) {
            showLocation((Location) null, nZoomLevel);
        } else {
            showLocation(lastLocation, nZoomLevel);
        }
    }

    private void showLocation(double dLatitude, double dLongitude, float nZoomLevel) {
        showLocation(new LatLng(dLatitude, dLongitude), nZoomLevel);
    }

    /**
     * Location and coordinate overloads funnel into showLocation(LatLng); a null Location gives a
     * null LatLng and so no camera move.
     */
    private void showLocation(Location location, float nZoomLevel) {
        LatLng latLng = null;

        if(location != null) {

            latLng = new LatLng(location.getLatitude(),location.getLongitude());
        }
        showLocation(latLng, nZoomLevel);
    }

    private void showLocation(LatLng latLng, float nZoomLevel) {
        if(latLng != null) {
            // The camera move is handed to the UI thread, which runs it at once when the caller is
            // already there.
            runOnUiThread(new ShowLocationRunnable(this, latLng, nZoomLevel));
        }
    }

    /**
     * Animates the camera to one point and zoom. It holds the view through a WeakReference so a
     * queued runnable does not keep a removed view alive; a collected view or a missing map makes
     * it do nothing.
     */
    private static class ShowLocationRunnable implements Runnable {

        private final WeakReference<XoneMapsViewEmbed> weakReferenceMap;
        private final LatLng location;
        private final float nZoomLevel;
        private ShowLocationRunnable(XoneMapsViewEmbed xoneMapsViewEmbed, LatLng location, float nZoomLevel) {
            weakReferenceMap = new WeakReference<>(xoneMapsViewEmbed);
            this.location = location;
            this.nZoomLevel = nZoomLevel;
        }

        private GoogleMap getGoogleMap() {
            XoneMapsViewEmbed xoneMapsViewEmbed = weakReferenceMap.get();
            if(xoneMapsViewEmbed == null) {
                return null;
            }

            return xoneMapsViewEmbed.getGoogleMap();
        }

        @Override
        public void run() {
            GoogleMap googleMap = getGoogleMap();
            if(googleMap == null) {
                return;
            }

            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(location,nZoomLevel));
        }
    }

    /**
     * Preloaded data builds markers here on the calling thread, one per coordinate entry;
     * otherwise a GoogleMapLoadMarkersAsyncTask is started for the content collection. An empty
     * coordinate list loads nothing.
     */
    private void loadMarkers() throws Exception {
        if(bIsDataPreloaded) {
            int nSize = lstCoordinates.size();
            if(nSize <= 0) {
                return;
            }

            IXoneApp xoneApp = getAppData();
            IXoneCollection collection = null;
            // The named collection is fully loaded so the "##ID##" lookups below can find their
            // objects.
            if(!TextUtils.isEmpty(sContentName)) {
                collection = xoneApp.GetCollection(sContentName);
                if(collection != null) {
                    collection.LoadAll();
                }
            }

            File iconFile = null;
            if(!TextUtils.isEmpty(sMarkerIcon)) {
                // getIcon throws FileNotFoundException when the icon path cannot be resolved,
                // which aborts the whole load.
                iconFile = getIcon(sMarkerIcon);
            }

            for(int nCounter = 0; nCounter < nSize; nCounter++) {
                String coordinate = lstCoordinates.get(nCounter);
                String address = lstAddresses.get(nCounter);
                String description = lstDescriptions.get(nCounter);

                MarkerData markerData = new MarkerData();
                // A coordinate is "latitude##longitude": "40.41##-3.70" splits into
                // ["40.41","-3.70"] and gives LatLng(40.41, -3.70). Without "##" the second index
                // throws ArrayIndexOutOfBoundsException.
                if(!TextUtils.isEmpty(coordinate)) {
                    String[] splitCoordinate = coordinate.split("##");
                    Double latitude = Double.valueOf(splitCoordinate[0]);
                    Double longitude = Double.valueOf(splitCoordinate[1]);
                    LatLng latLng = new LatLng(latitude, longitude);
                    markerData.setLocation(latLng);
                } else {
                    // With no coordinate the point's address is geocoded through sApiUrl; a null
                    // location from it makes addMarkerInternal skip the point.
                    markerData.setLocation(GoogleMapLoadMarkersAsyncTask.getLatLngWithGeocoder(getApplicationContext(), sApiUrl, address));
                }

                if(collection != null) {
                    if(!TextUtils.isEmpty(description)) {
                        // Descriptions of the form "##ID##<id>" link the marker to an object:
                        // "##ID##1234" drops the six-character prefix and looks up "1234" in the
                        // collection, and onMarkerClick then runs that object's selected-item
                        // action.
                        if(description.startsWith("##ID##")) {
                            String id = description.substring(6);
                            markerData.setDataObject(collection.get(id));
                        }
                    }
                }

                markerData.setDescription(address);
                markerData.setAddress(address);
                if(iconFile != null) {
                    markerData.setMarkerIcon(iconFile);
                }
                addMarkerInternal(markerData);
            }
        } else {
            // Cancelling the previous task before starting a new one keeps two loads from adding
            // markers to the same map.
            if (loadMarkersAsyncTask != null) {
                loadMarkersAsyncTask.cancel(true);
            }

            GoogleMap googleMap = getGoogleMap();
            if(googleMap == null) {
                return;
            }

            // The task receives the adapter, collection, geocoding-error flag and map, and runs on
            // the serial executor through executeDownloadTask.
            loadMarkersAsyncTask = new GoogleMapLoadMarkersAsyncTask(this,
                    poisListAdapter,
                    dataCollection,
                    bIgnoreGeocodingErrors,
                    googleMap);

            executeDownloadTask(loadMarkersAsyncTask);
        }
    }

    /**
     * Re-adds each persisted script marker with its saved options and tag, attaches the new Marker
     * to the same wrapper, and stores it again under the wrapper's getId(). An exception is
     * printed and stops the remaining redraws.
     */
    private void redrawExternalMarkers() {
        try {
            if (mapExternalMarkers.size() <= 0) {
                return;
            }

            // Snapshot of the keys, since each step removes its entry and puts it back.
            String[] externalMarkersKeys = mapExternalMarkers.keySet().toArray(new String[0]);
            for (String sMarkerKey : externalMarkersKeys) {
                MarkerScriptWrapper currentMarker = mapExternalMarkers.remove(sMarkerKey);
                if (currentMarker != null) {
                    Marker drawnMarker = addMarkerInternal(currentMarker.getMarkerOptions(), currentMarker.getTag());
                    currentMarker.setMarker(drawnMarker);
                    mapExternalMarkers.put(currentMarker.getId(),currentMarker);
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Resolves an icon name against the app name and execution path; a null path throws
     * FileNotFoundException with the icon name.
     */
    private File getIcon(String sPoiIcon) throws FileNotFoundException {
        IXoneAndroidApp xoneAndroidApp = getAndroidApp();
        String sIconPathName = Utils.getAbsolutePath(xoneAndroidApp.getAppName(),
                xoneAndroidApp.getExecutionPath(),
                sPoiIcon,
                2);
        if(sIconPathName == null) {
            throw new FileNotFoundException("Cannot find file path for icon " + sPoiIcon);
        }

        return new File(sIconPathName);
    }

    /**
     * Adds a script-side marker. On the UI thread the marker is added at once and tagged with a
     * MarkerOptionsWrapper holding the options and script tag, which the drag handlers read back.
     * Off the UI thread the work is posted as an AddMarkerRunnable and its getResult is returned.
     * Null when the map is not ready.
     */
    private Marker addMarkerInternal(MarkerOptions markerOptions,
                                     Object scriptTag) {
        GoogleMap googleMap = getGoogleMap();
        if(googleMap == null) {
            return null;
        }

        if(Utils.isUiThread()) {
            Marker drawnMarker = googleMap.addMarker(markerOptions);
            drawnMarker.setTag(new MarkerOptionsWrapper(markerOptions, scriptTag));
            return drawnMarker;
        } else {
            AddMarkerRunnable addMarkerRunnable = new AddMarkerRunnable(googleMap,
                    markerOptions,
                    scriptTag);
            post(addMarkerRunnable);

            return addMarkerRunnable.getResult();
        }
    }

    /**
     * Adds a POI marker from MarkerData: skipped without a location, given the icon only when the
     * file exists and is a regular file. The Google marker id is stored back into the MarkerData
     * so onMarkerClick can find it through the adapter. These markers carry no tag, so drag
     * handlers treat them as ordinary markers.
     */
    private void addMarkerInternal(MarkerData poiData) {
        LatLng location = poiData.getLocation();
        if(location == null) {
            return;
        }

        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(location);

        File iconFile = poiData.getMarkerIcon();
        if(iconFile != null && iconFile.exists() && iconFile.isFile()) {
            markerOptions.icon(BitmapDescriptorFactory.fromPath(poiData.getMarkerIcon().getAbsolutePath()));
        }

        GoogleMap googleMap = getGoogleMap();
        if(googleMap == null) {
            return;
        }

        Marker marker = googleMap.addMarker(markerOptions);
        poiData.setGoogleMarkerId(marker.getId());

        poisListAdapter.add(poiData);
    }

    /**
     * Removes a marker on the UI thread, directly when already there, otherwise through a posted
     * runnable that prints any exception; nothing happens when the map is not ready.
     */
    private void removeMarkerInternal(final Marker marker) {
        GoogleMap googleMap = getGoogleMap();
        if(googleMap == null) {
            return;
        }

        if(Utils.isUiThread()) {
            marker.remove();
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                try {
                    marker.remove();
                } catch(Exception e) {
                    e.printStackTrace();
                }
                }
            });
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void executeDownloadTask(GoogleMapLoadMarkersAsyncTask task) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    /**
     * Stops any marker load when the view leaves the window, so it cannot keep adding markers to a
     * detached map.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(loadMarkersAsyncTask != null) {
            loadMarkersAsyncTask.cancel(true);
            loadMarkersAsyncTask = null;
        }
    }

    /**
     * Set only through setGoogleMap, from onMapReady; null until then, and most methods return
     * early or throw while it is.
     */
    private GoogleMap googleMap;

	@Override
    public void onMapClick(LatLng latLng) {
        IXoneObject obj = getDataObject();
        if(obj == null || latLng == null) {
            return;
        }

        if(isPolylineClick(latLng)) {
            return;
        }

        EventHolderList eventList = obj.getEventCallback("onmapclicked", sPropName);
        if(eventList == null)
            return;

        List<CXoneNameValuePair> parameterList = new ArrayList<CXoneNameValuePair>();
        EventOnMapClicked eventOnMapClicked = new EventOnMapClicked(obj.getOwnerApp(), obj, sPropName, latLng.latitude, latLng.longitude);
        parameterList.add(new CXoneNameValuePair("e", eventOnMapClicked));

        // Handlers run asynchronously with the activity's handler; the same construction is used
        // for every event this class raises.
        EventCallbackAsyncTask task = new EventCallbackAsyncTask(getXOneActivity(),
                obj,
                getXOneActivity().getHandler(),
                eventList,
                parameterList.toArray(),
                null,
                null);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    /**
     * Returns true after firing onlineclicked for the first external polyline whose path lies
     * within nCheckPolylineClickTolerance meters of the tap, e.g. a tap 15 m from a line with
     * tolerance 20. Routes and lines drawn by drawRoute or drawLine are not tested, and without an
     * onlineclicked handler it returns false at once.
     */
    private boolean isPolylineClick(LatLng latLng) {
        IXoneObject obj = getDataObject();
        if(obj == null) {
            return false;
        }

        EventHolderList eventList = obj.getEventCallback("onlineclicked", sPropName);
        if(eventList == null) {
            return false;
        }

        if(mapExternalPolylines.isEmpty()) {
            return false;
        }

        Set<String> mapRoutePolylineKeys = mapExternalPolylines.keySet();
        for(String sLineId : mapRoutePolylineKeys) {
            if(sLineId == null) {
                continue;
            }

            Polyline currentRoute = mapExternalPolylines.get(sLineId);
            if(currentRoute == null) {
                continue;
            }

            if(PolyUtil.isLocationOnPath(latLng,currentRoute.getPoints(),false,nCheckPolylineClickTolerance)) {
                List<CXoneNameValuePair> parameterList = new ArrayList<CXoneNameValuePair>();
                EventOnLineClicked eventOnLineClicked =
                        new EventOnLineClicked(obj.getOwnerApp(),
                                obj,
                                sPropName,
                                latLng.latitude,
                                latLng.longitude,
                                sLineId);

                parameterList.add(new CXoneNameValuePair("e", eventOnLineClicked));

                EventCallbackAsyncTask task = new EventCallbackAsyncTask(getXOneActivity(),
                        obj,
                        getXOneActivity().getHandler(),
                        eventList,
                        parameterList.toArray(),
                        null,
                        null);

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                } else {
                    task.execute();
                }

                return true;
            }
        }

        return false;
    }

    @Override
    public void onMapLongClick(LatLng latLng) {
        IXoneObject obj = getDataObject();
        if(obj == null || latLng == null) {
            return;
        }

        EventHolderList eventList = obj.getEventCallback("onmaplongclicked", sPropName);
        if(eventList == null)
            return;

        List<CXoneNameValuePair> parameterList = new ArrayList<CXoneNameValuePair>();
        EventOnMapLongClicked eventOnMapLongClicked = new EventOnMapLongClicked(obj.getOwnerApp(), obj, sPropName, latLng.latitude, latLng.longitude);
        parameterList.add(new CXoneNameValuePair("e", eventOnMapLongClicked));

        EventCallbackAsyncTask task = new EventCallbackAsyncTask(getXOneActivity(),
                obj,
                getXOneActivity().getHandler(),
                eventList,
                parameterList.toArray(),
                null,
                null);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } else {
            task.execute();
        }
    }


	//Marker Listener
	@Override 
	public boolean onMarkerClick(Marker item) {
		// Returning true consumes the click, so Google's default marker behavior runs only when
		// show-google-buttons is true; every path, errors included, returns !bShowGoogleButtons.
		try {
            // Markers not found in the POI adapter are script markers and go to
            // onExternalMarkerClick.
            MarkerData itemData = poisListAdapter.findMarkerDataById(item.getId());
            if(itemData == null) {
                return onExternalMarkerClick(item);
            }

            IXoneObject dataObject = itemData.getDataObject();
            if(dataObject == null) {
                return !bShowGoogleButtons;
            }

            // Preloaded markers take the "selecteditem" node from the object's own collection;
            // otherwise from the prop's content collection.
            if(bIsDataPreloaded) {
                executeSelectedItemWithPreloadedData(dataObject);
            } else {
                executeSelectedItem(dataObject);
            }

            return !bShowGoogleButtons;
		} catch(Exception e) {
            handleError(e);
		}
        
        return !bShowGoogleButtons;
	}

	/**
	 * Runs the script callback of a persisted marker with the current data object; markers added
	 * with persist false are not in mapExternalMarkers, so their callbacks are not invoked here.
	 */
	public boolean onExternalMarkerClick(Marker marker) {
        if(marker == null) {
            return !bShowGoogleButtons;
        }

        if(mapExternalMarkers.containsKey(marker.getId())) {
            MarkerScriptWrapper markerScriptWrapper = mapExternalMarkers.get(marker.getId());
            if(markerScriptWrapper != null && markerScriptWrapper.hasCallback()) {
                markerScriptWrapper.invokeCallback(getDataObject());
            }
        }

        return !bShowGoogleButtons;
    }
    
    @Override
    public void onInfoWindowClick(Marker clickedMarker) {
    }
	
    /**
     * Holds the distance meter's start marker at index 0 and end marker at index 1 while the meter
     * is active; empty otherwise.
     */
    private ArrayList<Marker> lstDistanceMarkers = new ArrayList<Marker>();
    
    /**
     * Markers whose tag wraps a script tag starting with "##DISTANCEMETER_" (both
     * "##DISTANCEMETER_START##" and "##DISTANCEMETER_END##" match) get their connecting line
     * redrawn. POI markers carry no tag and return at once.
     */
    private void checkIfDistanceMarker(Marker marker) {
        MarkerOptionsWrapper markerOptionsWrapper = (MarkerOptionsWrapper) marker.getTag();
        if(markerOptionsWrapper == null) {
            return;
        }

        Object scriptMarkerTag = markerOptionsWrapper.getScriptTag();
        boolean bDistanceMarker = scriptMarkerTag instanceof CharSequence &&
                scriptMarkerTag.toString().startsWith("##DISTANCEMETER_");
        if(bDistanceMarker) {
            distanceMarkerDragged();
        }
    }

    @Override 
    public void onMarkerDragStart(Marker marker) {
        checkIfDistanceMarker(marker);
    }

    @Override 
    public void onMarkerDrag(Marker marker) {
        checkIfDistanceMarker(marker);
    }
    
    @Override 
    public void onMarkerDragEnd(Marker marker) {
        LatLng location = marker.getPosition();
        Object scriptMarkerTag = null;
        MarkerOptions markerOptions = null;

        MarkerOptionsWrapper markerOptionsWrapper = (MarkerOptionsWrapper) marker.getTag();
        if(markerOptionsWrapper != null) {
            scriptMarkerTag = markerOptionsWrapper.getScriptTag();
            markerOptions = markerOptionsWrapper.getMarkerOptions();

            //In case it is a distance marker, calculate distance
            boolean bDistanceMarker = scriptMarkerTag instanceof CharSequence &&
                    lstDistanceMarkers.size() > 0 &&
                    scriptMarkerTag.toString().startsWith("##DISTANCEMETER_");
            if(bDistanceMarker) {
                distanceMarkerDragged();
                LatLng startLatLng = lstDistanceMarkers.get(0).getPosition();
                LatLng endLatLng = lstDistanceMarkers.get(1).getPosition();
                callbackCalculateDistance(startLatLng, endLatLng);
                return;
            }
        }

		IXoneObject obj = getDataObject();
        if (obj == null) {
            return;
        }

        EventHolderList eventList = obj.getEventCallback("onmarkerdragend", sPropName);
        if(eventList == null) {
            return;
        }

        List<CXoneNameValuePair> parameterList = new ArrayList<CXoneNameValuePair>();
        EventOnMarkerDragEnd eventOnMarkerDragEnd = new EventOnMarkerDragEnd(obj.getOwnerApp(),
                obj,
                sPropName,
                location.latitude,
                location.longitude, scriptMarkerTag);

        eventOnMarkerDragEnd.marker = new MarkerScriptWrapper(marker,
                markerOptions,
                scriptMarkerTag);
        parameterList.add(new CXoneNameValuePair("e", eventOnMarkerDragEnd));

        EventCallbackAsyncTask task = new EventCallbackAsyncTask(getXOneActivity(),
                obj,
                getXOneActivity().getHandler(),
                eventList,
                parameterList.toArray(),
                null,
                null);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    /**
     * onlocationready fires on the first fix and whenever a fix lands more than 50,000 meters from
     * the previous one; a jump of 60 km counts, a 5 km walk does not. The same condition zooms to
     * the fix when zoom-to-my-location is on. onlocationchanged fires for every non-null fix, and
     * a null resets the state so the next fix counts as first.
     */
    @Override
    public void onMyLocationChange(Location currentLocation) {
        if(currentLocation == null) {
            lastLocation = null;
            return;
        }

        try {
            if(lastLocation == null || currentLocation.distanceTo(lastLocation) > 50000) {
                if(bZoomToMyLocation) {
                    showLocation(currentLocation,ZOOM_DEFAULT);
                }

                //Trigger event on location ready
                doOnLocationReadyEvent(currentLocation);
            }

            // Updated after the comparison so the distance test above always measures from the
            // previous fix.
            lastLocation = currentLocation;
            doOnLocationChangedEvent(currentLocation);
        } catch(Exception e) {
            handleError(e);
        }
    }

    /**
     * Raises onlocationready with the fix's latitude and longitude on the event object; nothing
     * happens without a data object, a location or a handler.
     */
    private void doOnLocationReadyEvent(Location location) {
        IXoneObject obj = getDataObject();
        if(obj == null || location == null) {
            return;
        }

        EventHolderList eventList = obj.getEventCallback("onlocationready", sPropName);
        if(eventList == null)
            return;

        List<CXoneNameValuePair> parameterList = new ArrayList<CXoneNameValuePair>();

        EventOnLocationReady eventOnLocationReady = new EventOnLocationReady(obj.getOwnerApp(),obj,sPropName);
        eventOnLocationReady.latitude = location.getLatitude();
        eventOnLocationReady.longitude = location.getLongitude();

        parameterList.add(new CXoneNameValuePair("e", eventOnLocationReady));

        EventCallbackAsyncTask task = new EventCallbackAsyncTask(getXOneActivity(),
                obj,
                getXOneActivity().getHandler(),
                eventList,
                parameterList.toArray(),
                null,
                null);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    /**
     * Raises onlocationchanged the same way, with the fix's latitude and longitude.
     */
    private void doOnLocationChangedEvent(Location location) {
        IXoneObject obj = getDataObject();
        if(obj == null || location == null) {
            return;
        }

        EventHolderList eventList = obj.getEventCallback("onlocationchanged", sPropName);
        if(eventList == null) {
            return;
        }

        List<CXoneNameValuePair> parameterList = new ArrayList<>();

        EventOnLocationChanged eventOnLocationChanged = new EventOnLocationChanged(obj.getOwnerApp(),obj,sPropName);
        eventOnLocationChanged.latitude = location.getLatitude();
        eventOnLocationChanged.longitude = location.getLongitude();

        parameterList.add(new CXoneNameValuePair("e", eventOnLocationChanged));

        EventCallbackAsyncTask task = new EventCallbackAsyncTask(getXOneActivity(),
                obj,
                getXOneActivity().getHandler(),
                eventList,
                parameterList.toArray(),
                null,
                null);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    /**
     * Runs the "selecteditem" action of the object's own collection, giving the task no activity
     * reference and no handler; returns quietly when the collection, its properties or the node
     * are missing.
     */
    private void executeSelectedItemWithPreloadedData(IXoneObject obj) {
        IXoneCollection collection = obj.getOwnerCollection();
        if(collection == null)
            return;

        IXmlNode nodeProperties = collection.getProperties();
        if(nodeProperties == null)
            return;

        IXmlNode nodeSelectedItem = nodeProperties.SelectSingleNode("selecteditem");
        if(nodeSelectedItem == null)
            return;

        ExecuteSelectedItemNodeAsyncTask task = new ExecuteSelectedItemNodeAsyncTask(getAndroidApp(),
                null,
                obj,
                null);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    /**
     * Runs the "selecteditem" action of the prop's content collection for the clicked object, with
     * a weak activity reference and the activity's handler.
     */
    private void executeSelectedItem(IXoneObject obj) throws Exception {
        if(TextUtils.isEmpty(sPropName))
        	return;
        
        IXoneCollection collection = getContentCollection();
        if(collection == null) {
            return;
        }

        IXmlNode nodeProperties = collection.getProperties();
        IXmlNode nodeSelectedItem = nodeProperties.SelectSingleNode("selecteditem");
        if(nodeSelectedItem == null)
            return;

        IXoneActivity activity = getXOneActivity();
        ExecuteSelectedItemNodeAsyncTask task = new ExecuteSelectedItemNodeAsyncTask(getAndroidApp(),
                new WeakReference<>(activity),
                obj,
                activity.getHandler());

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    public boolean arePoisVisible() {
        return bShowPois;
    }

    /**
     * Clears the route stored under the id "none".
     */
    public void clearLastRoute() {
        clearRoute("none");
    }
    
    /**
     * Appends one polyline under a route id, creating the list on first use; clearRoute removes
     * these and redrawAllRoutes recreates them.
     */
    public void addPointToRoute(String sRouteToRefresh, Polyline polyline) {
    	ArrayList<Polyline> lstPolylines = mapRoutePolylines.get(sRouteToRefresh);
    	if(lstPolylines == null) {
    		lstPolylines = new ArrayList<Polyline>();
    		mapRoutePolylines.put(sRouteToRefresh,lstPolylines);
    	}
    	
    	lstPolylines.add(polyline);
    }
    
    /**
     * Same bookkeeping for lines; drawLineOnMap registers each polyline it draws here.
     */
    public void addPointToLine(String sLineToAdd, Polyline polyline) {
    	 ArrayList<Polyline> lstPolylines = mapLinePolylines.get(sLineToAdd);
    	 if(lstPolylines == null) {
             lstPolylines = new ArrayList<Polyline>();
    		 mapLinePolylines.put(sLineToAdd,lstPolylines);
    	 }
    	
    	 lstPolylines.add(polyline);
    }

    public GoogleMap getGoogleMap() {
        return googleMap;
    }

    public void setGoogleMap(GoogleMap googleMap) {
        this.googleMap = googleMap;
    }

    public boolean isZoomToPois() {
        return bZoomToPois;
    }

    /**
     * Fits the camera to the box around every given point; null or empty input is ignored and
     * errors go to handleError.
     */
    public void zoomToCoverAllMarkers(List<LatLng> lstLatLng) {
        try {
            if(lstLatLng == null) {
                return;
            }

            if(lstLatLng.size() == 0) {
                return;
            }

            LatLngBounds.Builder builder = LatLngBounds.builder();
            for(LatLng location : lstLatLng) {
                builder.include(location);
            }

            final LatLngBounds bounds = builder.build();
            moveToBounds(bounds);
        } catch(Exception e) {
            handleError(e);
        }
    }

    /**
     * Padding is 100 px. With a known positive size the width/height form of newLatLngBounds is
     * used, which does not need the map to have been laid out; otherwise the padding-only form,
     * which needs a laid-out map.
     */
    private void moveToBounds(LatLngBounds latLngBounds) {
        CameraUpdate cameraUpdate;
        if(nWidth > 0 && nHeight > 0) {
            cameraUpdate = CameraUpdateFactory.newLatLngBounds(latLngBounds,nWidth,nHeight,100);
        } else {
            cameraUpdate = CameraUpdateFactory.newLatLngBounds(latLngBounds,100);
        }

        GoogleMap googleMap = getGoogleMap();
        if(googleMap == null) {
            return;
        }

        googleMap.moveCamera(cameraUpdate);
    }
	
	@Override
	public void onMapReady(final GoogleMap googleMap) {
        setGoogleMap(googleMap);
        if(googleMap == null) {
            return;
        }

        try {
            final Context applicationContext = getContext();
            boolean bPermissionsGranted = PermissionManager.arePermissionsGrantedFullCheck(
                    getApplicationContext(),
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION);
            if(bPermissionsGranted) {
                doOnMapReady(googleMap);

            } else {
                PermissionsRequestTask permissionsTask = new PermissionsRequestTask(true,
                        8001, applicationContext.getApplicationContext().getString(R.string.you_must_enable_permissions_to_use_the_map),
                        Manifest.permission.ACCESS_FINE_LOCATION) {
                    @Override
                    public void onPermissionsGranted(List<String> grantedPermissions) {
                        try {
                            doOnMapReady(googleMap);
                        } catch(Exception e) {
                            handleError(e);
                        }
                    }

                    @Override
                    public void onPermissionsDenied(List<String> deniedPermissions) {

                    }
                };

                IXoneActivity activity = (IXoneActivity) getActivity();
                activity.requestNeededPermissions(permissionsTask);
            }
        } catch(Exception e) {
            handleError(e);
        }
	}

	@SuppressLint("MissingPermission")
    private void doOnMapReady(GoogleMap googleMap) throws Exception {
        googleMap.setMyLocationEnabled(true);
        googleMap.setOnMyLocationChangeListener(this);

        // May be null right after enabling; the first fix then arrives through onMyLocationChange.
        lastLocation = googleMap.getMyLocation();
        loadMarkers();

        if(lastLocation != null) {
            showLocation(lastLocation,ZOOM_DEFAULT);
        }

        googleMap.setOnMarkerClickListener(this);
        googleMap.setOnMarkerDragListener(this);
        googleMap.setOnInfoWindowClickListener(this);
        googleMap.setOnMapClickListener(this);
        googleMap.setOnMapLongClickListener(this);
        googleMap.setOnCameraIdleListener(this);
        googleMap.setOnCameraMoveStartedListener(this);

        if(bZoomToMyLocation) {
            showMyLocation(ZOOM_DEFAULT);
        }

        if(latLngBoundsRestrictMap != null) {
            internalRestrictMapToBounds(latLngBoundsRestrictMap);
        }

        IXoneObject dataObject = getDataObject();
        if (dataObject == null) {
            return;
        }

        EventHolderList eventList = dataObject.getEventCallback("onmapready", sPropName);
        if(eventList == null) {
            return;
        }

        List<CXoneNameValuePair> parameterList = new ArrayList<>();
        EventOnMapReady eventOnMapReady = new EventOnMapReady(dataObject.getOwnerApp(),
                dataObject,
                sPropName);

        parameterList.add(new CXoneNameValuePair("e", eventOnMapReady));

        EventCallbackAsyncTask task = new EventCallbackAsyncTask(getXOneActivity(),
                dataObject,
                getXOneActivity().getHandler(),
                eventList,
                parameterList.toArray(),
                null,
                null);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    /**
     * Draws a 5-wide geodesic polyline, patterned when a pattern is given, and registers it under
     * the line id so clearLine and redrawAllLines can reach it. Must run on the UI thread;
     * drawLine takes care of that.
     */
    private void drawLineOnMap(String sLine, int strokeColor, List<PatternItem> pattern, ArrayList<LatLng> lstLatLng) {
        GoogleMap googleMap = getGoogleMap();
        if(googleMap == null) {
            return;
        }

        PolylineOptions polylineOptions = new PolylineOptions();
        polylineOptions.addAll(lstLatLng);
        polylineOptions.width(5);
        polylineOptions.color(strokeColor);
        polylineOptions.geodesic(true);
        if(pattern != null) {
            polylineOptions.pattern(pattern);
        }

        addPointToLine(sLine, googleMap.addPolyline(polylineOptions));
    }

    private void drawNormalLineOnMap(String sLine, int strokeColor, ArrayList<LatLng> lstLatLng) {
        drawLineOnMap(sLine,strokeColor,null,lstLatLng);
    }

    private void drawDashedLineOnMap(String sLine, int strokeColor,ArrayList<LatLng> lstLatLng) {
        drawLineOnMap(sLine,strokeColor,PATTERN_DASHED,lstLatLng);
    }

    private void drawDottedLineOnMap(String sLine, int strokeColor,ArrayList<LatLng> lstLatLng) {
        drawLineOnMap(sLine,strokeColor,PATTERN_DOTTED,lstLatLng);
    }

    private void drawMixedLineOnMap(String sLine, int strokeColor,ArrayList<LatLng> lstLatLng) {
        drawLineOnMap(sLine,strokeColor,PATTERN_MIXED,lstLatLng);
    }

    @Override
    @ScriptAllowed
    public void drawRoute(Object... oArgs) {
        Utils.CheckNullParameters( "DrawRoute", oArgs);
        Utils.CheckIncorrectParamRange( "DrawRoute", oArgs, 1, 7);

        String sRouteToRefresh = null;
        ArrayList<LatLng> lstWaypoints;
        String sMode = "driving";
        int nStrokeColor = Color.BLUE;
        float fStrokeWidth = 5;
        boolean bAccurate = false;

        if(oArgs[0] instanceof NativeObject) {
            NativeObject oParams = (NativeObject) oArgs[0];
            sRouteToRefresh = RhinoUtils.SafeGetString(oParams, "route", "");


            // A waypoints array takes precedence; without it the source and destination pairs form
            // a two-point list, source first.
            if(oParams.containsKey("waypoints")) {
                NativeArray naPoints = RhinoUtils.SafeGetNativeArray(oParams, "waypoints", null);
                lstWaypoints = GoogleMapTools.toLatLngList(naPoints);
            } else {
                // get the information needed from the js object
                double dLatitudeDestination = RhinoUtils.SafeGetDouble(oParams, "destinationLatitude", -1);
                double dLongitudeDestination = RhinoUtils.SafeGetDouble(oParams, "destinationLongitude", -1);
                double dLatitudeSourcePointers = RhinoUtils.SafeGetDouble(oParams, "sourceLatitude", -1);
                double dLongitudeSourcePointers = RhinoUtils.SafeGetDouble(oParams, "sourceLongitude", -1);

                lstWaypoints = new ArrayList<>();
                lstWaypoints.add(GoogleMapTools.toLatLng(dLatitudeSourcePointers, dLongitudeSourcePointers));
                lstWaypoints.add(GoogleMapTools.toLatLng(dLatitudeDestination, dLongitudeDestination));
            }

            sMode = RhinoUtils.SafeGetString(oParams, "mode", "driving");
            nStrokeColor = Color.parseColor(RhinoUtils.SafeGetString(oParams, "strokeColor", "#0000FF"));
            fStrokeWidth = RhinoUtils.SafeGetFloat(oParams, "strokeWidth", 5);
            bAccurate = RhinoUtils.SafeGetBoolean(oParams, "accurate", false);
        } else {
            sRouteToRefresh = StringUtils.SafeToString(oArgs[0]);
            //Get the information needed from the js object
            double dLatitudeDestination = NumberUtils.SafeToDouble(oArgs[1], -1);
            double dLongitudeDestination = NumberUtils.SafeToDouble(oArgs[2], -1);
            double dLatitudeSourcePointers = NumberUtils.SafeToDouble(oArgs[3], -1);
            double dLongitudeSourcePointers = NumberUtils.SafeToDouble(oArgs[4], -1);

            lstWaypoints = new ArrayList<>();
            lstWaypoints.add(GoogleMapTools.toLatLng(dLatitudeSourcePointers, dLongitudeSourcePointers));
            lstWaypoints.add(GoogleMapTools.toLatLng(dLatitudeDestination, dLongitudeDestination));

            //Get optional params
            if(oArgs.length >= 6)
                sMode = StringUtils.SafeToString(oArgs[5]);

            if(oArgs.length >= 7) {
                String sColor = StringUtils.SafeToString(oArgs[6]);
                nStrokeColor = Color.parseColor(sColor);
            }
        }

        DrawRouteAsyncTask lastTask = new DrawRouteAsyncTask(this,
                lstWaypoints,
                sMode,
                nStrokeColor,
                fStrokeWidth,
                bAccurate,
                sRouteToRefresh);

        lastTask.execute();
    }

    @Override
    @ScriptAllowed
    public void clearRoute(String... oArgs) {
        if (oArgs == null) return;
        if (oArgs.length <= 0) return;

        for(final String sRouteToRefresh : oArgs) {
            if(!mapRoutePolylines.containsKey(sRouteToRefresh))
                return;

            final ArrayList<Polyline> lstLastRouteCurrentLine = mapRoutePolylines.get(sRouteToRefresh);
            if(lstLastRouteCurrentLine == null)
                return;

            for(final Polyline routeCurrentLine : lstLastRouteCurrentLine) {
                if(Utils.isUiThread())
                    routeCurrentLine.remove();
                else
                    post(new Runnable() {
                        @Override
                        public void run() {
                            routeCurrentLine.remove();
                        }
                    });
            }

            lstLastRouteCurrentLine.clear();
            mapRoutePolylines.remove(sRouteToRefresh);
        }
    }

    @Override
    @ScriptAllowed
    public void clearAllRoutes() {
        if(mapRoutePolylines.size() <= 0) {
            return;
        }

        // Key snapshot, because clearRoute removes entries from the map it is given keys for.
        String[] routes = mapRoutePolylines.keySet().toArray(new String[0]);
        clearRoute(routes);
    }
    
  //Routes
    @Override 
    @ScriptAllowed
    public void routeTo(Object... oArgs) {
        Utils.CheckNullParameters( "RouteTo", oArgs);
        Utils.CheckIncorrectParamCount( "RouteTo", oArgs, 1);

        if(oArgs[0] instanceof NativeObject) {
            NativeObject oInfoDestination = (NativeObject) oArgs[0];
            String sSource = RhinoUtils.SafeGetString(oInfoDestination, "source", "internal");
            sSource = TextUtils.isEmpty(sSource) ? "internal" : sSource;
            switch(sSource) {
                case "internal":
                    oInfoDestination.remove("source");
                    drawRoute(oInfoDestination);
                    break;

                case "external":
                case "google_maps":
                    doApplicationInstalledCheck("RouteTo", PACKAGE_NAME_GOOGLE_MAPS);
                    launchRouteToIntent(oInfoDestination,PACKAGE_NAME_GOOGLE_MAPS);
                    break;

                case "osmand":
                    doApplicationInstalledCheck("RouteTo", PACKAGE_NAME_OSMAND);
                    launchRouteToIntent(oInfoDestination,PACKAGE_NAME_OSMAND);
                    break;

                case "osmand_plus":
                    doApplicationInstalledCheck("RouteTo", PACKAGE_NAME_OSMAND_PLUS);
                    launchRouteToIntent(oInfoDestination,PACKAGE_NAME_OSMAND_PLUS);
                    break;

                default:
                    doApplicationInstalledCheck("RouteTo", sSource);
                    launchRouteToIntent(oInfoDestination,sSource);
                    break;
            }
        }
    }

    /**
     * Coordinates are used unless both are -1; only then does the address apply. The mode becomes
     * its first letter: "driving" gives "d", "walking" gives "w", and an empty mode gives "d".
     */
    private void launchRouteToIntent(NativeObject oInfoDestination,
                                     String sSource) {
        double dLatitude = RhinoUtils.SafeGetDouble(oInfoDestination, "destinationLatitude", -1);
        double dLongitude = RhinoUtils.SafeGetDouble(oInfoDestination, "destinationLongitude", -1);
        String sAddress = RhinoUtils.SafeGetString(oInfoDestination, "address", null);
        String sMode = RhinoUtils.SafeGetString(oInfoDestination, "mode", "driving");

        LatLng latlng = null;
        if(dLatitude != -1 || dLongitude != -1) {
            latlng = new LatLng(dLatitude, dLongitude);
        }

        String modeIndicator = TextUtils.isEmpty(sMode) ? "d" : sMode.substring(0, 1);
        launchRouteToIntent(sAddress, latlng, modeIndicator, sSource);
    }

    /**
     * getApplicationInfo throws NameNotFoundException for an absent package, which is turned into
     * an IllegalArgumentException naming the app; empty function or package names throw before the
     * lookup.
     */
    private void doApplicationInstalledCheck(String sFuncName,
                                             String sPackageName) {
        if(TextUtils.isEmpty(sFuncName)) {
            throw new IllegalArgumentException("Empty function name argument");
        }

        if(TextUtils.isEmpty(sPackageName)) {
            throw new IllegalArgumentException(sFuncName + "(): Empty package name argument");
        }

        PackageManager pm = getApplicationContext().getPackageManager();
        try {
            pm.getApplicationInfo(sPackageName, 0);
        } catch(PackageManager.NameNotFoundException pm_excep) {
            switch(sPackageName) {
                case PACKAGE_NAME_GOOGLE_MAPS:
                    throw new IllegalArgumentException(sFuncName + "(): Google Maps is not installed on this device");

                case PACKAGE_NAME_OSMAND:
                    throw new IllegalArgumentException(sFuncName + "(): OsmAnd is not installed on this device");

                case PACKAGE_NAME_OSMAND_PLUS:
                    throw new IllegalArgumentException(sFuncName + "(): OsmAnd+ is not installed on this device");

                default:
                    throw new IllegalArgumentException(sFuncName + "(): Map application " + sPackageName + " is not installed on this device");
            }
        }
    }

    /**
     * Builds a "google.navigation:q=" URI: coordinates (40.4,-3.7) with mode "w" give
     * "google.navigation:q=40.4,-3.7&mode=w". Without coordinates or an address nothing is
     * launched. setPackage restricts the intent to the chosen app.
     */
    private void launchRouteToIntent(String sAddress,
                                     LatLng latlng,
                                     String sModeIndicator,
                                     String sPackage) {

        StringBuilder uriBuilder = new StringBuilder();
        uriBuilder.append("google.navigation:q=");

        if(latlng != null) {
            uriBuilder.append(latlng.latitude);
            uriBuilder.append(",");
            uriBuilder.append(latlng.longitude);
        } else {
            if(sAddress == null || TextUtils.isEmpty(sAddress)) {
                return;
            }

            uriBuilder.append(sAddress);
        }

        if(!TextUtils.isEmpty(sModeIndicator)) {
            uriBuilder.append("&mode=");
            uriBuilder.append(sModeIndicator);
        }

        Uri gmmIntentUri = Uri.parse(uriBuilder.toString());
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        mapIntent.setPackage(sPackage);
        getActivity().startActivity(mapIntent);
    }

    @Override
    @ScriptAllowed
    public void drawLine(Object... oArgs) {
        Utils.CheckNullParameters("DrawLine", oArgs);
        Utils.CheckIncorrectParamRange("DrawLine", oArgs, 1, -1);

        String sLine;
        int nStrokeColor;
        String sMode = "normal";
        ArrayList<LatLng> lstLatLng;

        if(oArgs[0] instanceof NativeObject) {
            NativeObject oParams = (NativeObject) oArgs[0];
            sLine = RhinoUtils.SafeGetString(oParams, "line", "");
            nStrokeColor = Color.parseColor(RhinoUtils.SafeGetString(oParams, "strokeColor", ""));
            sMode = RhinoUtils.SafeGetString(oParams, "mode", "normal");
            NativeArray naPoints = RhinoUtils.SafeGetNativeArray(oParams, "locations", null);
            lstLatLng = GpsTools.toLatLngList(naPoints);
        } else {
            sLine = StringUtils.SafeToString(oArgs[0]);
            nStrokeColor = Color.parseColor(StringUtils.SafeToString(oArgs[1]));
            sMode = StringUtils.SafeToString(oArgs[2], "normal");
            Object[] oCoordinates;
            if(oArgs[3] instanceof NativeArray) {
                NativeArray na = (NativeArray) oArgs[3];
                oCoordinates = TypeConverter.toJava(na, Double[].class);
            } else {
                oCoordinates = new Object[oArgs.length - 3];
                System.arraycopy(oArgs, 3, oCoordinates, 0, oArgs.length - 3);
            }

            lstLatLng = new ArrayList<LatLng>();
            // Pairs are read while two values remain: with 5 values nCount takes 0 and 2, giving
            // pairs (0,1) and (2,3), and the fifth is ignored.
            for(int nCount = 0; nCount <= oCoordinates.length - 2; nCount += 2) {
                double dLatitude = NumberUtils.SafeToDouble(oCoordinates[nCount], -1);
                double dLongitude = NumberUtils.SafeToDouble(oCoordinates[nCount + 1], -1);
                lstLatLng.add(new LatLng(dLatitude, dLongitude));
            }
        }

        if(lstLatLng.size() <= 0) {
            throw new IllegalArgumentException("DrawLine" + "(): List of points is empty");
        }

        // Final copies so the anonymous Runnable below can capture the values.
        final String sMode1 = sMode;

        final String sLine1 = sLine;

        final int nStrokeColor1 = nStrokeColor;

        final ArrayList<LatLng> lstLatLng1 = lstLatLng;

        Runnable drawLineRunnable = new Runnable() {
            @Override
            public void run() {
                if(sMode1.compareTo("dashed") == 0)
                    drawDashedLineOnMap(sLine1, nStrokeColor1, lstLatLng1);
                else
                if(sMode1.compareTo("dotted") == 0)
                    drawDottedLineOnMap(sLine1, nStrokeColor1, lstLatLng1);
                else
                if(sMode1.compareTo("mixed") == 0)
                    drawMixedLineOnMap(sLine1, nStrokeColor1, lstLatLng1);
                else
                    drawNormalLineOnMap(sLine1, nStrokeColor1, lstLatLng1);
            }
        };

        // Map objects are drawn on the UI thread: inline when already there, otherwise posted to
        // this view.
        if(Utils.isUiThread())
            drawLineRunnable.run();
        else
            post(drawLineRunnable);
    }

    @Override
    @ScriptAllowed
    public void clearLine(String... oArgs) {
        if (oArgs == null) return;
        if (oArgs.length <= 0) return;

        for(String lineCurrentLine : oArgs) {
            if(!mapLinePolylines.containsKey(lineCurrentLine))
                return;

            final List<Polyline> lstLastLineCurrentLine = mapLinePolylines.get(lineCurrentLine);
            if(lstLastLineCurrentLine == null)
                return;

            for(final Polyline lastLineCurrentLine : lstLastLineCurrentLine) {
                if(Utils.isUiThread())
                    lastLineCurrentLine.remove();
                else
                    post(new Runnable() {
                        @Override
                        public void run() {
                            lastLineCurrentLine.remove();
                        }
                    });
            }

            lstLastLineCurrentLine.clear();
            mapLinePolylines.remove(lineCurrentLine);
        }
    }

    @Override
    @ScriptAllowed
    public void clearAllLines() {
        if(mapLinePolylines.size() <= 0) {
            return;
        }

        // Key snapshot, because clearLine removes entries as it goes.
        String[] lines = mapLinePolylines.keySet().toArray(new String[0]);
        clearLine(lines);
    }

    @Override 
    public Object getUserLocation() throws Exception {
        FusedLocationProviderClient fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(getApplicationContext());
        if(fusedLocationProviderClient == null) {
            return null;
        }

        Task<Location> taskLocation = fusedLocationProviderClient.getLastLocation();
        if(taskLocation == null) {
            return null;
        }

        try {
            Tasks.await(taskLocation);
        } catch(ExecutionException exc) {
            Throwable cause = exc.getCause();
            if(cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            } else if(cause instanceof Exception) {
                throw (Exception) cause;
            } else {
                throw exc;
            }
        }

        Location location = taskLocation.getResult();
        if(location == null) {
            return null;
        }

        // Build JavaScript object
        NativeObject oLocation = new NativeObject();
        RhinoUtils.SafePutDouble(oLocation, "latitude", location.getLatitude());
        RhinoUtils.SafePutDouble(oLocation, "longitude", location.getLongitude());

        return oLocation;
    }
    
    @Override 
    @ScriptAllowed
    public boolean isUserLocationEnabled() throws Exception {
        GoogleMap googleMap = getGoogleMap();
        if(googleMap == null) {
            return false;
        }

        if(Utils.isUiThread()) {
            return googleMap.isMyLocationEnabled();
        } else {
            Boolean result = Utils.runOnUiThreadAndWait(new IsMyLocationEnabledRunnable(this));
            if(result != null) {
                bIsUserLocationEnabled = result;
            }

            return bIsUserLocationEnabled;
        }
    }

    /**
     * Reads isMyLocationEnabled on the UI thread; it sets a result only when the view and the map
     * are both still present.
     */
    private static class IsMyLocationEnabledRunnable extends RunnableWithException<Boolean> {

        private final WeakReference<XoneMapsViewEmbed> weakReferenceMap;

        private IsMyLocationEnabledRunnable(XoneMapsViewEmbed xoneMapsViewEmbed) {
            weakReferenceMap = new WeakReference<>(xoneMapsViewEmbed);
        }

        private XoneMapsViewEmbed getMapView() {
            return weakReferenceMap.get();
        }

        @Override
        public void run() {
            XoneMapsViewEmbed xoneMapsViewEmbed = getMapView();
            if(xoneMapsViewEmbed == null) {
                return;
            }

            GoogleMap googleMap = xoneMapsViewEmbed.getGoogleMap();
            if(googleMap == null) {
                return;
            }

            setResult(googleMap.isMyLocationEnabled());
        }
    }

    @Override
    @ScriptAllowed
    public void enableUserLocation() {
        GoogleMap googleMap = getGoogleMap();
        if(googleMap == null) {
            return;
        }

        if(Utils.isUiThread()) {
            googleMap.setMyLocationEnabled(true);
        } else {
            runOnUiThread(new SetMyLocationEnabledRunnable(this, true));
        }
    }

    @Override
    @ScriptAllowed
    public void disableUserLocation() {
        GoogleMap googleMap = getGoogleMap();
        if (googleMap == null) {
            return;
        }
        if (Utils.isUiThread()) {
            googleMap.setMyLocationEnabled(false);
        } else {
            runOnUiThread(new SetMyLocationEnabledRunnable(this, false));
        }
    }

    /**
     * Applies the enabled flag on the UI thread through a weak reference, doing nothing if the
     * view was collected or the map is missing.
     */
    private static class SetMyLocationEnabledRunnable implements Runnable {

        private final WeakReference<XoneMapsViewEmbed> weakReferenceMap;

        private final boolean bEnabled;

        private SetMyLocationEnabledRunnable(XoneMapsViewEmbed xoneMapsViewEmbed, boolean bEnabled) {
            weakReferenceMap = new WeakReference<>(xoneMapsViewEmbed);
            this.bEnabled = bEnabled;
        }

        private GoogleMap getGoogleMap() {
            XoneMapsViewEmbed xoneMapsViewEmbed = weakReferenceMap.get();
            if (xoneMapsViewEmbed == null) {
                return null;
            }

            return xoneMapsViewEmbed.getGoogleMap();
        }
        
        @Override
        public void run() {
            GoogleMap googleMap = getGoogleMap();
            if (googleMap == null) {
                return;
            }

            googleMap.setMyLocationEnabled(bEnabled);
        }
    }

    @Override 
    public void setFollowUserLocation(Object... oArgs) {
        throw new UnsupportedOperationException("SetFollowUserLocation" + "(): Not implemented yet");
    }

    //Markers
    @Override 
    @ScriptAllowed
    public MarkerScriptWrapper addMarker(Object... oArgs) {
        Utils.CheckNullParameters( "AddMarker", oArgs);
        Utils.CheckIncorrectParamRange( "AddMarker", oArgs, 1, 2);

        double dLatitude;
        double dLongitude;
        String sIcon = null;
        boolean bDraggable = false;
        boolean bPersistOnRefresh = true;
        float fAlpha = 1.0f;
        float fRotation = 0.0f;
        Object scriptTag = null;
        Function callbackFunction = null;

        if(oArgs.length == 1) {
            NativeObject oParams = (NativeObject) oArgs[0];
            dLatitude = (Double) oParams.get("latitude");
            dLongitude = (Double) oParams.get("longitude");
            sIcon = (String) oParams.get("icon");

            // The icon name is turned into an absolute file path, since
            // BitmapDescriptorFactory.fromPath needs one.
            sIcon = Utils.getAbsolutePath(getAndroidApp().getAppName(),
                    getAndroidApp().getExecutionPath(),
                    sIcon, 2);

            bDraggable = RhinoUtils.SafeGetBoolean(oParams, "draggable", false);
            bPersistOnRefresh = RhinoUtils.SafeGetBoolean(oParams, "persist", true);
            fAlpha = RhinoUtils.SafeGetFloat(oParams, "alpha", 1.0f);
            fRotation = RhinoUtils.SafeGetFloat(oParams, "rotation", 0.0f);
            scriptTag = RhinoUtils.SafeGetObject(oParams, "tag", null);
            callbackFunction = RhinoUtils.SafeGetFunction(oParams, "callback", null);
        } else {
            dLatitude = NumberUtils.SafeToDouble(oArgs[0], 0);
            dLongitude = NumberUtils.SafeToDouble(oArgs[1], 0);
        }

        LatLng location = new LatLng(dLatitude, dLongitude);
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(location);
        if(!TextUtils.isEmpty(sIcon)) {
            markerOptions.icon(BitmapDescriptorFactory.fromPath(sIcon));
        }

        markerOptions.draggable(bDraggable);
        markerOptions.alpha(fAlpha);
        markerOptions.rotation(fRotation);

        Marker marker = addMarkerInternal(markerOptions, scriptTag);
        if(marker == null) {
            throw new NullPointerException("AddMarker" + "(): Error adding marker to map");
        }

        MarkerScriptWrapper markerWrapper = new MarkerScriptWrapper(marker, markerOptions, scriptTag, callbackFunction);
        if(bPersistOnRefresh) {
            mapExternalMarkers.put(marker.getId(), markerWrapper);
        }

        return markerWrapper;
    }

    @Override
    @ScriptAllowed
    public boolean removeMarker(final Object... oArgs) {
        boolean bResult = false;

        Utils.CheckNullParameters("removeMarker", oArgs);
        Utils.CheckIncorrectParamCount("removeMarker", oArgs, 1);

        if(oArgs[0] instanceof CharSequence) {
            String markerId = oArgs[0].toString();

            if(mapExternalMarkers.containsKey(markerId)) {
                MarkerScriptWrapper wrapper = mapExternalMarkers.remove(markerId);
                if(wrapper != null) {
                    removeMarkerInternal(wrapper.getMarker());
                }

                bResult = true;
            }
        } else if(oArgs[0] instanceof MarkerScriptWrapper) {
            MarkerScriptWrapper markerWrapper = (MarkerScriptWrapper) oArgs[0];
            bResult = removeMarker(markerWrapper.getId());
        }

        return bResult;
    }

    @Override 
    @ScriptAllowed
    public void zoomTo(Object... oArgs) {
        Utils.CheckNullParameters("ZoomTo", oArgs);
        Utils.CheckIncorrectParamRange("ZoomTo", oArgs, 2, 3);

        final double dLatitude = Double.parseDouble(StringUtils.SafeToString(oArgs[0]));
        final double dLongitude = Double.parseDouble(StringUtils.SafeToString(oArgs[1]));
        float nZoomLevel = ZOOM_DEFAULT;
        if(oArgs.length > 2) {
            nZoomLevel = Float.parseFloat(StringUtils.SafeToString(oArgs[2]));
        }

        final float nZoomLevelf = nZoomLevel;

        if(Utils.isUiThread()) {
            showLocation(dLatitude,dLongitude,nZoomLevelf);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showLocation(dLatitude,dLongitude,nZoomLevelf);
                }
            });
        }
    }

    @Override
    @ScriptAllowed
    public void zoomToBounds(Object...args) {
        Utils.CheckNullParameters("ZoomToBounds", args);

        final List<LatLng> lstLocations = GpsTools.safeGetLocationArray(args);
        if(lstLocations == null) {
            return;
        }

        if(Utils.isUiThread()) {
            zoomToCoverAllMarkers(lstLocations);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    zoomToCoverAllMarkers(lstLocations);
                }
            });
        }
    }

    @Override 
    @ScriptAllowed
    public Object zoomToMyLocation(Object... oArgs) {
        Utils.CheckNullParameters("ZoomToMyLocation", oArgs);
        Utils.CheckIncorrectParamRange("ZoomToMyLocation", oArgs, 0, 1);

        float nZoomLevel = ZOOM_DEFAULT;
        if(oArgs.length > 0) {
            nZoomLevel = Float.parseFloat(StringUtils.SafeToString(oArgs[0]));
        }

        if(lastLocation == null) {
            return null;
        }

        LatLng latLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
        showLocation(latLng, nZoomLevel);

        NativeObject latLngJs = new NativeObject();
        ScriptableObject.putProperty(latLngJs, "latitude", latLng.latitude);
        ScriptableObject.putProperty(latLngJs, "longitude", latLng.longitude);

        return latLngJs;
    }
    
    @Override 
    @ScriptAllowed
    public void restrictMapToBounds(Object... oArgs) {
        Utils.CheckNullParameters("RestrictMapToBounds", oArgs);

        LatLngBounds bounds = GpsTools.safeGetLatLngBounds(oArgs);
        internalRestrictMapToBounds(bounds);
    }

    @Override
    @ScriptAllowed
    public void showPoisMenu() {
        if(Utils.isUiThread()) {
            showDrawer();
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showDrawer();
                }
            });
        }
    }

    @Override
    @ScriptAllowed
    public void hidePoisMenu() {
        if(Utils.isUiThread()) {
            hideDrawer();
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideDrawer();
                }
            });
        }
    }

    @Override
    @ScriptAllowed
    public void togglePoisMenu() {
        if(Utils.isUiThread()) {
            toggleDrawer();
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    toggleDrawer();
                }
            });
        }
    }

    @Override
    @ScriptAllowed
    public boolean zoomToEncodeData(Object... oArgs) {
        boolean bSuccess;

        Utils.CheckNullParameters("ZoomToEncodeData", oArgs);

        String sEncodeData[];
        if(oArgs[0] instanceof NativeArray) {
            NativeArray naValues = (NativeArray) oArgs[0];
            sEncodeData = StringUtils.convertObjectArray(naValues.toArray());
        } else {
            sEncodeData = StringUtils.convertObjectArray(oArgs);
        }

        if(sEncodeData == null || sEncodeData.length <= 0) {
            bSuccess = false;
        } else {
            final LatLngBounds bounds = GpsTools.internalCalculateEncodeBounds(sEncodeData);
            if(Utils.isUiThread()) {
                moveToBounds(bounds);
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                         moveToBounds(bounds);
                    }
                });
            }

            bSuccess = true;
        }

        return bSuccess;
    }

    @Override 
    @ScriptAllowed
    public boolean removePolylines(Object... oArgs) {
        Utils.CheckNullParameters("RemovePolylines", oArgs);
        Utils.CheckIncorrectParamCount("RemovePolylines", oArgs, 1);

        String sPolylineId = StringUtils.SafeToString(oArgs[0]);
        if(TextUtils.isEmpty(sPolylineId) || !mapExternalPolylines.containsKey(sPolylineId)) {
            return false;
        }

        final Polyline polyline = mapExternalPolylines.remove(sPolylineId);
        if(polyline != null) {
            if(Utils.isUiThread()) {
                polyline.remove();
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            polyline.remove();
                        } catch(Exception e) {
                            handleError(e);
                        }
                    }
                });
            }
        }

        return true;
    }

    @Override 
    @ScriptAllowed
    public boolean removeArea(Object... oArgs) {
        Utils.CheckNullParameters("RemoveArea", oArgs);
        Utils.CheckIncorrectParamCount("RemoveArea", oArgs, 1);

        String sAreaId = StringUtils.SafeToString(oArgs[0]);
        if(TextUtils.isEmpty(sAreaId) || !mapExternalAreas.containsKey(sAreaId)) {
            return false;
        }

        final Polygon polygon = mapExternalAreas.remove(sAreaId);
        if(polygon != null) {
            if(Utils.isUiThread()) {
                polygon.remove();
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            polygon.remove();
                        } catch(Exception e) {
                            handleError(e);
                        }
                    }
                });
            }
        }

        return true;
    }

    @Override 
    @ScriptAllowed
    public String drawEncode(Object... oArgs) {
        Utils.CheckNullParameters("DrawEncode", oArgs);
        Utils.CheckIncorrectParamCount("DrawEncode", oArgs, 1);

        if(oArgs[0] instanceof NativeObject) {
            NativeObject oOptions = (NativeObject) oArgs[0];
            return internalDrawEncode(oOptions);
        }

        return "";
    }
    

    @Override 
    @ScriptAllowed
    public String drawEncodeArea(Object... oArgs) {
        Utils.CheckNullParameters("DrawEncodeArea", oArgs);
        Utils.CheckIncorrectParamCount("DrawEncodeArea", oArgs, 1);

        if(oArgs[0] instanceof NativeObject) {
            NativeObject oOptions = (NativeObject) oArgs[0];
            return internalDrawEncodeArea(oOptions);
        }

        return "";
    }

    @Override 
    @ScriptAllowed
    public String drawArea(Object... oArgs) {
        Utils.CheckNullParameters("DrawArea", oArgs);
        Utils.CheckIncorrectParamCount("DrawArea", oArgs, 1);

        if(oArgs[0] instanceof NativeObject) {
            NativeObject oOptions = (NativeObject) oArgs[0];
            List<LatLng> lstLatLng = GpsTools.safeGetPolygon(RhinoUtils.SafeGetObject(oOptions, "data", null));
            return internalDrawArea(oOptions, lstLatLng);
        }

        return "";
    }

    @Override 
    @ScriptAllowed
    public void clearAllPolylines() {
        if(mapExternalPolylines.size() <= 0) {
            return;
        }

        if(Utils.isUiThread()) {
            internalClearAllShapes(mapExternalPolylines);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    internalClearAllShapes(mapExternalPolylines);
                }
            });
        }
    }

    @Override 
    @ScriptAllowed
    public void clearAllAreas() {
        if(mapExternalAreas.size() <= 0) {
            return;
        }

        if(Utils.isUiThread()) {
            internalClearAllShapes(mapExternalAreas);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    internalClearAllShapes(mapExternalAreas);
                }
            });
        }
    }

    @Override
    @ScriptAllowed
    public void startDistanceMeter(final Object... oArgs) {
        Utils.CheckIncorrectParamRange("startDistanceMeter", oArgs, 0, 2);
        if (oArgs == null || oArgs.length <= 0) {
            startDistanceMeterWithCameraPosition();
            return;
        }

        LatLng center = null;
        IXoneAndroidApp andrApp = getAndroidApp(); 
        String sStartIcon = null;
        String sEndIcon = null;
        if(oArgs[0] instanceof NativeObject) {
            NativeObject oOptions = (NativeObject) oArgs[0];
            if(oOptions.containsKey("latitude") && oOptions.containsKey("longitude")) {
                double dLatitude = RhinoUtils.SafeGetDouble(oOptions, "latitude", 0);
                double dLongitude = RhinoUtils.SafeGetDouble(oOptions, "longitude", 0);
                center = new LatLng(dLatitude, dLongitude);
            }
            
            sStartIcon = RhinoUtils.SafeGetString(oOptions,"startMarkerIcon", "");
            sEndIcon = RhinoUtils.SafeGetString(oOptions,"endMarkerIcon", "");
        } else {
            center = GpsTools.safeGetLocation(oArgs[0]);

            if(oArgs.length > 1) {
                sStartIcon = StringUtils.SafeToString(oArgs[1]);
            }
            if(oArgs.length > 2) {
                sEndIcon = StringUtils.SafeToString(oArgs[2]);
            }
        }

        File fStartMarkerIcon = null;
        if(!TextUtils.isEmpty(sStartIcon)) {
            String sStartMarkerIconPath =
                    Utils.getAbsolutePath(andrApp.getAppName(), andrApp.getExecutionPath(), sStartIcon, 2);
            if(TextUtils.isEmpty(sStartMarkerIconPath))
                throw new NullPointerException("startDistanceMeter" + "(): Cannot obtain start marker icon path");

            fStartMarkerIcon = new File(sStartMarkerIconPath);
        }

        File fEndMarkerIcon = null;
        if(!TextUtils.isEmpty(sEndIcon)) {
            String sEndMarkerIconPath =
                    Utils.getAbsolutePath(andrApp.getAppName(), andrApp.getExecutionPath(), sEndIcon, 2);
            if(TextUtils.isEmpty(sEndMarkerIconPath))
                throw new NullPointerException("startDistanceMeter" + "(): Cannot obtain end marker icon path");

            fEndMarkerIcon = new File(sEndMarkerIconPath);
        }
        

        if (center == null) {
            startDistanceMeterWithCameraPosition();
            return;
        }
        
        
        // Markers are added on the UI thread; errors in the posted case go to handleError, since
        // nothing else would catch them there.
        if(Utils.isUiThread()) {
        	addDistanceMeterMarkers(center, fStartMarkerIcon, fEndMarkerIcon);
        } else {
        	final LatLng location = center;
            final File fStartMarkerIcon2 = fStartMarkerIcon;
            final File fEndMarkerIcon2 = fEndMarkerIcon;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                	try {
                		addDistanceMeterMarkers(location, fStartMarkerIcon2, fEndMarkerIcon2);
                    } catch(Exception e) {
                        handleError(e);
                    }
                }
            });
        }
    }

    @Override 
    @ScriptAllowed
    public void stopDistanceMeter() {
        if(Utils.isUiThread()) {
            cleanDistanceData();
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    cleanDistanceData();
                }
            });
        }
    }

    @Override
    @ScriptAllowed
    public void enableRotation() {
        throw new UnsupportedOperationException("EnableRotation" + "(): Not implemented yet");
    }

    @Override 
    @ScriptAllowed
    public void disableRotation() {
        throw new UnsupportedOperationException("DisableRotation" + "(): Not implemented yet");
    }

    @Override 
    @ScriptAllowed
    public void showMinimap() {
        throw new UnsupportedOperationException("ShowMinimap" + "(): Not implemented yet");
    }

    @Override 
    @ScriptAllowed
    public void hideMinimap() {
        throw new UnsupportedOperationException("HideMinimap" + "(): Not implemented yet");
    }

    @Override 
    @ScriptAllowed
    public void showScale() {
        throw new UnsupportedOperationException("ShowScale" + "(): Not implemented yet");
    }

    @Override 
    @ScriptAllowed
    public void hideScale() {
        throw new UnsupportedOperationException("HideScale" + "(): Not implemented yet");
    }

    @Override 
    @ScriptAllowed
    public void showCompass() {
        throw new UnsupportedOperationException("ShowCompass" + "(): Not implemented yet");
    }

    @Override 
    @ScriptAllowed
    public void hideCompass() {
        throw new UnsupportedOperationException("HideCompass" + "(): Not implemented yet");
    }

    @Override 
    @ScriptAllowed
    public void setMapType(Object... oArgs) {
        Utils.CheckNullParameters("SetMapType", oArgs);
        Utils.CheckIncorrectParamCount("SetMapType", oArgs, 1);

        String sMapType = StringUtils.SafeToString(oArgs[0], null);
        if(TextUtils.isEmpty(sMapType)) {
            throw new IllegalArgumentException("SetMapType" + "(): Empty map type argument");
        }

        final GoogleMap googleMap = getGoogleMap();
        if(googleMap == null) {
            return;
        }

        int nMapType;
        switch(sMapType) {
            case "normal":
                nMapType = GoogleMap.MAP_TYPE_NORMAL;
                break;

            case "satellite":
                nMapType = GoogleMap.MAP_TYPE_SATELLITE;
                break;

            case "terrain":
                nMapType = GoogleMap.MAP_TYPE_TERRAIN;
                break;

            case "hybrid":
                nMapType = GoogleMap.MAP_TYPE_HYBRID;
                break;

            case "none":
                nMapType = GoogleMap.MAP_TYPE_NONE;
                break;

            default:
                throw new IllegalArgumentException("SetMapType(): Invalid map type argument " + sMapType);
        }

        if(Utils.isUiThread()) {
            googleMap.setMapType(nMapType);
        } else {
        	final int nMapType1 = nMapType;
        	
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    googleMap.setMapType(nMapType1);
                }
            });
        }
    }


    //---------------------------AUX-----------------------------------------
    private void showDrawer() {
        if(getDrawerLockMode(GravityCompat.START) == LOCK_MODE_LOCKED_CLOSED) {
            Utils.DebugLog("XoneAndroidFramework", "MapViewEmbedded(): No POIs to show.");
            return;
        }

        openDrawer(GravityCompat.START);
    }

    private void hideDrawer() {
        if(getDrawerLockMode(GravityCompat.START) == LOCK_MODE_LOCKED_CLOSED) {
            Utils.DebugLog("XoneAndroidFramework", "MapViewEmbedded(): No POIs to show.");
            return;
        }

        closeDrawer(GravityCompat.START);
    }

    /**
     * Opens or closes the POI list depending on its current state, under the same lock rule as
     * showDrawer.
     */
    private void toggleDrawer() {
        if(getDrawerLockMode(GravityCompat.START) == LOCK_MODE_LOCKED_CLOSED) {
            Utils.DebugLog("XoneAndroidFramework", "MapViewEmbedded(): No POIs to show.");
            return;
        }

        if(isDrawerOpen(GravityCompat.START)) {
            closeDrawer(GravityCompat.START);
        } else {
            openDrawer(GravityCompat.START);
        }
    }

    /**
     * Returns the shared pattern for "dashed", "dotted" or "mixed"; null for any other name, which
     * the map draws as a solid stroke.
     */
    private List<PatternItem> getPattern(String sPattern) {
        if(TextUtils.equals(sPattern,"dashed")) {
            return PATTERN_DASHED;
        } else if(TextUtils.equals(sPattern,"dotted")) {
            return PATTERN_DOTTED;
        } else if(TextUtils.equals(sPattern,"mixed")) {
            return PATTERN_MIXED;
        }

        return null;
    }

    /**
     * Decodes a Google encoded polyline and draws it in "color" (black by default) with the named
     * pattern. Without an "id" the id is the hash code of the decoded point list, so drawing the
     * same data twice reuses one id and the second drawing replaces the first. The id is returned
     * even when the map is not ready and nothing was drawn or stored.
     */
    private String internalDrawEncode(NativeObject oOptions) {
        String sEncodedData = RhinoUtils.SafeGetString(oOptions, "data","");

        List<LatLng> decoded = PolyUtil.decode(sEncodedData);
        final String sPolylineId = RhinoUtils.SafeGetString(oOptions, "id", StringUtils.SafeToString(decoded.hashCode()));

        final PolylineOptions polylineOptions = new PolylineOptions();
        polylineOptions.addAll(decoded);
        polylineOptions.color(Color.parseColor(RhinoUtils.SafeGetString(oOptions, "color", "#000000")));
        polylineOptions.pattern(getPattern(RhinoUtils.SafeGetString(oOptions, "pattern", "")));

        final GoogleMap googleMap = getGoogleMap();
        if(googleMap == null) {
            return sPolylineId;
        }

        if(Utils.isUiThread()) {
            // An existing polyline under the same id is removed before the new one is stored, so
            // each id keeps one drawn shape.
            if(mapExternalPolylines.containsKey(sPolylineId)) {
                Polyline removedPolyline = mapExternalPolylines.get(sPolylineId);
                if(removedPolyline != null) {
                    removedPolyline.remove();
                }
            }

            Polyline drawnPolyline = googleMap.addPolyline(polylineOptions);
            mapExternalPolylines.put(sPolylineId,drawnPolyline);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(mapExternalPolylines.containsKey(sPolylineId)) {
                        Polyline removedPolyline = mapExternalPolylines.get(sPolylineId);
                        if(removedPolyline != null) {
                            removedPolyline.remove();
                        }
                    }

                    Polyline drawnPolyline = googleMap.addPolyline(polylineOptions);
                    mapExternalPolylines.put(sPolylineId, drawnPolyline);
                }
            });
        }

        return sPolylineId;
    }

    /**
     * Decodes the encoded "data" string and draws it as an area with the same options as drawArea.
     */
    private String internalDrawEncodeArea(NativeObject oOptions) {
        String sEncodedData = RhinoUtils.SafeGetString(oOptions, "data","");
        List<LatLng> decoded = PolyUtil.decode(sEncodedData);
        return internalDrawArea(oOptions, decoded);
    }

    private String internalDrawArea(NativeObject oOptions, List<LatLng> decoded) {
        // An open ring of more than two points is closed by repeating the first point: A, B, C
        // becomes A, B, C, A. Two points or fewer are left as they are.
        if(!PolyUtil.isClosedPolygon(decoded)) {
            if(decoded.size() > 2) {
                decoded.add(new LatLng(decoded.get(0).latitude, decoded.get(0).longitude));
            }
        }

        // Defaults: id from the point list's hash code, stroke color "#000000", no pattern, fill
        // "#339966", width "2". An area drawn under an existing id replaces the old polygon.
        final String sAreaId = RhinoUtils.SafeGetString(oOptions, "id", StringUtils.SafeToString(decoded.hashCode()));
        final PolygonOptions polygonOptions = new PolygonOptions();
        polygonOptions.addAll(decoded);
        polygonOptions.strokeColor(Color.parseColor(RhinoUtils.SafeGetString(oOptions, "color", "#000000")));
        polygonOptions.strokePattern(getPattern(RhinoUtils.SafeGetString(oOptions, "pattern", "")));
        polygonOptions.fillColor(Color.parseColor(RhinoUtils.SafeGetString(oOptions, "fillcolor", "#339966")));
        polygonOptions.strokeWidth(NumberUtils.SafeToFloat(RhinoUtils.SafeGetString(oOptions, "width", "2")));
        final GoogleMap googleMap = getGoogleMap();
        if(googleMap == null) {
            return sAreaId;
        }

        if(Utils.isUiThread()) {
            if(mapExternalAreas.containsKey(sAreaId)) {
                Polygon removedPolygon = mapExternalAreas.get(sAreaId);
                if(removedPolygon != null) {
                    removedPolygon.remove();
                }
            }

            Polygon polygon = googleMap.addPolygon(polygonOptions);
            mapExternalAreas.put(sAreaId,polygon);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(mapExternalAreas.containsKey(sAreaId)) {
                        Polygon removedPolygon = mapExternalAreas.get(sAreaId);
                        if(removedPolygon != null) {
                            removedPolygon.remove();
                        }
                    }

                    Polygon polygon = googleMap.addPolygon(polygonOptions);
                    mapExternalAreas.put(sAreaId,polygon);
                }
            });
        }

        return sAreaId;
    }

    /**
     * Works for polylines and polygons alike by invoking their "remove" method through reflection,
     * taking each key out of the map first; null keys are skipped.
     */
    private void internalClearAllShapes(ConcurrentHashMap<String,?> map) {
        String[] objectKeys = map.keySet().toArray(new String[0]);
        for(String sObjectKey : objectKeys) {
            if(sObjectKey == null) {
                continue;
            }

            Object object = map.remove(sObjectKey);
            if(object != null) {
                WrapReflection.SafeInvoke(object, "remove");
            }
        }
    }
    
    /**
     * setLatLngBoundsForCameraTarget limits where the camera's center may go, not which area is
     * visible; applied on the UI thread, skipped when the map is missing.
     */
    private void internalRestrictMapToBounds(final LatLngBounds bounds) {
    	final GoogleMap googleMap = getGoogleMap();
    	if(googleMap == null) {
    		return;
    	}
    	
    	if(Utils.isUiThread()) {
    		googleMap.setLatLngBoundsForCameraTarget(bounds);
    	} else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    googleMap.setLatLngBoundsForCameraTarget(bounds);
                }
            });
    	}
    }

    /**
     * Factory for the createView(PropData) path, which needs init to have run beforehand.
     */
    public static XoneMapsViewEmbed getNewFrameV2Instance(Context context) {
        XoneMapsViewEmbed cxViewFrameV2 = new XoneMapsViewEmbed(context);
        cxViewFrameV2.bIsCreated = false;
        cxViewFrameV2.init();

        return cxViewFrameV2;
    }
    
    /**
     * Raises ondistancemeter with the great-circle distance in meters from SphericalUtil; right
     * after startDistanceMeter the markers are placed 200 m apart, so a drag that does not move
     * them reports about 200.
     */
    private void callbackCalculateDistance(LatLng start, LatLng end) {
        IXoneObject obj = getDataObject();
        if(obj == null) {
            return;
        }

        EventHolderList eventList = obj.getEventCallback("ondistancemeter", sPropName);
        if(eventList == null) {
            return;
        }

        List<CXoneNameValuePair> parameterList = new ArrayList<>();
        EventOnDistanceMeter eventOnDistanceMeter = new EventOnDistanceMeter(obj.getOwnerApp(),
                obj,
                sPropName);

        double dDistance = SphericalUtil.computeDistanceBetween(start, end);
        eventOnDistanceMeter.distance = dDistance;
        parameterList.add(new CXoneNameValuePair("e", eventOnDistanceMeter));
        EventCallbackAsyncTask task = new EventCallbackAsyncTask(getXOneActivity(),
                obj,
                getXOneActivity().getHandler(),
                eventList,
                parameterList.toArray(),
                null,
                null);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } else {
            task.execute();
        }
    }
    
    /**
     * Replaces the connecting line with one between the current positions of markers 0 and 1; a
     * non-empty list holds both, since addDistanceMeterMarkers adds them together.
     */
    private void distanceMarkerDragged() {
        if(distanceLine != null) {
        	distanceLine.remove();
        }

        if(lstDistanceMarkers.size() > 0) {
            LatLng start = lstDistanceMarkers.get(0).getPosition();
            LatLng finish = lstDistanceMarkers.get(1).getPosition();
            addDistanceLine(start, finish);
        }
    }
    
    /**
     * Starts the meter at the camera's current center, read on the UI thread. Throws
     * IllegalStateException before the map is ready; the center goes back through
     * startDistanceMeter's positional form.
     */
    private void startDistanceMeterWithCameraPosition() {
        final GoogleMap googleMap = getGoogleMap();
        if(googleMap == null) {
            throw new IllegalStateException("Google Map is not ready yet");
        }

        if(Utils.isUiThread()) {
        	LatLng center = googleMap.getCameraPosition().target;
        	startDistanceMeter(center);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                    	LatLng center = googleMap.getCameraPosition().target;
                    	startDistanceMeter(center);
                    } catch(Exception e) {
                        handleError(e);
                    }
                }
            });
        }
    }
    
    /**
     * Draws the red, 5-wide, mixed-pattern line with a butt cap at the start and a square cap at
     * the end, and keeps it in distanceLine so the next drag can remove it.
     */
    private void addDistanceLine(LatLng start, LatLng end) {
        GoogleMap googleMap = getGoogleMap();
        if(googleMap == null) {
            throw new IllegalStateException("Google Map is not ready yet");
        }
        
        PolylineOptions options = new PolylineOptions();
        options.add(start);
        options.add(end);
        options.pattern(getPattern("mixed"));
        options.color(Color.RED);
        options.width(5);
        options.startCap(new ButtCap());
        options.endCap(new SquareCap());
        
        distanceLine = googleMap.addPolyline(options);
    }
    
    /**
     * Uses the custom icon when its file exists, otherwise the bundled drawable. The marker is
     * draggable so the drag callbacks fire, and its anchor sits at 47% of the icon's width along
     * its bottom edge.
     */
    private Marker addDistanceMarker(LatLng center, int nIcon, File fIcon, Object scriptTag) {
        MarkerOptions options = new MarkerOptions();
        options.position(center);
        if(fIcon != null && fIcon.exists()) {
            options.icon(BitmapDescriptorFactory.fromPath(fIcon.getAbsolutePath()));
        } else {
            options.icon(BitmapDescriptorFactory.fromResource(nIcon));
        }

        options.draggable(true);
        options.alpha(1.0f);
        options.rotation(0.0f);
        options.anchor(0.47f, 1.0f);

        return addMarkerInternal(options, scriptTag);
    }
    
    /**
     * Removes every marker in the list, printing failures so one bad marker does not stop the
     * rest, then empties the list.
     */
    private void internalClearMarkers(ArrayList<Marker> lstMarkers) {
        if(lstMarkers != null && lstMarkers.size() > 0) {
            for(Marker removedMarker : lstMarkers) {
                try {
                    removedMarker.remove();
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }

            lstMarkers.clear();
        }
    }
    
    /**
     * Removes both distance markers and their line and resets distanceLine.
     */
    private void cleanDistanceData() {
        internalClearMarkers(lstDistanceMarkers);

        //Now remove the marker lines
        if(distanceLine != null)
        {
        	distanceLine.remove();
        	distanceLine = null;
        }
    }
    
    /**
     * Any previous meter is removed first. The start marker is added before the end marker,
     * because the drag code reads index 0 as start and index 1 as end. The tags are what
     * checkIfDistanceMarker and onMarkerDragEnd test for.
     */
    private void addDistanceMeterMarkers(LatLng center, File fStartMarkerIcon, File fEndMarkerIcon) {
        cleanDistanceData();

        //The end marker is placed 200 meters away from the start, heading 135 degrees
        LatLng endLocation = SphericalUtil.computeOffset(center,200.0,135.0);
        Object pinStartUserData = "##DISTANCEMETER_START##";
        Marker markerStart = addDistanceMarker(center, R.drawable.pinred96, fStartMarkerIcon, pinStartUserData);

        Object pinEndUserData = "##DISTANCEMETER_END##";
        Marker markerEnd = addDistanceMarker(endLocation, R.drawable.pingreen96, fEndMarkerIcon, pinEndUserData);
        lstDistanceMarkers.add(markerStart);
        lstDistanceMarkers.add(markerEnd);
        addDistanceLine(center, endLocation);
    }
    
    @Override
    public void setExternalEnabled(boolean bEnableExternal) {
    }

    /**
     * Activity.runOnUiThread runs the task at once when called on the UI thread and posts it
     * otherwise.
     */
    private void runOnUiThread(Runnable runnable) {
        getActivity().runOnUiThread(runnable);
    }

    /**
     * Raises onmapmoveended when the camera stops; the event carries only the data object and prop
     * name.
     */
    @Override
    public void onCameraIdle() {
        IXoneObject dataObject = getDataObject();
        if(dataObject == null) {
            return;
        }

        EventHolderList eventList = dataObject.getEventCallback("onmapmoveended", sPropName);
        if(eventList == null) {
            return;
        }

        List<CXoneNameValuePair> parameterList = new ArrayList<>();
        EventOnMapMoveEnded eventOnMapMoveEnded = new EventOnMapMoveEnded(dataObject.getOwnerApp(),
                dataObject,
                sPropName);

        parameterList.add(new CXoneNameValuePair("e", eventOnMapMoveEnded));
        EventCallbackAsyncTask task = new EventCallbackAsyncTask(getXOneActivity(),
                dataObject,
                getXOneActivity().getHandler(),
                eventList,
                parameterList.toArray(),
                null,
                null);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    /**
     * Raises onmapmovestarted when the camera begins moving, with the same event shape as
     * onmapmoveended.
     */
    @Override
    public void onCameraMoveStarted(int i) {
        IXoneObject dataObject = getDataObject();
        if(dataObject == null) {
            return;
        }

        EventHolderList eventList = dataObject.getEventCallback("onmapmovestarted", sPropName);
        if(eventList == null) {
            return;
        }

        List<CXoneNameValuePair> parameterList = new ArrayList<>();
        EventOnMapMoveStarted eventOnMapMoveStarted = new EventOnMapMoveStarted(dataObject.getOwnerApp(),
                dataObject,
                sPropName);

        parameterList.add(new CXoneNameValuePair("e", eventOnMapMoveStarted));
        EventCallbackAsyncTask task = new EventCallbackAsyncTask(getXOneActivity(),
                dataObject,
                getXOneActivity().getHandler(),
                eventList,
                parameterList.toArray(),
                null,
                null);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } else {
            task.execute();
        }
    }
}
