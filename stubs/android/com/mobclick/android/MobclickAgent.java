package com.mobclick.android;

import android.content.Context;

/**
 * Stand-in for com.mobclick.android.MobclickAgent of the old Umeng analytics SDK, an outside
 * library that no package registry serves under this API. It holds only the members the app
 * calls and sends nothing.
 */
public class MobclickAgent {

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void onError(Context context) {
    }

    public static void onEvent(Context context, String event, String label) {
    }

    public static void updateOnlineConfig(Context context) {
    }

    /**
     * No online configuration here, so every parameter is empty.
     */
    public static String getConfigParams(Context context, String key) {
        return "";
    }

    /**
     * Ignores policy, which in Umeng's SDK chooses when reports are sent.
     */
    public static void setDefaultReportPolicy(Context context, int policy) {
    }
}
