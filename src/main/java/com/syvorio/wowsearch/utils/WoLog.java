/*
 * Passes messages to Android Log with the tag unchanged, prefixing "[WSCH.DEBUG]" or
 * "[WSCH.ERROR]" to the message.
 */
package com.syvorio.wowsearch.utils;

import android.util.Log;

public class WoLog {

    public static void d(String tag, String msg) {
        Log.d(tag, "[WSCH.DEBUG]" + msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, "[WSCH.ERROR]" + msg);
    }

}
