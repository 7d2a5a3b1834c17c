/*
 * Lazily created singleton that holds an application context set by bindContext and a map of
 * bitmaps keyed by integer. getInstance creates the instance on its first call without locking.
 */
package com.syvorio.wowsearch.utils;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

public class DrawableUtil {
	
	private Context mContext;
	private Map<Integer, Bitmap> mBitmapCache = new HashMap<Integer, Bitmap>();
	
	private static DrawableUtil instance;
	
	private DrawableUtil() {
		
	}
	
	public void bindContext(Context context) {
		// Keeps the application context instead of the one passed in, so an Activity given here is
		// not held.
		mContext = context.getApplicationContext();
	}
	
	public static DrawableUtil getInstance() {
		if (instance == null)
			instance = new DrawableUtil();
		return instance;
	}

}
