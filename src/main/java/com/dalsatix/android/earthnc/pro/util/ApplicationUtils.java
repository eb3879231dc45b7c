package com.dalsatix.android.earthnc.pro.util;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.HttpClients;

public final class ApplicationUtils {

	private ApplicationUtils() {
	}

	/**
	 * A new client on every call; its caller shuts down its connection manager when done.
	 */
	public static HttpClient getHttpClient() {
		return HttpClients.createDefault();
	}
}
