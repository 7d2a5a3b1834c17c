/*
 * Carries the name of one subscription; compareUri returns 0 for every argument, matching or not,
 * and release does nothing.
 */
package com.syvorio.wowsearch.uri.impl;

import com.syvorio.wowsearch.uri.IUri;
import com.syvorio.wowsearch.uri.SimpleUri;

/**
 * 关注的Uri
 */
public class SubscribeUri extends SimpleUri {
	public static final String SUBSCRIBE = "subscribe";
	private final String mCurrentPageName = "subscribe";
	
	private String mName = null;
	
	/**
	 * The name is stored as given, null included.
	 */
	public SubscribeUri(String name) {
		mName = name;
	}
	
	public String getSubscribeName() {
		return mName;
	}
		
	public int compareUri(IUri topUri) {
		if (topUri != null && (topUri instanceof SubscribeUri)) {
			
		}

		return 0;
	}

	@Override
	public void release() {
	}

}
