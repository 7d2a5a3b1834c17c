package com.syvorio.wowsearch.filter;

import android.content.IntentFilter;
import android.net.ConnectivityManager;

/**
 * The broadcasts WowSearchMain listens to for network status changes.
 */
public class NetWorkFilter {

    public static IntentFilter getFilter() {
        // A new filter on each call, so every registration gets its own.
        return new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    }
}
