/*
 * Stand-in for the map library's Place, which no registry serves: a placemark at a point.
 */
package com.nutiteq.components;

public class Place {
    private final Placemark mPlacemark;
    private final WgsPoint mWgs;

    public Place(Placemark placemark, WgsPoint wgs) {
        mPlacemark = placemark;
        mWgs = wgs;
    }

    public Placemark getPlacemark() {
        return mPlacemark;
    }

    public WgsPoint getWgs() {
        return mWgs;
    }
}
