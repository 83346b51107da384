/*
 * One row of the POI drawer for a single marker: a name button and a route button side by side,
 * both handled by this view's onClick. Either click closes the drawers and zooms the map to the
 * marker. The route button also clears the previous route and starts a DrawRouteAsyncTask toward
 * the marker.
 */
package com.pelvera.maps.ui;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.pelvera.maps.R;
import com.pelvera.maps.asynctasks.DrawRouteAsyncTask;
import com.pelvera.maps.data.MarkerData;

public class PoisListButton extends LinearLayout implements View.OnClickListener
{
  private final XoneMapsViewEmbed vParentMap;
  private final MarkerData markerData;

  public PoisListButton(XoneMapsViewEmbed vParentMap, MarkerData markerData)
  {
    super(vParentMap.getContext());

    // vParentMap is already dereferenced in the super call, so a null map fails there, before this
    // check runs.
    if(markerData == null)
      throw new NullPointerException("markerData == null");

    this.vParentMap = vParentMap;
    this.markerData = markerData;

    init();
  }

  private void init()
  {
    LinearLayout.LayoutParams params;

    params = new LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.MATCH_PARENT);
    params.weight = 1f;

    Button btName = new Button(vParentMap.getContext());
    btName.setBackgroundColor(Color.TRANSPARENT);
    String sName = markerData.getDescription();
    // The label falls back to the address when the description is null or empty.
    btName.setText(TextUtils.isEmpty(sName) ? markerData.getAddress() : sName);
    btName.setLayoutParams(params);
    btName.setOnClickListener(this);
    // Tags 1 and 2 tell onClick which button was pressed. They must stay Integer values because
    // onClick unboxes them with a cast.
    btName.setTag(1);

    addView(btName);

    params = new LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.MATCH_PARENT);
    params.weight = 3;
    params.setMargins(0,30,30,30);

    Button btRoute = new Button(vParentMap.getContext());
    btRoute.setBackgroundColor(Color.TRANSPARENT);
    btRoute.setBackgroundResource(R.drawable.location_draw_route);
    btRoute.setLayoutParams(params);
    btRoute.setOnClickListener(this);
    btRoute.setTag(2);
    addView(btRoute);
  }

  @Override
  public void onClick(View view)
  {
    int iButtonMode = (int)view.getTag();

    // The drawers close before the map check, so a click with no map ready still closes them but
    // moves nothing.
    vParentMap.closeDrawers();

    // Zoom level 17 is fixed for both buttons.
    CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(
      markerData.getLocation(),
      17.0f);

    GoogleMap mMap = vParentMap.getGoogleMap();
    if(mMap == null) return;

    mMap.animateCamera(cu);

    if(iButtonMode == 2)
    {
      // The previous route is cleared before the new task starts, so the old route is not left
      // beside the new one.
      vParentMap.clearLastRoute();

      DrawRouteAsyncTask routeAsyncTask = new DrawRouteAsyncTask(
        vParentMap,
        null,
        markerData.getLocation(),
        null,
        Color.BLUE,
        5.0f,
        false,
        "none");

      routeAsyncTask.execute();
    }
  }
}
