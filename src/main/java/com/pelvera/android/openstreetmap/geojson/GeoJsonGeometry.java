/*
 * Reads one GeoJSON geometry object into its type string and a list of osmdroid points. GeoJSON
 * positions are ordered longitude first, so index 1 is read as latitude and index 0 as longitude.
 * When "coordinates" is missing, the list stays empty.
 */
package com.pelvera.android.openstreetmap.geojson;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

import xone.utils.JsonUtils;

public class GeoJsonGeometry {

    private final String sType;
    private final ArrayList<GeoPoint> lstCoordinates;

    public GeoJsonGeometry(JSONObject oGeoJsonGeometry) throws JSONException {

        sType = JsonUtils.SafeGetString(oGeoJsonGeometry, "type", "");
        lstCoordinates = new ArrayList<GeoPoint>();

        // Without a coordinates array the constructor returns with the type set and no points.
        JSONArray jsonCoordinatesArray = JsonUtils.SafeGetJsonArray(oGeoJsonGeometry, "coordinates", null);
        if(jsonCoordinatesArray == null)
            return;

        int iCoordinatesCount = jsonCoordinatesArray.length();
        double latitude, longitude;

        for(int i=0; i <iCoordinatesCount; i++)
        {
            // Each element must itself be a position array. For example, [10.0, 20.0] becomes
            // latitude 20.0 and longitude 10.0. A non-array element makes getJSONArray throw a
            // JSONException that leaves the constructor.
            JSONArray jsonSubArray = jsonCoordinatesArray.getJSONArray(i);

            latitude = jsonSubArray.getDouble(1);
            longitude = jsonSubArray.getDouble(0);

            lstCoordinates.add(new GeoPoint(latitude, longitude));
        }
    }

    public String getType(){

        return sType;
    }

    public ArrayList<GeoPoint> getCoordinates(){

        // Returns the internal list itself, so changes made by the caller show up in this object.
        return lstCoordinates;
    }
}
