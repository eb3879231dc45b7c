/*
 * Holds app-wide values built once when the class loads.
 */
package com.dalsatix.android.earthnc.pro.util;

import android.graphics.BitmapFactory;

import com.dalsatix.android.earthnc.pro.R;

import javax.microedition.lcdui.Image;

public final class ApplicationConstants {

	private ApplicationConstants() {
	}

	/** Tiled behind the map and its pinch preview. */
	public static final Image MAP_BACKGROUND_IMAGE = new Image(BitmapFactory.decodeResource(
			ApplicationGlobals.sContext.getResources(), R.drawable.map_background));
}
