package com.google.android.gms.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for play-services-maps' SupportMapFragment: a fragment whose view is a frame holding
 * the stand-in map's view (the map options come from the "MapOptions" argument); getMapAsync hands
 * the map to the callback on the main thread once the view exists.
 */
public class SupportMapFragment extends Fragment {

    private GoogleMap map;
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        map = new GoogleMap(inflater.getContext(), args != null ? (GoogleMapOptions) args.getParcelable("MapOptions") : null);
        FrameLayout frame = new FrameLayout(inflater.getContext());
        frame.addView(map.view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        for (OnMapReadyCallback callback : waiting)
            getMapAsync(callback);
        waiting.clear();
        return frame;
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        if (map == null)
            waiting.add(callback);
        else
            map.view.post(() -> callback.onMapReady(map));
    }
}
