/*
 * Hands the launcher a live folder definition when it asks for one, pointing the folder at
 * CONTENT_URI and showing its rows as a list; any other action is answered with a cancelled
 * result.
 */
package com.dalsatix.android.earthnc.pro.livefolder;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.LiveFolders;

import com.dalsatix.android.earthnc.pro.R;

/**
 * Answers the launcher's request for the downloads live folder. MapDownloadProvider answers
 * CONTENT_URI.
 */
public class LiveFolderActivity extends Activity {

	public static final Uri CONTENT_URI = Uri.parse("content://earthnc_pro_downloads/live_folders/downloads");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (LiveFolders.ACTION_CREATE_LIVE_FOLDER.equals(getIntent().getAction())) {
			Intent intent = new Intent();
			intent.setData(CONTENT_URI);
			intent.putExtra(LiveFolders.EXTRA_LIVE_FOLDER_NAME, getString(R.string.live_folder_name));
			intent.putExtra(LiveFolders.EXTRA_LIVE_FOLDER_DISPLAY_MODE, LiveFolders.DISPLAY_MODE_LIST);
			setResult(RESULT_OK, intent);
		} else {
			setResult(RESULT_CANCELED);
		}
		// Finishing in both branches means this activity never shows a screen of its own, and the
		// launcher gets its result straight away.
		finish();
	}
}
