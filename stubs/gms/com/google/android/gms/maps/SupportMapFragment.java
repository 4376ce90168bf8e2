/*
 * Stands in for Google Play services (play-services-maps): instead of the Google map, the fragment
 * shows the plain view of the stand-in's GoogleMap, and getMapAsync hands that map on once the
 * fragment's view exists.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment
{
    private GoogleMap map;
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public SupportMapFragment()
    {
    }

    public static SupportMapFragment newInstance()
    {
        return new SupportMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if (map == null) map = new GoogleMap(requireContext());
        return map.view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        for (OnMapReadyCallback callback : waiting) ready(callback);
        waiting.clear();
    }

    public void getMapAsync(OnMapReadyCallback callback)
    {
        if (getView() == null) waiting.add(callback);
        else ready(callback);
    }

    // Posted, as the real map is never handed on within the call
    private void ready(final OnMapReadyCallback callback)
    {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }
}
