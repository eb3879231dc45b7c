/*
 * Holds one zoom level of a download: the tile rectangle from start to end x and y, how many files
 * it has, and how many each of four threads has fetched. MapUtils fills it by column index and
 * MapDownloadInfo sums its counters.
 */
package com.dalsatix.android.earthnc.pro.maps.download;

/**
 * One download_params row: the tile range of one zoom level and the count each of the four
 * download threads has done. Arguments follow MapDownloadProvider.sParamReadableColumnsArray.
 */
public class MapDownloadParamInfo {
	public int mId;
	public int mDownloadId;
	public int mStartX;
	public int mStartY;
	public int mEndX;
	public int mEndY;
	public int mZoom;
	public int mTotalFileCount;
	public int mThread1DownloadCount;
	public int mThread2DownloadCount;
	public long mCreatedTime;
	public long mModifiedTime;
	public int mThread3DownloadCount;
	public int mThread4DownloadCount;

	/**
	 * Argument order matches the column order, which puts both times between thread 2 and thread
	 * 3; callers filling it by index must keep that order.
	 */
	public MapDownloadParamInfo(int id, int downloadId, int startX, int startY, int endX, int endY,
			int zoom, int totalFileCount, int thread1DownloadCount, int thread2DownloadCount,
			long createdTime, long modifiedTime, int thread3DownloadCount, int thread4DownloadCount) {
		mId = id;
		mDownloadId = downloadId;
		mStartX = startX;
		mStartY = startY;
		mEndX = endX;
		mEndY = endY;
		mZoom = zoom;
		mTotalFileCount = totalFileCount;
		mThread1DownloadCount = thread1DownloadCount;
		mThread2DownloadCount = thread2DownloadCount;
		mCreatedTime = createdTime;
		mModifiedTime = modifiedTime;
		mThread3DownloadCount = thread3DownloadCount;
		mThread4DownloadCount = thread4DownloadCount;
	}
}
