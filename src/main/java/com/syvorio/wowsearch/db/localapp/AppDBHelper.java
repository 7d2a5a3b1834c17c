/*
 * Stores LocalItem records in the table that AppTable wraps, through the shared DBHelper, keyed by
 * the item's id. Each data method takes mDBLock, opens the writable database and closes any cursor
 * in finally, so data calls on one helper run one at a time. Insert-or-update first queries by id,
 * then chooses update or insert, and fillContentValues maps the item's five fields onto the
 * table's columns. Failures are printed and come back as false or null rather than being thrown.
 */
package com.syvorio.wowsearch.db.localapp;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.syvorio.wowsearch.db.DBHelper;
import com.syvorio.wowsearch.local.LocalItem;

public class AppDBHelper {
	private AppTable mTable = null;
	private DBHelper mBaseDao = null;
	/**
	 * This lock belongs to one instance, so two AppDBHelper objects over the same database do not
	 * exclude each other.
	 */
	private Object mDBLock = new Object();
	
	private static final String TAG = "WowSearchAppDBHelper";

	public AppDBHelper(DBHelper baseDao, AppTable table){
		mBaseDao = baseDao;
		mTable = table;
	}

	public void appInit() {
		Log.d(TAG, "init base data again");
	}

	public void tableCreated(SQLiteDatabase db) {

	}

	public void tableUpgraded(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	/**
	 * Returns false when fillContentValues rejects the item or any database step throws, and true
	 * otherwise. True means no exception was raised; the outcome of the update or insert itself is
	 * not checked.
	 */
	public boolean insertOrUpdateLocalApp(LocalItem resourceItem) {

		boolean rst = true;
		synchronized (mDBLock) {
			Cursor precursor = null;
			try {
				SQLiteDatabase db = mBaseDao.getWritableDatabase();
				String where = AppTable.C_ID + "=?";
				// Selection arguments are strings, so the id is turned into text, e.g. id 42 binds
				// as "42".
				String[] whereArgs = new String[] { String.valueOf(resourceItem.getId()) };
				precursor = mTable.query(db, null, where, whereArgs, null, null,
						 null);
				boolean exists = false;
				// Only the first row is examined to decide between update and insert; if several
				// rows share the id, the update below rewrites all of them.
				if (precursor.moveToNext()) {
					exists = true;
				}
				ContentValues cv = new ContentValues();
				rst = fillContentValues(cv, resourceItem);
				// A return from inside try still runs the finally block, so the cursor is closed
				// on this path too.
				if (rst == false) {
					return rst;
				}
				if (exists) {
					mTable.update(db, cv, where, whereArgs);
				} else {
					mTable.insert(db, cv);
				}
			} catch (Exception e) {
				e.printStackTrace();
				rst = false;
			} finally {
				if (precursor != null) {
					precursor.close();
				}
			}
		}
		return rst;
	}

	/**
	 * Removes every row whose id column equals id; exceptions are printed and swallowed, so the
	 * caller gets no signal of failure.
	 */
	public void deleteLocalAppItem(String id) {
		synchronized(mDBLock) {
			try {
				SQLiteDatabase db = mBaseDao.getWritableDatabase();
				String where = AppTable.C_ID + "=?";
				mTable.delete(db, where, new String[] { id });
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	public LocalItem queryLocalAppItembyId(String id) {
		LocalItem lastLoad = null;
		synchronized (mDBLock) {
			Cursor precursor = null;
			try {
				SQLiteDatabase db = mBaseDao.getWritableDatabase();
				String where = AppTable.C_ID + "=?";
				
				precursor = mTable.query(db, null, where, new String[] { id }, null,
						null, null);
				// When several rows share the id, each one replaces lastLoad, so the last row
				// returned wins; with no match the result stays null.
				while (precursor.moveToNext()) {
					lastLoad = new LocalItem("soft");
					lastLoad.load(precursor);
				}
			} catch (Exception e) {
				e.printStackTrace();
				lastLoad = null;
			} finally {
				if (precursor != null) {
					precursor.close();
				}
			}
		}
		return lastLoad;
	}


	/**
	 * Synchronizes on the helper itself, which is separate from mDBLock; the one caller already
	 * holds mDBLock. Null arguments return false without touching cv.
	 */
	private synchronized boolean fillContentValues(ContentValues cv,
			LocalItem resourceItem) {
		boolean rst = true;
		if (cv == null || resourceItem == null) {
			rst = false;
			return rst;
		}

		try {
			cv.put(AppTable.C_ID, resourceItem.getId());
			cv.put(AppTable.C_FILENAME, resourceItem.getFilename());
			cv.put(AppTable.C_STATUS, resourceItem.getStatus());
			cv.put(AppTable.C_JSONSTRING, resourceItem.getJsonString());
			cv.put(AppTable.C_UUID, resourceItem.getUuid());
		} catch (Exception e) {
			e.printStackTrace();
			rst = false;
		}

		return rst;
	}
}
