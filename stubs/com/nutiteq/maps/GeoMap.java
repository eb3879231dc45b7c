/*
 * Stand-in for the map library's map type, which no registry serves: the members this app calls.
 */
package com.nutiteq.maps;

public interface GeoMap {
    int getTileSize();

    int getMinZoom();

    int getMaxZoom();
}
