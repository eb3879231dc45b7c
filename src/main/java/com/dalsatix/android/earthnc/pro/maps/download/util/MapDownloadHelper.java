/*
 * Answers whether there is a connected active network, for code deciding whether to start fetching
 * tiles.
 */
package com.dalsatix.android.earthnc.pro.maps.download.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class MapDownloadHelper {

	private MapDownloadHelper() {
	}

	/** True when the active network is connected. */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// This is null when no default network exists, which the next line treats as unavailable.
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}
}
