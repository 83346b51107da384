package com.pelvera.android.script.runtimeobjects;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.PolyUtil;
import com.pelvera.android.javascript.RhinoUtils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.maps.tools.GoogleMapTools;

import java.util.ArrayList;
import java.util.List;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

/**
 * Script object GpsTools (xoneApp.CreateObject), and the conversions of script locations that the
 * maps use. A location is a {latitude, longitude} object or a "lat,lng" text.
 */
public class GpsTools extends BaseRuntimeObject
{
	private final IXoneApp appData;

	public GpsTools(Context context, IXoneApp appData)
	{
		super(context, "GpsTools");
		this.appData = appData;
	}

	@Override
	protected BaseRuntimeObject newInstance()
	{
		return new GpsTools(context, appData);
	}

	/**
	 * Script: the newest position the device's location providers hold, as {latitude, longitude,
	 * accuracy, time}, or null when none has a position (or location is not permitted).
	 */
	@SuppressLint("MissingPermission")
	@ScriptAllowed
	public Object getLastLocation()
	{
		final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location lastLocation = null;
		for (String sProvider : locationManager.getProviders(true))
		{
			try
			{
				final Location location = locationManager.getLastKnownLocation(sProvider);
				if (location != null && (lastLocation == null || location.getTime() > lastLocation.getTime()))
					lastLocation = location;
			}
			catch (SecurityException e)
			{
				e.printStackTrace();
			}
		}
		if (lastLocation == null)
			return null;

		final NativeObject oLocation = new NativeObject();
		RhinoUtils.SafePutDouble(oLocation, "latitude", lastLocation.getLatitude());
		RhinoUtils.SafePutDouble(oLocation, "longitude", lastLocation.getLongitude());
		RhinoUtils.SafePutDouble(oLocation, "accuracy", lastLocation.getAccuracy());
		RhinoUtils.SafePutDouble(oLocation, "time", lastLocation.getTime());
		return oLocation;
	}

	public static ArrayList<LatLng> toLatLngList(NativeArray locations)
	{
		return GoogleMapTools.toLatLngList(locations);
	}

	public static LatLng safeGetLocation(Object location)
	{
		return GoogleMapTools.toLatLng(location);
	}

	/**
	 * The locations of a script call: one array of locations, or one location per argument.
	 */
	public static List<LatLng> safeGetLocationArray(Object[] args)
	{
		if (args == null || args.length == 0)
			return null;
		if (args.length == 1 && args[0] instanceof NativeArray)
			return toLatLngList((NativeArray) args[0]);

		ArrayList<LatLng> lst = new ArrayList<>(args.length);
		for (Object arg : args)
			lst.add(safeGetLocation(arg));
		return lst;
	}

	/**
	 * The smallest bounds holding every location of a script call.
	 */
	public static LatLngBounds safeGetLatLngBounds(Object[] args)
	{
		List<LatLng> lst = safeGetLocationArray(args);
		if (lst == null || lst.isEmpty())
			throw new IllegalArgumentException("Empty locations argument");

		LatLngBounds.Builder builder = LatLngBounds.builder();
		for (LatLng latLng : lst)
			builder.include(latLng);
		return builder.build();
	}

	/**
	 * The smallest bounds holding every point of the given encoded polylines.
	 */
	public static LatLngBounds internalCalculateEncodeBounds(String[] encodedPaths)
	{
		LatLngBounds.Builder builder = LatLngBounds.builder();
		for (String sPath : encodedPaths)
		{
			for (LatLng latLng : PolyUtil.decode(sPath))
				builder.include(latLng);
		}
		return builder.build();
	}

	/**
	 * The points of an area: an array of locations, or an encoded polyline text.
	 */
	public static List<LatLng> safeGetPolygon(Object data)
	{
		if (data instanceof NativeArray)
			return toLatLngList((NativeArray) data);
		if (data instanceof CharSequence)
			return PolyUtil.decode(data.toString());
		throw new IllegalArgumentException("Invalid area data");
	}
}
