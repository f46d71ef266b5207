/*
 * Keeps thumbnail bitmaps in one process-wide map, keyed by file path plus the image flag, so a
 * path can have two entries. Once the map holds 1000 entries, it is emptied entirely before the
 * next insert.
 */
package com.cyvirix.easydownloader.ui;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class ThumbnailCache {

	private static final String TAG = ThumbnailCache.class.getCanonicalName();

	private static final int MAX_ITEMS = 1000;
	
	private static ThumbnailCache instance;
	
	private Map<String, Bitmap> cache;

	public static ThumbnailCache getInstance() {
		if (instance == null) {
			instance = new ThumbnailCache();
		}
		
		return instance;
	}

	private ThumbnailCache() {
		Log.d(TAG, "init");
		
		cache = new HashMap<String, Bitmap>();
	}

	public void put(String filePath, boolean image, Bitmap bitmap) {
		// clear the whole cache once it holds MAX_ITEMS thumbnails
		if (cache.size() >= MAX_ITEMS) {
			Log.d(TAG, "cache size reached " + MAX_ITEMS + ", clearing...");

			cache.clear();
		}

		// Joins the path and the flag with a bar, for example "/a.jpg|true".
		cache.put(filePath + "|" + image, bitmap);
	}

	public Bitmap get(String filePath, boolean image) {
		return cache.get(filePath + "|" + image);
	}
	
}
