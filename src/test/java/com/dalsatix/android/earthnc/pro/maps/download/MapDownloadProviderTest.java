/*
 * Exercises the downloads content provider through the application's ContentResolver under
 * Robolectric, so each call goes through URI matching into the provider's SQLite database. A
 * download is inserted as one flat row, and the provider splits its per-zoom columns into one
 * params row per zoom; those rows are read back through the param URI keyed by download id. The
 * tests check the URIs and MIME type the provider answers and the errors it raises on unknown
 * paths. They also check that update and delete apply both the id and the where clause, and that
 * delete takes the params with the download. The live folder view and the in-place upgrade of a
 * version 1 database file are covered too.
 */
package com.dalsatix.android.earthnc.pro.maps.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.LiveFolders;

import com.dalsatix.android.earthnc.pro.livefolder.LiveFolderActivity;
import com.dalsatix.android.earthnc.pro.maps.download.util.MapDownloadConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.dalsatix.android.earthnc.pro.HostTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(HostTestRunner.class)
public class MapDownloadProviderTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final ContentResolver mResolver = mApp.getContentResolver();

    /** A downloads row over zooms startZoom..endZoom, as MapDownloadService writes it. */
    static ContentValues job(String title, int status, int startZoom, int endZoom) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("description", "region " + title);
        values.put("destination_path", "/sdcard/maps");
        values.put("resource_type", 0);
        values.put("source_type", 0);
        values.put("lat", 42.5);
        values.put("lon", -70.8);
        values.put("map_zoom", startZoom);
        values.put("start_zoom", startZoom);
        values.put("end_zoom", endZoom);
        values.put("status", status);
        values.put("notification_updated", 0);
        // Per-zoom columns are prefixed with the zoom. Zoom 10 gives 10_start_x = 10, 10_end_x =
        // 12 and y 1 to 2, which is three columns by two rows, so 10_total_file_count is 6.
        for (int zoom = startZoom; zoom <= endZoom; zoom++) {
            values.put(zoom + "_start_x", zoom);
            values.put(zoom + "_start_y", 1);
            values.put(zoom + "_end_x", zoom + 2);
            values.put(zoom + "_end_y", 2);
            values.put(zoom + "_zoom", zoom);
            values.put(zoom + "_total_file_count", 6);
            // All four thread counters start at zero; the service tests override some of them to
            // load a download that is already partly counted.
            for (int thread = 1; thread <= 4; thread++) {
                values.put(zoom + "_thread_" + thread + "_downloaded_count", 0);
            }
        }
        return values;
    }

    /**
     * Returns the new download's row id, parsed from the last path segment of the URI the provider
     * gives back.
     */
    private int insert(ContentValues values) {
        return (int) ContentUris.parseId(mResolver.insert(MapDownloadConstants.CONTENT_URI_DOWNLOAD, values));
    }

    /**
     * The appended id is the download id, not a params row id, and rows are sorted by zoom, so the
     * last row is the highest zoom.
     */
    private Cursor params(int id) {
        return mResolver.query(ContentUris.withAppendedId(MapDownloadConstants.CONTENT_URI_DOWNLOAD_PARAM, id), null, null, null, "zoom");
    }

    /**
     * Joins column 1 of every row with spaces, which relies on title being the second column of
     * the default projection; an empty cursor yields an empty string.
     */
    private String titles(Uri uri) {
        StringBuilder titles = new StringBuilder();
        try (Cursor c = mResolver.query(uri, null, null, null, null)) {
            while (c.moveToNext()) {
                titles.append(c.getString(1)).append(' ');
            }
        }
        return titles.toString().trim();
    }

    @Test
    public void insertStoresOneParamsRowPerZoomAndStartsTheService() {
        Uri uri = mResolver.insert(MapDownloadConstants.CONTENT_URI_DOWNLOAD, job("bay", 1, 10, 12));

        // The id is 1 because this test starts with no downloads rows.
        assertEquals("content://earthnc_pro_downloads/download/1", uri.toString());
        try (Cursor c = params(1)) {
            assertEquals(3, c.getCount());
            // With rows sorted by zoom the last one is zoom 12, whose range job() sets to start_x
            // 12 and end_x 14.
            c.moveToLast();
            assertEquals(12, c.getInt(c.getColumnIndex("start_x")));
            assertEquals(14, c.getInt(c.getColumnIndex("end_x")));
        }
        // Inserting a download with status 1 starts MapDownloadService.
        assertEquals(MapDownloadService.class.getName(), shadowOf(mApp).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void completedInsertDoesNotStartTheService() {
        // With status 11 the insert starts no service, so nothing is queued.
        insert(job("done", 11, 10, 10));

        assertEquals(null, shadowOf(mApp).getNextStartedService());
    }

    @Test
    public void queriesListReadByIdAndRefuseUnknownUris() {
        int first = insert(job("first", 1, 10, 11));
        int second = insert(job("second", 1, 5, 5));

        // With no sort order given, the rows come back in insertion order here.
        assertEquals("first second", titles(MapDownloadConstants.CONTENT_URI_DOWNLOAD));
        assertEquals("second", titles(ContentUris.withAppendedId(MapDownloadConstants.CONTENT_URI_DOWNLOAD, second)));
        // first covers zooms 10 and 11, so it has two params rows.
        try (Cursor c = params(first)) {
            assertEquals(2, c.getCount());
        }
        assertEquals("vnd.android.cursor.dir/download", mResolver.getType(MapDownloadConstants.CONTENT_URI_DOWNLOAD));
        Uri unknown = Uri.parse("content://earthnc_pro_downloads/tiles");
        // Paths the provider does not match throw IllegalArgumentException for query and getType,
        // and insert refuses an item URI the same way.
        assertThrows(IllegalArgumentException.class, () -> mResolver.query(unknown, null, null, null, null));
        assertThrows(IllegalArgumentException.class, () -> mResolver.getType(unknown));
        assertThrows(IllegalArgumentException.class,
                () -> mResolver.insert(ContentUris.withAppendedId(MapDownloadConstants.CONTENT_URI_DOWNLOAD, first), job("x", 1, 1, 1)));
    }

    @Test
    public void updateChangesOneRowAndDeleteRemovesItsParams() {
        int first = insert(job("first", 1, 10, 11));
        int second = insert(job("second", 1, 10, 10));
        ContentValues values = new ContentValues();
        values.put("status", 3);

        // The id in the URI and the where clause both apply, so only first changes and the call
        // reports 1 row.
        assertEquals(1, mResolver.update(ContentUris.withAppendedId(MapDownloadConstants.CONTENT_URI_DOWNLOAD, first), values, "status=?", new String[] {"1"}));
        try (Cursor c = mResolver.query(MapDownloadConstants.CONTENT_URI_DOWNLOAD, new String[] {"status"}, null, null, "_id")) {
            c.moveToFirst();
            assertEquals(3, c.getInt(0));
            c.moveToNext();
            assertEquals(1, c.getInt(0));
        }

        // a where that the row doesn't match keeps it with its params
        assertEquals(0, mResolver.delete(ContentUris.withAppendedId(MapDownloadConstants.CONTENT_URI_DOWNLOAD, first), "status=?", new String[] {"1"}));
        try (Cursor c = params(first)) {
            assertEquals(2, c.getCount());
        }
        // The returned count is 2 here, which is the number of params rows of first, although only
        // one downloads row is removed.
        assertEquals(2, mResolver.delete(ContentUris.withAppendedId(MapDownloadConstants.CONTENT_URI_DOWNLOAD, first), null, null));
        assertEquals("second", titles(MapDownloadConstants.CONTENT_URI_DOWNLOAD));
        try (Cursor c = params(first)) {
            assertEquals(0, c.getCount());
        }
        try (Cursor c = params(second)) {
            assertEquals(1, c.getCount());
        }
        // a where on the collection removes the params of the downloads it removes
        int third = insert(job("third", 3, 10, 10));
        assertEquals(1, mResolver.delete(MapDownloadConstants.CONTENT_URI_DOWNLOAD, "status=?", new String[] {"3"}));
        assertEquals("second", titles(MapDownloadConstants.CONTENT_URI_DOWNLOAD));
        try (Cursor c = params(second)) {
            assertEquals(1, c.getCount());
        }
        // third's single params row went with it, while second's row stays.
        try (Cursor c = params(third)) {
            assertEquals(0, c.getCount());
        }
        // Update on an unmatched path fails with UnsupportedOperationException, unlike the
        // IllegalArgumentException that query and getType raise.
        assertThrows(UnsupportedOperationException.class, () -> mResolver.update(Uri.parse("content://earthnc_pro_downloads/tiles"), values, null, null));
    }

    @Test
    public void liveFolderListsCompletedPendingAndRunningByTitle() {
        // One download per status, titled s plus the status, each at a single zoom.
        for (int status : new int[] {2, 3, 11, 23, 1}) {
            insert(job("s" + status, status, 10, 10));
        }
        // Launching the activity with the create-live-folder action makes it set its result during
        // setup.
        ShadowActivity activity = shadowOf(Robolectric.buildActivity(LiveFolderActivity.class,
                new Intent(LiveFolders.ACTION_CREATE_LIVE_FOLDER)).setup().get());

        assertEquals(android.app.Activity.RESULT_OK, activity.getResultCode());
        Intent result = activity.getResultIntent();
        assertEquals(LiveFolders.DISPLAY_MODE_LIST, result.getIntExtra(LiveFolders.EXTRA_LIVE_FOLDER_DISPLAY_MODE, 0));
        // Only statuses 1, 11 and 2 appear, and they are sorted as strings, so s11 comes between
        // s1 and s2.
        assertEquals("s1 s11 s2", titles(result.getData()));
    }

    @Test
    public void versionOneDatabaseIsUpgradedInPlace() {
        // Writes the version 1 schema straight into the provider's database file before this test
        // makes any resolver call, so the provider's next open of the file sees version 1.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(mApp.getDatabasePath(MapDownloadProvider.DB_NAME), null);
        db.execSQL("CREATE TABLE downloads(_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT NOT NULL, description TEXT NOT NULL, destination_path TEXT NOT NULL, resource_type INTEGER NOT NULL, source_type INTEGER NOT NULL, lat NUMERIC NOT NULL, lon NUMERIC NOT NULL, map_zoom INTEGER NOT NULL, start_zoom INTEGER NOT NULL, end_zoom INTEGER NOT NULL, created_time BIGINT NOT NULL, modified_time BIGINT NOT NULL, status INTEGER NOT NULL, notification_updated INTEGER NOT NULL)");
        // The version 1 params table has counters only for threads 1 and 2.
        db.execSQL("CREATE TABLE download_params(_id INTEGER PRIMARY KEY AUTOINCREMENT, download_id INTEGER NOT NULL, start_x INTEGER NOT NULL, start_y INTEGER NOT NULL, end_x INTEGER NOT NULL, end_y INTEGER NOT NULL, zoom INTEGER NOT NULL, total_file_count INTEGER NOT NULL, thread_1_downloaded_count INTEGER NOT NULL, thread_2_downloaded_count INTEGER NOT NULL, created_time BIGINT NOT NULL, modified_time BIGINT NOT NULL)");
        db.execSQL("INSERT INTO downloads VALUES (7, 'old', 'd', '/sdcard/maps', 0, 0, 1.5, 2.5, 9, 9, 9, 1, 2, 3, 1)");
        db.execSQL("INSERT INTO download_params VALUES (4, 7, 1, 2, 3, 4, 9, 9, 5, 6, 1, 2)");
        db.setVersion(1);
        db.close();

        assertEquals("old", titles(MapDownloadConstants.CONTENT_URI_DOWNLOAD));
        // Queries by download id 7; the params row itself has id 4.
        try (Cursor c = mResolver.query(ContentUris.withAppendedId(MapDownloadConstants.CONTENT_URI_DOWNLOAD_PARAM, 7), MapDownloadProvider.sParamReadableColumnsArray, null, null, null)) {
            c.moveToFirst();
            // Indexes 8 and 9 keep the old thread 1 and 2 counts, 5 and 6, while the added thread
            // 3 and 4 columns at 12 and 13 read as 0.
            assertEquals(5, c.getInt(8));
            assertEquals(6, c.getInt(9));
            assertEquals(0, c.getInt(12));
            assertEquals(0, c.getInt(13));
        }
    }
}
