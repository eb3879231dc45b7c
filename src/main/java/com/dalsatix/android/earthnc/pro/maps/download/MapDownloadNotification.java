/*
 * Builds notifications from the downloads as read through MapUtils, keyed by each download's id. A
 * running download gets an ongoing progress bar of done over total files; a download below
 * STATUS_COMPLETED has its notification removed. A completed download, or any status past it, gets
 * one notice, after which its notification-updated column is set to 1 so later calls skip it. Each
 * call rereads every download, so it is meant to be called again whenever progress or status
 * changes.
 */
package com.dalsatix.android.earthnc.pro.maps.download;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;

import com.dalsatix.android.earthnc.pro.R;
import com.dalsatix.android.earthnc.pro.maps.download.util.MapDownloadConstants;
import com.dalsatix.android.earthnc.pro.maps.util.MapUtils;

/**
 * Shows the running download's progress and one notice for each download that completed or
 * failed. Notifications are keyed by download id.
 */
public class MapDownloadNotification {
	private static final String CHANNEL_ID = "map_downloads";
	private final NotificationManager mNotificationManager;

	public MapDownloadNotification(Context context) {
		// The channel must exist before any notify call on newer platforms; creating it again with
		// the same id leaves the existing one in place.
		mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
				context.getString(R.string.notification_channel), NotificationManager.IMPORTANCE_LOW));
	}

	public void clearAll() {
		mNotificationManager.cancelAll();
	}

	public void updateNotification(Context context) {
		for (MapDownloadInfo info : MapUtils.getMapDownloadInfoArr(null, null, true)) {
			Notification.Builder builder = new Notification.Builder(context, CHANNEL_ID).setContentTitle(info.mTitle);
			if (info.mStatus == MapDownloadConstants.STATUS_RUNNING) {
				int total = info.getTotalFileCount();
				int done = info.getDownloadedFileCount();
				builder.setSmallIcon(android.R.drawable.stat_sys_download).setOngoing(true)
						.setProgress(total, done, false)
						.setContentText(context.getString(R.string.notification_progress, done, total));
			} else if (info.mStatus < MapDownloadConstants.STATUS_COMPLETED) {
				// pending or paused: nothing to show
				mNotificationManager.cancel(info.mId);
				// Skips the notify and the column update below, so a paused download can still get
				// its notice when it later ends.
				continue;
			} else if (info.mNotificationUpdated != 0) {
				// its notice was shown already
				continue;
			} else if (info.mStatus == MapDownloadConstants.STATUS_COMPLETED) {
				builder.setSmallIcon(android.R.drawable.stat_sys_download_done).setAutoCancel(true)
						.setContentText(context.getString(R.string.notification_completed));
			} else {
				builder.setSmallIcon(android.R.drawable.stat_notify_error).setAutoCancel(true)
						.setContentText(context.getString(R.string.notification_failed));
			}
			// Using the download id as the notification id replaces the progress bar of that
			// download with its end notice instead of adding a second one.
			mNotificationManager.notify(info.mId, builder.build());
			// Only end notices are marked as shown; running downloads keep getting fresh progress
			// on each call.
			if (info.mStatus != MapDownloadConstants.STATUS_RUNNING) {
				ContentValues values = new ContentValues();
				values.put(MapDownloadConstants.COLUMN_NOTIFICATION_UPDATED, 1);
				context.getContentResolver().update(ContentUris.withAppendedId(MapDownloadConstants.CONTENT_URI_DOWNLOAD, info.mId), values, null, null);
			}
		}
	}
}
