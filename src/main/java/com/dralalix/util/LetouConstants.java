package com.dralalix.util;

/**
 * Report settings read through static fields; testMode can be changed at run time.
 */
public class LetouConstants {

    /**
     * True makes every resume start a new session.
     */
    public static boolean testMode = false;

    /**
     * Report urls, tried in order until one answers.
     */
    public static final String[] APPLOG_URL_LIST = { "http://applog.example/applog" };
}
