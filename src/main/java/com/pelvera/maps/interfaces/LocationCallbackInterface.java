/*
 * Declares the two location events a listener receives: a new result and an availability change.
 */
package com.pelvera.maps.interfaces;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationResult;

public interface LocationCallbackInterface {

    void onLocationResult(LocationResult locationResult);

    void onLocationAvailability(LocationAvailability locationAvailability);
}
