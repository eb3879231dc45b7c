/*
 * Starts MapDownloadService after the device boots, or when a connectivity broadcast reports a
 * connected network. It does nothing at all while MapDownloadHelper reports no network. The nested
 * availability checks inside the connectivity branch only choose which message to log.
 */
package com.dalsatix.android.earthnc.pro.maps.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.dalsatix.android.earthnc.pro.maps.download.util.MapDownloadHelper;
import com.dalsatix.android.earthnc.pro.util.ApplicationGlobals;

public class MapDownloadReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Because of this early return, a boot without a network does not start the service; only
        // a later connectivity broadcast does.
        if (!MapDownloadHelper.isNetworkAvailable(context)) {
            return;
        }

        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
        	if (ApplicationGlobals.sLogV) {
        		Log.v("EarthNC", "Receiver onBoot");
        	}
            Intent newIntent = new Intent(context, MapDownloadService.class);
            context.startService(newIntent);
        } else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
        	if (ApplicationGlobals.sLogV) {
        		Log.v("EarthNC", "Receiver onConnectivity");
        	}
            NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

            // The decision rests on the NetworkInfo carried by the broadcast, even when the
            // helper's own check disagrees.
            if (info != null && info.isConnected()) {
                if (ApplicationGlobals.sLogV) {
                    if (MapDownloadHelper.isNetworkAvailable(context)) {
                        Log.i("EarthNC", "Broadcast: Network Up");
                    } else {
                        Log.i("EarthNC", "Broadcast: Network Up, Actually Down");
                    }
                }
                Intent newIntent = new Intent(context, MapDownloadService.class);
                context.startService(newIntent);
            } else {
                if (ApplicationGlobals.sLogV) {
                    if (MapDownloadHelper.isNetworkAvailable(context)) {
                        Log.i("EarthNC", "Broadcast: Network Down, Actually Up");
                    } else {
                        Log.i("EarthNC", "Broadcast: Network Down");
                    }
                }
            }
        }
    }
}
