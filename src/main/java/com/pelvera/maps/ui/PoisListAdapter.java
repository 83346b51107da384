/*
 * Backs the POI drawer list. Position 0 is always a single cached button that cycles the map type,
 * and positions 1 onward show one PoisListButton per MarkerData added. It also lets the map copy
 * out marker locations and look up marker data by Google marker id.
 */
package com.pelvera.maps.ui;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.pelvera.maps.R;
import com.pelvera.maps.data.MarkerData;

import java.util.ArrayList;

public class PoisListAdapter extends BaseAdapter
{
  private final ArrayList<MarkerData> lstMarkerData;
  private final XoneMapsViewEmbed parentMap;

  private Button btMapViewmode = null;

  public PoisListAdapter(XoneMapsViewEmbed parentMap)
  {
    if(parentMap == null)
      throw new NullPointerException("parentMap == null");

    this.parentMap = parentMap;
    lstMarkerData = new ArrayList<>();
  }

  /**
   * The +1 is the map-mode button at position 0, so an empty adapter still shows one row. getItem
   * maps position i to marker i-1 and is valid only from position 1 upward, and every id is 0.
   */
  @Override public int             getCount()                   { return lstMarkerData.size() + 1; }
  @Override public long            getItemId(int i)             { return 0; }
  @Override public MarkerData      getItem(int i)               { return lstMarkerData.get(i - 1); }

  @Override
  public View getView(int index, View view, ViewGroup viewGroup)
  {
    // Row views are never recycled. The mode button comes from its cache, while each marker row is
    // a fresh PoisListButton.
    if(index == 0)
      return getMapViewModeButton();
    else
      return new PoisListButton(parentMap, lstMarkerData.get(index - 1));
  }

  /**
   * Returns a new list in marker order, so the caller can change it without touching the adapter's
   * markers.
   */
  public ArrayList<LatLng> getPoisLocationCopy()
  {
    ArrayList<LatLng> cpy = new ArrayList<>(lstMarkerData.size());

    for(MarkerData m :lstMarkerData)
      cpy.add(m.getLocation());

    return cpy;
  }

  public void add(MarkerData e)
  {
    lstMarkerData.add(e);
  }

  public void reset()
  {
    lstMarkerData.clear();
  }

  /**
   * A linear scan that returns the first marker whose id matches exactly, or null when none does.
   */
  public MarkerData findMarkerDataById(String googleMarkerId)
  {
    for(MarkerData marker : lstMarkerData)
    {
      if(marker.getGoogleMarkerId().compareTo(googleMarkerId) == 0)
        return marker;
    }

    return null;
  }

  private Button getMapViewModeButton()
  {
    // Built once and cached, so its styling and click listener are reused on every getView call
    // for position 0.
    if(btMapViewmode != null)
      return btMapViewmode;

    btMapViewmode = new Button(parentMap.getContext());
    btMapViewmode.setBackgroundResource(R.drawable.map_style_bg);
    btMapViewmode.setTextColor(Color.parseColor("#777777"));
    btMapViewmode.setText(R.string.map_modes);
    btMapViewmode.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        GoogleMap map = parentMap.getGoogleMap();
        if(map == null) return;

        int imapType = map.getMapType();
        // Cycles NORMAL to SATELLITE to TERRAIN to HYBRID and back to NORMAL, with NONE moving to
        // NORMAL. Any other type is left as is, but the drawers still close whenever a map exists.
        switch(imapType)
        {
          case GoogleMap.MAP_TYPE_NONE:
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            break;
          case GoogleMap.MAP_TYPE_NORMAL:
            map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            break;
          case GoogleMap.MAP_TYPE_SATELLITE:
            map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
            break;
          case GoogleMap.MAP_TYPE_TERRAIN:
            map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            break;
          case GoogleMap.MAP_TYPE_HYBRID:
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            break;
        }

        parentMap.closeDrawers();
      }
    });


    btMapViewmode.setLayoutParams(new AbsListView.LayoutParams(
      AbsListView.LayoutParams.MATCH_PARENT,
      AbsListView.LayoutParams.MATCH_PARENT));

    return btMapViewmode;
  }
}
