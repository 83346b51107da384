/*
 * Forwards resume and pause of the activity that hosts the map to the map view's my-location and
 * to the osmdroid MapView. The Application delivers these callbacks for every activity. Each call
 * therefore looks up the map, its MapView and its host activity through a weak reference. It
 * returns without effect if any of them is gone or the event belongs to a different activity. The
 * weak reference lets the map be collected while this callback is still registered.
 */
package com.pelvera.android.openstreetmap.callbacks;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.pelvera.android.openstreetmap.views.XOneOpenStreetMapView;
import com.pelvera.interfaces.IXoneActivity;

import java.lang.ref.WeakReference;

import org.osmdroid.views.MapView;

/**
 * Passes resume and pause of the activity hosting the map on to the MapView and its my-location.
 */
public class OnMapActivityLifecycleCallback implements Application.ActivityLifecycleCallbacks {

    private final WeakReference<XOneOpenStreetMapView> weakReferenceMap;

    public OnMapActivityLifecycleCallback(XOneOpenStreetMapView parentMap){

        weakReferenceMap = new WeakReference<>(parentMap);
    }

    public XOneOpenStreetMapView getParentMap(){

        return weakReferenceMap.get();
    }

    public MapView getOpenStreetMap(){

        XOneOpenStreetMapView parentMap = weakReferenceMap.get();
        if(parentMap == null)
            return null;

        return parentMap.getOpenStreetMap();
    }

    /**
     * Returns null when the map has been collected or when its context is an IXoneActivity that
     * reports itself destroyed, so a destroyed host is never resumed or paused. Otherwise the
     * map's context is taken as the host activity.
     */
    public Activity getActivity(){

        XOneOpenStreetMapView parentMap = weakReferenceMap.get();
        if(parentMap == null)
            return null;

        Context mapContext = parentMap.getContext();
        if(mapContext instanceof IXoneActivity){
            IXoneActivity xoneActivity = (IXoneActivity)mapContext;
            if(xoneActivity.isDestroyedCompat())
                return null;
        }

        // Requires the map's context to be an Activity, or the cast throws ClassCastException.
        return (Activity)mapContext;
    }

    @Override
    public void onActivityResumed(Activity activity) {

        if(activity == null)
            return;

        XOneOpenStreetMapView parentMap = getParentMap();
        MapView openStreetMap = getOpenStreetMap();

        if((parentMap == null) || (openStreetMap == null))
            return;

        // Looked up after the map and MapView checks, so a destroyed host ends the call before
        // anything is forwarded.
        Activity mapActivity = getActivity();
        if(mapActivity == null)
            return;

        // Callbacks arrive for every activity. Location and the MapView are resumed only when the
        // resumed one hosts the map.
        if(mapActivity != activity)
            return;

        // Location is enabled before the MapView resumes. Pause reverses this order, disabling
        // location before pausing the MapView.
        parentMap.enableMyLocation();
        openStreetMap.onResume();
    }

    @Override
    public void onActivityPaused(Activity activity) {

        if(activity == null)
            return;

        XOneOpenStreetMapView parentMap = getParentMap();
        MapView openStreetMap = getOpenStreetMap();

        if((parentMap == null) || (openStreetMap == null))
            return;

        Activity mapActivity = getActivity();
        if(mapActivity == null)
            return;

        // Same rule as on resume: location and the MapView are paused only for the map's own activity.
        if(mapActivity != activity)
            return;

        parentMap.disableMyLocation();
        openStreetMap.onPause();
    }

    /**
     * The remaining lifecycle events need no action for the map.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
