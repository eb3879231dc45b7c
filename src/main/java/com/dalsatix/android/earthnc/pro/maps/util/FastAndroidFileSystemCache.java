package com.dalsatix.android.earthnc.pro.maps.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.file.Files;

/**
 * Tiles of one download as files in the folder "name" under dir, each file named by its URL.
 */
public class FastAndroidFileSystemCache {
	private final File mDir;
	private final int mMaxFileCount;
	private final boolean mClearOnInitialize;
	private int mFileCount;

	/**
	 * @param maxFileCount the most tiles the folder holds
	 * @param clearOnInitialize whether initialize empties the folder first
	 */
	public FastAndroidFileSystemCache(Context context, String name, File dir, int maxFileCount, boolean clearOnInitialize) {
		mDir = new File(dir, name);
		mMaxFileCount = maxFileCount;
		mClearOnInitialize = clearOnInitialize;
	}

	public synchronized void initialize() {
		mDir.mkdir();
		File[] files = mDir.listFiles();
		mFileCount = files == null ? 0 : files.length;
		if (mClearOnInitialize && files != null) {
			for (File file : files) {
				file.delete();
			}
			mFileCount = 0;
		}
	}

	/** The files stay on disk; there is nothing else to release. */
	public void deinitialize() {
	}

	/**
	 * @param level unused: every tile goes to disk
	 */
	public synchronized void cache(String url, byte[] data, int level) throws IOException {
		File file = getFile(url);
		boolean isNew = !file.exists();
		if (isNew && mFileCount >= mMaxFileCount) {
			throw new IOException("cache full: " + mDir);
		}
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(data);
		} finally {
			out.close();
		}
		if (isNew) {
			mFileCount++;
		}
	}

	/** The cached bytes of url, or null. */
	public byte[] get(String url) throws IOException {
		File file = getFile(url);
		return file.exists() ? Files.readAllBytes(file.toPath()) : null;
	}

	private File getFile(String url) throws UnsupportedEncodingException {
		return new File(mDir, URLEncoder.encode(url, "UTF-8"));
	}
}
