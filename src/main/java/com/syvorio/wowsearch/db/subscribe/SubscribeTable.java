/*
 * Names the t_subscribe table and its fifteen columns, and wraps each SQLiteDatabase operation on
 * it with a log line. It holds no state; the database is passed in on every call. The column
 * constants are package-private, so only classes in this package, such as SubscribeDBHelper, build
 * queries from them, while TRUE and FALSE are public as the stored encoding of the show flag.
 */
package com.syvorio.wowsearch.db.subscribe;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class SubscribeTable {

	static final String T_NAME = "t_subscribe";
	static final String TAG = "SubscribeTable";
	static final String C_TYPE = "c_type";
	static final String C_NAME = "c_name";
	static final String C_CATEGORY = "c_category";
	static final String C_INTRO = "c_intro";
	static final String C_THUMB = "c_thumb";
	static final String C_ID = "c_id";
	static final String C_THUMB_ID = "c_thumb_id";
	static final String C_THUMB_CATEGORY = "c_thumb_category";
	static final String C_SOURCE_ID = "c_source_id";
	static final String C_LAST_SEQ = "c_last_seq";
	static final String C_SHOW = "c_show";
	static final String C_LAST_NAME = "c_last_name";
	static final String C_LAST_ALBUM_ID = "c_last_album_id";
	static final String C_FIRST_INDEX = "c_first_index";
	static final String C_SECOND_INDEX = "c_second_index";
	public static final int TRUE = 1;
	public static final int FALSE = 0;

	public void createTable(SQLiteDatabase db) {
		Log.d(TAG, "create table " + T_NAME);

		// All columns are text except c_show and the two index columns, which are integers. There
		// is no primary key, so c_id values can repeat, and "if not exists" keeps an existing
		// table and its data.
		db.execSQL("create table if not exists "
				+ T_NAME
				+ "( "
				+ C_TYPE
				+ " text,"
				+ C_NAME
				+ " text,"
				+ C_CATEGORY
				+ " text,"
				+ C_INTRO
				+ " text,"
				+ C_THUMB
				+ " text,"
				+ C_ID
				+ " text,"
				+ C_THUMB_ID
				+ " text,"
				+ C_THUMB_CATEGORY
				+ " text,"
				+ C_SOURCE_ID
				+ " text,"
				+ C_LAST_SEQ
				+ " text,"
				+ C_LAST_NAME
				+ " text,"
				+ C_SHOW
				+ " integer,"
				+ C_LAST_ALBUM_ID
				+ " text,"
				+ C_FIRST_INDEX
				+ " integer,"
				+ C_SECOND_INDEX
				+ " integer"+")");
	}

	public void dropTable(SQLiteDatabase db) {
		Log.d(TAG, "drop table " + T_NAME);
		db.execSQL("drop table if exists " + T_NAME);
	}

	/**
	 * Drops and recreates whatever the versions are, so every subscription row is deleted.
	 */
	public void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
		dropTable(db);
		createTable(db);
	}

	public void insert(SQLiteDatabase db, ContentValues values) {
		Log.d(TAG, "insert into table " + T_NAME);
		// The returned row id, or -1 on failure, is discarded, so callers cannot tell whether the
		// insert succeeded.
		db.insert(T_NAME, "", values);
	}

	public void update(SQLiteDatabase db, ContentValues values,
			String whereClause, String[] whereArgs) {
		Log.d(TAG, "update table " + T_NAME);
		db.update(T_NAME, values, whereClause, whereArgs);
	}

	public void delete(SQLiteDatabase db, String whereClause, String[] whereArgs) {
		Log.d(TAG, "delete from talbe" + T_NAME);
		db.delete(T_NAME, whereClause, whereArgs);
	}

	/**
	 * The cursor is returned open; SubscribeDBHelper closes each one in a finally block.
	 */
	public Cursor query(SQLiteDatabase db, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having,
			String orderBy) {
		Log.d(TAG, "query from table " + T_NAME);
		return db.query(T_NAME, columns, selection, selectionArgs, groupBy,
				having, orderBy);
	}
}
