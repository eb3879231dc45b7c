/*
 * Holds the shared names for the map download store: two content URIs, the column keys for
 * download rows and their per-zoom parameter rows, the status codes, and a buffer size. The class
 * is final with a private constructor, so it is used only through its static fields; implementing
 * BaseColumns supplies the _ID column that the migrator reads first.
 */
package com.dalsatix.android.earthnc.pro.maps.download.util;

import android.net.Uri;
import android.provider.BaseColumns;

public final class MapDownloadConstants implements BaseColumns {
	
	/**
	 * 4 * 1024 = 4096 bytes.
	 */
	public static final int BUFFER_SIZE = 4 * 1024;	
	
	private MapDownloadConstants() {
	}	
	
	/**
	 * The migrator inserts migrated downloads here and takes the new row id from the second path
	 * segment of the returned URI.
	 */
	public static final Uri CONTENT_URI_DOWNLOAD = Uri.parse("content://earthnc_pro_downloads/download");
	public static final Uri CONTENT_URI_DOWNLOAD_PARAM = Uri.parse("content://earthnc_pro_downloads/download_param");	
	  
	public static final String COLUMN_TITLE = "title";
	public static final String COLUMN_DESCRIPTION = "description";	
	public static final String COLUMN_DESTINATION_PATH = "destination_path";	
	public static final String COLUMN_RESOURCE_TYPE = "resource_type";
	public static final String COLUMN_SOURCE_TYPE = "source_type";
	
	public static final String COLUMN_LATITUDE = "lat";
	public static final String COLUMN_LONGITUDE = "lon";	
	public static final String COLUMN_MAP_ZOOM = "map_zoom";
	public static final String COLUMN_START_ZOOM ="start_zoom";
	public static final String COLUMN_END_ZOOM = "end_zoom";	
	
	public static final String COLUMN_CREATED_TIME = "created_time";
	public static final String COLUMN_MODIFIED_TIME= "modified_time";	
	public static final String COLUMN_STATUS = "status";	
	public static final String COLUMN_NOTIFICATION_UPDATED = "notification_updated";
	
    /**
     * Parameter-row columns for one zoom level's tile range; the migrator also uses them, prefixed
     * with the zoom and an underscore, as keys on the download insert.
     */
    public static final String COLUMN_START_X = "start_x";
    public static final String COLUMN_START_Y = "start_y";
    public static final String COLUMN_END_X = "end_x";
    public static final String COLUMN_END_Y = "end_y";
    public static final String COLUMN_ZOOM = "zoom";    
    public static final String COLUMN_TOTAL_FILE_COUNT = "total_file_count";
    public static final String COLUMN_DOWNLOAD_ID = "download_id";
    public static final String COLUMN_THREAD_1_DOWNLOAD_COUNT = "thread_1_downloaded_count";
    public static final String COLUMN_THREAD_2_DOWNLOAD_COUNT = "thread_2_downloaded_count";
    public static final String COLUMN_THREAD_3_DOWNLOAD_COUNT = "thread_3_downloaded_count";
    public static final String COLUMN_THREAD_4_DOWNLOAD_COUNT = "thread_4_downloaded_count"; 
	
	/**
	 * Status values fall in separate ranges: 1 to 3, then 11, then 21 to 24; the migrator copies
	 * them into the status column unchanged.
	 */
	public static final int STATUS_PENDING = 1;
	public static final int STATUS_RUNNING = 2;
	public static final int STATUS_PAUSED = 3;
	public static final int STATUS_COMPLETED = 11;		
	public static final int STATUS_NETWORK_ERROR = 21;
	public static final int STATUS_FILE_ERROR = 22;
	public static final int STATUS_SERVER_ERROR = 23;
	public static final int STATUS_UNKNOWN_ERROR = 24;	
}
