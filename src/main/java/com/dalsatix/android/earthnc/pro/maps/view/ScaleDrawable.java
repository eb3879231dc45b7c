/*
 * Draws a scale bar along the bottom left of the map fragment's view. It works out the ground size
 * of one pixel from the map's zoom, tile size and middle latitude, rounds the longest distance
 * fitting in MAX_WIDTH down to 1, 2 or 5 times a power of ten, and draws a line of that length
 * with its label above it.
 */
package com.dalsatix.android.earthnc.pro.maps.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.dalsatix.android.earthnc.pro.maps.fragment.MapFragment;
import com.dalsatix.android.earthnc.pro.util.UIUtils;
import com.nutiteq.BasicMapComponent;

/**
 * Scale bar in the bottom left corner: the longest round distance (1, 2 or 5 times a power of
 * ten metres) that fits in MAX_WIDTH at the map's zoom and middle latitude.
 */
public class ScaleDrawable {
    /**
     * The equator's length in metres, from the Web Mercator sphere radius.
     */
    private static final double EARTH_CIRCUMFERENCE = 2 * Math.PI * 6378137;
    /**
     * Pixel sizes are taken once, when the class loads, from the system display density.
     */
    private static final int MAX_WIDTH = UIUtils.getPixelValue(100);
    private static final int MARGIN = UIUtils.getPixelValue(10);

    private final MapFragment mMapFragment;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ScaleDrawable(MapFragment mapFragment) {
        mMapFragment = mapFragment;
        mPaint.setColor(Color.BLACK);
        mPaint.setStrokeWidth(UIUtils.getPixelValue(2));
        mPaint.setTextSize(UIUtils.getPixelValue(12));
    }

    public void draw(Canvas canvas) {
        BasicMapComponent component = mMapFragment.getMapComponent();
        // Web Mercator ground resolution
        double metersPerPixel = EARTH_CIRCUMFERENCE * Math.cos(Math.toRadians(component.getMiddlePoint().getLat()))
                / ((double) component.getMap().getTileSize() * (1 << component.getZoom()));
        double maxMeters = metersPerPixel * MAX_WIDTH;
        // Rounds down to a power of ten: with 100 pixels allowed at zoom 0, maxMeters is about
        // 15654300, giving 10000000, which is below both 20000000 and 50000000 and so stays; the
        // label reads "10000 km" and the line is about 64 pixels.
        double meters = Math.pow(10, Math.floor(Math.log10(maxMeters)));
        if (maxMeters >= 5 * meters) {
            meters *= 5;
        } else if (maxMeters >= 2 * meters) {
            meters *= 2;
        }
        // A distance of 2000 metres is labelled "2 km"; anything below 1000 stays in metres.
        String label = meters >= 1000 ? Math.round(meters / 1000) + " km" : Math.round(meters) + " m";
        float y = mMapFragment.getView().getHeight() - MARGIN;
        canvas.drawLine(MARGIN, y, MARGIN + (float) (meters / metersPerPixel), y, mPaint);
        canvas.drawText(label, MARGIN, y - MARGIN / 2, mPaint);
    }
}
