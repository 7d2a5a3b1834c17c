/*
 * Names the "resource" table and its five columns, and wraps each SQLiteDatabase operation on it
 * with a log line. It keeps no state beyond constants; callers pass the database in every time.
 * The schema has no primary key or unique constraint, so one row per id holds only because writers
 * query before inserting, as AppDBHelper does.
 */
package com.syvorio.wowsearch.db.localapp;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class AppTable {
	private static final String T_NAME = "resource";

	private static final String TAG = "WowSearchAppTable";

	public static final String C_ID = "id";
	public static final String C_FILENAME = "filename";
	public static final String C_STATUS = "status";
	public static final String C_JSONSTRING = "json_string";
	public static final String C_UUID = "uuid";

	/**
	 * Repeating this call is harmless because "if not exists" leaves an existing table and its
	 * rows as they are.
	 */
	public void createTable(SQLiteDatabase db) {
		Log.d(TAG, "create table resource");
		String userInfoTable = C_ID + " int, " + C_FILENAME + " text, "
				+ C_STATUS + " int, " + C_JSONSTRING + " text, " + C_UUID
				+ " text ";
		String sql = "create table if not exists  " + T_NAME + " ("
				+ userInfoTable + ")";
		Log.d(TAG, "create sql ====================== " + sql);
		db.execSQL(sql);
	}

	public void dropTable(SQLiteDatabase db) {
		Log.d(TAG, "drop table resource");
		db.execSQL("drop table if exists " + T_NAME);
	}

	/**
	 * Drops and recreates whatever the version numbers are, so every stored row is lost on
	 * upgrade.
	 */
	public void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
		dropTable(db);
		createTable(db);
	}

	public void insert(SQLiteDatabase db, ContentValues values) {
		Log.d(TAG, "insert into table resource");
		// The row id that SQLiteDatabase.insert returns, or -1 on failure, is discarded.
		db.insert(T_NAME, "", values);
	}

	public void update(SQLiteDatabase db, ContentValues values,
			String whereClause, String[] whereArgs) {
		Log.d(TAG, "update table resource");
		db.update(T_NAME, values, whereClause, whereArgs);
	}

	public void delete(SQLiteDatabase db, String whereClause, String[] whereArgs) {
		Log.d(TAG, "delete from talberesource");
		db.delete(T_NAME, whereClause, whereArgs);
	}

	/**
	 * The cursor comes back open; the caller owns it and must close it, as AppDBHelper does in
	 * finally.
	 */
	public Cursor query(SQLiteDatabase db, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having,
			String orderBy) {
		Log.d(TAG, "query from table resource");
		return db.query(T_NAME, columns, selection, selectionArgs, groupBy,
				having, orderBy);
	}
	
}
