package com.dalsatix.android.earthnc.pro.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values set once by MapApplication when the app starts.
 */
public final class ApplicationGlobals {

	/** Turns on the verbose "EarthNC" logs. */
	public static boolean sLogV = false;

	/** The default shared preferences. */
	public static SharedPreferences sSharedPreferences;

	/** The application context, for code that is not handed one. */
	public static Context sContext;

	private ApplicationGlobals() {
	}
}
