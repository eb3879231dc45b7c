/*
 * Stand-in for the map library's Placemark, which no registry serves: what a place draws.
 */
package com.nutiteq.components;

import javax.microedition.lcdui.Graphics;

public interface Placemark {
    int getWidth(int zoomLevel);

    int getHeight(int zoomLevel);

    int getAnchorX(int zoomLevel);

    int getAnchorY(int zoomLevel);

    /** Paints with its top left corner at (screenX, screenY). */
    void paint(Graphics g, int screenX, int screenY, int zoomLevel);
}
