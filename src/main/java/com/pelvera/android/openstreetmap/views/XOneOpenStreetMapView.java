/*
 * Builds and drives a map field. createView reads the field's properties, configures osmdroid,
 * lays out the map and the drawer list, starts loading the markers in the background, and then
 * calls Refresh, which only shows or hides the view once the map exists. Markers come from two
 * places: rows loaded into poisListAdapter, and script markers kept in mapScriptMarkers by marker
 * id. onMarkerClick looks in the script map first and then in the adapter. Overlays are added
 * through addNewOverlay, and script routes are fetched on a background thread and drawn on the UI
 * thread.
 */
package com.pelvera.android.openstreetmap.views;

import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.pelvera.absclass.FrameBitmapData;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.javascript.RhinoUtils;
import com.pelvera.android.openstreetmap.adapters.OpenStreetPoisListAdapter;
import com.pelvera.android.openstreetmap.callbacks.OnMapActivityLifecycleCallback;
import com.pelvera.android.openstreetmap.callbacks.OnMouseWheelCallback;
import com.pelvera.android.openstreetmap.data.OpenStreetMarkerData;
import com.pelvera.android.openstreetmap.osmdroidbonuspack.Road;
import com.pelvera.android.openstreetmap.other.OpenStreetTools;
import com.pelvera.android.openstreetmap.other.Osm2PoRouteTools;
import com.pelvera.android.openstreetmap.script.OpenStreetMarkerScriptWrapper;
import com.pelvera.android.openstreetmap.threads.OpenStreetLoadMarkersAsyncTask;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneCSSBaseObject;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.maps.asynctasks.ExecuteSelectedItemNodeAsyncTask;
import com.pelvera.ui.controls.ControlsUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeObject;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * OpenStreetMap of a contents field (type Z, viewmode="openstreetmap"): a DrawerLayout whose
 * content is an osmdroid map, sized by the field's width and height and opened at its
 * "start-zoom", and whose START drawer lists the points of interest. Each row of the "contents"
 * collection becomes a marker; a tap on one runs the collection's "selecteditem" node for its row.
 * Tiles come from the field's "tile-url" (an XYZ server), routes from the osm2po server of its
 * "osm2po-url".
 */
@ScriptAllowed
public class XOneOpenStreetMapView extends DrawerLayout implements IXoneView, Marker.OnMarkerClickListener
{
	/**
	 * Border in pixels that zoomToBoundingBox keeps around the box, so markers on its edge are not
	 * drawn right at the map's border.
	 */
	private static final int MARKERS_BORDER_PX = 48;

	private MapView vMapView;
	private ListView navList;
	private OpenStreetPoisListAdapter poisListAdapter;
	/**
	 * Keyed by the random 10-letter id that addMarker gives each script marker; onMarkerClick
	 * finds a marker's wrapper here by that id.
	 */
	private final HashMap<String, OpenStreetMarkerScriptWrapper> mapScriptMarkers = new HashMap<>();
	/**
	 * Created once, on the first enableMyLocation that goes ahead, then reused by later enable and
	 * disable calls.
	 */
	private MyLocationNewOverlay myLocationOverlay;
	private IEditBaseContent vParent;
	private IXoneObject dataObject;
	/**
	 * The field's name: it is also the view's tag and the name of a custom tile source.
	 */
	private String sProp;
	private boolean bZoomToPois;
	private boolean bZoomToMyLocation;
	/**
	 * Set only at the end of createView, after Refresh, so an exception part way through leaves it
	 * false.
	 */
	private boolean bIsCreated;

	public XOneOpenStreetMapView(Context context)
	{
		super(context);
	}

	public XOneOpenStreetMapView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public MapView getOpenStreetMap()
	{
		return vMapView;
	}

	/**
	 * Throws IllegalArgumentException when the field declares no "contents" or the collection is
	 * not found. These checks run before any child view is built.
	 */
	@Override
	public void createView(Context context, IXoneAndroidApp app, IEditBaseContent parent, IXoneObject dataObject,
						   XoneDataLayout dataLayout, Boolean bFloating, Boolean bIsSeparator, Boolean bIsHidden,
						   Boolean bIsDisabled, IXoneCSSBaseObject cssItem, int nParentWidth, int nParentHeight,
						   int nScreenWidth, int nScreenHeight, int nCellIndex, List<FrameBitmapData> lstFrameBitmaps,
						   int nZoomX, int nZoomY) throws Exception
	{
		this.vParent = parent;
		this.dataObject = dataObject;
		sProp = dataLayout.getPropData().getPropName();
		// The tag lets the view be found by its property name.
		setTag(sProp);

		final String sContents = dataObject.FieldPropertyValue(sProp, "contents");
		if (TextUtils.isEmpty(sContents))
			throw new IllegalArgumentException("Property " + sProp + " has not declared contents attribute");
		final IXoneCollection dataCollection = dataObject.Contents(sContents);
		if (dataCollection == null)
			throw new IllegalArgumentException("Collection " + sContents + " not found");

		// "zoom-to-pois" defaults to true and "zoom-to-my-location" to false when the property is
		// absent.
		bZoomToPois = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sProp, "zoom-to-pois"), true);
		bZoomToMyLocation = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sProp, "zoom-to-my-location"), false);

		// Tiles are cached in the app's own cache folder.
		Configuration.getInstance().setUserAgentValue(getContext().getPackageName());
		// Configuration is a process-wide singleton, so the user agent and the cache folder hold
		// for every osmdroid map in the app.
		Configuration.getInstance().setOsmdroidTileCache(new File(getContext().getCacheDir(), "osmdroid"));
		vMapView = new MapView(getContext());
		final String sTileUrl = dataObject.FieldPropertyValue(sProp, "tile-url");
		if (TextUtils.isEmpty(sTileUrl))
			vMapView.setTileSource(TileSourceFactory.MAPNIK);
		else
			vMapView.setTileSource(new XYTileSource(sProp, 0, 19, 256, ".png", new String[] { sTileUrl }));
		vMapView.setMultiTouchControls(true);
		// Opens at zoom 12 unless "start-zoom" holds a number.
		vMapView.getController().setZoom(NumberUtils.SafeToDouble(dataObject.FieldPropertyValue(sProp, "start-zoom"), 12d));
		// Routes generic motion events, such as the mouse wheel, to the map.
		vMapView.setOnGenericMotionListener(new OnMouseWheelCallback(vMapView));

		// When the properties are absent, the width is resolved from "-1" and the height from
		// "300", each against the base, parent and screen sizes.
		final int nWidth = Utils.getDimensionFromString(getContext(), StringUtils.getString(dataObject.FieldPropertyValue(sProp, "width"), "-1"),
				xoneApp.get().getBaseWidth(), nParentWidth, nScreenWidth);
		final int nHeight = Utils.getDimensionFromString(getContext(), StringUtils.getString(dataObject.FieldPropertyValue(sProp, "height"), "300"),
				xoneApp.get().getBaseHeight(), nParentHeight, nScreenHeight);
		setLayoutParams(new LinearLayout.LayoutParams(nWidth, nHeight));

		// DrawerLayout takes the content first; the list becomes the drawer by its START gravity.
		navList = new ListView(getContext());
		navList.setBackgroundColor(Color.WHITE);
		poisListAdapter = new OpenStreetPoisListAdapter(this);
		navList.setAdapter(poisListAdapter);
		// The drawer is two thirds of the map's width: for example, 900 px gives 600 px. When the
		// width is not positive, the drawer wraps its content instead.
		final DrawerLayout.LayoutParams navListLayoutParams = new DrawerLayout.LayoutParams(
				nWidth > 0 ? (int) (nWidth / 1.5) : ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		navListLayoutParams.gravity = GravityCompat.START;
		addView(vMapView, new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		addView(navList, navListLayoutParams);

		((Application) getContext().getApplicationContext()).registerActivityLifecycleCallbacks(new OnMapActivityLifecycleCallback(this));
		// This runs after vMapView exists, since enableMyLocation returns early without it.
		enableMyLocation();

		// Markers load off the UI thread into poisListAdapter. Whether geocoding errors are
		// ignored is read from "ignore-geocoding-errors", which defaults to false.
		new OpenStreetLoadMarkersAsyncTask(this, poisListAdapter,
				StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sProp, "ignore-geocoding-errors"), false),
				dataCollection).execute();

		// vMapView is already set here, so Refresh only sets visibility and does not call
		// createView again.
		Refresh(context, app, parent, dataObject, dataLayout, bIsDisabled, cssItem, nParentWidth, nParentHeight,
				nScreenWidth, nScreenHeight, nCellIndex, lstFrameBitmaps, nZoomX, nZoomY);
		bIsCreated = true;
	}

	@Override
	public void Refresh(Context context, IXoneAndroidApp app, IEditBaseContent parent, IXoneObject dataObject,
						XoneDataLayout dataLayout, Boolean bIsDisabled, IXoneCSSBaseObject cssItem, int nParentWidth,
						int nParentHeight, int nScreenWidth, int nScreenHeight, int nCellIndex,
						List<FrameBitmapData> lstFrameBitmaps, int nZoomX, int nZoomY) throws Exception
	{
		// A Refresh before the view exists builds it, passing false for floating, separator and
		// hidden. The nested Refresh then finds vMapView set and does not recurse.
		if (vMapView == null)
		{
			createView(context, app, parent, dataObject, dataLayout, false, false, false, bIsDisabled, cssItem,
					nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nCellIndex, lstFrameBitmaps, nZoomX, nZoomY);
			return;
		}
		// GONE rather than INVISIBLE, so a hidden map takes no space in the layout.
		setVisibility(ControlsUtils.isPropertyHidden(dataObject, dataLayout, sProp) ? View.GONE : View.VISIBLE);
	}

	/**
	 * Shows the device's position on the map (osmdroid's location overlay over the platform
	 * providers) when the field asks for "zoom-to-my-location", and follows it.
	 */
	public void enableMyLocation()
	{
		// Does nothing unless the field asked for it, and nothing before createView has built the
		// map.
		if (!bZoomToMyLocation || vMapView == null)
			return;
		if (myLocationOverlay == null)
		{
			myLocationOverlay = new MyLocationNewOverlay(new GpsMyLocationProvider(getContext()), vMapView);
			// Index 0 puts the location overlay first in the list, so it is drawn under the
			// markers and routes that are appended later.
			addNewOverlay(0, myLocationOverlay);
		}
		myLocationOverlay.enableMyLocation();
		myLocationOverlay.enableFollowLocation();
	}

	public void disableMyLocation()
	{
		// Nothing to undo if enableMyLocation never created the overlay.
		if (myLocationOverlay == null)
			return;
		myLocationOverlay.disableFollowLocation();
		myLocationOverlay.disableMyLocation();
	}

	public void addNewOverlay(int nIndex, Overlay overlay)
	{
		final List<Overlay> lstOverlays = vMapView.getOverlays();
		// The index is clamped to the list's size. For example, index 5 on a list of 3 overlays
		// inserts at 3, the end, instead of throwing. invalidate then redraws the map with the new
		// overlay.
		lstOverlays.add(Math.min(nIndex, lstOverlays.size()), overlay);
		vMapView.invalidate();
	}

	public void showLocation(GeoPoint location)
	{
		vMapView.getController().animateTo(location);
	}

	public boolean isZoomToPois()
	{
		return bZoomToPois;
	}

	/**
	 * A null or empty list changes nothing. A single point only recentres the map and keeps the
	 * zoom, since a box around one point has no size to fit.
	 */
	public void zoomToCoverAllMarkers(List<IGeoPoint> lstLocations)
	{
		if (lstLocations == null || lstLocations.isEmpty())
			return;
		if (lstLocations.size() == 1)
		{
			vMapView.getController().setCenter(lstLocations.get(0));
			return;
		}
		// The box is fitted to the map's size, so a map not laid out yet fits it after its layout.
		final BoundingBox box = OpenStreetTools.getBoundingBox(lstLocations);
		if (vMapView.isLayoutOccurred())
			vMapView.zoomToBoundingBox(box, false, MARKERS_BORDER_PX);
		else
			vMapView.addOnFirstLayoutListener(new MapView.OnFirstLayoutListener()
			{
				@Override
				public void onFirstLayout(View v, int left, int top, int right, int bottom)
				{
					// The box was computed before layout and is applied once, when the first
					// layout gives the map its size.
					vMapView.zoomToBoundingBox(box, false, MARKERS_BORDER_PX);
				}
			});
	}

	/**
	 * A tap on a marker of a row runs the "selecteditem" node of the contents collection for that
	 * row, a tap on a marker that a script added runs its callback; other markers keep osmdroid's
	 * own behaviour (their info window).
	 */
	@Override
	public boolean onMarkerClick(Marker marker, MapView mapView)
	{
		// Script markers are checked first. A tap on one is always consumed, even when it has no
		// callback, so osmdroid never opens its info window.
		final OpenStreetMarkerScriptWrapper scriptMarker = mapScriptMarkers.get(marker.getId());
		if (scriptMarker != null)
		{
			if (scriptMarker.hasCallback())
				scriptMarker.invokeCallback(dataObject);
			return true;
		}
		final OpenStreetMarkerData markerData = poisListAdapter.findMarkerDataById(marker.getId());
		// Returning false hands the tap back to osmdroid.
		if (markerData == null || markerData.getDataObject() == null)
			return false;
		final IXoneCollection collection = markerData.getDataObject().getOwnerCollection();
		// A row marker whose collection has no "selecteditem" node still consumes the tap, but
		// nothing runs.
		if (collection == null || collection.getProperties().SelectSingleNode("selecteditem") == null)
			return true;

		final IXoneActivity activity = vParent.getXoneActivity();
		// The serial executor runs taps one after another, in order. The activity is held weakly
		// so a pending task does not keep a closed screen alive.
		new ExecuteSelectedItemNodeAsyncTask((IXoneAndroidApp) getContext().getApplicationContext(),
				new WeakReference<>(activity), markerData.getDataObject(), activity.getHandler())
				.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
		return true;
	}

	/**
	 * Script: adds a marker, as the Google map's addMarker: latitude and longitude, or an object
	 * with latitude, longitude, draggable and a callback that a tap on the marker runs.
	 */
	@ScriptAllowed
	public OpenStreetMarkerScriptWrapper addMarker(Object... oArgs)
	{
		Utils.CheckNullParameters("AddMarker", oArgs);
		// One argument is read as the options object; two are read as latitude and longitude.
		Utils.CheckIncorrectParamRange("AddMarker", oArgs, 1, 2);
		final Marker marker = new Marker(vMapView);
		Function callback = null;
		if (oArgs.length == 1)
		{
			final NativeObject oParams = (NativeObject) oArgs[0];
			// A missing "latitude" or "longitude" key becomes 0, and "draggable" defaults to
			// false.
			marker.setPosition(new GeoPoint(RhinoUtils.SafeGetDouble(oParams, "latitude", 0), RhinoUtils.SafeGetDouble(oParams, "longitude", 0)));
			marker.setDraggable(RhinoUtils.SafeGetBoolean(oParams, "draggable", false));
			callback = RhinoUtils.SafeGetFunction(oParams, "callback", null);
		}
		else
			marker.setPosition(new GeoPoint(NumberUtils.SafeToDouble(oArgs[0], 0), NumberUtils.SafeToDouble(oArgs[1], 0)));
		// The marker's bottom centre sits on the point, so a pin-shaped icon points at it.
		marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
		marker.setId(Utils.getRandomAlphabeticString(10));
		// Routes taps on this marker to onMarkerClick, which finds its wrapper by id.
		marker.setOnMarkerClickListener(this);
		final OpenStreetMarkerScriptWrapper wrapper = new OpenStreetMarkerScriptWrapper(vMapView, marker, callback, dataObject);
		mapScriptMarkers.put(marker.getId(), wrapper);
		// Inserting at the current size appends the marker, so it is drawn above the existing
		// overlays.
		addNewOverlay(vMapView.getOverlays().size(), marker);
		return wrapper;
	}

	/**
	 * Script: draws the route between two points, asked of the osm2po server of the field's
	 * "osm2po-url". Arguments as the Google map's drawRoute: route name, destination latitude and
	 * longitude, source latitude and longitude.
	 */
	@ScriptAllowed
	public void drawRoute(Object... oArgs)
	{
		Utils.CheckNullParameters("DrawRoute", oArgs);
		// Exactly five arguments are accepted: the route name, then the destination and the
		// source.
		Utils.CheckIncorrectParamRange("DrawRoute", oArgs, 5, 5);
		// A coordinate that is not a number becomes -1.
		final GeoPoint destination = new GeoPoint(NumberUtils.SafeToDouble(oArgs[1], -1), NumberUtils.SafeToDouble(oArgs[2], -1));
		final GeoPoint source = new GeoPoint(NumberUtils.SafeToDouble(oArgs[3], -1), NumberUtils.SafeToDouble(oArgs[4], -1));
		final String sRoute = StringUtils.SafeToString(oArgs[0]);
		final String sUrl;
		try
		{
			// A failure to read "osm2po-url" is reported, and no request is made.
			sUrl = dataObject.FieldPropertyValue(sProp, "osm2po-url");
		}
		catch (Exception e)
		{
			handleError(e);
			return;
		}

		// The background step returns either a Road or the Exception that stopped it, so
		// onPostExecute tells the two apart with instanceof.
		new AsyncTask<Void, Void, Object>()
		{
			@Override
			protected Object doInBackground(Void... params)
			{
				try
				{
					return Osm2PoRouteTools.getRoute(sUrl, source, destination);
				}
				catch (Exception e)
				{
					return e;
				}
			}

			@Override
			protected void onPostExecute(Object result)
			{
				if (result instanceof Exception)
				{
					handleError((Exception) result);
					return;
				}
				final Polyline line = new Polyline(vMapView);
				// The route name becomes the polyline's id.
				line.setId(sRoute);
				line.setPoints(((Road) result).mRouteHigh);
				line.getOutlinePaint().setColor(Color.BLUE);
				// Appended, so the route is drawn above the markers added before it.
				addNewOverlay(vMapView.getOverlays().size(), line);
			}
		}.execute();
	}

	/**
	 * Errors go to the parent's activity when there is one; otherwise only the stack trace is
	 * printed.
	 */
	public void handleError(Exception e)
	{
		if (vParent != null && vParent.getXoneActivity() != null)
			vParent.getXoneActivity().handleError(e);
		else
			e.printStackTrace();
	}

	@Override
	public boolean isCreated()
	{
		return bIsCreated;
	}

	@Override
	public void setExternalEnabled(boolean bEnabled)
	{
		// Before createView this does nothing.
		if (vMapView != null)
			vMapView.setEnabled(bEnabled);
	}

	@Override
	public IXoneCSSBaseObject getCSSItem()
	{
		return null;
	}
}
