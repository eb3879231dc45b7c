/*
 * Stand-in for the map library's Android MapView, which no registry serves: draws its
 * component's screen image and places over the view's background, and hands the first finger's
 * touches to the component.
 */
package com.nutiteq.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

import com.nutiteq.BasicMapComponent;
import com.nutiteq.components.Place;
import com.nutiteq.components.Placemark;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MapView extends View {
    private BasicMapComponent mComponent;

    public MapView(Context context, BasicMapComponent component) {
        super(context);
        mComponent = component;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mComponent == null) {
            return;
        }
        Graphics g = new Graphics(canvas);
        Image front = mComponent.getFrontImage();
        g.drawImage(front, 0, 0, Graphics.TOP | Graphics.LEFT);
        front.getBitmap().recycle();
        int zoom = mComponent.getZoom();
        for (Place place : mComponent.getAllPlaces()) {
            Point point = mComponent.getScreenPoint(place.getWgs());
            Placemark placemark = place.getPlacemark();
            placemark.paint(g, point.x - placemark.getAnchorX(zoom), point.y - placemark.getAnchorY(zoom), zoom);
        }
    }

    /** The first finger drags the map; a cleaned view takes no touches. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mComponent == null) {
            return false;
        }
        int x = (int) event.getX(0);
        int y = (int) event.getY(0);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mComponent.pointerPressed(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                mComponent.pointerDragged(x, y);
                break;
            case MotionEvent.ACTION_UP:
                mComponent.pointerReleased(x, y);
                break;
        }
        return true;
    }

    public void needRepaint(boolean mapIsComplete) {
        postInvalidate();
    }

    /** Drops the component; the view draws nothing after this. */
    public void clean() {
        mComponent = null;
    }
}
