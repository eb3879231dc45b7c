package com.dalsatix.android.earthnc.pro;

import android.app.Application;
import android.preference.PreferenceManager;

import com.dalsatix.android.earthnc.pro.maps.download.util.MapDownloadMigrator;
import com.dalsatix.android.earthnc.pro.util.ApplicationGlobals;

/**
 * The app's start: sets the globals, then moves downloads out of the old database once.
 */
public class MapApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		ApplicationGlobals.sContext = getApplicationContext();
		ApplicationGlobals.sSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		ApplicationGlobals.sLogV = false;
		if (MapDownloadMigrator.checkForDBMigration(this)) {
			MapDownloadMigrator.migrateDB(this);
		}
	}
}
