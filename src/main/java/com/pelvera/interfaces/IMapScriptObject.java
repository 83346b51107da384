/*
 * Declares the map operations exposed to scripts, every method marked @ScriptAllowed: user
 * location, rotation, markers, routes, lines, polylines, areas, bounds, zoom, and on-screen
 * widgets such as the scale, minimap, pois menu and compass. Most take Object varargs, so reading
 * and converting arguments is left to each implementation.
 */
package com.pelvera.interfaces;

import com.pelvera.annotations.ScriptAllowed;

import java.io.IOException;

import org.json.JSONException;

public interface IMapScriptObject
{
	@ScriptAllowed	public abstract void enableUserLocation();
	@ScriptAllowed	public abstract void disableUserLocation();
	@ScriptAllowed	public abstract void enableRotation();
	@ScriptAllowed	public abstract void disableRotation();
	/**
	 * isUserLocationEnabled and getUserLocation may throw any Exception, unlike the enable and
	 * disable methods.
	 */
	@ScriptAllowed	public boolean isUserLocationEnabled() throws Exception;
	@ScriptAllowed	public Object getUserLocation() throws Exception;
	/**
	 * Return types vary: zoomToMyLocation and addMarker return Object, the remove methods and
	 * zoomToEncodeData report success as boolean, and drawEncode, drawEncodeArea and drawArea
	 * return a String.
	 */
	@ScriptAllowed	public Object zoomToMyLocation(Object... args);
	@ScriptAllowed	public boolean removeMarker(Object... args);
	@ScriptAllowed	public abstract Object addMarker(Object... args);
	/**
	 * startDistanceMeter takes arguments; stopDistanceMeter takes none.
	 */
	@ScriptAllowed	public void startDistanceMeter(Object... args);
	@ScriptAllowed public void stopDistanceMeter();
	@ScriptAllowed	public void setFollowUserLocation(Object... args);
	@ScriptAllowed	public void setMapType(Object... args);
	/**
	 * drawRoute is the only method here that declares IOException and JSONException.
	 */
	@ScriptAllowed	public void drawRoute(Object... args) throws IOException, JSONException;
	/**
	 * clearRoute and clearLine take String varargs while the drawing methods take Object varargs;
	 * clearAllRoutes and clearAllLines take no arguments.
	 */
	@ScriptAllowed	public void clearRoute(String... args);
	@ScriptAllowed	public void drawLine(Object... args);
	@ScriptAllowed	public void clearLine(String... args);
	@ScriptAllowed	public void clearAllRoutes();
	@ScriptAllowed	public void clearAllLines();
	@ScriptAllowed	public void routeTo(Object... args);
	@ScriptAllowed	public void zoomToBounds(Object... args);
	@ScriptAllowed	public String drawEncode(Object... args);
	@ScriptAllowed	public boolean zoomToEncodeData(Object... args);

	@ScriptAllowed	public String drawEncodeArea(Object... args);
	@ScriptAllowed	public String drawArea(Object... args);
	@ScriptAllowed	public boolean removeArea(Object... args);
	@ScriptAllowed	public boolean removePolylines(Object... args);
	@ScriptAllowed	public void clearAllPolylines();
	@ScriptAllowed	public void restrictMapToBounds(Object... args);
	@ScriptAllowed	public void clearAllAreas();
	/**
	 * The widgets come as show and hide pairs; togglePoisMenu is the only toggle.
	 */
	@ScriptAllowed	public void hideScale();
	@ScriptAllowed	public void showScale();
	@ScriptAllowed	public void hideMinimap();
	@ScriptAllowed	public void showMinimap();
	@ScriptAllowed	public void hidePoisMenu();
	@ScriptAllowed	public void showPoisMenu();
	@ScriptAllowed	public void togglePoisMenu();
	@ScriptAllowed public void hideCompass();
	@ScriptAllowed public void showCompass();
	@ScriptAllowed	public void zoomTo(Object... args);
}
