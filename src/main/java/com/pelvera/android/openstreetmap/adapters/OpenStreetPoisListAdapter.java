/*
 * Feeds a list view whose row 0 is a map-mode button and whose later rows are one button per
 * stored marker. Markers sit in an internal list that add fills and reset empties, and row i shows
 * marker i-1. The same list also supplies a list of marker locations and lookup by marker id. The
 * map view passed to the constructor supplies the context for the button and is handed to every
 * marker row.
 */
package com.pelvera.android.openstreetmap.adapters;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.pelvera.android.openstreetmap.R;
import com.pelvera.android.openstreetmap.data.OpenStreetMarkerData;
import com.pelvera.android.openstreetmap.views.OpenStreetPoisListButton;
import com.pelvera.android.openstreetmap.views.XOneOpenStreetMapView;

import java.util.ArrayList;

import org.osmdroid.api.IGeoPoint;

public class OpenStreetPoisListAdapter extends BaseAdapter {

    private final XOneOpenStreetMapView parentMap;
    /**
     * Markers in insertion order. The list view's row i shows element i-1, because row 0 is taken
     * by the mode button.
     */
    private final ArrayList<OpenStreetMarkerData> lstMarkerData;

    /**
     * Built the first time row 0 is requested and reused after that, so every request for row 0
     * returns the same view.
     */
    private Button btMapViewmode = null;

    public OpenStreetPoisListAdapter(XOneOpenStreetMapView parentMap) {

        super();
        // Rejected early because every row view and the button's click handler depend on the map.
        if(parentMap==null)
            throw new NullPointerException("parentMap == null");

        this.parentMap = parentMap;
        this.lstMarkerData = new ArrayList<>();
    }

    @Override
    public int getCount()
    {
        // One extra row for the mode button: with 3 markers the list shows 4 rows.
        return lstMarkerData.size() + 1;
    }

    @Override
    public Object getItem(int i) {

        // Shifted by one to skip the button row, so position 2 returns the second marker.
        return lstMarkerData.get(i-1);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        // Row 0 ignores the recycled view argument and returns the cached button.
        if(i == 0)
        {
            return getMapViewModeButton();
        }

        // A new row view is built on every call, and the recycled view argument is not reused.
        return new OpenStreetPoisListButton(parentMap, lstMarkerData.get(i-1));
    }

    public ArrayList<IGeoPoint> getPoisLocationCopy(){
        // The returned list is new and sized to the marker count, so callers can add to it or
        // remove from it without changing the adapter's markers. Its points are whatever
        // getLocation returns.
        ArrayList<IGeoPoint> lstRet = new ArrayList<>(lstMarkerData.size());

        for (OpenStreetMarkerData openStreetMarkerData : lstMarkerData) {
            lstRet.add(openStreetMarkerData.getLocation());
        }

        return lstRet;
    }

    public void add(OpenStreetMarkerData markerData){

        lstMarkerData.add(markerData);
    }

    public void reset(){

        lstMarkerData.clear();
    }

    public OpenStreetMarkerData findMarkerDataById(String markerId){

        for (OpenStreetMarkerData openStreetMarkerData : lstMarkerData) {

            // Ids are matched by compareTo equality, and the first match in insertion order wins.
            // Null is returned when no marker matches, including when the list is empty.
            if(openStreetMarkerData.getOpenStreetMarkerId().compareTo(markerId) == 0)
            {
                return openStreetMarkerData;
            }
        }

        return null;
    }

    private Button getMapViewModeButton() {

        if (btMapViewmode != null)
            return btMapViewmode;

        btMapViewmode = new Button(parentMap.getContext());
        btMapViewmode.setBackgroundResource(R.drawable.bg_map_mode_button);
        btMapViewmode.setTextColor(Color.parseColor("#777777"));
        btMapViewmode.setText(R.string.map_modes);
        btMapViewmode.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {

                        try{

                            if(parentMap.getOpenStreetMap()==null)
                                return;

                            parentMap.closeDrawers();
                            throw new UnsupportedOperationException("Not implemented");
                        }
                        catch (Exception ex){
                            parentMap.handleError(ex);
                        }
                    }
                }
        );

        // Uses list-view layout params because the button is returned as a list row.
        btMapViewmode.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return btMapViewmode;
    }
}
