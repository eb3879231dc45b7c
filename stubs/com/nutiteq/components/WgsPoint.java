/*
 * Stand-in for the map library's WgsPoint, which no registry serves: a longitude and latitude
 * in degrees.
 */
package com.nutiteq.components;

public class WgsPoint {
    private final double mLon;
    private final double mLat;

    public WgsPoint(double lon, double lat) {
        mLon = lon;
        mLat = lat;
    }

    public double getLon() {
        return mLon;
    }

    public double getLat() {
        return mLat;
    }
}
