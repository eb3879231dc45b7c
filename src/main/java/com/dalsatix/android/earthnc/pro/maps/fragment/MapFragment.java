/*
 * Builds the map screen in code: a map component fed by the tile source of type 0, a custom map
 * view that draws it, an image view used during pinches, and the compass. The views are stacked in
 * one FrameLayout, so each later child draws over the earlier ones. The map component lives as
 * long as the fragment's view and is exposed for drawing the scale.
 */
package com.dalsatix.android.earthnc.pro.maps.fragment;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dalsatix.android.earthnc.pro.maps.source.MapSourceFactory;
import com.dalsatix.android.earthnc.pro.maps.view.CompassView;
import com.dalsatix.android.earthnc.pro.maps.view.CustomMapView;
import com.nutiteq.BasicMapComponent;
import com.nutiteq.components.WgsPoint;

/**
 * The map screen: CustomMapView with its pinch preview and the compass laid over it.
 */
public class MapFragment extends Fragment {
    private BasicMapComponent mMapComponent;
    private CustomMapView mMapView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getActivity();
        // A new component is made on each view creation, so getMapComponent returns null before
        // the first onCreateView.
        mMapComponent = new BasicMapComponent(new WgsPoint(0, 0), 0, 0, 3);
        mMapComponent.setMap(MapSourceFactory.getMapSource(context, 0));
        ImageView preview = new ImageView(context);
        // Matrix scaling lets the pinch preview be moved and scaled by a transform instead of
        // being fitted to the view.
        preview.setScaleType(ImageView.ScaleType.MATRIX);
        // Hidden until a pinch starts, so it takes no space and draws nothing over the map.
        preview.setVisibility(View.GONE);
        mMapView = new CustomMapView(context, mMapComponent, preview);
        mMapView.setupMapScale(this);
        FrameLayout layout = new FrameLayout(context);
        layout.addView(mMapView);
        layout.addView(preview);
        layout.addView(new CompassView(context));
        return layout;
    }

    @Override
    public void onDestroyView() {
        // The map view is cleaned before the view hierarchy goes away, while its parts still
        // exist.
        mMapView.clean();
        super.onDestroyView();
    }

    public BasicMapComponent getMapComponent() {
        return mMapComponent;
    }
}
