/*
 * Base navigation entry whose compareUri always answers JUST_ADD (0), so subclasses are stacked
 * unless they override it; release does nothing, and one untyped proxy tag is carried for filters
 * to share with the proxy.
 */
package com.syvorio.wowsearch.uri;

import android.util.Log;

public abstract class SimpleUri implements IUri {
	static final String TAG = "SimpleUri";
	private Object mProxyTag;

	public static final int INDEX_NONE = -1;
	public static final int INDEX_EXIT = -2;

	public static final int INDEX_APP = 0;
	public static final int INDEX_GAME = 1;
	public static final int INDEX_VIDEO = 2;
	public static final int INDEX_PICTURE = 3;
	public static final int INDEX_TOPIC = 4;

	public int getUpLevelUriIndex() {
		return INDEX_NONE;
	}

	@Override
	public int compareUri(IUri topUri) {
		return 0;
	}

	@Override
	public void release() {

	}

	public void setProxyTag(Object tag) {
		Log.d(TAG, "PTL_ set proxy tag");
		mProxyTag = tag;
	}

	public Object getProxyTag() {
		Log.d(TAG, "PTL_ get proxy tag");
		return mProxyTag;
	}

}
