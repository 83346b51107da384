package com.pelvera.android.script.runtimeobjects;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.PolyUtil;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.maps.tools.GoogleMapTools;

import java.util.ArrayList;
import java.util.List;

import org.mozilla.javascript.NativeArray;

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
