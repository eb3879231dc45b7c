/*
 * Logs exceptions under the "EarthNC" tag, and can stand in for a thread's uncaught exception
 * handler.
 */
package com.dalsatix.android.earthnc.pro.util;

import android.util.Log;

public final class ExceptionHandler {

	private ExceptionHandler() {
	}

	public static void logException(Throwable e) {
		Log.e("EarthNC", "exception: " + e.getMessage(), e);
	}

	/**
	 * Logs an uncaught exception, then hands it to the handler it wraps.
	 */
	public static class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler {
		private final Thread.UncaughtExceptionHandler mWrappedHandler;

		public DefaultExceptionHandler(Thread.UncaughtExceptionHandler wrappedHandler) {
			mWrappedHandler = wrappedHandler;
		}

		@Override
		public void uncaughtException(Thread thread, Throwable e) {
			logException(e);
			// With no wrapped handler the exception is only logged and goes no further.
			if (mWrappedHandler != null) {
				mWrappedHandler.uncaughtException(thread, e);
			}
		}
	}
}
