/*
 * Adds a marker to the map on the thread that runs it, then tags the marker with its options and
 * script tag so the tag can later be recovered from the marker itself.
 */
package com.pelvera.maps.runnables;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pelvera.maps.data.MarkerOptionsWrapper;

public class AddMarkerRunnable extends RunnableWithResult<Marker> {

    private final GoogleMap googleMap;
    private final MarkerOptions markerOptions;
    private final Object scriptTag;

    public AddMarkerRunnable(GoogleMap googleMap, MarkerOptions markerOptions, Object scriptTag) {
        this.googleMap = googleMap;
        this.markerOptions = markerOptions;
        this.scriptTag = scriptTag;
    }

    @Override
    public void run() {
        bFinished = false;
        // The result is stored before the flag is set, so a waiting getResult returns this marker
        // rather than an old value.
        result = googleMap.addMarker(markerOptions);
        result.setTag(new MarkerOptionsWrapper(markerOptions, scriptTag));
        bFinished = true;
    }
}
