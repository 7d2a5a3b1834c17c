/*
 * Keeps a DBHelper and a VdetailTable and offers creation and upgrade hooks for the video detail
 * table, but both hooks only write a debug log.
 */
package com.syvorio.wowsearch.db.videodetail;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.syvorio.wowsearch.db.DBHelper;

public class VdetailDBHelper {

    static final String TAG = "VdetailDBHelper";

    private DBHelper mBaseDao;
    private Object mDBLock = new Object();

    private VdetailTable mTable;

    public VdetailDBHelper(DBHelper base, VdetailTable table) {
        mBaseDao = base;
        mTable = table;
    }

    public void tableCreated(SQLiteDatabase db) {
        Log.d(TAG, "table created init base data");
    }

    public void tableUpgraded(SQLiteDatabase db, int oldVer, int newVer) {
        // Upgrades reuse the creation hook whatever the versions, so they also only log.
        tableCreated(db);
    }
}
