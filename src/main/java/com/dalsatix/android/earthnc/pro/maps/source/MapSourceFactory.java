/*
 * Picks the tile source for a map type; all types share one z/x/y source whose server comes from
 * the default shared preferences each time it is asked.
 */
package com.dalsatix.android.earthnc.pro.maps.source;

import android.content.Context;
import android.preference.PreferenceManager;

public final class MapSourceFactory {

	/** Default shared preference holding the tile server's base URL, ending in "/". */
	public static final String PREF_MAP_SOURCE_URL = "map.source.url";
	private static final String DEFAULT_MAP_SOURCE_URL = "https://tile.openstreetmap.org/";

	private MapSourceFactory() {
	}

	/** One z/x/y source serves every type. */
	public static IMapSource getMapSource(Context context, int type) {
		// The type argument is not read, and the preference is read anew on every call, so a
		// changed server takes effect for the next source built.
		return new TileMapSource(PreferenceManager.getDefaultSharedPreferences(context)
				.getString(PREF_MAP_SOURCE_URL, DEFAULT_MAP_SOURCE_URL));
	}

	/** Tiles at "<server><zoom>/<x>/<y>.png". */
	private static class TileMapSource implements IMapSource {
		private final String mServer;

		TileMapSource(String server) {
			mServer = server;
		}

		@Override
		public int getTileSize() {
			return 256;
		}

		@Override
		public int getMinZoom() {
			return 0;
		}

		@Override
		public int getMaxZoom() {
			return 18;
		}

		@Override
		public void buildPath(int mapX, int mapY, int zoom, StringBuffer buffer) {
			buffer.setLength(0);
			// Pixels become tile numbers by integer division: pixel (300, 700) at zoom 3 gives
			// "<server>3/1/2.png". The buffer is cleared first, so it can be reused between calls.
			buffer.append(mServer).append(zoom).append('/').append(mapX / getTileSize()).append('/')
					.append(mapY / getTileSize()).append(".png");
		}

		@Override
		public String buildPath(int mapX, int mapY, int zoom) {
			StringBuffer buffer = new StringBuffer();
			buildPath(mapX, mapY, zoom, buffer);
			return buffer.toString();
		}
	}
}
