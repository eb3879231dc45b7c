/*
 * Downloads the map tiles of one stored download, split across up to four worker threads by tile
 * column. Each MapDownloadThread walks every zoom level, takes its quarter of the columns, fetches
 * each tile over HTTP with limited retries and queues finished tiles to its own FileCacheWriter
 * thread. The writer drains that queue off the network thread, caching tile bytes and saving the
 * worker's running tile count into the download-param row, so a later run can skip tiles already
 * counted. Failures write a status code into the download row; a pause makes the worker return at
 * its next check, and the writer still empties its queue before it exits.
 */
package com.dalsatix.android.earthnc.pro.maps.download;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Rect;
import android.os.PowerManager;
import android.util.Log;

import com.dalsatix.android.earthnc.pro.maps.download.util.MapDownloadConstants;
import com.dalsatix.android.earthnc.pro.maps.download.util.MapDownloadHelper;
import com.dalsatix.android.earthnc.pro.maps.source.IMapSource;
import com.dalsatix.android.earthnc.pro.maps.source.MapSourceFactory;
import com.dalsatix.android.earthnc.pro.maps.util.FastAndroidFileSystemCache;
import com.dalsatix.android.earthnc.pro.maps.util.MapUtils;
import com.dalsatix.android.earthnc.pro.util.ApplicationGlobals;
import com.dalsatix.android.earthnc.pro.util.ApplicationUtils;
import com.dalsatix.android.earthnc.pro.util.ExceptionHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

/**
 * One worker slot; its number (1 to 4) picks both its column slice and the per-thread count column
 * it reads and writes.
 */
public class MapDownloadThread extends Thread {
	
	/**
	 * retryCount is reset only when a tile is queued or a 404 is recorded, so this caps
	 * consecutive failed attempts since the last recorded tile.
	 */
	private static final int RETRY_MAX = 3;
	private final Context mContext;
	private final MapDownloadInfo mMapDownloadInfo; 
	private FileCacheWriter mFileCacheWriter;
	private final int mThreadNumber;
	/**
	 * Set from another thread; checked before each tile, after each response and on every read,
	 * and each check returns, so the finally block still releases the wake lock and stops the
	 * writer.
	 */
	public volatile boolean mPaused = false;
	private final FastAndroidFileSystemCache mCache;
	
	/**
	 * 
	 * @param threadNumber - thread number, used for distributing the download load into more threads
	 */
	public MapDownloadThread(Context context, MapDownloadInfo mapDownloadInfo, 
			FastAndroidFileSystemCache cache,
			int threadNumber) {
		// Wraps whatever default handler is installed at construction time.
		setUncaughtExceptionHandler(new ExceptionHandler.DefaultExceptionHandler(Thread.getDefaultUncaughtExceptionHandler()));
		mContext = context;
		mMapDownloadInfo = mapDownloadInfo;
		mCache = cache;
		mThreadNumber = threadNumber;
		// Created here but started only in run, and only when the destination directory exists.
		mFileCacheWriter = new FileCacheWriter(mThreadNumber, context.getContentResolver(), mCache);
	}

	@Override
	public void run() {
		if(ApplicationGlobals.sLogV)Log.v("EarthNC", "Thread " + mThreadNumber + ". new thread started..");
		final MapDownloadInfo info = mMapDownloadInfo;
		final MapDownloadParamInfo[] paramInfoArr = info.getMapParamInfoArr();
		final IMapSource mapSource = MapSourceFactory.getMapSource(mContext, info.mSourceType);

		File destinationDir = new File(info.mDestinationPath);
		if(destinationDir.exists() == false) {
			String message = "destination dir does not exist " + info.mDestinationPath;
			Log.e("EarthNC", message);
			// The writer is never started on this path, so there is nothing to stop.
			notifyError(MapDownloadConstants.STATUS_FILE_ERROR);
		} else {
			mFileCacheWriter.start();
			PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
			// A partial wake lock keeps the CPU running with the screen off; it is released in the
			// finally below.
			PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "EarthNC");
			if(ApplicationGlobals.sLogV)Log.v("EarthNC", "Thread " + mThreadNumber + ". Number of zoom levels to download.. " + paramInfoArr.length);
			HttpClient client = ApplicationUtils.getHttpClient();

			try {
				wakeLock.acquire();

				// GET style request to download files
				HttpGet get = new HttpGet();

				// One read buffer is reused for every tile this thread downloads.
				final byte buffer[] = new byte[MapDownloadConstants.BUFFER_SIZE];
				StringBuffer urlPath = new StringBuffer();
				for(int paramInfoIndex=0, paramCount = paramInfoArr.length;paramInfoIndex < paramCount;paramInfoIndex++) {

					MapDownloadParamInfo paramInfo = paramInfoArr[paramInfoIndex];
					if(ApplicationGlobals.sLogV)Log.v("EarthNC", "Thread " + mThreadNumber + ". Info=ParamInfo. startX[" + paramInfo.mStartX + "] startY[" + paramInfo.mStartY + "] endX[" + paramInfo.mEndX + "] endY[" + paramInfo.mEndY +"] zoom[" + paramInfo.mZoom +"]");
					// Splits the columns into four slices, each delta+1 wide, which together
					// always cover the range. Example: mStartX=10, mEndX=21 gives delta=2 and
					// slices 10-12, 13-15, 16-18, 19-21; mStartX=0, mEndX=2 gives delta=0, and
					// slice four starts at 3, beyond the end.
					final int delta = (paramInfo.mEndX - paramInfo.mStartX)/4;
					final int thread1StartX = paramInfo.mStartX;
					final int thread1EndX = thread1StartX + delta;
					final int thread2StartX = thread1EndX + 1;
					final int thread2EndX = thread2StartX + delta;
					final int thread3StartX = thread2EndX + 1;
					final int thread3EndX = thread3StartX + delta;
					final int thread4StartX = thread3EndX + 1;
					final int thread4EndX = thread4StartX + delta;

					int startX = 0;
					int endX = 0;
					int current = 0;
					// A thread number outside 1 to 4 keeps startX=endX=0 and a saved count of
					// zero.
					switch(mThreadNumber) {
					case 1:{startX = thread1StartX;endX = thread1EndX;current = paramInfo.mThread1DownloadCount;break;}
					case 2:{startX = thread2StartX;endX = thread2EndX;current = paramInfo.mThread2DownloadCount;break;}
					case 3:{startX = thread3StartX;endX = thread3EndX;current = paramInfo.mThread3DownloadCount;break;}
					case 4:{startX = thread4StartX;endX = thread4EndX;current = paramInfo.mThread4DownloadCount;break;}
					}
					// The slice lies wholly past the range, as with slice four in the second
					// example above.
					if(startX > paramInfo.mEndX) {
						if(ApplicationGlobals.sLogV)Log.v("EarthNC", "Thread " + mThreadNumber + ". Info=Thread. No files to downlod. zoom[" + paramInfo.mZoom +"]");
						continue;
					}
					// Only the last slices can overrun; clamping keeps requests inside the range.
					if(endX > paramInfo.mEndX) {
						endX = paramInfo.mEndX;
					}
					// total is used only in log output.
					int total = MapUtils.getTotalTileCount(new Rect(startX, paramInfo.mStartY, endX, paramInfo.mEndY));
					if(ApplicationGlobals.sLogV)Log.v("EarthNC", "Thread " + mThreadNumber + ". Info=Thread. total[" + total + "] current[" + current + "] startX[" + startX + "] startY[" + paramInfo.mStartY + "] endX[" + endX +"] endY[" + paramInfo.mEndY +"] zoom[" + paramInfo.mZoom +"]");
					final int size = mapSource.getTileSize();
					// Tiles are counted column by column, x outer and y inner, the same order the
					// skip below replays, so the saved count maps back onto the same tiles.
					int totalProcessedTiles = 0;
					int retryCount = 0;

					for(int x = startX; x <= endX; x++)
					{
						for(int y = paramInfo.mStartY; y <= paramInfo.mEndY; y++)
						{
							if(mPaused) {
								if(ApplicationGlobals.sLogV)Log.v("EarthNC", "Thread " + mThreadNumber + ". Pause is true. Thread terminated.");
								return;
							}
							if(ApplicationGlobals.sLogV)Log.v("EarthNC", "Thread " + mThreadNumber + ". Pause is false. thread " + getId());
							if(mFileCacheWriter.mError) {
								if(ApplicationGlobals.sLogV)Log.v("EarthNC", "Thread " + mThreadNumber + ". FileCacheWriter error is true. Thread terminated.");
								// Rethrown as FileNotFoundException so the catch below reports a
								// file error rather than a network one.
								throw new FileNotFoundException(mFileCacheWriter.mException.getMessage());
							}

							if(totalProcessedTiles < current) {
								// skip tiles already counted as downloaded before
								totalProcessedTiles++;
								continue;
							}
							
							// buildPath receives pixel coordinates, e.g. column 5 with a 256-pixel
							// tile size gives 1280.
							int absX = x * size;
							int absY = y * size;

							mapSource.buildPath(absX, absY, paramInfo.mZoom, urlPath);
							if(ApplicationGlobals.sLogV)Log.v("EarthNC", "Thread " + mThreadNumber + ". initiating download for " + urlPath);

							get.setURI(URI.create(urlPath.toString()));
							HttpResponse response;
							try {
								response = client.execute(get);
							} catch(Exception e) {
								String message = "Thread " + mThreadNumber + ". unexpected error "  + e.getMessage();
								Log.e("EarthNC", message, e);
								if(retryCount < RETRY_MAX) {
									retryCount++;
									// retry this tile
									y--;
									continue;
								} else {
									e.printStackTrace();
									// After the retries the original exception reaches the outer
									// catches, which map it to a status code.
									throw e;
								}
							}
							if (response == null) {
								// no response, move on to the next tile
								continue;
							}

							try {
								if(mPaused) {
									if(ApplicationGlobals.sLogV)Log.v("EarthNC", "Thread " + mThreadNumber + ". Pause is true. Thread terminated.");
									return;
								}

								int statusCode = response.getStatusLine().getStatusCode();
								if(ApplicationGlobals.sLogV)Log.v("EarthNC", "Thread " + mThreadNumber + ". reseponse received: " + statusCode);
								int contentLength = -1;

								if(statusCode == 200) {
									Header lengthHeader = response.getFirstHeader("Content-Length");
									if (lengthHeader != null) {
										// A non-numeric header throws outside the read try, so it
										// ends the thread through the outer catch.
										contentLength = Integer.parseInt(lengthHeader.getValue());
										if(ApplicationGlobals.sLogV)Log.v("EarthNC", "Thread " + mThreadNumber + ". Content-Length: " + contentLength);
									}
									int bytesRead = 0;
									int totalBytesRead = 0;
									ByteArrayOutputStream baos = new ByteArrayOutputStream();
									InputStream instream = response.getEntity().getContent();
									try {
										while(true) {
											if(mPaused) {
												if(ApplicationGlobals.sLogV)Log.v("EarthNC", "Thread " + mThreadNumber + ". Pause is true. Thread terminated.");
												return;
											}
											bytesRead = instream.read(buffer);
											if(bytesRead == -1) {
												// With a known length that differs from the bytes
												// read, the tile is neither counted, queued nor
												// retried, and the loop moves on to the next y.
												if(contentLength != -1 && contentLength != totalBytesRead) {
													String message = "Thread " + mThreadNumber + ". mismatched content length. Bytes read " + totalBytesRead;
													if(ApplicationGlobals.sLogV)Log.d("EarthNC", message);
												} else {
													// end of stream reached
													if(ApplicationGlobals.sLogV)Log.v("EarthNC", "Thread " + mThreadNumber + ". writing file.");
													// Counted before queuing so mCount includes this
													// tile; the writer stores that number as the
													// thread's progress.
													totalProcessedTiles++;
													retryCount = 0;
													FileCacheWriter.FileCacheInfo finfo = new FileCacheWriter.FileCacheInfo();
													finfo.mUrl = urlPath.toString();
													// The queued entry gets its own byte array, so the
													// buffer and stream can be reused.
													finfo.mData = baos.toByteArray();
													finfo.mId = paramInfo.mId;
													finfo.mCount = totalProcessedTiles;
													mFileCacheWriter.push(finfo);
												}
												if(ApplicationGlobals.sLogV)Log.v("EarthNC", "Thread " + mThreadNumber + ". tiles downloaded " + totalProcessedTiles + "/" + total);
												break;
											}
											totalBytesRead += bytesRead; 
											baos.write(buffer, 0, bytesRead);
										}
									} catch(Exception e) {
										String message = "Thread " + mThreadNumber + ". unexpected error "  + e.getMessage();
										Log.e("EarthNC", message, e);
										// Read failures use the same retry counter as connection
										// failures; the decrement takes effect after the finally
										// closes the stream.
										if(retryCount < RETRY_MAX) {
											retryCount++;
											// retry this tile
											y--;
										} else {
											e.printStackTrace();
											throw new InvalidServerResponseException(e.getMessage());
										}
									} finally {
										// Close failures are ignored so they cannot replace the
										// exception or skip the retry.
										if(instream != null)try{instream.close();}catch(Exception ee){}
									}

								}else if(statusCode == 404) {
									// A 404 is counted as processed and recorded through the
									// writer, after the tiles queued before it, so a resumed run
									// skips it instead of asking again.
									totalProcessedTiles++;
									retryCount = 0;
									// record the progress and continue
									FileCacheWriter.FileCacheInfo finfo = new FileCacheWriter.FileCacheInfo();
									// mData stays null, so the writer updates only the count and
									// caches nothing.
									finfo.mId = paramInfo.mId;
									finfo.mCount = totalProcessedTiles;
									mFileCacheWriter.push(finfo);
									String message = "Thread " + mThreadNumber + ". received 404. skipping tile.. " + urlPath;
									Log.e("EarthNC", message);
								} else {
									String message = "Thread " + mThreadNumber + ". unexpected response code " + statusCode + " for url " + urlPath;
									Log.e("EarthNC", message);
									if(retryCount < RETRY_MAX) {
										retryCount++;
										// retry this tile
										y--;
									} else {
										// Mapped to a server-error status by the catch below.
										throw new InvalidServerResponseException(message);
									}
								}

							} finally {
								// Consuming the entity releases the connection, so the same client
								// and HttpGet can send the next request.
								if (response != null && response.getEntity() != null) {
									try {
										response.getEntity().consumeContent();
									}catch(Exception e) {
									}
								}
							}
						}
					}
				}


			} catch (FileNotFoundException e) {
				// InvalidServerResponseException and FileNotFoundException are both IOExceptions,
				// so these specific catches must stay ahead of the generic one.
				Log.v("EarthNC", "Thread " + mThreadNumber + ". FILE ERROR.");
				notifyError(MapDownloadConstants.STATUS_FILE_ERROR);
				ExceptionHandler.logException(e);
			} catch (NoHttpResponseException e) {
				Log.v("EarthNC", "Thread " + mThreadNumber + ". NO HTTP RESP ERROR.");
				notifyError(MapDownloadConstants.STATUS_SERVER_ERROR);
				ExceptionHandler.logException(e);
			} catch (InvalidServerResponseException e) {
				Log.v("EarthNC", "Thread " + mThreadNumber + ". INVALID SERVER RESP ERROR.");
				notifyError(MapDownloadConstants.STATUS_SERVER_ERROR);
				ExceptionHandler.logException(e);
			} catch (Exception e) {
				// Generic failures are classified by connectivity at the moment of failure.
				if(MapDownloadHelper.isNetworkAvailable(mContext)) {
					Log.v("EarthNC", "Thread " + mThreadNumber + ". UNKNOWN ERROR.");
					notifyError(MapDownloadConstants.STATUS_UNKNOWN_ERROR);
				} else {
					Log.v("EarthNC", "Thread " + mThreadNumber + ". NETWORK ERROR.");
					notifyError(MapDownloadConstants.STATUS_NETWORK_ERROR);
				}
				ExceptionHandler.logException(e);
			} finally {
				if(wakeLock != null)
					wakeLock.release();
				// This thread does not wait for the writer; the writer finishes queued entries on
				// its own.
				mFileCacheWriter.stopRunning();
				try {
					client.getConnectionManager().shutdown();
				}catch(Exception e) {
				}
			}
			if(ApplicationGlobals.sLogV)Log.v("EarthNC", "Thread " + mThreadNumber + ". thread ended..");
		}
	}

	/**
	 * Marks the whole download row, keyed by its id, with a status code and the current time.
	 */
	private void notifyError(int error) {
		ContentValues values = new ContentValues();
		values.put(MapDownloadConstants.COLUMN_STATUS, error);
		values.put(MapDownloadConstants.COLUMN_MODIFIED_TIME, System.currentTimeMillis());
		mContext.getContentResolver().update(ContentUris.withAppendedId(MapDownloadConstants.CONTENT_URI_DOWNLOAD, mMapDownloadInfo.mId),
				values,
				null,
				null);
	}
	
	/**
	 * Single consumer thread that owns the cache writes and progress updates for one download
	 * worker.
	 */
	static class FileCacheWriter extends Thread {

		/**
		 * An entry with null mData carries only a progress count.
		 */
		static class FileCacheInfo {
			int mId;
			int mCount;
			String mUrl;
			byte[] mData;
		}
		/**
		 * Shared between the downloader, which adds, and the writer, which removes.
		 */
		private List<FileCacheInfo> mQueue = Collections.synchronizedList(new ArrayList<FileCacheInfo>());
		private volatile boolean mKeepRunning = true;
		private volatile boolean mError;
		/**
		 * Set before mError, so once the downloader sees mError true, this is already visible.
		 */
		private volatile Exception mException;
		/**
		 * Monitor for the writer's wait; both push and stopRunning notify it while holding it.
		 */
		private Object mLock = new Object();
		private ContentResolver mContentResolver;
		private final FastAndroidFileSystemCache mCache;
		private final int mThreadNumber;
		FileCacheWriter(int threadNumber, ContentResolver contentResolver, FastAndroidFileSystemCache cache) {
			mThreadNumber = threadNumber;
			mContentResolver = contentResolver;
			mCache = cache;
		}
		public synchronized void push(FileCacheInfo info) {
			// Added before the notify, so the writer's recheck under the lock either sees the
			// entry or gets woken.
			mQueue.add(info);
			try {
				synchronized(mLock) {
					mLock.notify();
				}
			} catch(Exception e) {
				Log.e("EarthNC", "Thread " + mThreadNumber + ". Error while notifying.", e);
			}
		}

		public void stopRunning() {
			// The writer exits only once this is false and the queue is empty.
			mKeepRunning = false;
			try {
				synchronized(mLock) {
					mLock.notify();
				}
			} catch(Exception e) {
				Log.e("EarthNC", "Thread " + mThreadNumber + ". Error while notifying.", e);
			}
		}

		@Override
		public void run() {
			// Keeps looping after a stop until every queued entry is handled, so progress already
			// queued is not lost.
			while(mKeepRunning || !mQueue.isEmpty()) {
				if(!mQueue.isEmpty()) {
					try {
						// Only this thread removes entries, so the head cannot change between get
						// and remove; entries leave in push order.
						FileCacheInfo info = mQueue.get(0);
						mQueue.remove(info);
						if(info.mData != null) mCache.cache(info.mUrl, info.mData, 2);
						notifyChange(info.mId, info.mCount);
						if(ApplicationGlobals.sLogV) Log.v("EarthNC", "Thread " + mThreadNumber + ". file written.");
					} catch(Exception e) {
						mException = e;
						// The writer keeps going after a failure; the downloader sees the flag
						// before its next tile and ends with a file error.
						mError = true;
						Log.e("EarthNC", "Thread " + mThreadNumber + ". Error in writting file.", e);
					}
				} else {
					try {
						synchronized(mLock) {
							// Checked again under the lock, so a push or stop that came after the
							// check above is not missed.
							if(mKeepRunning && mQueue.isEmpty()) mLock.wait();
						}
					} catch(Exception e) {
						Log.e("EarthNC", "Thread " + mThreadNumber + ". Error while waiting.", e);
					}
				}
			}
		}

		/**
		 * Writes the thread's running tile count into its own column of the param row; a zero
		 * count updates only the modification time.
		 */
		private void notifyChange(int id, int downloadCount) {
			ContentValues values = new ContentValues();
			values.put(MapDownloadConstants.COLUMN_MODIFIED_TIME, System.currentTimeMillis());
			if(downloadCount != 0) {
				switch(mThreadNumber) {
				case 1:{values.put(MapDownloadConstants.COLUMN_THREAD_1_DOWNLOAD_COUNT, downloadCount);break;}
				case 2:{values.put(MapDownloadConstants.COLUMN_THREAD_2_DOWNLOAD_COUNT, downloadCount);break;}
				case 3:{values.put(MapDownloadConstants.COLUMN_THREAD_3_DOWNLOAD_COUNT, downloadCount);break;}
				case 4:{values.put(MapDownloadConstants.COLUMN_THREAD_4_DOWNLOAD_COUNT, downloadCount);break;}
				}
			}
			mContentResolver.update(ContentUris.withAppendedId(MapDownloadConstants.CONTENT_URI_DOWNLOAD_PARAM, id),
					values,
					null,
					null);
			if(ApplicationGlobals.sLogV)Log.v("EarthNC", "Thread " + mThreadNumber + ". updated count.. " + downloadCount);
		}
	}
	
	/**
	 * Its own IOException subtype lets run report a bad server response separately from file and
	 * network errors.
	 */
	private static class InvalidServerResponseException extends IOException {

		public InvalidServerResponseException(String detailMessage) {
			super(detailMessage);
		}

	}
}
