package com.dalsatix.android.earthnc.pro.util;

import android.content.res.Resources;

public final class UIUtils {

	private UIUtils() {
	}

	/**
	 * Converts density-independent pixels to pixels at the display's density.
	 */
	public static int getPixelValue(int dp) {
		return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
	}
}
