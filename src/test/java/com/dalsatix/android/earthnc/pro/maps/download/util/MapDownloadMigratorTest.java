/*
 * Checks that application start copies downloads from the old earthnc_download.db into the
 * provider exactly once and records that in shared preferences. The test writes the old database
 * file by hand, runs the application's onCreate twice, and reads the result back through MapUtils.
 * It compares titles, statuses, per-thread counts and the per-download folders.
 */
package com.dalsatix.android.earthnc.pro.maps.download.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.dalsatix.android.earthnc.pro.HostTestRunner;
import com.dalsatix.android.earthnc.pro.maps.download.MapDownloadInfo;
import com.dalsatix.android.earthnc.pro.maps.download.MapDownloadParamInfo;
import com.dalsatix.android.earthnc.pro.maps.util.MapUtils;
import com.dalsatix.android.earthnc.pro.util.ApplicationGlobals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(HostTestRunner.class)
public class MapDownloadMigratorTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();
    private final Application mApp = RuntimeEnvironment.getApplication();

    /**
     * Gathers the four thread counters of one params row, in thread order.
     */
    private static int[] counts(MapDownloadParamInfo p) {
        return new int[] {p.mThread1DownloadCount, p.mThread2DownloadCount, p.mThread3DownloadCount, p.mThread4DownloadCount};
    }

    @Test
    public void appStartMovesOldDownloadsIntoTheProviderOnce() {
        // the start without an old database did nothing
        assertEquals(0, MapUtils.getMapDownloadInfoArr(null, null, false).length);
        // The done flag is still unset because that earlier start found no old database.
        assertFalse(ApplicationGlobals.sSharedPreferences.getBoolean("global.migration.done", false));

        String destination = mFolder.getRoot().getPath();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(mApp.getDatabasePath("earthnc_download.db"), null);
        db.execSQL("CREATE TABLE downloads(_id INTEGER PRIMARY KEY, title TEXT, description TEXT, destination_path TEXT, resource_type INTEGER, source_type INTEGER, lat NUMERIC, lon NUMERIC, map_zoom INTEGER, start_zoom INTEGER, end_zoom INTEGER, created_time BIGINT, modified_time BIGINT, status INTEGER, notification_updated INTEGER)");
        // Unlike the provider's version 1 table, this params table ends with thread 3 and 4
        // counters.
        db.execSQL("CREATE TABLE download_params(_id INTEGER PRIMARY KEY, download_id INTEGER, start_x INTEGER, start_y INTEGER, end_x INTEGER, end_y INTEGER, zoom INTEGER, total_file_count INTEGER, thread_1_downloaded_count INTEGER, thread_2_downloaded_count INTEGER, created_time BIGINT, modified_time BIGINT, thread_3_downloaded_count INTEGER, thread_4_downloaded_count INTEGER)");
        // Download 5 spans zooms 8 to 9 and has two params rows; download 9 has one, at zoom 6.
        db.execSQL("INSERT INTO downloads VALUES (5, 'running', 'd', ?, 0, 0, 42.5, -70.8, 8, 8, 9, 1, 2, 2, 0)", new Object[] {destination});
        db.execSQL("INSERT INTO downloads VALUES (9, 'completed', 'd', ?, 0, 0, 10.0, 20.0, 6, 6, 6, 1, 2, 11, 1)", new Object[] {destination});
        db.execSQL("INSERT INTO download_params VALUES (1, 5, 0, 0, 7, 1, 8, 16, 1, 2, 1, 2, 3, 4)");
        db.execSQL("INSERT INTO download_params VALUES (2, 5, 0, 0, 15, 3, 9, 64, 5, 6, 1, 2, 7, 8)");
        db.execSQL("INSERT INTO download_params VALUES (3, 9, 0, 0, 1, 1, 6, 4, 1, 1, 1, 2, 1, 1)");
        db.setVersion(1);
        db.close();

        mApp.onCreate();
        // The second call checks that the copy is not repeated: two downloads are expected, not
        // four.
        mApp.onCreate();

        MapDownloadInfo[] infoArr = MapUtils.getMapDownloadInfoArr(null, null, true);
        assertEquals(2, infoArr.length);
        assertEquals("running", infoArr[0].mTitle);
        assertEquals(2, infoArr[0].mStatus);
        assertArrayEquals(new int[] {1, 2, 3, 4}, counts(infoArr[0].getMapParamInfoArr()[0]));
        assertArrayEquals(new int[] {5, 6, 7, 8}, counts(infoArr[0].getMapParamInfoArr()[1]));
        // 36 is the sum of both rows' counters: 1 + 2 + 3 + 4 + 5 + 6 + 7 + 8.
        assertEquals(36, infoArr[0].getDownloadedFileCount());
        assertEquals("completed", infoArr[1].mTitle);
        assertEquals(11, infoArr[1].mStatus);
        // Each migrated download gets a folder named after its id in the provider, which can
        // differ from its old id.
        for (MapDownloadInfo info : infoArr) {
            assertTrue(new File(destination, Integer.toString(info.mId)).isDirectory());
        }
        assertTrue(ApplicationGlobals.sSharedPreferences.getBoolean("global.migration.done", false));
    }
}
