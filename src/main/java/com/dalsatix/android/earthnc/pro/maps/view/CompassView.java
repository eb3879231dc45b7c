package com.dalsatix.android.earthnc.pro.maps.view;

import android.content.Context;
import android.view.View;

/**
 * Lies over the map. CustomMapView compares its canvas with the size recorded here.
 */
public class CompassView extends View {

    /** The size this view was last laid out at. */
    public static int sWidth;
    public static int sHeight;

    public CompassView(Context context) {
        super(context);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        sWidth = w;
        sHeight = h;
    }
}
