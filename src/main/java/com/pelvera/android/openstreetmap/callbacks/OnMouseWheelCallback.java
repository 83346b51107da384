/*
 * Turns mouse-wheel scrolling over a view into zoom steps on an osmdroid MapView that it holds
 * weakly. Wheel-down, a negative vertical axis value, zooms out. Any other scroll first pans to
 * the point under the pointer and then zooms in. Only scroll events from pointer-class sources are
 * consumed, and everything else returns false so other handlers can see it.
 */
package com.pelvera.android.openstreetmap.callbacks;

import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import java.lang.ref.WeakReference;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.MapView;

public class OnMouseWheelCallback implements View.OnGenericMotionListener {

    private final WeakReference<MapView> weakReferenceOpenStreetMap;

    public OnMouseWheelCallback(MapView map){

        weakReferenceOpenStreetMap = new WeakReference<>(map);
    }

    public MapView getOpenStreetMap(){
        return weakReferenceOpenStreetMap.get();
    }

    @Override
    public boolean onGenericMotion(View v, MotionEvent event) {

        MapView map = getOpenStreetMap();
        // The map has been collected, so the event is left to other listeners.
        if (map == null)
            return false;

        // A bit test, so any source that carries the pointer class bit passes, not only a mouse.
        if ((event.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0) {

            switch (event.getAction()) {

                case MotionEvent.ACTION_SCROLL:

                    // PROCESS SCROLL EVENT
                    if (event.getAxisValue(MotionEvent.AXIS_VSCROLL) < 0.0f) {

                        map.getController().zoomOut();
                    } else {

                        // Converts the pointer's pixel position to a map point so the zoom closes
                        // in on where the cursor is. A vertical value of exactly 0 also takes this
                        // branch.
                        IGeoPoint geoPoint = map.getProjection().fromPixels((int)event.getX(), (int)event.getY());
                        map.getController().animateTo(geoPoint);
                        map.getController().zoomIn();
                    }
                    return true;
            }
        }
        return false;
    }
}
