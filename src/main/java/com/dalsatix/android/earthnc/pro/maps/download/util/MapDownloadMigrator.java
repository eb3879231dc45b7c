/*
 * Copies map downloads recorded in an older SQLite database file into the download content
 * provider. checkForDBMigration tells the caller whether to run it, using a shared-preferences
 * flag and the presence of the old file. migrateDB opens that file through the static helper,
 * reads every download row with its parameter rows, inserts each download as one flattened row,
 * then walks its tile ranges through the map source while a file-system cache is open. The helper
 * exists only while migrateDB runs, so the private readers must not be called on their own.
 */
package com.dalsatix.android.earthnc.pro.maps.download.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import com.dalsatix.android.earthnc.pro.maps.download.MapDownloadInfo;
import com.dalsatix.android.earthnc.pro.maps.download.MapDownloadParamInfo;
import com.dalsatix.android.earthnc.pro.maps.source.IMapSource;
import com.dalsatix.android.earthnc.pro.maps.source.MapSourceFactory;
import com.dalsatix.android.earthnc.pro.maps.util.FastAndroidFileSystemCache;
import com.dalsatix.android.earthnc.pro.util.ApplicationGlobals;

import java.io.File;

public class MapDownloadMigrator {
	
	/**
	 * Name of the older database file; checkForDBMigration looks for it and DatabaseHelper opens
	 * it.
	 */
	private static final String DB_NAME = "earthnc_download.db";
	private static final String DB_TABLE_DOWNLOADS = "downloads";
	private static final String DB_TABLE_DOWNLOAD_PARAMS ="download_params";
	/**
	 * migrateDB creates this and its finally block closes and clears it, so the reader methods
	 * work only during a migration.
	 */
	private static SQLiteOpenHelper mOpenHelper = null;
	
	/**
	 * This order is the read order: getMapDownloadInfoArr fetches columns by position, so adding
	 * or moving an entry here needs the same change there.
	 */
	public static final String[] sDownloadReadableColumnsArray = {
		MapDownloadConstants._ID, MapDownloadConstants.COLUMN_TITLE,
		MapDownloadConstants.COLUMN_DESCRIPTION, MapDownloadConstants.COLUMN_DESTINATION_PATH,
		MapDownloadConstants.COLUMN_RESOURCE_TYPE, MapDownloadConstants.COLUMN_SOURCE_TYPE,
		MapDownloadConstants.COLUMN_LATITUDE, MapDownloadConstants.COLUMN_LONGITUDE,
		MapDownloadConstants.COLUMN_MAP_ZOOM, MapDownloadConstants.COLUMN_START_ZOOM,
		MapDownloadConstants.COLUMN_END_ZOOM, MapDownloadConstants.COLUMN_CREATED_TIME,
		MapDownloadConstants.COLUMN_MODIFIED_TIME, MapDownloadConstants.COLUMN_STATUS,
		MapDownloadConstants.COLUMN_NOTIFICATION_UPDATED
	};
	
	/**
	 * Thread 3 and 4 counts sit after the two time columns, and getMapDownloadParamInfo reads them
	 * at exactly those positions.
	 */
	public static final String[] sParamReadableColumnsArray = {
        MapDownloadConstants._ID, MapDownloadConstants.COLUMN_DOWNLOAD_ID,
        MapDownloadConstants.COLUMN_START_X, MapDownloadConstants.COLUMN_START_Y,
        MapDownloadConstants.COLUMN_END_X, MapDownloadConstants.COLUMN_END_Y,
        MapDownloadConstants.COLUMN_ZOOM, MapDownloadConstants.COLUMN_TOTAL_FILE_COUNT, 
        MapDownloadConstants.COLUMN_THREAD_1_DOWNLOAD_COUNT, MapDownloadConstants.COLUMN_THREAD_2_DOWNLOAD_COUNT,
        MapDownloadConstants.COLUMN_CREATED_TIME, MapDownloadConstants.COLUMN_MODIFIED_TIME,
        MapDownloadConstants.COLUMN_THREAD_3_DOWNLOAD_COUNT, MapDownloadConstants.COLUMN_THREAD_4_DOWNLOAD_COUNT
	};	
	/**
	 * Returns true only when the "global.migration.done" flag is absent or false and the old
	 * database file exists; once migrateDB has set the flag this returns false even if the file
	 * remains.
	 */
	public static boolean checkForDBMigration(Context context) {
		
		boolean isToMigrate = false;
		final boolean isMigrationJustDone = ApplicationGlobals.sSharedPreferences.getBoolean("global.migration.done", false);		
		if (!isMigrationJustDone) {
			final String oldDatabasePath = context.getDatabasePath(DB_NAME).getPath();
			File oldDatabaseFile = new File(oldDatabasePath);
			isToMigrate = oldDatabaseFile.exists();
		}
		return isToMigrate;
	}
	

	public static void migrateDB(Context context) {		
		if (mOpenHelper == null) {
			mOpenHelper = new DatabaseHelper(context);			
		}		
		try {
			ContentResolver contentResolver = context.getContentResolver();
			final MapDownloadInfo[] mapDownloadInfoArr = getMapDownloadInfoArr();
			for (MapDownloadInfo mapDownloadInfo : mapDownloadInfoArr) {
				// updateDB must run first: it replaces mId with the id from the new store, and
				// updateCacheDB names its cache after that id.
				updateDB(contentResolver, mapDownloadInfo);
				updateCacheDB(context, mapDownloadInfo);
			}
		} finally {
			// The helper is closed and cleared even when a read or insert throws; the exception
			// then propagates past the flag write below, so the next check still reports a pending
			// migration.
			mOpenHelper.close();
			mOpenHelper = null;
		}
		final SharedPreferences.Editor editor = ApplicationGlobals.sSharedPreferences.edit();
		editor.putBoolean("global.migration.done", true);
		// commit writes synchronously, so the flag is stored before this method returns.
		editor.commit();
	}
	
	/**
	 * Builds one MapDownloadInfo per row of the downloads table in ascending _ID order, then
	 * attaches each one's parameter rows; those second queries run only after the first cursor is
	 * closed.
	 */
	private static MapDownloadInfo[] getMapDownloadInfoArr () {
		
        final SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(DB_TABLE_DOWNLOADS);
        
        final String sortOrder = MapDownloadConstants._ID + " ASC";
        Cursor cursor = null;
        MapDownloadInfo[] reqSucceedArr = null;
        MapDownloadInfo reqInfo = null;
        try {
            cursor = qb.query(db, sDownloadReadableColumnsArray, null,
            		null, null, null, sortOrder);
            if (cursor == null) {
                if (ApplicationGlobals.sLogV) Log.v("EarthNC", "cursor is null.");
                return null;
            }
            reqSucceedArr = new MapDownloadInfo[cursor.getCount()];
            int i = 0;            
            while (cursor.moveToNext()) {
                // index restarts at 0 for each row and steps through sDownloadReadableColumnsArray
                // order: 0 is _ID, 1 is title, up to 14 for notification_updated.
                int index = 0;                  
                final int dlId = cursor.getInt(index++);            
                final String title = cursor.getString(index++);                 
                final String description = cursor.getString(index++);            
                final String destinationPath = cursor.getString(index++);                  
                final int resourceType = cursor.getInt(index++);                 
                final int sourceType = cursor.getInt(index++);            
                final double latitude = cursor.getDouble(index++);                
                final double longitude = cursor.getDouble(index++);           
                final int mapZoom = cursor.getInt(index++);
                final int startZoom = cursor.getInt(index++);
                final int endZoom = cursor.getInt(index++);                 
                final long creationTime = cursor.getLong(index++);                            
                final long modifiedTime = cursor.getLong(index++);
                final int status = cursor.getInt(index++);
                final int notificationUpdated = cursor.getInt(index++); 
                reqInfo = new MapDownloadInfo(                		
                		dlId, title, description, destinationPath, resourceType, sourceType,
                		latitude, longitude, mapZoom, startZoom, endZoom,
                		creationTime, modifiedTime, status, notificationUpdated
                		);
                reqSucceedArr[i++] = reqInfo;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        
        for (MapDownloadInfo mapDownloadInfo : reqSucceedArr) {
        	mapDownloadInfo.setMapParamInfoArr(getMapDownloadParamInfo(mapDownloadInfo.mId));
        }
        return reqSucceedArr;			
	}
	
	/**
	 * Returns the parameter rows whose download_id equals dlId, ascending by _ID; an id of 0
	 * yields an empty array without touching the database.
	 */
	private static MapDownloadParamInfo[] getMapDownloadParamInfo(int dlId) {
		
		if (dlId == 0) return new MapDownloadParamInfo[0];
		
        final SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(DB_TABLE_DOWNLOAD_PARAMS);
        
        final String sortOrder = MapDownloadConstants._ID + " ASC";
        // dlId is an int, so concatenation gives a plain numeric filter such as "download_id=5".
        final String selectionString = MapDownloadConstants.COLUMN_DOWNLOAD_ID + "=" + dlId;
        Cursor cursor = null;
        MapDownloadParamInfo[] reqSucceedArr = null;
        MapDownloadParamInfo reqInfo = null;
        try {
            cursor = qb.query(db, sParamReadableColumnsArray, selectionString,
            		null, null, null, sortOrder);
            if (cursor == null) {
                if (ApplicationGlobals.sLogV) Log.v("EarthNC", "cursor is null.");
                return null;
            }
            reqSucceedArr = new MapDownloadParamInfo[cursor.getCount()];
            int i = 0;            
            while (cursor.moveToNext()) {
                int index = 0;                  
                final int id = cursor.getInt(index++);            
                final int downloadId = cursor.getInt(index++);                 
                final int startX = cursor.getInt(index++);            
                final int startY = cursor.getInt(index++);                  
                final int endX = cursor.getInt(index++);                 
                final int endY = cursor.getInt(index++);            
                final int zoom = cursor.getInt(index++);                
                final int totalFileCount = cursor.getInt(index++);           
                final int thread1DownloadCount = cursor.getInt(index++);
                final int thread2DownloadCount = cursor.getInt(index++);
                final long creationTime = cursor.getLong(index++);                            
                final long modifiedTime = cursor.getLong(index++);
                final int thread3DownloadCount = cursor.getInt(index++);
                final int thread4DownloadCount = cursor.getInt(index++);
                reqInfo = new MapDownloadParamInfo(                		
                		id, downloadId, startX, startY, endX, endY, zoom, totalFileCount,
                		thread1DownloadCount, thread2DownloadCount, creationTime, modifiedTime,
                		thread3DownloadCount, thread4DownloadCount
                		);
                reqSucceedArr[i++] = reqInfo;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return reqSucceedArr;			
	}		
	
	/**
	 * Flattens one download and all its parameter rows into a single ContentValues and inserts it
	 * at CONTENT_URI_DOWNLOAD; the old _ID is not put as a column of its own, so the provider
	 * assigns the new one.
	 */
	private static void updateDB(ContentResolver contentResolver, MapDownloadInfo mapDownloadInfo) {
		final ContentValues dlValues = new ContentValues();
		dlValues.put(MapDownloadConstants.COLUMN_TITLE, mapDownloadInfo.mTitle);
		dlValues.put(MapDownloadConstants.COLUMN_DESCRIPTION, mapDownloadInfo.mDescription);
		dlValues.put(MapDownloadConstants.COLUMN_DESTINATION_PATH, mapDownloadInfo.mDestinationPath);
		dlValues.put(MapDownloadConstants.COLUMN_RESOURCE_TYPE, mapDownloadInfo.mResourceType);
		dlValues.put(MapDownloadConstants.COLUMN_SOURCE_TYPE, mapDownloadInfo.mSourceType);
		dlValues.put(MapDownloadConstants.COLUMN_LATITUDE, mapDownloadInfo.mLatitude);
		dlValues.put(MapDownloadConstants.COLUMN_LONGITUDE, mapDownloadInfo.mLongitude);
		dlValues.put(MapDownloadConstants.COLUMN_MAP_ZOOM, mapDownloadInfo.mMapZoom);
		dlValues.put(MapDownloadConstants.COLUMN_START_ZOOM, mapDownloadInfo.mStartZoom);
		dlValues.put(MapDownloadConstants.COLUMN_END_ZOOM, mapDownloadInfo.mEndZoom);
		dlValues.put(MapDownloadConstants.COLUMN_STATUS, mapDownloadInfo.mStatus);
		dlValues.put(MapDownloadConstants.COLUMN_NOTIFICATION_UPDATED, mapDownloadInfo.mNotificationUpdated);			
	
		// Each parameter row's fields are keyed with its zoom as prefix, so zoom 14 gives
		// "14_start_x", "14_end_y" and so on; a later row with the same zoom replaces the earlier
		// row's values, since ContentValues keeps one value per key.
		for (MapDownloadParamInfo mapDownloadParamInfo : mapDownloadInfo.getMapParamInfoArr()) {
			int zoom = mapDownloadParamInfo.mZoom;
			// This stores the old id, because mId is replaced only after the insert.
			dlValues.put(zoom + "_" + MapDownloadConstants.COLUMN_DOWNLOAD_ID, mapDownloadInfo.mId);
			dlValues.put(zoom + "_" + MapDownloadConstants.COLUMN_START_X, mapDownloadParamInfo.mStartX);
			dlValues.put(zoom + "_" + MapDownloadConstants.COLUMN_START_Y, mapDownloadParamInfo.mStartY);
			dlValues.put(zoom + "_" + MapDownloadConstants.COLUMN_END_X, mapDownloadParamInfo.mEndX);
			dlValues.put(zoom + "_" + MapDownloadConstants.COLUMN_END_Y, mapDownloadParamInfo.mEndY);
			dlValues.put(zoom + "_" + MapDownloadConstants.COLUMN_ZOOM, mapDownloadParamInfo.mZoom);
			dlValues.put(zoom + "_" + MapDownloadConstants.COLUMN_TOTAL_FILE_COUNT, mapDownloadParamInfo.mTotalFileCount);
			dlValues.put(zoom + "_" + MapDownloadConstants.COLUMN_THREAD_1_DOWNLOAD_COUNT, mapDownloadParamInfo.mThread1DownloadCount);
			dlValues.put(zoom + "_" + MapDownloadConstants.COLUMN_THREAD_2_DOWNLOAD_COUNT, mapDownloadParamInfo.mThread2DownloadCount);  
			dlValues.put(zoom + "_" + MapDownloadConstants.COLUMN_THREAD_3_DOWNLOAD_COUNT, mapDownloadParamInfo.mThread3DownloadCount);
			dlValues.put(zoom + "_" + MapDownloadConstants.COLUMN_THREAD_4_DOWNLOAD_COUNT, mapDownloadParamInfo.mThread4DownloadCount);
		}
		
		Log.d("EarthNC", "download migrator: adding values.. " + dlValues);
		final Uri result = contentResolver.insert(MapDownloadConstants.CONTENT_URI_DOWNLOAD, dlValues);
		mapDownloadInfo.mId = Integer.parseInt(result.getPathSegments().get(1));
		Log.d("EarthNC", "download migrator: added new download to db" +
						" id[" + mapDownloadInfo.mId + "]" +
						" title[" + mapDownloadInfo.mTitle + "]");
	}
	
	/**
	 * Opens a FastAndroidFileSystemCache named after the new id in the download's destination
	 * directory, sized by its total file count, and calls the source's buildPath for every tile in
	 * each parameter row's range; the cache is deinitialized even if a call throws.
	 */
	private static void updateCacheDB(Context context, MapDownloadInfo mapDownloadInfo) {
		
		final IMapSource mapSource = MapSourceFactory.getMapSource(context, mapDownloadInfo.mSourceType);
		final int mapSourceTileSize = mapSource.getTileSize();
		final FastAndroidFileSystemCache mapDownloadCache = new FastAndroidFileSystemCache(context,
				Integer.toString(mapDownloadInfo.mId), new File(mapDownloadInfo.mDestinationPath),
				mapDownloadInfo.getTotalFileCount(), false);
		
		try {			
			mapDownloadCache.initialize();
			final MapDownloadParamInfo[] mapDownloadParamArr = mapDownloadInfo.getMapParamInfoArr();
			if (mapDownloadParamArr != null) {
				for (MapDownloadParamInfo mapDownloadParam: mapDownloadParamArr) {				
					// Both bounds are inclusive and tile indices become pixel coordinates by
					// multiplying by the tile size: startX 10, endX 12, startY = endY = 5 and size
					// 256 give three calls at x 2560, 2816 and 3072 with y 1280.
					for (int x = mapDownloadParam.mStartX; x <= mapDownloadParam.mEndX; x++) {
						for (int y = mapDownloadParam.mStartY; y <= mapDownloadParam.mEndY; y++) {
							mapSource.buildPath(
									x * mapSourceTileSize, y * mapSourceTileSize, mapDownloadParam.mZoom);
						}
					}
				}
			}
		} finally {
			mapDownloadCache.deinitialize(); 
		}
	}
	
    /**
     * Opens the old file at version 1; onCreate and onUpgrade are empty, so it never creates or
     * changes tables and the readers see only what the file already holds.
     */
    private static final class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context) {
            super(context, DB_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        }

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
    }
}
