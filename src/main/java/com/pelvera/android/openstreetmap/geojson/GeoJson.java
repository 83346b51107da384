package com.pelvera.android.openstreetmap.geojson;

import com.pelvera.android.openstreetmap.osmdroidbonuspack.Road;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import xone.utils.JsonUtils;

/**
 * A GeoJSON FeatureCollection of route segments, as an osm2po server answers a route request:
 * each feature holds one segment's geometry and its properties (length in km, time in hours).
 */
public class GeoJson {

    private final ArrayList<GeoJsonGeometry> lstGeometries = new ArrayList<>();
    private final ArrayList<GeoJsonProperties> lstProperties = new ArrayList<>();

    public GeoJson(JSONObject oGeoJson) throws JSONException {
        final JSONArray jsonFeatures = JsonUtils.SafeGetJsonArray(oGeoJson, "features", null);
        if (jsonFeatures == null)
            throw new JSONException("GeoJSON without features");

        for (int i = 0; i < jsonFeatures.length(); i++) {
            final JSONObject jsonFeature = jsonFeatures.getJSONObject(i);
            lstGeometries.add(new GeoJsonGeometry(jsonFeature.getJSONObject("geometry")));
            lstProperties.add(new GeoJsonProperties(jsonFeature.optJSONObject("properties")));
        }
    }

    /**
     * The segments joined in order into one road, with their lengths and times added up.
     */
    public Road toRoad() {
        final Road road = new Road();
        for (GeoJsonGeometry geometry : lstGeometries)
            road.mRouteHigh.addAll(geometry.getCoordinates());
        for (GeoJsonProperties properties : lstProperties) {
            road.mLength += properties.getLength();
            road.mDuration += properties.getTime() * 3600;
        }
        return road;
    }
}
