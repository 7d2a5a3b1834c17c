/*
 * Builds and runs the SQL that creates, drops and rebuilds the t_videodetail table, whose two
 * columns, _id and source_id, both hold text.
 */
package com.syvorio.wowsearch.db.videodetail;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class VdetailTable {
    static final String T_NAME = "t_videodetail";
    static final String _ID = "_id";
    static final String SOURCE_ID = "source_id";

    static final String TAG = "VdetailTable";

    public void createTable(SQLiteDatabase db) {
        Log.d(TAG, "create table " + T_NAME);
        StringBuffer createT = new StringBuffer();
        // Produces "create table if not exists t_videodetail( _id text,source_id text)". The
        // if-not-exists clause lets this run on an existing table without error.
        createT.append("create table if not exists ").append(T_NAME).append("( ")
                .append(_ID).append((" text,"))
                .append(SOURCE_ID).append((" text"))
                .append(")");
    db.execSQL(createT.toString());
}

    public void dropTable(SQLiteDatabase db) {
        Log.d(TAG, "drop table " + T_NAME);
        StringBuffer dropT = new StringBuffer();
        dropT.append("drop table if exists ").append(T_NAME);
        db.execSQL(dropT.toString());
    }

    public void upgradeTable(SQLiteDatabase db, int curVer, int newVer) {
        // Upgrading drops and recreates the table whatever the versions, so any stored rows are
        // lost.
        dropTable(db);
        createTable(db);
    }
}
