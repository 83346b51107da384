/*
 * Map fragment that ties itself to the XoneMapsViewEmbed enclosing its view. Once its view exists,
 * it finds that ancestor, requests the map with the ancestor as callback, and either adds a
 * floating POIs button or locks the start drawer closed. Clicking the button opens that drawer
 * unless it is locked closed.
 */
package com.pelvera.maps.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.SupportMapFragment;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.maps.R;

public class XoneGoogleMapsFragment extends SupportMapFragment
		implements View.OnClickListener
{
	private XoneMapsViewEmbed vMapView;
	private Button vShowPoisButton;

	public XoneGoogleMapsFragment() {}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		try
		{
			// Walks up the parents from the fragment's root view. Without an enclosing
			// XoneMapsViewEmbed, the fragment does nothing further and no POIs button is added.
			vMapView = findParentXoneMapsView(getView());

			if (vMapView == null)
				return;

			vMapView.getMapFragment().getMapAsync(vMapView);

			if (vMapView.arePoisVisible())
			{
				addShowPoisButton(view.getContext());
			}
			else
			{
				// Locking the drawer here is what makes onClick refuse to open it later.
				vMapView.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.START);
			}
		}
    catch (Exception e)
    {
      // Errors go to the hosting activity's handleError when it implements IXoneActivity.
      // Otherwise they are only printed.
      FragmentActivity activity = getActivity();
      if (activity instanceof IXoneActivity)
        ((IXoneActivity)activity).handleError(e);
      else
        e.printStackTrace();
    }
	}

	/**
	 * Keeps the options in the arguments Bundle under "MapOptions", so they survive fragment
	 * recreation.
	 */
	public static XoneGoogleMapsFragment newInstance(GoogleMapOptions options)
	{
		XoneGoogleMapsFragment fragment = new XoneGoogleMapsFragment();
		Bundle args = new Bundle();
		args.putParcelable("MapOptions", options);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Recursion stops at the first matching ancestor, or returns null once the top of the
	 * hierarchy is passed.
	 */
	private XoneMapsViewEmbed findParentXoneMapsView(View v)
	{
		if (v == null) return null;
		if (v instanceof XoneMapsViewEmbed)
			return (XoneMapsViewEmbed) v;
		return findParentXoneMapsView((View)v.getParent());
	}

	private void addShowPoisButton(Context c)
	{
		vShowPoisButton = new Button(c);
		vShowPoisButton.setBackgroundResource(R.drawable.map_style_bg);
		vShowPoisButton.setTextColor(Color.parseColor("#777777"));
		vShowPoisButton.setText(R.string.pois);
		vShowPoisButton.setOnClickListener(this);

		DisplayMetrics d = c.getResources().getDisplayMetrics();

		// dp sizes are converted to pixels using the display density. At a density of 2.0, the 45
		// dp height becomes 90 px, and the 10 dp and 9 dp left and top margins become 20 px and 18
		// px.
		FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, d));

		lParams.setMargins(
				(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, d),
				(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 9,  d),
				0,
				0);

		// Called before the button is added, so the overlay is an earlier child and draws beneath
		// the button instead of covering it.
		applyHack();

    ViewGroup parent = (ViewGroup) getView();
    if(parent != null)
      parent.addView(vShowPoisButton, lParams);
	}

	/**
	 * Below KitKat, this lays a full-size empty View over the map. On KitKat and later it returns
	 * at once.
	 */
	private void applyHack()
	{
		int api = Build.VERSION.SDK_INT;
		if(api >= Build.VERSION_CODES.KITKAT)
			return;

		Utils.DebugLog("XoneAndroidFramework",
			"MapView: API level is " + api + ", applying transparent view hack");

		View view = new View(getActivity());
		view.setLayoutParams(new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT,
			FrameLayout.LayoutParams.MATCH_PARENT));

		ViewGroup parent = (ViewGroup) getView();
		if(parent != null)
			parent.addView(view);
	}

	@Override
	public void onClick(View v)
	{
		// Only the POIs button is handled, and any other view passed here is ignored.
		if(v == vShowPoisButton)
		{
			if(vMapView == null)
				return;

			if(vMapView.getDrawerLockMode(GravityCompat.START) == DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
			{
				Utils.DebugLog("XoneAndroidFramework",
					"MapViewEmbedded(): No POIs to show.");
				return;
			}

			vMapView.openDrawer(GravityCompat.START);
		}
	}
}
