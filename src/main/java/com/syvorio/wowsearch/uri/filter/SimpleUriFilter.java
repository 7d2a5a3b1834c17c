/*
 * Base filter that remembers the started entry and proxy and syncs one proxy tag between them. If
 * the entry already carries a tag, onStart pushes it onto the proxy; otherwise the proxy's current
 * tag is copied into the entry, so returning to it later restores that tag. Entries that are not
 * SimpleUri never hold a tag.
 */
package com.syvorio.wowsearch.uri.filter;

import android.os.Bundle;
import android.util.Log;

import com.syvorio.wowsearch.WowSearchMainProxy;
import com.syvorio.wowsearch.uri.IUri;
import com.syvorio.wowsearch.uri.SimpleUri;

public abstract class SimpleUriFilter implements IUriFilter {

	static final String TAG = "SimpleUriFilter";

	private WowSearchMainProxy mProxy;
	private IUri mUri;

	public void onStart(IUri uri, Bundle data, WowSearchMainProxy proxy) {
		mUri = uri;
		mProxy = proxy;

		Object tag = getProxyTag();
		if (tag != null) {
			mProxy.setProxyTag(getProxyTag());
		} else {
			setProxyTag(mProxy.getProxyTag());
		}
	}

	public Bundle onStop() {
		return null;
	}

	public void onDestory() {

	}

	private Object getProxyTag() {
		Log.d(TAG, "PTL_ getProxyTag");
		return (mUri != null && mUri instanceof SimpleUri) ? ((SimpleUri) mUri)
				.getProxyTag() : null;
	}

	private void setProxyTag(Object tag) {
		Log.d(TAG, "PTL_ setProxyTag[" + tag + "]");
		if (mUri != null && mUri instanceof SimpleUri) {
			((SimpleUri) mUri).setProxyTag(tag);
		}
	}

}
