/*
 * Exposes one osmdroid map marker to Rhino scripts as a callable function object. When the class
 * loads, reflection collects every method marked @ScriptAllowed, and each instance registers one
 * forwarding function per method as a script property of the same name. The map view is held only
 * weakly, so operations that need it do nothing once it is gone. An optional script callback runs
 * with the global "self" bound to the owner object, and the earlier value is put back afterwards.
 */
package com.pelvera.android.openstreetmap.script;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.script.RuntimeObjectTools;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneObject;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

import xone.utils.NumberUtils;
import xone.utils.StringUtils;

public class OpenStreetMarkerScriptWrapper extends BaseFunction
{
    /**
     * Built once per class load and shared by all instances; addJavascriptFunctions turns each
     * entry into a script-callable property on every new wrapper.
     */
    private static final ArrayList<Method> lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(OpenStreetMarkerScriptWrapper.class, ScriptAllowed.class);
    private final Marker marker;
    /**
     * Weak so that the wrapper does not keep the map view alive; getOpenStreetMap returns null
     * once the view has been collected.
     */
    private final WeakReference<MapView> weakReferenceOpenStreetMap;
    /**
     * Null when the two-argument constructor is used, which is what hasCallback reports.
     */
    private final Function jsCallback;
    /**
     * Object bound to the script global "self" only while the callback runs.
     */
    private final IXoneObject selfObject;

    public OpenStreetMarkerScriptWrapper(MapView openstreet, Marker marker)
    {
        this(openstreet, marker, null, null);
    }

    public OpenStreetMarkerScriptWrapper(MapView openstreet, Marker marker, Function jsCallback, IXoneObject ixoSelf)
    {
        super();
        weakReferenceOpenStreetMap = new WeakReference<MapView>(openstreet);
        this.marker = marker;
        this.jsCallback = jsCallback;
        selfObject = ixoSelf;
        // Runs last in the constructor, so the installed functions forward to a fully initialised
        // wrapper.
        addJavascriptFunctions();
    }

    public MapView getOpenStreetMap()
    {
        return weakReferenceOpenStreetMap.get();
    }

    public void invokeCallback(Object... params)
    {
        internalInvokeCallback(jsCallback, params);
    }

    private void internalInvokeCallback(Function function, Object... params)
    {
        ScriptableObject scope = XOneJavascript.getGlobalScope();

        // Without a global scope there is nowhere to bind "self", so the function runs without it
        // and without this wrapper as its receiver.
        if (scope == null) {
            XOneJavascript.run(function, params);
            return;
        }

        // Temporarily expose the owner object as "self" while the callback runs
        Object prevSelf = ScriptableObject.getProperty(scope, "self");
        ScriptableObject.putProperty(scope, "self", selfObject);

        try {
            // The wrapper is passed as the receiver, so the callback can reach the marker's script
            // methods.
            XOneJavascript.run(this, function, params);
        } finally {
            // Restoring in finally means a throwing callback still leaves the previous "self" in
            // place for any script that runs next.
            ScriptableObject.putProperty(scope, "self", prevSelf);
        }
    }

    public boolean hasCallback()
    {
        return (jsCallback != null);
    }

    private void addJavascriptFunctions()
    {
        if (lstScriptAllowedMethods.size() <= 0) {
            return;
        }
        for (final Method method : lstScriptAllowedMethods) {
            // The property name is the Java method name, so a script calls, for example,
            // marker.setVisible(true) or marker.getPosition().
            ScriptableObject.putProperty(this, method.getName(), new BaseFunction() {
                public Object call(Context cx, Scriptable scope,
                                   Scriptable thisObj, Object[] args)
                {
                    // The raw script arguments are handed on unchanged; invokeJsMethod calls the
                    // chosen Method on the outer wrapper instance.
                    return RuntimeObjectTools.invokeJsMethod(OpenStreetMarkerScriptWrapper.this, method, args);
                }
            });
        }
    }

    @ScriptAllowed
    public Marker getMarker()
    {
        return marker;
    }

    @ScriptAllowed
    public boolean isVisible()
    {
        // Reports whether the marker is displayed, which setVisible controls.
        return marker.isDisplayed();
    }

    @ScriptAllowed
    public boolean isDraggable()
    {
        return marker.isDraggable();
    }

    @ScriptAllowed
    public OpenStreetMarkerScriptWrapper setVisible(Object... args)
    {
        Utils.CheckNullParameters("SetVisible", args);
        Utils.CheckIncorrectParamRange("SetVisible", args, 0, 1);
        // Boolean.parseBoolean gives true only for "true" in any letter case, so "1", "yes" or a
        // null argument all hide the marker.
        boolean bVisible = Boolean.parseBoolean(StringUtils.SafeToString(args[0], null));

        if (marker != null) {
            marker.setVisible(bVisible);
        }

        // Returning the wrapper lets scripts chain calls, e.g.
        // m.setVisible(true).setDraggable(false).
        return this;
    }


    @ScriptAllowed
    public OpenStreetMarkerScriptWrapper setDraggable(Object... args)
    {
        Utils.CheckNullParameters("SetDraggable", args);
        Utils.CheckIncorrectParamRange("SetDraggable", args, 0, 1);
        // Parsed the same way as setVisible: only "true" in any case enables dragging.
        boolean bDraggable = Boolean.parseBoolean(StringUtils.SafeToString(args[0], null));

        if (marker != null) {
            marker.setDraggable(bDraggable);
        }

        return this;
    }

    @ScriptAllowed
    public OpenStreetMarkerScriptWrapper remove()
    {
        // Does nothing if the map view has been collected or there is no marker.
        MapView openstreet = getOpenStreetMap();
        if (openstreet != null) {
            if (marker != null) {
                marker.remove(openstreet);
            }
        }

        return this;
    }

    @ScriptAllowed
    public OpenStreetMarkerScriptWrapper setPosition(Object... args)
    {
        Utils.CheckNullParameters("SetPosition", args);
        // Exactly two arguments are expected: latitude first, then longitude.
        Utils.CheckIncorrectParamCount("SetPosition", args, 2);
        // A value that does not parse becomes 0.0, so ("abc", 5) places the marker at (0.0, 5.0).
        double latitude = NumberUtils.SafeToDouble(args[0], 0.0);
        double longitude = NumberUtils.SafeToDouble(args[1], 0.0);

        GeoPoint geopoint = new GeoPoint(latitude, longitude);
        if (marker != null) {
            marker.setPosition(geopoint);
        }
        return this;
    }

    @ScriptAllowed
    public NativeArray getPosition()
    {
        GeoPoint geoPoint = marker.getPosition();
        // Gives scripts a two-element [latitude, longitude] array.
        Object[] aPositions = new Object[]{geoPoint.getLatitude(), geoPoint.getLongitude()};
        return new NativeArray(aPositions);
    }


    @ScriptAllowed
    public double getLatitude()
    {
        GeoPoint geoPoint = marker.getPosition();
        return geoPoint.getLatitude();
    }

    @ScriptAllowed
    public double getLongitude()
    {
        GeoPoint geoPoint = marker.getPosition();
        return geoPoint.getLongitude();
    }

    @ScriptAllowed
    public String getId()
    {
        // With no marker, an empty string is returned rather than null.
        if (marker != null) {
            return marker.getId();
        }
        return "";
    }

    @ScriptAllowed
    public Object getTag()
    {
        // Returns the same marker id that getId returns, but null instead of an empty string when
        // there is no marker.
        if (marker != null) {
            return marker.getId();
        }
        return null;
    }

}
