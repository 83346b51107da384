/*
 * Builds one horizontal row for a list of map points of interest. It holds a wide transparent
 * button labelled with the marker's description, or its address when the description is empty, and
 * a narrow route button drawn from a drawable. Both buttons share one click handler. Once the
 * parent map view has a map, that handler closes its drawers and asks it to show the marker's
 * location.
 */
package com.pelvera.android.openstreetmap.views;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.pelvera.android.openstreetmap.R;
import com.pelvera.android.openstreetmap.data.OpenStreetMarkerData;

import org.osmdroid.util.GeoPoint;

public class OpenStreetPoisListButton extends LinearLayout implements View.OnClickListener
{
    private final XOneOpenStreetMapView vParentMap;
    private final OpenStreetMarkerData markerData;

    public OpenStreetPoisListButton(final XOneOpenStreetMapView vParentMap, final OpenStreetMarkerData markerData)
    {
        super(vParentMap.getContext());

        if (markerData == null)
            throw new NullPointerException("markerData == null");

        this.vParentMap = vParentMap;
        this.markerData = markerData;

        init();
    }

    private void init()
    {
        //Create Layout Params
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Both children use MATCH_PARENT width, so the weights split the negative leftover space.
        // For a row of width W, each child starts at W and the overflow of -W is shared 1:3,
        // leaving this button 3W/4 and the route button W/4 before margins.
        layoutParams.weight = 1;

        Button vButtonItem = new Button(vParentMap.getContext());
        vButtonItem.setBackgroundColor(Color.TRANSPARENT);

        final String description = markerData.getDescription();
        vButtonItem.setText(TextUtils.isEmpty(description) ? markerData.getAddress() : description);

        vButtonItem.setLayoutParams(layoutParams);
        vButtonItem.setOnClickListener(this);
        // onClick never reads tags 1 and 2, so both buttons behave the same.
        vButtonItem.setTag(1);
        addView(vButtonItem);

        LayoutParams layoutParamsRoute = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layoutParamsRoute.weight = 3;
        // setMargins takes raw pixels.
        layoutParamsRoute.setMargins(0, 30, 30, 30);

        Button vButtonRoute = new Button(vParentMap.getContext());
        vButtonRoute.setBackgroundColor(Color.RED);
        vButtonRoute.setBackgroundResource(R.drawable.ic_location_draw_route);

        vButtonRoute.setLayoutParams(layoutParamsRoute);
        vButtonRoute.setOnClickListener(this);
        vButtonRoute.setTag(2);
        addView(vButtonRoute);
    }

    @Override
    public void onClick(View v) {
        if (vParentMap == null)
            return;

        if  (vParentMap.getOpenStreetMap() == null)
            return;

        vParentMap.closeDrawers();
        // The cast requires getLocation() to hold an osmdroid GeoPoint, otherwise a
        // ClassCastException is thrown.
        vParentMap.showLocation((GeoPoint)markerData.getLocation());
    }
}
