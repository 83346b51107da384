/*
 * Adapts the location client's callback class to a plain interface, handing each location result
 * and availability change unchanged to the listener given at construction.
 */
package com.pelvera.maps.callbacks;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.pelvera.maps.interfaces.LocationCallbackInterface;

public class LocationCallbackWrapper extends LocationCallback {
    /**
     * Receives every forwarded event and is never replaced after construction.
     */
    private final LocationCallbackInterface callback;

    public LocationCallbackWrapper(LocationCallbackInterface callback) {
        this.callback = callback;
    }

    @Override
    public void onLocationResult(LocationResult locationResult) {
        callback.onLocationResult(locationResult);
    }

    @Override
    public void onLocationAvailability(LocationAvailability locationAvailability) {
        callback.onLocationAvailability(locationAvailability);
    }
}
