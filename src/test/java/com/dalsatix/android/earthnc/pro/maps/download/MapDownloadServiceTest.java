/*
 * Drives MapDownloadService through its binder against a local TileServer. It checks the downloads
 * the service records through the provider, the files it writes, the notifications it posts and
 * the threads it leaves alive. Each test queues a region with start(), then alternates real sleeps
 * with advancing Robolectric's main looper in waitFor() until the stored status reaches the
 * expected value. This is needed because the download threads run for real, while the service's
 * main-looper work only runs when the looper is idled. threads(), workers() and assertEnded() find
 * the MapDownloadThread and FileCacheWriter threads, so the tests can check that pause, remove and
 * destroy end them; tearDown() applies the same check after every test.
 */
package com.dalsatix.android.earthnc.pro.maps.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.dalsatix.android.earthnc.pro.maps.download.util.MapDownloadConstants;
import com.dalsatix.android.earthnc.pro.maps.util.MapUtils;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.dalsatix.android.earthnc.pro.HostTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(HostTestRunner.class)
public class MapDownloadServiceTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final NotificationManager mNotificationManager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
    private TileServer mServer;
    private ServiceController<MapDownloadService> mController;
    private MapDownloadService mService;
    /**
     * The service's binder wrapped in its AIDL interface, used for the startDownload,
     * pauseDownload and updateDownloads calls.
     */
    private IMapDownloadService mBinder;

    @Before
    public void setUp() throws Exception {
        mServer = new TileServer();
        // create() runs onCreate but sends no start command; the test that needs startCommand
        // builds a second controller.
        mController = Robolectric.buildService(MapDownloadService.class).create();
        mService = mController.get();
        mBinder = IMapDownloadService.Stub.asInterface(mService.onBind(new Intent(mApp, MapDownloadService.class)));
    }

    @After
    public void tearDown() throws InterruptedException {
        // stops what a test left running, as Android does, so no thread outlives the test
        mController.destroy();
        // Each thread still alive after destroy gets up to 2 seconds to end before the test fails.
        assertEnded(threads());
        mServer.close();
    }

    /** A region at 80N 150W (tile 0/0 at its map zoom 3); each range is {zoom, startX, startY, endX, endY}. */
    private MapDownloadInfo region(String destination, int[]... ranges) {
        // Start and end zoom are taken from the first and last range, so ranges must be listed in
        // zoom order.
        MapDownloadInfo info = new MapDownloadInfo(0, "region", "tiles", destination, 0, 0, 80, -150, 3,
                ranges[0][0], ranges[ranges.length - 1][0], 0, 0, 1, 0);
        MapDownloadParamInfo[] params = new MapDownloadParamInfo[ranges.length];
        for (int i = 0; i < ranges.length; i++) {
            int[] r = ranges[i];
            // The tile count is columns times rows, inclusive at both ends: {3, 0, 0, 5, 1} gives
            // 6 by 2 = 12 tiles.
            params[i] = new MapDownloadParamInfo(0, 0, r[1], r[2], r[3], r[4], r[0], (r[3] - r[1] + 1) * (r[4] - r[2] + 1), 0, 0, 0, 0, 0, 0);
        }
        info.setMapParamInfoArr(params);
        return info;
    }

    private MapDownloadInfo start(MapDownloadInfo info) throws Exception {
        mBinder.startDownload(info);
        // One second of looper time lets the service run what startDownload queued on the main
        // looper before the test reads its state.
        idle(1000);
        return info;
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the service's queued updates until the download has that status. */
    private static MapDownloadInfo waitFor(int id, int status) throws InterruptedException {
        MapDownloadInfo info = MapUtils.getMapDownloadInfo(id, null, null);
        // Runs at most 300 rounds of a 50 ms sleep, about 15 seconds of real time, each followed
        // by one simulated second; the assert then fails with the last status seen.
        for (int i = 0; i < 300 && info.mStatus != status; i++) {
            Thread.sleep(50);
            idle(1000);
            info = MapUtils.getMapDownloadInfo(id, null, null);
        }
        assertEquals(status, info.mStatus);
        return info;
    }

    private static int[] counts(MapDownloadParamInfo p) {
        return new int[] {p.mThread1DownloadCount, p.mThread2DownloadCount, p.mThread3DownloadCount, p.mThread4DownloadCount};
    }

    /** The download threads and their writers that are alive. */
    private static List<Thread> threads() {
        List<Thread> threads = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Both kinds are matched by type among every live JVM thread.
            if (thread instanceof MapDownloadThread || thread instanceof MapDownloadThread.FileCacheWriter) {
                threads.add(thread);
            }
        }
        return threads;
    }

    /** The four download threads and their writers, once each has sent its first request. */
    private List<Thread> workers() throws InterruptedException {
        // each thread starts its writer before its first request
        for (int i = 0; i < 100 && mServer.mRequests.size() < 4; i++) {
            Thread.sleep(20);
        }
        List<Thread> threads = threads();
        // The loop waits at most 100 × 20 ms = 2 s for four distinct request paths; the assert
        // then expects four download threads plus their four writers.
        assertEquals(8, threads.size());
        return threads;
    }

    private static void assertEnded(List<Thread> threads) throws InterruptedException {
        for (Thread thread : threads) {
            // Each thread gets up to 2 seconds to finish before it counts as still running.
            thread.join(2000);
            assertFalse(thread.isAlive());
        }
    }

    private String text(int id) {
        return shadowOf(mNotificationManager).getNotification(id).extras.getString(Notification.EXTRA_TEXT);
    }

    private void setNetwork(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Connecting keeps the current active network or, if there is none, installs a connected
        // Wi-Fi one; disconnecting clears the active network.
        shadowOf(cm).setActiveNetworkInfo(connected ? cm.getActiveNetworkInfo() == null
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : cm.getActiveNetworkInfo() : null);
    }

    @Test
    public void downloadsEachTileOnceThenCompletesWithThumbnailAndNotice() throws Exception {
        File destination = mFolder.getRoot();
        // zoom 4 is three columns wide, so thread 4 has nothing to do there
        MapDownloadInfo info = start(region(destination.getPath(), new int[] {3, 0, 0, 5, 1}, new int[] {4, 0, 0, 2, 0}));

        MapDownloadInfo done = waitFor(info.mId, MapDownloadConstants.STATUS_COMPLETED);

        // Zoom 3 spans 6 × 2 = 12 tiles and zoom 4 spans 3 × 1 = 3, so there are 15 distinct
        // paths, each fetched once.
        assertEquals(15, mServer.mRequests.size());
        mServer.mRequests.values().forEach(count -> assertEquals(1, count.get()));
        assertEquals(15, new File(destination, Integer.toString(info.mId)).list().length);
        assertEquals(15, done.getDownloadedFileCount());
        // The 12 zoom 3 tiles are counted as 4, 4, 4 and 0 across the four threads.
        assertArrayEquals(new int[] {4, 4, 4, 0}, counts(done.getMapParamInfoArr()[0]));
        assertArrayEquals(new int[] {1, 1, 1, 0}, counts(done.getMapParamInfoArr()[1]));
        // The thumbnail is written beside the tile folder as the id plus .png and holds the
        // server's PNG bytes.
        assertArrayEquals(TileServer.PNG, Files.readAllBytes(new File(destination, info.mId + ".png").toPath()));
        // Progress and the final notice use the download id as notification id, so only one
        // notification remains.
        assertEquals(1, shadowOf(mNotificationManager).size());
        assertEquals("Download complete", text(info.mId));
    }

    @Test
    public void missingTilesAreCountedAndTheDownloadCompletes() throws Exception {
        // Paths read /zoom/x/y.png, so these are zoom 3 tiles at x 0 and x 3, both at y 1.
        mServer.mCodes.put("/3/0/1.png", 404);
        mServer.mCodes.put("/3/3/1.png", 404);
        MapDownloadInfo info = start(region(mFolder.getRoot().getPath(), new int[] {3, 0, 0, 3, 1}));

        MapDownloadInfo done = waitFor(info.mId, MapDownloadConstants.STATUS_COMPLETED);

        // The two 404 tiles still count, giving 2 per thread over the 4 × 2 = 8 tiles, yet only 6
        // files are written.
        assertArrayEquals(new int[] {2, 2, 2, 2}, counts(done.getMapParamInfoArr()[0]));
        assertEquals(6, new File(mFolder.getRoot(), Integer.toString(info.mId)).list().length);
    }

    @Test
    public void serverErrorsAreRetriedThenFailTheDownload() throws Exception {
        // Every path now answers 500.
        mServer.mCode = 500;
        MapDownloadInfo info = start(region(mFolder.getRoot().getPath(), new int[] {3, 0, 0, 3, 1}));

        waitFor(info.mId, MapDownloadConstants.STATUS_SERVER_ERROR);

        // The first tile is requested 4 times before the download fails, and the tile below it at
        // y 1 is never requested.
        assertEquals(4, mServer.requests("/3/0/0.png"));
        assertEquals(0, mServer.requests("/3/0/1.png"));
        idle(1000);
        assertEquals("Download failed", text(info.mId));
    }

    @Test
    public void missingDestinationIsAFileError() throws Exception {
        MapDownloadInfo info = start(region(new File(mFolder.getRoot(), "missing").getPath(), new int[] {3, 0, 0, 3, 1}));

        waitFor(info.mId, MapDownloadConstants.STATUS_FILE_ERROR);
        // No request reaches the server when the destination folder does not exist.
        assertTrue(mServer.mRequests.isEmpty());
    }

    @Test
    public void failureWithoutNetworkIsANetworkErrorThatResumes() throws Exception {
        // A 300 ms delay keeps the threads inside a request when the network and the server go
        // away.
        mServer.mDelayMillis = 300;
        MapDownloadInfo info = start(region(mFolder.getRoot().getPath(), new int[] {3, 0, 0, 3, 1}));
        List<Thread> threads = threads();
        setNetwork(false);
        // Closing the server makes the pending requests fail while no network is active.
        mServer.close();

        waitFor(info.mId, MapDownloadConstants.STATUS_NETWORK_ERROR);
        // every thread fails while the network is down
        assertEnded(threads);

        // The new server listens on a new port, which its constructor writes into the map source
        // setting before updateDownloads restarts the download.
        setNetwork(true);
        mServer = new TileServer();
        mBinder.updateDownloads();
        waitFor(info.mId, MapDownloadConstants.STATUS_COMPLETED);
        // All 4 × 2 = 8 paths are requested from the new server.
        assertEquals(8, mServer.mRequests.size());
    }

    @Test
    public void failureWithNetworkIsAnUnknownError() throws Exception {
        // The server is closed but the network stays up, which yields the unknown error status
        // instead of the network one.
        mServer.close();
        MapDownloadInfo info = start(region(mFolder.getRoot().getPath(), new int[] {3, 0, 0, 3, 1}));

        waitFor(info.mId, MapDownloadConstants.STATUS_UNKNOWN_ERROR);
    }

    @Test
    public void pauseStopsTheThreadsAndStartsTheNextPendingDownload() throws Exception {
        mServer.mDelayMillis = 100;
        // The first region is 8 × 4 = 32 tiles at 100 ms each, so it is still running when paused;
        // the second waits behind it.
        MapDownloadInfo first = start(region(mFolder.getRoot().getPath(), new int[] {3, 0, 0, 7, 3}));
        MapDownloadInfo second = start(region(mFolder.getRoot().getPath(), new int[] {2, 0, 0, 1, 1}));
        waitFor(first.mId, MapDownloadConstants.STATUS_RUNNING);
        List<Thread> threads = workers();

        mBinder.pauseDownload(first.mId);

        // Both statuses are already stored when pauseDownload returns, with no looper step in
        // between.
        assertEquals(MapDownloadConstants.STATUS_PAUSED, MapUtils.getMapDownloadInfo(first.mId, null, null).mStatus);
        assertEquals(MapDownloadConstants.STATUS_RUNNING, MapUtils.getMapDownloadInfo(second.mId, null, null).mStatus);
        assertEnded(threads);
        // Fewer than all 32 tiles are counted, so the pause stopped the work midway.
        assertTrue(MapUtils.getMapDownloadInfo(first.mId, null, null).getDownloadedFileCount() < 32);
        waitFor(second.mId, MapDownloadConstants.STATUS_COMPLETED);
        // The paused download's progress notification is gone.
        assertNull(shadowOf(mNotificationManager).getNotification(first.mId));
    }

    @Test
    public void removingTheRunningDownloadStopsItsThreadsAndStartsTheNext() throws Exception {
        mServer.mDelayMillis = 100;
        MapDownloadInfo first = start(region(mFolder.getRoot().getPath(), new int[] {3, 0, 0, 7, 3}));
        MapDownloadInfo second = start(region(mFolder.getRoot().getPath(), new int[] {2, 0, 0, 1, 1}));
        waitFor(first.mId, MapDownloadConstants.STATUS_RUNNING);
        List<Thread> threads = workers();

        // The row is deleted through the provider first; updateDownloads then makes the service
        // act on the deletion.
        mApp.getContentResolver().delete(ContentUris.withAppendedId(MapDownloadConstants.CONTENT_URI_DOWNLOAD, first.mId), null, null);
        mBinder.updateDownloads();

        assertEquals(MapDownloadConstants.STATUS_RUNNING, MapUtils.getMapDownloadInfo(second.mId, null, null).mStatus);
        assertEnded(threads);
    }

    @Test
    public void anotherDownloadsFailureLeavesTheRunningOneToComplete() throws Exception {
        mServer.mDelayMillis = 50;
        // A 4 × 4 region at 50 ms per tile.
        MapDownloadInfo info = start(region(mFolder.getRoot().getPath(), new int[] {3, 0, 0, 3, 3}));
        waitFor(info.mId, MapDownloadConstants.STATUS_RUNNING);

        // A second download stored with a file error status must not stop the running one.
        mApp.getContentResolver().insert(MapDownloadConstants.CONTENT_URI_DOWNLOAD,
                MapDownloadProviderTest.job("failed", MapDownloadConstants.STATUS_FILE_ERROR, 3, 3));
        mBinder.updateDownloads();

        waitFor(info.mId, MapDownloadConstants.STATUS_COMPLETED);
    }

    @Test
    public void destroyStopsTheThreadsAndTheNextStartResumes() throws Exception {
        mServer.mDelayMillis = 100;
        MapDownloadInfo info = start(region(mFolder.getRoot().getPath(), new int[] {3, 0, 0, 7, 3}));
        waitFor(info.mId, MapDownloadConstants.STATUS_RUNNING);
        List<Thread> threads = workers();

        // Destroying the service stops the threads but leaves the stored status as running.
        mController.destroy();

        assertEnded(threads);
        MapDownloadInfo stopped = MapUtils.getMapDownloadInfo(info.mId, null, null);
        assertEquals(MapDownloadConstants.STATUS_RUNNING, stopped.mStatus);
        assertTrue(stopped.getDownloadedFileCount() < 32);
        // A newly built service, given a start command, picks up the running download from the
        // provider and finishes it.
        Robolectric.buildService(MapDownloadService.class, new Intent(mApp, MapDownloadService.class)).create().startCommand(0, 1);
        waitFor(info.mId, MapDownloadConstants.STATUS_COMPLETED);
    }

    @Test
    public void runningDownloadResumesAfterItsCountedTiles() throws Exception {
        // job() gives zoom 3 columns x 3 to 5 and rows y 1 to 2, six tiles; threads 1 and 2
        // already count 1 and 2 of them.
        ContentValues values = MapDownloadProviderTest.job("resumed", MapDownloadConstants.STATUS_RUNNING, 3, 3);
        values.put("destination_path", mFolder.getRoot().getPath());
        values.put("3_thread_1_downloaded_count", 1);
        values.put("3_thread_2_downloaded_count", 2);
        mApp.getContentResolver().insert(MapDownloadConstants.CONTENT_URI_DOWNLOAD, values);

        mBinder.updateDownloads();

        // The provider insert made the first row, so its id is 1.
        MapDownloadInfo done = waitFor(1, MapDownloadConstants.STATUS_COMPLETED);
        // Three tiles were counted before, so 3 more requests make up the 6; final counts of 2, 2,
        // 2 and 0 mean thread 1 fetched one more, thread 2 none and thread 3 two.
        assertEquals(3, mServer.mRequests.size());
        assertEquals(1, mServer.requests("/3/3/2.png"));
        assertEquals(1, mServer.requests("/3/5/1.png"));
        assertArrayEquals(new int[] {2, 2, 2, 0}, counts(done.getMapParamInfoArr()[0]));
    }

    @Test
    public void serviceWithNothingToDoStopsItselfAfterThreeSeconds() throws Exception {
        // With no downloads stored, the service has nothing to run.
        mBinder.updateDownloads();
        // The self-stop comes between 2.9 and 3.1 seconds of looper time.
        idle(2900);
        assertFalse(shadowOf(mService).isStoppedBySelf());
        idle(200);
        assertTrue(shadowOf(mService).isStoppedBySelf());
    }

    @Test
    public void receiverStartsTheServiceAfterBootAndWhenTheNetworkComesUp() {
        mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // idle(0) runs the queued broadcast delivery on the main looper.
        idle(0);
        // getNextStartedService removes what it returns, so each check sees only the starts made
        // since the previous one.
        assertEquals(MapDownloadService.class.getName(), shadowOf(mApp).getNextStartedService().getComponent().getClassName());

        Intent connectivity = new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
                ((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo());
        mApp.sendBroadcast(connectivity);
        idle(0);
        assertEquals(MapDownloadService.class.getName(), shadowOf(mApp).getNextStartedService().getComponent().getClassName());

        // The connectivity intent still carries the earlier connected NetworkInfo, yet with no
        // active network neither broadcast starts the service.
        setNetwork(false);
        mApp.sendBroadcast(connectivity);
        mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(0);
        assertNull(shadowOf(mApp).getNextStartedService());
    }

    @Test
    public void notificationsShowProgressThenOneNoticeAndAreClearedOnCreate() throws Exception {
        mServer.mDelayMillis = 50;
        MapDownloadInfo info = start(region(mFolder.getRoot().getPath(), new int[] {3, 0, 0, 3, 3}));

        Notification progress = shadowOf(mNotificationManager).getNotification(info.mId);
        // The progress notification is ongoing, and its text ends with the region's 4 × 4 = 16
        // tiles.
        assertTrue((progress.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertTrue(text(info.mId).endsWith(" of 16 tiles"));

        waitFor(info.mId, MapDownloadConstants.STATUS_COMPLETED);
        // The completed download records that its notice was shown.
        assertEquals(1, MapUtils.getMapDownloadInfo(info.mId, null, null).mNotificationUpdated);
        mNotificationManager.cancelAll();
        // With that flag set, another update does not post the notice again after the manager was
        // cleared.
        mBinder.updateDownloads();
        idle(1000);
        assertEquals(0, shadowOf(mNotificationManager).size());

        // A notification the service did not post, under an unrelated id.
        mNotificationManager.notify(99, progress);
        // Creating a service clears every notification, including that one.
        Robolectric.buildService(MapDownloadService.class).create();
        assertEquals(0, shadowOf(mNotificationManager).size());
    }
}
