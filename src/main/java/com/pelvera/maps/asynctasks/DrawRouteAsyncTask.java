/*
 * Computes a route from a start point to a destination, optionally through waypoints, off the UI
 * thread and draws it on an embedded map as one polyline per segment. The constructors capture the
 * route style, transport mode, and the API key and URL from the map view. onPreExecute fills in a
 * missing start from the map's current location, or cancels the task. doInBackground asks
 * RouteRetrievalTools for the route, using the locale's country as the region. onPostExecute draws
 * consecutive point pairs and registers each segment under the route name; every view access goes
 * through getMap, which yields null once the view is gone.
 */
package com.pelvera.maps.asynctasks;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.LocaleList;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.maps.tools.GoogleMapTools;
import com.pelvera.maps.tools.RouteRetrievalTools;
import com.pelvera.maps.ui.XoneMapsViewEmbed;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DrawRouteAsyncTask extends AsyncTask<Void, Void, Void> {

	private static final String TAG = "DrawRouteAsyncTask";

	private final String sApiKey;
	private final String sApiUrl;
	private final float nStrokeWidth;
	private final ArrayList<LatLng> lstWaypoints;
	private final String sRoute;
	private final String sMode;
	private final boolean bAccurateRoute;
	private final int nStrokeColor;
	private final LatLng latLngDestination;
	
	/**
	 * Weak reference: the task does not keep the map view reachable, and getMap returns null once
	 * it has been collected.
	 */
	private final WeakReference<XoneMapsViewEmbed> weakReferenceMap;
	
	/**
	 * Not final because onPreExecute sets it from the current location when the first constructor
	 * received null.
	 */
	private LatLng latLngSource;
	/**
	 * Written by doInBackground and read by drawRouteOnMap; it stays null when no locale is found,
	 * and then nothing is drawn.
	 */
	private List<LatLng> lstPolylinesLatLng;

	/**
	 * Calculates a route and draws the result on screen.
	 * @param vParentMap The Google Map where the route is going to be drawn
	 * @param latLngSource Source location
	 * @param latLngDestination Destination location
	 * @param sMode Mode of transport
	 * @param nStrokeColor Stroke color
	 * @param nStrokeWidth Stroke width
	 * @param bAccurateRoute If set to false, a simplified route is calculated
	 * @param sRoute Name of the route the drawn polylines are added to
	 */
	public DrawRouteAsyncTask(final XoneMapsViewEmbed vParentMap
			, LatLng latLngSource
			, final LatLng latLngDestination
			, final String sMode
			, final int nStrokeColor
			, final float nStrokeWidth
			, final boolean bAccurateRoute
			, final String sRoute) {

		// latLngSource may be null here; onPreExecute resolves it later. The waypoint list starts
		// empty.
		if (vParentMap == null) {
			throw new NullPointerException("vParentMap == null");
		}
		
		if (latLngDestination == null) {
			throw new NullPointerException("latLngDestination == null");
		}

		this.weakReferenceMap = new WeakReference<XoneMapsViewEmbed>(vParentMap);
		this.lstWaypoints = new ArrayList<>();
		this.latLngSource = latLngSource;
		this.latLngDestination = latLngDestination;
		this.sMode = sMode;
		this.nStrokeColor = nStrokeColor;
		this.nStrokeWidth = nStrokeWidth;
		this.bAccurateRoute = bAccurateRoute;
		this.sRoute = sRoute;

		// Key and URL are read on the constructing thread while the view is still strongly held by
		// the caller.
		this.sApiKey = GoogleMapTools.getApiKey(vParentMap.getContext());
		this.sApiUrl = vParentMap.getApiUrl();
	}

	/**
	 * Calculates a route and draws the result on screen.
	 * @param vParentMap The Google Map where the route is going to be drawn
	 * @param lstWaypoints List of waypoints. The first and last of them are used as source and destination location
	 * @param sMode Mode of transport
	 * @param nStrokeColor Stroke color
	 * @param nStrokeWidth Stroke width
	 * @param bAccurateRoute If set to false, a simplified route is calculated
	 * @param sRoute Name of the route the drawn polylines are added to
	 */
	public DrawRouteAsyncTask(final XoneMapsViewEmbed vParentMap
			, final ArrayList<LatLng> lstWaypoints
			, final String sMode
			, final int nStrokeColor
			, final float nStrokeWidth
			, final boolean bAccurateRoute
			, final String sRoute) {

		if (vParentMap == null) {
			throw new NullPointerException("vParentMap == null");
		}

		if (lstWaypoints == null) {
			throw new NullPointerException("lstWaypoints == null");
		}

		this.weakReferenceMap = new WeakReference<>(vParentMap);
		this.lstWaypoints = lstWaypoints;
		// An empty list makes get(0) throw IndexOutOfBoundsException; a one-element list makes
		// source and destination the same point.
		this.latLngSource = lstWaypoints.get(0);
		this.latLngDestination = lstWaypoints.get(lstWaypoints.size() - 1);
		this.sMode = sMode;
		this.nStrokeColor = nStrokeColor;
		this.nStrokeWidth = nStrokeWidth;
		this.bAccurateRoute = bAccurateRoute;
		this.sRoute = sRoute;

		this.sApiKey = GoogleMapTools.getApiKey(vParentMap.getContext());
		this.sApiUrl = vParentMap.getApiUrl();
	}

	@Override
	protected void onPreExecute() {
		
		// A source given by the caller skips the location lookup entirely.
		if (latLngSource != null) {
			return;
		}
		
		final XoneMapsViewEmbed vParentMap = this.getMap();

		if (vParentMap == null) {
			return;
		}
		
		final GoogleMap googleMap = 
				vParentMap.getGoogleMap();

		if (googleMap == null) {
			return;
		}

		Location location = googleMap.getMyLocation();

		// The map has no current location, so the task cannot start from "here".
		if (location == null) {

			// Get the location manager
			final LocationManager locationManager 
			= (LocationManager) vParentMap
					.getContext()
					.getSystemService(Context.LOCATION_SERVICE);

			if (locationManager == null) {
				return;
			}

			boolean gps_enabled 
			= locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

			boolean network_enabled 
			= locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

			// Only when both providers are off does the user get a toast and the location settings
			// screen; NEW_TASK is needed because the application context is not an activity.
			if (!gps_enabled && !network_enabled) {
				final Context context = this.getApplicationContext();
				
				if (context != null) {
					final String sMessage
					 = "Por favor active los ajustes de localización en su dispositivo";
					Utils.showToast(context, sMessage);
					final Intent intent 
					 = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				}
			}

			// Cancelling before the background work runs means onPostExecute is not called, so
			// nothing is drawn. This happens whenever no location is available, even if a provider
			// is enabled.
			cancel(false);
			return;
		}

		latLngSource = 
				new LatLng(location.getLatitude() 
						, location.getLongitude());
	}

	@Override
	protected Void doInBackground(Void... p) {

		Thread.currentThread().setName("DrawRouteAsyncTask");
		final Locale locale = this.getLocale();

		// Without a locale no request is made, and the null result makes drawRouteOnMap return
		// silently.
		if(locale == null) {
			return null;
		}
		
		// The country code of the first locale, for example "ES", is passed as the region.
		String sRegion = locale.getCountry();
		
		lstPolylinesLatLng 
		 = RouteRetrievalTools.getRoute(sApiUrl
				, sApiKey
				, sRegion
				, sMode
				, bAccurateRoute
				, lstWaypoints
				, latLngSource
				, latLngDestination);
		return null;
	}
	
	private Locale getLocale(){
		
		final Configuration configuration = this.getConfiguration();

		if(configuration == null){
			return null;
		}
		
		// From API 24 the first entry of the locale list is used; older versions read the single
		// locale field.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			final LocaleList localeList = configuration.getLocales();
			return localeList.get(0);
		} else{
			return configuration.locale;
		}
	}

	@Override
	protected void onPostExecute(Void p) {
		this.drawRouteOnMap();
	}

	private void drawRouteOnMap(){

		// Null means no request was made; an empty list below means the route was not found.
		if (lstPolylinesLatLng == null) {
			return;
		}

		final XoneMapsViewEmbed vParentMap = this.getMap();

		if (vParentMap == null) {
			return;
		}
		
		if(lstPolylinesLatLng.size() <= 0){
			
			final Context context = this.getContext();	
			final String sMessage 
			 = "No se pudo encontrar una ruta hacia el destino";
			
			if(context != null){
				Utils.showToast(context, sMessage);
			}
			
			return;
		}

		// n points give n-1 segments: for example, 4 points draw 3 polylines, and a single point
		// draws nothing and shows no message.
		for(int i=0; i<lstPolylinesLatLng.size() - 1; i++){

			LatLng src = lstPolylinesLatLng.get(i);
			LatLng dest = lstPolylinesLatLng.get(i+1);
			Polyline line;
			PolylineOptions options;
			GoogleMap map;

			options = new PolylineOptions();
			options.add(src, dest);
			// The later width(nStrokeWidth) call replaces the 5, so the caller's width applies;
			// geodesic makes each segment follow the great circle.
			options.width(5).color(nStrokeColor).width(nStrokeWidth).geodesic(true);

			// The map is fetched for each segment, and a segment is skipped rather than ending the
			// loop when it is null.
			map = vParentMap.getGoogleMap();

			if(map == null){
				continue;
			}
			
			line = map.addPolyline(options);

			// Each segment is registered separately under sRoute.
			vParentMap.addPointToRoute(sRoute, line);
		}
	}

	private Configuration getConfiguration(){
		
		final Resources resources = this.getResources();
		
		if(resources == null){
			return null;
		}
		
		return resources.getConfiguration();
	}
	
	/**
	 * Resources and configuration come from the application context, not from the view's own
	 * context.
	 */
	private Resources getResources(){
		
		final Context context = this.getApplicationContext();
	
		if(context == null){
			return null;
		}
		
		return context.getResources();
	}

	private Context getContext(){
		
		final XoneMapsViewEmbed map = this.getMap();
		
		if(map == null){
			return null;
		}
		
		return map.getContext();
	}
	
	private Context getApplicationContext(){
		
		final Context context = this.getContext();
		
		if(context == null){
			return null;
		}
		
		return context.getApplicationContext();
	}
	
	/**
	 * Returns null when the view has been collected, or when its context is an IXoneActivity
	 * reporting that it is destroyed; other context types are not checked.
	 */
	private XoneMapsViewEmbed getMap() {

	    final XoneMapsViewEmbed map 
	     = this.weakReferenceMap.get();
	    
	    if(map == null){
	    	return null;
	    }
	    
	    final Context context = map.getContext();
	    
	    if(context instanceof IXoneActivity){
	    	
	    	if(((IXoneActivity) context).isDestroyedCompat()){
	    		return null;
	    	}
	    }
	    
		return map;
	}
}
