/*
 * Replaces LocationServices under Robolectric so that each fused location client it hands out is a
 * dynamic proxy backed by the application's LocationManager. The proxy dispatches on method name
 * plus argument count. The last location is the newest last-known fix of the GPS and network
 * providers. An update request wraps its LocationCallback in a LocationListener registered on both
 * providers, and removal looks that listener up again. The callback-to-listener map belongs to one
 * client, so updates must be removed through the client that requested them. A SecurityException
 * becomes a failed Task, and any unmatched call throws UnsupportedOperationException.
 */
package com.pelvera.host;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Tasks;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's fused location, which Play services serve on a phone and Robolectric's device
 * lacks: the fused location client answers its last location and its location updates from the
 * device's location manager (the host's), its GPS and network providers, as Play services do.
 * It answers the calls the program makes (last location, request and remove updates with a
 * callback); any other call is refused.
 */
@Implements(value = LocationServices.class, isInAndroidSdk = false)
public class ShadowFusedLocation {

    /**
     * Order matters only when two fixes have equal times: the strict comparison below keeps the
     * earlier provider, GPS.
     */
    private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        // The cast selects the Context overload below rather than recursing, so both entry points
        // build the same kind of client.
        return getFusedLocationProviderClient((Context) activity);
    }

    @Implementation
    @SuppressLint("MissingPermission")
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        LocationManager manager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        // One map per client, shared by the request and remove branches of this proxy's handler.
        Map<LocationCallback, LocationListener> listeners = new ConcurrentHashMap<>();
        return (FusedLocationProviderClient) Proxy.newProxyInstance(FusedLocationProviderClient.class.getClassLoader(),
                new Class<?>[] { FusedLocationProviderClient.class }, (proxy, method, args) -> {
                    // For example, removeLocationUpdates(callback) gives
                    // "removeLocationUpdates/1". Methods without parameters arrive with null args,
                    // which counts as zero.
                    String sCall = method.getName() + "/" + (args == null ? 0 : args.length);
                    try {
                        switch (sCall) {
                            case "getLastLocation/0":
                                Location last = null;
                                for (String sProvider : PROVIDERS) {
                                    Location location = manager.getLastKnownLocation(sProvider);
                                    // For example, a GPS fix at time 1000 and a network fix at
                                    // time 2000 yield the network fix. With no fix from either
                                    // provider, the Task's result is null.
                                    if (location != null && (last == null || location.getTime() > last.getTime()))
                                        last = location;
                                }
                                return Tasks.forResult(last);
                            case "requestLocationUpdates/3":
                                // Other three-argument overloads, such as one taking a
                                // LocationListener or an Executor, break out to the exception
                                // below.
                                if (!(args[1] instanceof LocationCallback) || !(args[2] instanceof Looper))
                                    break;
                                LocationRequest request = (LocationRequest) args[0];
                                LocationCallback callback = (LocationCallback) args[1];
                                // Requesting again with the same callback reuses its listener, so
                                // a single removeLocationUpdates finds it. Each fix reaches the
                                // callback as a one-element LocationResult.
                                LocationListener listener = listeners.computeIfAbsent(callback,
                                        c -> location -> c.onLocationResult(LocationResult.create(Collections.singletonList(location))));
                                for (String sProvider : PROVIDERS)
                                    manager.requestLocationUpdates(sProvider, request.getIntervalMillis(), request.getMinUpdateDistanceMeters(), listener, (Looper) args[2]);
                                return Tasks.forResult(null);
                            case "removeLocationUpdates/1":
                                // An unknown callback or a non-callback argument removes nothing,
                                // yet the call still succeeds.
                                LocationListener removed = args[0] instanceof LocationCallback ? listeners.remove(args[0]) : null;
                                if (removed != null)
                                    manager.removeUpdates(removed);
                                return Tasks.forResult(null);
                            case "hashCode/0":
                                // Identity hash and equality let the proxy serve as a map key
                                // without reaching the exception.
                                return System.identityHashCode(proxy);
                            case "equals/1":
                                return proxy == args[0];
                            case "toString/0":
                                return "FusedLocationProviderClient of the host";
                        }
                    } catch (SecurityException e) {
                        // Without the location permission, the manager's exception reaches the
                        // caller through the Task instead of being thrown.
                        return Tasks.forException(e);
                    }
                    // Reached both by unmatched method names and by the break above.
                    throw new UnsupportedOperationException("The host's fused location does not answer " + method);
                });
    }
}
