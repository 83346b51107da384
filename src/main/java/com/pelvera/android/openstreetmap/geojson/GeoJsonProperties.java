/*
 * Holds the properties object of one GeoJSON feature, read once in the constructor and exposed
 * only through getters. Each field is read from the JSON key of the same name with a JsonUtils
 * getter. The fallback passed to each getter is 0, 0.0 or the empty string, matching the values
 * set when the object is null. Every field is final and assigned on both branches, so an instance
 * never changes after construction.
 */
package com.pelvera.android.openstreetmap.geojson;

import org.json.JSONObject;

import xone.utils.JsonUtils;

public class GeoJsonProperties {

    private final int id;
    private final int pos;
    private final String name;
    private final String flags;
    private final String noturns;
    private final double length;
    private final double time;
    private final int source;
    private final int target;
    private final int oneway;
    private final int reverse;
    private final int wrongway;

    /**
     * A null object gets the same values as the fallbacks below, so callers cannot tell a missing
     * properties object from one whose keys are all absent or unreadable.
     */
    public GeoJsonProperties(JSONObject oGeoJsonProperties){

        if(oGeoJsonProperties == null){

            id = 0;
            pos = 0;
            name = "";
            flags = "";
            noturns = "";
            length = 0.0;
            time = 0.0;
            source = 0;
            target = 0;
            oneway = 0;
            reverse = 0;
            wrongway = 0;
        }
        else{

            // The fallback values here mirror the null branch one for one. Changing a default
            // means changing it in both places.
            id = JsonUtils.SafeGetInt(oGeoJsonProperties, "id", 0);
            pos = JsonUtils.SafeGetInt(oGeoJsonProperties, "pos", 0);
            name = JsonUtils.SafeGetString(oGeoJsonProperties, "name", "");
            flags = JsonUtils.SafeGetString(oGeoJsonProperties, "flags", "");
            noturns = JsonUtils.SafeGetString(oGeoJsonProperties, "noturns", "");
            // length and time are read as doubles with a 0.0 fallback, and the other numeric keys
            // are read as ints.
            length = JsonUtils.SafeGetDouble(oGeoJsonProperties, "length", 0.0);
            time = JsonUtils.SafeGetDouble(oGeoJsonProperties, "time", 0.0);
            source = JsonUtils.SafeGetInt(oGeoJsonProperties, "source", 0);
            target = JsonUtils.SafeGetInt(oGeoJsonProperties, "target", 0);
            oneway = JsonUtils.SafeGetInt(oGeoJsonProperties, "oneway", 0);
            reverse = JsonUtils.SafeGetInt(oGeoJsonProperties, "reverse", 0);
            wrongway = JsonUtils.SafeGetInt(oGeoJsonProperties, "wrongway", 0);
        }
    }

    public int getId() {
        return id;
    }

    public int getPos() {
        return pos;
    }

    public String getName() {
        return name;
    }

    public String getFlags() {
        return flags;
    }

    public String getNoturns() {
        return noturns;
    }

    public double getLength() {
        return length;
    }

    public double getTime() {
        return time;
    }

    public int getSource() {
        return source;
    }

    public int getTarget() {
        return target;
    }

    public int getOneway() {
        return oneway;
    }

    public int getReverse() {
        return reverse;
    }

    public int getWrongway() {
        return wrongway;
    }
}
