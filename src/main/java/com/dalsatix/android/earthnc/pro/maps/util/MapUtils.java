/*
 * Reads downloads and their params through the content resolver into MapDownloadInfo objects, in
 * id order, and offers small map helpers. Queries use ApplicationGlobals.sContext, so they only
 * work after MapApplication has set it. saveMapThumbnail turns a download's latitude and longitude
 * into Web Mercator pixels, asks the tile source for that tile's URL and copies the cached bytes
 * beside the download.
 */
package com.dalsatix.android.earthnc.pro.maps.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Log;

import com.dalsatix.android.earthnc.pro.maps.download.MapDownloadInfo;
import com.dalsatix.android.earthnc.pro.maps.download.MapDownloadParamInfo;
import com.dalsatix.android.earthnc.pro.maps.download.MapDownloadProvider;
import com.dalsatix.android.earthnc.pro.maps.download.util.MapDownloadConstants;
import com.dalsatix.android.earthnc.pro.maps.source.IMapSource;
import com.dalsatix.android.earthnc.pro.maps.source.MapSourceFactory;
import com.dalsatix.android.earthnc.pro.util.ApplicationGlobals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class MapUtils {

	private MapUtils() {
	}

	/** The download with that id matching selection, with its params, or null. */
	public static MapDownloadInfo getMapDownloadInfo(int id, String selection, String[] selectionArgs) {
		MapDownloadInfo[] infoArr = queryMapDownloadInfo(ContentUris.withAppendedId(MapDownloadConstants.CONTENT_URI_DOWNLOAD, id), selection, selectionArgs, true);
		// Appending the id narrows the query to that row, so at most the first result is used.
		return infoArr.length == 0 ? null : infoArr[0];
	}

	/** The downloads matching selection, oldest first; empty when none match. */
	public static MapDownloadInfo[] getMapDownloadInfoArr(String selection, String[] selectionArgs, boolean withParams) {
		return queryMapDownloadInfo(MapDownloadConstants.CONTENT_URI_DOWNLOAD, selection, selectionArgs, withParams);
	}

	private static MapDownloadInfo[] queryMapDownloadInfo(Uri uri, String selection, String[] selectionArgs, boolean withParams) {
		ContentResolver resolver = ApplicationGlobals.sContext.getContentResolver();
		// Rows are read by column index, so the projection array's order must match the
		// MapDownloadInfo constructor's argument order.
		Cursor c = resolver.query(uri, MapDownloadProvider.sDownloadReadableColumnsArray, selection, selectionArgs, MapDownloadConstants._ID + " ASC");
		// The array is sized from the row count before reading, and each moveToNext fills the next
		// slot.
		MapDownloadInfo[] infoArr = new MapDownloadInfo[c.getCount()];
		try {
			for (int i = 0; c.moveToNext(); i++) {
				infoArr[i] = new MapDownloadInfo(c.getInt(0), c.getString(1), c.getString(2), c.getString(3),
						c.getInt(4), c.getInt(5), c.getDouble(6), c.getDouble(7), c.getInt(8), c.getInt(9),
						c.getInt(10), c.getLong(11), c.getLong(12), c.getInt(13), c.getInt(14));
			}
		} finally {
			c.close();
		}
		// Each download costs one more query for its params, so withParams false is the cheaper
		// choice when only the rows are needed.
		if (withParams) {
			for (MapDownloadInfo info : infoArr) {
				info.setMapParamInfoArr(queryMapDownloadParamInfo(resolver, info.mId));
			}
		}
		return infoArr;
	}

	private static MapDownloadParamInfo[] queryMapDownloadParamInfo(ContentResolver resolver, int downloadId) {
		// The download id is appended to the params URI, which selects the params of that one
		// download, ordered by their own ids.
		Cursor c = resolver.query(ContentUris.withAppendedId(MapDownloadConstants.CONTENT_URI_DOWNLOAD_PARAM, downloadId), MapDownloadProvider.sParamReadableColumnsArray, null, null, MapDownloadConstants._ID + " ASC");
		MapDownloadParamInfo[] paramInfoArr = new MapDownloadParamInfo[c.getCount()];
		try {
			for (int i = 0; c.moveToNext(); i++) {
				paramInfoArr[i] = new MapDownloadParamInfo(c.getInt(0), c.getInt(1), c.getInt(2), c.getInt(3),
						c.getInt(4), c.getInt(5), c.getInt(6), c.getInt(7), c.getInt(8), c.getInt(9),
						c.getLong(10), c.getLong(11), c.getInt(12), c.getInt(13));
			}
		} finally {
			c.close();
		}
		return paramInfoArr;
	}

	/** The tiles in rect, whose bounds are inclusive tile numbers. */
	public static int getTotalTileCount(Rect rect) {
		// Both bounds count, so tiles 2 to 4 across and 5 to 5 down give 3 times 1 = 3 tiles.
		return (rect.right - rect.left + 1) * (rect.bottom - rect.top + 1);
	}

	public static void recycleBitmap(Bitmap bitmap) {
		// Skipping null and already recycled bitmaps lets callers call this without checking
		// first.
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}

	/**
	 * Writes the cached tile holding the download's lat/lon at its map zoom to "<id>.png" in its
	 * destination folder. Nothing is written when that tile is not cached.
	 */
	public static void saveMapThumbnail(Context context, MapDownloadInfo info, FastAndroidFileSystemCache cache) {
		IMapSource mapSource = MapSourceFactory.getMapSource(context, info.mSourceType);
		// The world is tile size times 2 to the zoom pixels wide; 256-pixel tiles at zoom 1 give
		// 512.
		double worldSize = (double) mapSource.getTileSize() * (1 << info.mMapZoom);
		double latitude = Math.toRadians(info.mLatitude);
		int mapX = (int) ((info.mLongitude + 180) / 360 * worldSize);
		// Web Mercator y: at zoom 1, latitude 0 and longitude 0 give mapX = 256 and mapY = (1 - 0)
		// / 2 * 512 = 256, the tile "1/1/1".
		int mapY = (int) ((1 - Math.log(Math.tan(latitude) + 1 / Math.cos(latitude)) / Math.PI) / 2 * worldSize);
		try {
			// The URL is built with the same source type, so it matches the key the tiles were
			// cached under.
			byte[] data = cache.get(mapSource.buildPath(mapX, mapY, info.mMapZoom));
			if (data != null) {
				FileOutputStream out = new FileOutputStream(new File(info.mDestinationPath, info.mId + ".png"));
				try {
					out.write(data);
				} finally {
					out.close();
				}
			}
		} catch (IOException e) {
			// A failed read or write is only logged; the download goes on without a thumbnail.
			Log.e("EarthNC", "couldn't save map thumbnail", e);
		}
	}
}
