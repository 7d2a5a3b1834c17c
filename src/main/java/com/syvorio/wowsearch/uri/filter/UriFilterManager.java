/*
 * Registry of filters that routes each navigation entry to one of them under a shared lock.
 * dispatchUri starts the first filter whose match accepts the entry and returns it, or returns
 * null for a null entry or no match; configChange forwards to every filter, and clear destroys
 * them all and empties the set.
 */
package com.syvorio.wowsearch.uri.filter;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.syvorio.wowsearch.WowSearchMainProxy;
import com.syvorio.wowsearch.uri.IUri;

import java.util.HashSet;
import java.util.Set;

public class UriFilterManager {

	static final String TAG = "UriFilterManager";

	private Object mLock = new Object();


	/**
	 * A HashSet drops filters equal to one already added, and its iteration order is not insertion
	 * order, so when two filters match the same entry, which one is started is not set by the
	 * order they were added.
	 */
	private Set<IUriFilter> mUriFilterCollection = new HashSet<IUriFilter>();

	public void addUriFilter(IUriFilter filter) {		
		synchronized (mLock) {
			if (filter == null) {
				Log.w(TAG, "filter is null , cancel to add");
			} else {
				mUriFilterCollection.add(filter);
			}
		}
	}

	public IUriFilter dispatchUri(IUri uri, Bundle data, WowSearchMainProxy proxy) {
		synchronized (mLock) {

			IUriFilter ret = null;

			if (uri != null) {
				Log.d(TAG, "dispatchUri , uri is not null , mUriFilterCollection.size = "
						+ mUriFilterCollection.size());
				for (IUriFilter e : mUriFilterCollection) {
					if (e != null && e.match(uri, data)) {
						ret = e;

						Log.d(TAG, "filter [" + ret + "] dispatched the uri [" + uri
								+ "] , call the filter's start method");

						e.onStart(uri, data, proxy);

						break;
					}
				}
			} else {
				Log.w(TAG, "uri is null , cancel to dispatch");
			}
			return ret;
		}
	}

	public void configChange(Configuration newConfig) {
		synchronized (mLock) {
			for (IUriFilter e : mUriFilterCollection) {
				if (e != null) {
					Log.d(TAG, "call config change method of filter [" + e
							+ "]");
					e.configChange(newConfig);
				}
			}
		}
	}
	
	public void clear() {
		synchronized (mLock) {
			Log.d(TAG, "UriFilterManager clear mUriFilterCollection");
			for (IUriFilter e : mUriFilterCollection) {
				if (e != null) {
					e.onDestory();
				}
			}
			mUriFilterCollection.clear();
		}
	}

}
