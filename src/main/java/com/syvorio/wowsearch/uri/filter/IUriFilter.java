/*
 * Handler for navigation entries: match tests an entry, onStart shows it through the proxy, onStop
 * returns saved state, plus teardown and configuration hooks.
 */
package com.syvorio.wowsearch.uri.filter;

import android.content.res.Configuration;
import android.os.Bundle;

import com.syvorio.wowsearch.WowSearchMainProxy;
import com.syvorio.wowsearch.uri.IUri;

public interface IUriFilter {

	public boolean match(IUri uri, Bundle data);

	public void onStart(IUri uri, Bundle data, WowSearchMainProxy proxy);

	public Bundle onStop();

	public void onDestory();

	public void configChange(Configuration newConfig);

}
