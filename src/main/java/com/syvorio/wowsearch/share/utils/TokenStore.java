package com.syvorio.wowsearch.share.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the OAuth access token and secret of each bound weibo ("qq", "sina") in SharedPreferences.
 */
public class TokenStore {

    private static final String PREF_NAME = "weibo_token";
    private static final String KEY_TOKEN = "_oauth_token";
    private static final String KEY_TOKEN_SECRET = "_oauth_token_secret";

    /**
     * True once a token and its secret have been stored for this weibo.
     */
    public static boolean isExistAuthInfo(Context context, String type) {
        String[] token = fetch(context, type);
        return !token[0].equals("") && !token[1].equals("");
    }

    /**
     * [0] = oauth_token, [1] = oauth_token_secret; "" when not stored.
     */
    public static String[] fetch(Context context, String type) {
        SharedPreferences settings = getPreferences(context);
        return new String[] {
                settings.getString(type + KEY_TOKEN, ""),
                settings.getString(type + KEY_TOKEN_SECRET, "")};
    }

    public static void store(Context context, String type, String token, String secret) {
        getPreferences(context).edit()
                .putString(type + KEY_TOKEN, token)
                .putString(type + KEY_TOKEN_SECRET, secret)
                .commit();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }
}
