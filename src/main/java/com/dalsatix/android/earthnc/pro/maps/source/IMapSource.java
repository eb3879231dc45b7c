package com.dalsatix.android.earthnc.pro.maps.source;

import com.nutiteq.maps.GeoMap;

/**
 * A tile source: getTileSize comes from GeoMap. Map coordinates are pixels at the given zoom.
 */
public interface IMapSource extends GeoMap {

	/** Empties buffer, then writes into it the URL of the tile holding pixel (mapX, mapY). */
	void buildPath(int mapX, int mapY, int zoom, StringBuffer buffer);

	/** The URL of the tile holding pixel (mapX, mapY). */
	String buildPath(int mapX, int mapY, int zoom);
}
