/*
 * Stand-in for the map library's BasicMapComponent, which no registry serves. It keeps the size,
 * zoom, middle point and places of a Web Mercator map and a screen image of that size; it fetches
 * and renders no tiles.
 */
package com.nutiteq;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;

import com.nutiteq.components.Place;
import com.nutiteq.components.WgsPoint;
import com.nutiteq.maps.GeoMap;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Image;

public class BasicMapComponent {
    private GeoMap mMap;
    private WgsPoint mMiddlePoint;
    private int mZoom;
    private int mWidth;
    private int mHeight;
    private Bitmap mScreen;
    private boolean mChanged = true;
    private int mPointerX;
    private int mPointerY;
    private final List<Place> mPlaces = new ArrayList<Place>();

    public BasicMapComponent(WgsPoint middlePoint, int width, int height, int zoom) {
        mMiddlePoint = middlePoint;
        mZoom = zoom;
        resize(width, height);
    }

    public void setMap(GeoMap map) {
        mMap = map;
        setZoom(mZoom, false);
    }

    public GeoMap getMap() {
        return mMap;
    }

    public int getZoom() {
        return mZoom;
    }

    /** Keeps zoom inside the map's range. The stand-in does not animate. */
    public void setZoom(int zoom, boolean animate) {
        mZoom = Math.max(mMap.getMinZoom(), Math.min(mMap.getMaxZoom(), zoom));
        mChanged = true;
    }

    public WgsPoint getMiddlePoint() {
        return mMiddlePoint;
    }

    public void moveMap(WgsPoint middlePoint, boolean animate) {
        mMiddlePoint = middlePoint;
        mChanged = true;
    }

    public void pointerPressed(int x, int y) {
        mPointerX = x;
        mPointerY = y;
    }

    /** The map follows the pointer: the middle point moves against the drag. */
    public void pointerDragged(int x, int y) {
        double[] middle = toMapPixels(mMiddlePoint);
        mMiddlePoint = fromMapPixels(middle[0] + mPointerX - x, middle[1] + mPointerY - y);
        mPointerX = x;
        mPointerY = y;
        mChanged = true;
    }

    public void pointerReleased(int x, int y) {
        pointerDragged(x, y);
    }

    public void resize(int width, int height) {
        mWidth = width;
        mHeight = height;
        mScreen = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
        mChanged = true;
    }

    /** A copy of the screen image, which the caller may recycle. */
    public Image getFrontImage() {
        return new Image(mScreen.copy(Bitmap.Config.ARGB_8888, true));
    }

    public void drawImageOnScreen(Image image) {
        new Canvas(mScreen).drawBitmap(image.getBitmap(), 0, 0, null);
        mChanged = true;
    }

    /** True when something changed since the last call. */
    public boolean isChanged() {
        boolean changed = mChanged;
        mChanged = false;
        return changed;
    }

    public void addPlace(Place place) {
        mPlaces.add(place);
        mChanged = true;
    }

    public void removePlace(Place place) {
        mPlaces.remove(place);
        mChanged = true;
    }

    public Place[] getAllPlaces() {
        return mPlaces.toArray(new Place[0]);
    }

    public Place[] getNonVisiblePlaces() {
        List<Place> places = new ArrayList<Place>();
        for (Place place : mPlaces) {
            Point point = getScreenPoint(place.getWgs());
            if (point.x < 0 || point.y < 0 || point.x >= mWidth || point.y >= mHeight) {
                places.add(place);
            }
        }
        return places.toArray(new Place[0]);
    }

    /** Where point stands on the screen. */
    public Point getScreenPoint(WgsPoint point) {
        double[] pixels = toMapPixels(point);
        double[] middle = toMapPixels(mMiddlePoint);
        return new Point((int) Math.round(pixels[0] - middle[0] + mWidth / 2.0),
                (int) Math.round(pixels[1] - middle[1] + mHeight / 2.0));
    }

    private double getWorldSize() {
        return (double) mMap.getTileSize() * (1 << mZoom);
    }

    private double[] toMapPixels(WgsPoint point) {
        double size = getWorldSize();
        double lat = Math.toRadians(point.getLat());
        return new double[] {(point.getLon() + 180) / 360 * size,
                (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * size};
    }

    private WgsPoint fromMapPixels(double x, double y) {
        double size = getWorldSize();
        return new WgsPoint(x / size * 360 - 180, Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / size)))));
    }
}
