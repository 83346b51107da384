/*
 * Exposes one map marker to the JavaScript engine as a scriptable function object. At construction
 * each script-allowed method becomes a same-named property whose call is routed back to this
 * instance. Marker reads and writes run on the UI thread: setters post their change and return
 * this at once for chaining, while getters make a background caller wait for the UI thread's
 * answer. An optional script callback can be run with a given object bound as the global self, and
 * only the creation options survive parceling.
 */
package com.pelvera.maps.script;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.script.RuntimeObjectTools;
import com.pelvera.android.threading.RunnableWithException;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.maps.data.MarkerOptionsWrapper;
import com.pelvera.maps.runnables.RunnableWithResult;

import java.lang.reflect.Method;
import java.util.ArrayList;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import xone.utils.NumberUtils;
import xone.utils.StringUtils;

public class MarkerScriptWrapper extends BaseFunction implements Parcelable {

    private final MarkerOptions markerOptions;
    private final Function jsCallback;
    private final Object scriptTag;
    /**
     * Not final, because the parcel constructor leaves it null and setMarker can attach a marker
     * later.
     */
    private Marker marker;

    public MarkerScriptWrapper(Marker marker, MarkerOptions markerOptions, Object scriptTag) {
        this(marker, markerOptions, scriptTag, null);
    }

    public MarkerScriptWrapper(Marker marker, MarkerOptions markerOptions, Object scriptTag, Function callback) {
        this.marker = marker;
        this.markerOptions = markerOptions;
        this.jsCallback = callback;
        this.scriptTag = scriptTag;
        // The parcel constructor skips this step, so a restored instance has no script-visible
        // methods.
        addJavascriptFunctions();
    }

    /**
     * Runs the callback given at construction with scriptable bound as self; hasCallback tells
     * whether one was given.
     */
    public void invokeCallback(IXoneObject scriptable, Object... arguments) {
        internalInvokeCallback(scriptable, jsCallback, arguments);
    }

    private void internalInvokeCallback(IXoneObject scriptable, Function func, Object... arguments) {
        ScriptableObject scope = XOneJavascript.getGlobalScope();

        //if no global scope, just execute callback
        if (scope == null) {
            XOneJavascript.run(func, arguments);
        } else {
            // Saves the current self so it can be put back once the callback returns.
            Object objScope = ScriptableObject.getProperty(scope, "self");
            putProperty(scope, "self", scriptable);
            try {
                XOneJavascript.run(this, func, arguments);
            } finally {
                // Restoring in finally keeps the previous self even when the callback throws.
                ScriptableObject.putProperty(scope, "self", objScope);
            }
        }
    }

    public boolean hasCallback() {
        return jsCallback != null;
    }

    /**
     * Computed once when the class loads, so every instance exposes the same set of annotated
     * methods.
     */
    private static final ArrayList<Method> lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(MarkerScriptWrapper.class, ScriptAllowed.class);

    private void addJavascriptFunctions() {
        if (lstScriptAllowedMethods.size() <= 0) {
            return;
        }

        for (final Method method : lstScriptAllowedMethods) {
            // Each property is a small function that forwards the script's arguments to the
            // reflected method, invoked on this instance.
            ScriptableObject.putProperty(this, method.getName(), new BaseFunction() {
                @Override
                public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                    return RuntimeObjectTools.invokeJsMethod(MarkerScriptWrapper.this, method, args);
                }
            });
        }
    }

    @ScriptAllowed
    public Marker getMarker() {
        return marker;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    @ScriptAllowed
    public MarkerOptions getMarkerOptions() {
        return markerOptions;
    }

    @ScriptAllowed
    public boolean isVisible() {
        // The read happens on the UI thread and getResult polls for it, so calling this from the
        // UI thread throws IllegalStateException instead of waiting; with no marker the answer is
        // false.
        RunnableWithResult<Boolean> runnable = new RunnableWithResult<Boolean>() {
            @Override
            public void run() {
                bFinished = false;
                result = marker != null && marker.isVisible();
                bFinished = true;
            }
        };
        Utils.runOnUiThread(runnable);
        return runnable.getResult();
    }

    @ScriptAllowed
    public boolean isDraggable() {
        // Reads the creation options, not the live marker, so a later setDraggable is not
        // reflected here.
        if (null == this.markerOptions) {
            return false;
        }

        return this.markerOptions.isDraggable();
    }

    @ScriptAllowed
    public MarkerScriptWrapper setVisible(Object... params) {
        Utils.CheckNullParameters("SetVisible", params);
        Utils.CheckIncorrectParamRange("SetVisible", params, 0, 1);
        // parseBoolean is true only for the text true in any letter case: "TRUE" gives true, while
        // "1" or "yes" give false.
        final boolean bVisible = Boolean.parseBoolean(StringUtils.SafeToString(params[0], null));

        // The change is posted without waiting, so it may not yet be applied when this returns;
        // with no marker it does nothing.
        Utils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (marker != null)
                    marker.setVisible(bVisible);
            }
        });
        return this;
    }

    @ScriptAllowed
    public MarkerScriptWrapper setDraggable(Object... params) {
        Utils.CheckNullParameters("SetDraggable", params);
        Utils.CheckIncorrectParamRange("SetDraggable", params, 0, 1);

        final boolean bDraggable = Boolean.parseBoolean(StringUtils.SafeToString(params[0], null));
        Utils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null != marker)
                    marker.setDraggable(bDraggable);
            }
        });
        return this;
    }

    @ScriptAllowed
    public MarkerScriptWrapper remove() {
        // Removal is posted and not awaited, and the marker reference is kept afterwards.
        Utils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null != marker)
                    marker.remove();
            }
        });
        return this;
    }

    @ScriptAllowed
    public MarkerScriptWrapper setPosition(Object... params) {
        Utils.CheckNullParameters("SetPosition", params);
        Utils.CheckIncorrectParamCount("SetPosition", params, 2);

        // The 0.0 argument is the fallback value, so the parameters ("a", 5) would place the
        // marker at latitude 0, longitude 5.
        double lat = NumberUtils.SafeToDouble(params[0], 0.0);
        double lng = NumberUtils.SafeToDouble(params[1], 0.0);

        final LatLng latLng = new LatLng(lat, lng);

        Utils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null != marker)
                    marker.setPosition(latLng);
            }
        });

        return this;
    }

    @ScriptAllowed
    public NativeArray getPosition() throws Exception {
        // The position is read on the UI thread while this call waits; it is returned as the
        // two-element script array [latitude, longitude].
        GetLocationRunnable runnable = new GetLocationRunnable(marker);
        Utils.runOnUiThreadAndWait(runnable);

        LatLng result = runnable.getResult();
        return new NativeArray(
                new Object[]{result.latitude, result.longitude}
        );
    }

    @ScriptAllowed
    public double getLatitude() throws Exception {
        // Each coordinate getter does its own UI-thread read, so reading latitude and then
        // longitude takes two round trips and can mix two positions if the marker moves between
        // them.
        GetLocationRunnable runnable = new GetLocationRunnable(marker);
        Utils.runOnUiThreadAndWait(runnable);

        LatLng result = runnable.getResult();
        return result.latitude;
    }

    @ScriptAllowed
    public double getLongitude() throws Exception {
        GetLocationRunnable runnable = new GetLocationRunnable(marker);
        Utils.runOnUiThreadAndWait(runnable);

        LatLng result = runnable.getResult();
        return result.longitude;
    }

    @ScriptAllowed
    public String getId() {
        // With no marker the id is the empty string rather than null.
        if (marker == null)
            return "";

        return marker.getId();
    }

    @ScriptAllowed
    public Object getTag() {
        // Lookup order is the tag given at construction, then the script tag inside an options
        // wrapper set on the marker (as AddMarkerRunnable sets it), then a text tag converted to
        // String; any other tag yields null.
        if (scriptTag != null)
            return scriptTag;

        if (null == marker) {
            return null;
        }

        if (marker.getTag() instanceof MarkerOptionsWrapper) {
            return ((MarkerOptionsWrapper) marker.getTag()).getScriptTag();
        }

        if (marker.getTag() instanceof CharSequence) {
            return marker.getTag().toString();
        }

        return null;
    }

    /**
     * Only the options are restored; the callback, tag and marker stay null, so getTag returns
     * null and the posted setters have no marker to act on.
     */
    protected MarkerScriptWrapper(Parcel in) {
        markerOptions = in.readParcelable(MarkerOptions.class.getClassLoader());
        jsCallback = null;
        scriptTag = null;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Writes the creation options, which may be null.
        parcel.writeParcelable(markerOptions, 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * When run on the UI thread, stores the marker's current position as the result that
     * getPosition and the coordinate getters wait for.
     */
    private static class GetLocationRunnable extends RunnableWithException<LatLng> {

        private Marker marker;

        public GetLocationRunnable(Marker marker) {
            this.marker = marker;
        }

        @Override
        public void run() {
            setResult(marker.getPosition());
        }
    }

    public static final Creator<MarkerScriptWrapper> CREATOR = new Creator<MarkerScriptWrapper>() {
        @Override
        public MarkerScriptWrapper createFromParcel(Parcel in) {
            return new MarkerScriptWrapper(in);
        }

        @Override
        public MarkerScriptWrapper[] newArray(int size) {
            return new MarkerScriptWrapper[size];
        }
    };

}
