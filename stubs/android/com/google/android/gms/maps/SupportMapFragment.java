/*
 * Stand-in for Google Play services (maps), not the real SDK. Play services need the Play
 * services host app on the device and are not served for the support library this app is built
 * on, so this plain class carries only the members the app calls, with working behaviour.
 */
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment that shows a map. Its view is a plain map-coloured panel; the map itself (camera,
 * markers, flags) is the GoogleMap handed out by getMapAsync. Each fragment has one GoogleMap.
 */
public class SupportMapFragment extends Fragment {

    private static final int MAP_BACKGROUND = Color.rgb(0xE5, 0xE3, 0xDF);

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> waiting = new ArrayList<OnMapReadyCallback>();
    private GoogleMap map;

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout mapView = new FrameLayout(inflater.getContext());
        mapView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mapView.setBackgroundColor(MAP_BACKGROUND);
        return mapView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        deliverLater();
    }

    /**
     * Hands the map to the callback on the main thread, once this fragment's view exists: right
     * after this call returns if it already does, else after the view is created.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (callback == null) {
            throw new NullPointerException("callback must not be null");
        }
        waiting.add(callback);
        if (getView() != null) {
            deliverLater();
        }
    }

    private void deliverLater() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (getView() == null || waiting.isEmpty()) {
                    // The view went away before this ran; onViewCreated delivers next time.
                    return;
                }
                if (map == null) {
                    map = new GoogleMap();
                }
                List<OnMapReadyCallback> ready = new ArrayList<OnMapReadyCallback>(waiting);
                waiting.clear();
                for (OnMapReadyCallback callback : ready) {
                    callback.onMapReady(map);
                }
            }
        });
    }
}
