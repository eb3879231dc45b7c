/*
 * Runs map tile downloads in the background as an Android service, driven by rows in the download
 * tables of a content provider. Clients bind and use the binder to add a pending row, pause a
 * running one or ask for a refresh, and a content observer turns table changes into a delayed
 * update on the handler. Each update re-reads the active rows, decides whether the current
 * download is finished or must stop, and may start four worker threads that share one disk cache
 * for the next row. The flag mDownloadInProgress, the four thread fields and mCache are the shared
 * state, changed mostly inside methods synchronized on the service. When nothing is left to do, a
 * stop message is posted with a delay, and later calls or table changes cancel it.
 */
package com.dalsatix.android.earthnc.pro.maps.download;

import android.app.Service;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.util.SparseArray;

import com.dalsatix.android.earthnc.pro.maps.download.util.MapDownloadConstants;
import com.dalsatix.android.earthnc.pro.maps.download.util.MapDownloadHelper;
import com.dalsatix.android.earthnc.pro.maps.util.FastAndroidFileSystemCache;
import com.dalsatix.android.earthnc.pro.maps.util.MapUtils;
import com.dalsatix.android.earthnc.pro.util.ApplicationGlobals;
import com.dalsatix.android.earthnc.pro.util.ExceptionHandler;

import java.io.File;

/**
 * Runs at most one download at a time, because startDownloadThreads refuses to start while the
 * flag is set or any thread field is non-null.
 */
public class MapDownloadService extends Service {	
	/* instance of the interface implementation */
    private LocalBinder mBinder = new LocalBinder();
    
    /* service handler ie used to respond to messages */
    private ServiceHandler mServiceHandler;
    
    /* content observer to track changes in database. similar to a listener */
    private DownloadContentObserver mContentObserver;
    
    /* download notifier */
    private MapDownloadNotification mDownloadNotifier;
    
    /* disk cache */
    private FastAndroidFileSystemCache mCache;
    
    /* indicates if download is in progress (a worker thread is busy) */
    private boolean mDownloadInProgress;
    
    /* worker threads */
    private MapDownloadThread mDownloadThread1;
    /**
     * Each field is set by startDownloadThreads and set back to null only by stopThreads. A
     * non-null field, even one holding a thread that has already exited, stops
     * startDownloadThreads from starting another download.
     */
    private MapDownloadThread mDownloadThread2;
    private MapDownloadThread mDownloadThread3;
    private MapDownloadThread mDownloadThread4;
        
	/**
	 * Runs on the main thread, so the handler and observer created here use the main looper, and
	 * every queued update and stop message runs there.
	 */
	@Override
    public void onCreate() {
        super.onCreate();
        
        /* Setup up the default uncaught exception handler */
        Thread.currentThread().setUncaughtExceptionHandler(new ExceptionHandler.DefaultExceptionHandler(Thread.getDefaultUncaughtExceptionHandler()));
        
        if (ApplicationGlobals.sLogV) {
			Log.v("EarthNC", "download service: onCreate called..");
		}
        
        /* indicates if download is in progress (a worker thread is busy) */
		mDownloadInProgress = false;
		
		/* creating handler and content observer */
		mServiceHandler = new ServiceHandler();
		// One observer serves both tables and is registered with notifyForDescendants set to true,
		// so a change to any row URI under either table triggers it.
		mContentObserver = new DownloadContentObserver();
		
		/* registering to listen to any changes in the MapDownload table */
        getContentResolver().registerContentObserver(MapDownloadConstants.CONTENT_URI_DOWNLOAD, true, mContentObserver);
        
        /* registering to listen to any changes in the MapDownloadParam table */
        getContentResolver().registerContentObserver(MapDownloadConstants.CONTENT_URI_DOWNLOAD_PARAM, true, mContentObserver);
        
		/* initializing the download notifier */
        mDownloadNotifier = new MapDownloadNotification(this);
                
        /* clearing existing notifications */
        mDownloadNotifier.clearAll();
        
        /* updating notification */
        mDownloadNotifier.updateNotification(getBaseContext());        
	}
	
	/**
	 * Each startService call first cancels a pending stop, so a stop posted by an earlier update
	 * cannot end the service while this update runs; onUpdateDownloads may then post a fresh one.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        
        mServiceHandler.removeMessages(ServiceHandler.MESSAGE_STOP_SERVICE);
        
        if (ApplicationGlobals.sLogV) {
			Log.v("EarthNC", "download service: onStart called..");
        }
        
        /* updating downloads */
        onUpdateDownloads();
        
    	/* updating notification */
        mDownloadNotifier.updateNotification(getBaseContext()); 
	}
	
	/**
	 * Binding only cancels a pending stop and runs no update, so a bound client must call
	 * updateDownloads or change the tables to get work started.
	 */
	@Override
    public IBinder onBind(Intent intent) {
        mServiceHandler.removeMessages(ServiceHandler.MESSAGE_STOP_SERVICE);
        
        if (ApplicationGlobals.sLogV) {
			Log.v("EarthNC", "download service: onBind called..");
        }
        
		return mBinder;
    }
	
	/**
	 * The handler messages and the observer are removed first, so no queued update can start
	 * threads again after they have been stopped and the cache released.
	 */
	@Override
    public void onDestroy() {
        super.onDestroy();
        
        /* removing pending messages from the handler */
        if (mServiceHandler != null) {
        	mServiceHandler.removeCallbacksAndMessages(null);
        }
        
        /* removing the content observer */
        if (mContentObserver != null) {
        	getContentResolver().unregisterContentObserver(mContentObserver);
        }
        
        /* stopping worker threads; a running download is resumed when the service starts again */
        stopThreads();
        
        /* de-init cache */
        if (mCache != null) {
        	// The cache is released only after stopThreads has waited for the threads that share
        	// it to exit.
        	mCache.deinitialize();
        	mCache = null;
        }
        
        if (ApplicationGlobals.sLogV) {
			Log.v("EarthNC", "download service: onDestroy called..");
        }
	}
	
	/********************************************************************************************************/
	/***** interface implementation 																				*****/
	/********************************************************************************************************/
	private class LocalBinder extends IMapDownloadService.Stub {
		/**
		 * Each binder entry point cancels a pending stop before doing any work. Binder calls can
		 * arrive on a thread other than the main one, which is why the controller methods they
		 * reach are synchronized on the service.
		 */
		@Override
		public void updateDownloads() throws RemoteException {
			mServiceHandler.removeMessages(ServiceHandler.MESSAGE_STOP_SERVICE);
			
			if (ApplicationGlobals.sLogV) {
				Log.v("EarthNC", "download service: updateDownloads called..");
            }
			
			onUpdateDownloads();
		}

		/**
		 * This call only inserts a pending row. Threads start when a later update picks that row,
		 * for example one queued by the content observer or requested through updateDownloads.
		 */
		@Override
		public void startDownload(MapDownloadInfo mapDownloadInfo) throws RemoteException {
			mServiceHandler.removeMessages(ServiceHandler.MESSAGE_STOP_SERVICE);
			
			if (ApplicationGlobals.sLogV) {
				Log.v("EarthNC", "download service: startDownload called..");
            }
			
			onStartDownload(mapDownloadInfo);
		}

		/**
		 * Stops every running worker thread, not only those of the given id.
		 */
		@Override
		public void pauseDownload(int id) throws RemoteException {
			mServiceHandler.removeMessages(ServiceHandler.MESSAGE_STOP_SERVICE);
			
			if (ApplicationGlobals.sLogV) {
				Log.v("EarthNC", "download service: pauseDownload called..");
            }
			
			onPauseDownload(id);
		}
	}
	
	/********************************************************************************************************/
	/***** download controller methods																		*****/
	/********************************************************************************************************/
	private synchronized void onStartDownload(MapDownloadInfo mapDownloadInfo) {
		/* storing download in database */
		ContentValues values = new ContentValues();
		// The whole download goes into a single insert: the main columns first, then one set of
		// columns for each zoom level.
		values.put(MapDownloadConstants.COLUMN_TITLE, mapDownloadInfo.mTitle);
		values.put(MapDownloadConstants.COLUMN_DESCRIPTION, mapDownloadInfo.mDescription);
		values.put(MapDownloadConstants.COLUMN_DESTINATION_PATH, mapDownloadInfo.mDestinationPath);
		values.put(MapDownloadConstants.COLUMN_RESOURCE_TYPE, mapDownloadInfo.mResourceType);
		values.put(MapDownloadConstants.COLUMN_SOURCE_TYPE, mapDownloadInfo.mSourceType);
		values.put(MapDownloadConstants.COLUMN_LATITUDE, mapDownloadInfo.mLatitude);
		values.put(MapDownloadConstants.COLUMN_LONGITUDE, mapDownloadInfo.mLongitude);
		values.put(MapDownloadConstants.COLUMN_MAP_ZOOM, mapDownloadInfo.mMapZoom);
		values.put(MapDownloadConstants.COLUMN_START_ZOOM, mapDownloadInfo.mStartZoom);
		values.put(MapDownloadConstants.COLUMN_END_ZOOM, mapDownloadInfo.mEndZoom);
		// A new row always starts as pending with its notification flag at 0, and
		// onUpdateDownloads only starts a pending row whose flag is 0.
		values.put(MapDownloadConstants.COLUMN_STATUS, MapDownloadConstants.STATUS_PENDING);
		values.put(MapDownloadConstants.COLUMN_NOTIFICATION_UPDATED, 0);
		
		/* storing download params in database */
		MapDownloadParamInfo[] mapParamInfoArr = mapDownloadInfo.getMapParamInfoArr();
		MapDownloadParamInfo mapParamInfo = null;
		
		int zoom = 0;
		// An empty param array still inserts the row, just without any per-zoom columns.
		int totalLen = mapParamInfoArr.length;
		for (int i = 0; i < totalLen; i++) {
			mapParamInfo = mapParamInfoArr[i];
			zoom = mapParamInfo.mZoom;
			
			// Keys are built as zoom + "_" + column, so a level with zoom 12 writes "12_" followed
			// by each column constant. Two levels with the same mZoom write the same keys, and the
			// later one overwrites the earlier one.
			values.put(zoom + "_" + MapDownloadConstants.COLUMN_DOWNLOAD_ID, mapDownloadInfo.mId);
			values.put(zoom + "_" + MapDownloadConstants.COLUMN_START_X, mapParamInfo.mStartX);
			values.put(zoom + "_" + MapDownloadConstants.COLUMN_START_Y, mapParamInfo.mStartY);
			values.put(zoom + "_" + MapDownloadConstants.COLUMN_END_X, mapParamInfo.mEndX);
			values.put(zoom + "_" + MapDownloadConstants.COLUMN_END_Y, mapParamInfo.mEndY);
			values.put(zoom + "_" + MapDownloadConstants.COLUMN_ZOOM, mapParamInfo.mZoom);
			values.put(zoom + "_" + MapDownloadConstants.COLUMN_TOTAL_FILE_COUNT, mapParamInfo.mTotalFileCount);
			// The four per-thread counters start at zero for each level.
			values.put(zoom + "_" + MapDownloadConstants.COLUMN_THREAD_1_DOWNLOAD_COUNT, 0);
			values.put(zoom + "_" + MapDownloadConstants.COLUMN_THREAD_2_DOWNLOAD_COUNT, 0);
			values.put(zoom + "_" + MapDownloadConstants.COLUMN_THREAD_3_DOWNLOAD_COUNT, 0);
			values.put(zoom + "_" + MapDownloadConstants.COLUMN_THREAD_4_DOWNLOAD_COUNT, 0);
		}

		Uri uri = getContentResolver().insert(MapDownloadConstants.CONTENT_URI_DOWNLOAD, values);
		// The id is parsed from the second path segment of the returned URI, so segments [x, 7]
		// give 7. A null URI or a non-numeric segment throws here.
		mapDownloadInfo.mId = Integer.parseInt(uri.getPathSegments().get(1));
		
		if (ApplicationGlobals.sLogV) {
			Log.v("EarthNC", "download service: added new download to db " + mapDownloadInfo.mTitle);
        }
	}
	
	/**
	 * Stops all worker threads before touching the row, then marks the given id paused only if it
	 * is still running. Pausing a pending or error row therefore changes no status, but the call
	 * still hands scheduling back to onUpdateDownloads.
	 */
	private synchronized void onPauseDownload(int downloadId) {
		/* stopping threads */
		stopThreads();
		
		/* fetching running download record */
		MapDownloadInfo mapDownloadInfo = MapUtils.getMapDownloadInfo(downloadId, MapDownloadConstants.COLUMN_STATUS + " IN (?) ", new String[] {Integer.toString(MapDownloadConstants.STATUS_RUNNING)});
		
		// Null when no row with this id is currently in the running state.
		if (mapDownloadInfo != null) {
			/* updating download status to paused */
			ContentValues values = new ContentValues();
			values.put(MapDownloadConstants.COLUMN_STATUS, MapDownloadConstants.STATUS_PAUSED);
			values.put(MapDownloadConstants.COLUMN_MODIFIED_TIME, System.currentTimeMillis());
			getContentResolver().update(ContentUris.withAppendedId(MapDownloadConstants.CONTENT_URI_DOWNLOAD, downloadId), values, null, null);
		}
		
		/* updating state and starting next download */
		mDownloadInProgress = false;
		// The update query leaves out paused rows, so this call can only move on to a
		// network-error, running or pending row.
		onUpdateDownloads();
	}
	
	/**
	 * Stops the four workers one after another. For each one it sets mPaused and polls isAlive
	 * every 100 ms until the thread exits, and it holds the service monitor the whole time. The
	 * inner synchronized blocks re-enter the monitor that is already held, which Java allows.
	 */
	private void stopThreads() {
		synchronized (this) {
			if (mDownloadThread1 != null) {
				Log.v("EarthNC", "download service: stopping thread 1 " + mDownloadThread1.getId());
				
				while (mDownloadThread1 != null && mDownloadThread1.isAlive()) {
					try {
						synchronized (this) {
							mDownloadThread1.mPaused = true;
						}
						// An interrupt or any other exception from sleep is swallowed, and the
						// loop keeps polling until the thread is dead.
						Thread.sleep(100);
					} catch (Exception e) {
						/* ignoring exception */
					}
				}
				
				Log.v("EarthNC", "download service: stopped thread 1 " + mDownloadThread1.getId());
				
				// The field is cleared only after the thread has exited, and only then can
				// startDownloadThreads start a new set of threads.
				mDownloadThread1 = null;
			}
			
			// Threads 2 to 4 follow the same sequence one at a time, so the total wait is roughly
			// the sum of their exit times.
			if (mDownloadThread2 != null) {
				Log.v("EarthNC", "download service: stopping thread 2 " + mDownloadThread2.getId());
				
				while (mDownloadThread2 != null && mDownloadThread2.isAlive()) {
					try {
						synchronized (this) {
							mDownloadThread2.mPaused = true;
						}
						Thread.sleep(100);
					} catch (Exception e) {
						/* ignoring exception */
					}
				}
				
				Log.v("EarthNC", "download service: stopped thread 2 " + mDownloadThread2.getId());
				
				mDownloadThread2 = null;
			}
			
			if (mDownloadThread3 != null) {
				Log.v("EarthNC", "download service: stopping thread 3 " + mDownloadThread3.getId());
				
				while (mDownloadThread3 != null && mDownloadThread3.isAlive()) {
					try {
						synchronized (this) {
							mDownloadThread3.mPaused = true;
						}
						Thread.sleep(100);
					} catch (Exception e) {
						/* ignoring exception */
					}
				}
				
				Log.v("EarthNC", "download service: stopped thread 3 " + mDownloadThread3.getId());
				
				mDownloadThread3 = null;
			}
			
			if (mDownloadThread4 != null) {
				Log.v("EarthNC", "download service: stopping thread 4 " + mDownloadThread4.getId());
				
				while (mDownloadThread4 != null && mDownloadThread4.isAlive()) {
					try {
						synchronized (this) {
							mDownloadThread4.mPaused = true;
						}
						Thread.sleep(100);
					} catch (Exception e) {
						/* ignoring exception */
					}
				}
				
				Log.v("EarthNC", "download service: stopped thread 4 " + mDownloadThread4.getId());
				
				mDownloadThread4 = null;
			}
		} 
	}
	
	/**
	 * Starts the given download only when the flag is off and all four thread fields are null;
	 * otherwise it starts nothing.
	 */
	private synchronized void startDownloadThreads(MapDownloadInfo mapDownloadInfo) {
		if (mDownloadInProgress || mDownloadThread1 != null || mDownloadThread2 != null || mDownloadThread3 != null || mDownloadThread4 != null ) {
			if (ApplicationGlobals.sLogV) {
				Log.v("EarthNC", "download service: UNABLE to start threads. Already in progress.." + mapDownloadInfo.mTitle);
			}
			
			// When the flag is off but thread fields are still set, as after a download completes,
			// those threads are stopped and their fields cleared. This call still starts nothing,
			// but the next one can.
			if (!mDownloadInProgress) {
				stopThreads();
			}
		} else {
			/* updating state */
			mDownloadInProgress = true;
			
			if (ApplicationGlobals.sLogV) {
				Log.v("EarthNC", "download service: starting threads for download " + mapDownloadInfo.mTitle);
			}
			
			/* marking download as running */
			ContentValues values = new ContentValues();
			// The row is marked running before the threads start, so an error that a thread
			// reports at once is not overwritten.
			values.put(MapDownloadConstants.COLUMN_STATUS, MapDownloadConstants.STATUS_RUNNING);
			// Resetting the notification flag makes a resumed row count as not yet reported, and
			// the completion check in onUpdateDownloads needs the flag at 0.
			values.put(MapDownloadConstants.COLUMN_NOTIFICATION_UPDATED, 0);
			values.put(MapDownloadConstants.COLUMN_MODIFIED_TIME, System.currentTimeMillis());
			getContentResolver().update(ContentUris.withAppendedId(MapDownloadConstants.CONTENT_URI_DOWNLOAD, mapDownloadInfo.mId), values, null, null);
			
			// Creates a new cache for each download, keyed by the row id as a string, rooted at
			// the destination path and sized by the download's total file count. The four threads
			// share it, and onUpdateDownloads or onDestroy releases it.
			mCache = new FastAndroidFileSystemCache(getBaseContext(), Integer.toString(mapDownloadInfo.mId), new File(mapDownloadInfo.mDestinationPath), mapDownloadInfo.getTotalFileCount(), false);
			mCache.initialize();
			
			/* starting download thread 1 */
			mDownloadThread1 = new MapDownloadThread(this, mapDownloadInfo, mCache, 1);
			// Each thread gets its own index from 1 to 4 as the last constructor argument.
			mDownloadThread1.start();
			
			if (ApplicationGlobals.sLogV) {
				Log.v("EarthNC", "download service: started thread 1 " + mDownloadThread1.getId());
    		}
			
			/* starting download thread 2 */
			mDownloadThread2 = new MapDownloadThread(this, mapDownloadInfo, mCache, 2);
			mDownloadThread2.start();
			
			if (ApplicationGlobals.sLogV) {
				Log.v("EarthNC", "download service: started thread 2 " + mDownloadThread2.getId());
    		}
			
			/* starting download thread 3 */
			mDownloadThread3 = new MapDownloadThread(this, mapDownloadInfo, mCache, 3);
			mDownloadThread3.start();
			
			if (ApplicationGlobals.sLogV) {
				Log.v("EarthNC", "download service: started thread 3 " + mDownloadThread3.getId());
    		}
			
			/* starting download thread 4 */
			mDownloadThread4 = new MapDownloadThread(this, mapDownloadInfo, mCache, 4);
			mDownloadThread4.start();
			
			if (ApplicationGlobals.sLogV) {
				Log.v("EarthNC", "download service: started thread 4 " + mDownloadThread4.getId());
    		}
			
		}
	}
	
	/**
	 * Called from onStart, from the binder and from each queued observer update. It reads all
	 * active rows, settles the current download, and then starts at most one download, trying a
	 * network-error row first, then a running row, then a pending row.
	 */
	private synchronized void onUpdateDownloads() {
		if (ApplicationGlobals.sLogV) {
			Log.v("EarthNC", "download service: Is download in progress " + mDownloadInProgress);
		}
		
		boolean pendingRecordFound = false;
		boolean runningRecordFound = false;
		boolean networkErrorRecordFound = false;
		
		/* fetching running, pending and error downloads from db */
		MapDownloadInfo[] mapDownloadInfoArr = MapUtils.getMapDownloadInfoArr(MapDownloadConstants.COLUMN_STATUS + " IN (?,?,?,?,?,?) ", new String[] {Integer.toString(MapDownloadConstants.STATUS_RUNNING), Integer.toString(MapDownloadConstants.STATUS_PENDING), Integer.toString(MapDownloadConstants.STATUS_FILE_ERROR), Integer.toString(MapDownloadConstants.STATUS_NETWORK_ERROR), Integer.toString(MapDownloadConstants.STATUS_SERVER_ERROR), Integer.toString(MapDownloadConstants.STATUS_UNKNOWN_ERROR)}, true);
		
		int totalCount = mapDownloadInfoArr.length;
		
		if (ApplicationGlobals.sLogV) {
			Log.v("EarthNC", "download service: total count " + totalCount);
        }
		
		// An empty result means nothing is left to do, so only a delayed stop is posted.
		if (totalCount == 0) {		
			if (ApplicationGlobals.sLogV) {
				Log.v("EarthNC", "no more downloads to process. stopping service.");
			}
			
			stopDownloadService();
		} else {
			/* holds the first download found for each status */
	    	SparseArray<MapDownloadInfo> recordsArr = new SparseArray<MapDownloadInfo>(totalCount);
			
			MapDownloadInfo mapDownloadInfo = null;
			
			int status = -1;
	    	
			int len = mapDownloadInfoArr.length;
	    	for (int i = 0; i < len; i++) {
	    		mapDownloadInfo = mapDownloadInfoArr[i];
	    		
	    		status = mapDownloadInfo.mStatus;
	    		
	    		// Only the first row for each status is kept, so the query order decides which row
	    		// is resumed or started. For example, rows [pending 5, pending 9, running 3] keep
	    		// pending 5 and running 3.
	    		if (recordsArr.get(status) == null) {
	    			recordsArr.put(status, mapDownloadInfo);
	    			
	    			switch (status) {
	    			case MapDownloadConstants.STATUS_PENDING: {
	    				pendingRecordFound = true;
	    				break;
	    			}
	    			case MapDownloadConstants.STATUS_RUNNING: {
	    				runningRecordFound = true;
	    				break;
	    			}
	    			case MapDownloadConstants.STATUS_NETWORK_ERROR: {
	    				networkErrorRecordFound = true;
	    				break;
	    			}
	    			}
	    		}

	    		// While a download runs, any error-state row (21 to 24) whose notification is not
	    		// yet updated stops all worker threads and clears mDownloadInProgress, so a download
	    		// still marked running is resumed below.
	    		if (mDownloadInProgress && mapDownloadInfo.mNotificationUpdated == 0) {
					/* stopping running threads when a download in an error state
					 * has not had its notification updated yet */
					switch (status) {
					case MapDownloadConstants.STATUS_UNKNOWN_ERROR:
					case MapDownloadConstants.STATUS_FILE_ERROR:
					case MapDownloadConstants.STATUS_SERVER_ERROR:
					case MapDownloadConstants.STATUS_NETWORK_ERROR: {
						/* stopping running threads */
						stopThreads();
						mDownloadInProgress = false;
						break;
					}
					}
				}
	    	}
	    	
	    	if (ApplicationGlobals.sLogV) {
				Log.v("EarthNC", "download service: Downloads - Running[" + runningRecordFound + "] Pending[" + pendingRecordFound + "] Network Error[" + networkErrorRecordFound + "]");
	    	}
	    	
	    	/* turning off mDownloadInProgress flag if running download was not found */
	    	if (mDownloadInProgress && !runningRecordFound) {
	    		// The flag says a download is running but no row is still in the running state, so
	    		// the threads are stopped before the cache they share is released.
	    		mDownloadInProgress = false;
	    		// the download's threads are stopped before its cache goes
	    		stopThreads();
                
    			// Errors from deinitialize are ignored so that the scheduling below still runs.
    			try {
                    if (mCache != null) {
                    	mCache.deinitialize();
                    	mCache = null;
                    }
    			} catch (Exception e) {
					/* ignoring error */
				}
	    	}
	    	
	    	if (!mDownloadInProgress) {
		    	// With no download active and no network, the service schedules its stop and
		    	// returns before starting anything. An active download keeps running without this
		    	// check.
		    	if (!MapDownloadHelper.isNetworkAvailable(this)) {
		    		if (ApplicationGlobals.sLogV) {
						Log.v("EarthNC", "download service: network not available. stopping service.");
		    		}
		    		
		    		stopDownloadService();
		    		
		    		return;
		    	}
	    	}
	    	
			/* checking if running download meets completion criteria */
			if (mDownloadInProgress && runningRecordFound) {
				mapDownloadInfo = recordsArr.get(MapDownloadConstants.STATUS_RUNNING);
				
				// A flag of 0 marks a running row that is not yet finished. When its downloaded
				// count reaches or passes its total, for example 480 of 480, the row is completed.
				if (mapDownloadInfo.mNotificationUpdated == 0) {
		    		/* checking total file count vs downloaded count */
					if (mapDownloadInfo.getDownloadedFileCount() >= mapDownloadInfo.getTotalFileCount()) {
						/* saving map location thumbnail */
						MapUtils.saveMapThumbnail(getBaseContext(), mapDownloadInfo, mCache);
						
						/* updating download status to complete */
						ContentValues values = new ContentValues();
						values.put(MapDownloadConstants.COLUMN_STATUS, MapDownloadConstants.STATUS_COMPLETED);
						values.put(MapDownloadConstants.COLUMN_MODIFIED_TIME, System.currentTimeMillis());
						getContentResolver().update(ContentUris.withAppendedId(MapDownloadConstants.CONTENT_URI_DOWNLOAD, mapDownloadInfo.mId), values, null, null);

						if (ApplicationGlobals.sLogV) {
							Log.v("EarthNC", "download service: download complete " + mapDownloadInfo.mTitle);
						}
			
						/* updating state */
						mDownloadInProgress = false;
						// Clearing this keeps the running branch below from resuming the row that
						// has just been completed.
						runningRecordFound = false;
						
						// The thread fields stay set here, so the first startDownloadThreads call
						// later in this pass only stops those threads and starts nothing; a second
						// call can then start a download.
						mCache.deinitialize();
						mCache = null;
					}
				}
			}
			
			// Only network-error rows are retried; file, server and unknown error rows are read
			// only so they can stop threads above. The first network-error row is marked running
			// again by startDownloadThreads.
			if (!mDownloadInProgress && networkErrorRecordFound) {
				/* downloading map marked with network error status */
				mapDownloadInfo = recordsArr.get(MapDownloadConstants.STATUS_NETWORK_ERROR);
				
				/* starting threads to handle downloads */
				startDownloadThreads(mapDownloadInfo);
			}
				
			/* checking if mDownloadInProgress is still turned off */
			if (!mDownloadInProgress && runningRecordFound) {
				// A row still marked running while the flag is off is resumed here, for example
				// one whose threads were stopped above because of an error row.
				mapDownloadInfo = recordsArr.get(MapDownloadConstants.STATUS_RUNNING);
				
				/* starting threads to handle downloads */
				startDownloadThreads(mapDownloadInfo);
			}
			
			/* checking if mDownloadInProgress is still turned off */
			if (!mDownloadInProgress && pendingRecordFound) {
				mapDownloadInfo = recordsArr.get(MapDownloadConstants.STATUS_PENDING);
				
				/* only starting pending downloads whose notification has not been updated yet */
				if (mapDownloadInfo.mNotificationUpdated == 0) {					
					/* starting threads to handle downloads */
					startDownloadThreads(mapDownloadInfo);
				}
			}
			
			/* checking if mDownloadInProgress is still turned off */
			if (!mDownloadInProgress) {
				/* stopping service because there is nothing more to do */
				stopThreads();
				// stopThreads here clears any thread fields left from a completed download before
				// the delayed stop is posted. A later update that starts work cancels that stop.
				stopDownloadService();
			}
		}
	}
	
	/**
	 * Removing the old message first keeps at most one stop message queued. The 3000 ms delay
	 * gives binder calls, onStart, onBind and observer changes time to cancel it, since each of
	 * them removes MESSAGE_STOP_SERVICE.
	 */
	private void stopDownloadService() {
    	/* clearing pending stop messages */
    	mServiceHandler.removeMessages(ServiceHandler.MESSAGE_STOP_SERVICE);
		
    	/* posting delayed message to stop the service */
		mServiceHandler.sendMessageDelayed(mServiceHandler.obtainMessage(ServiceHandler.MESSAGE_STOP_SERVICE), 3000);
    }
	
	/********************************************************************************************************/
	/***** android goodies																					*****/
	/********************************************************************************************************/
    private class DownloadContentObserver extends ContentObserver {
        public DownloadContentObserver() {
            // The handler is created on the thread that builds the observer, the main thread in
            // onCreate, so onChange is delivered there.
            super(new Handler());
        }

        /**
         * Several changes collapse into one update. For example, changes at 0, 200 and 700 ms
         * queue a single update that runs at about 1000 ms, and each change also cancels any
         * pending stop.
         */
        @Override
        public void onChange(boolean selfChange) {
        	mServiceHandler.removeMessages(ServiceHandler.MESSAGE_STOP_SERVICE);
        	
        	/* any change to the download tables queues a delayed update, unless one is already queued */
			if (!mServiceHandler.hasMessages(ServiceHandler.MESSAGE_QUEUE_FOR_UPDATE)) {
				mServiceHandler.sendMessageDelayed(mServiceHandler.obtainMessage(ServiceHandler.MESSAGE_QUEUE_FOR_UPDATE), 1000);
			}
        }
    }
	
    /**
     * The handler is created in onCreate on the main thread, so both messages run on the main
     * looper one at a time, and queued updates never overlap each other.
     */
    private class ServiceHandler extends Handler {
    	private static final int MESSAGE_QUEUE_FOR_UPDATE = 1;
    	private static final int MESSAGE_STOP_SERVICE = 0;

        @Override
        public void handleMessage(Message msg) {
        	switch (msg.what) {
        	case MESSAGE_STOP_SERVICE: {
        		// stopSelf ends the service, and onDestroy then stops the threads and releases the
        		// cache.
        		MapDownloadService.this.stopSelf();
        		break;
        	}
        	case MESSAGE_QUEUE_FOR_UPDATE: {
        		if (ApplicationGlobals.sLogV) {
        			Log.v("EarthNC", "download service: ContentObserver received notification. updating.");
        		}
        		
        		// The notification is refreshed after the update so it shows the status changes
        		// that were just written.
        		onUpdateDownloads();
        		
        		/* updating notification */
                mDownloadNotifier.updateNotification(getBaseContext());
        		break;
        	}
        	}
       }
    }

}
