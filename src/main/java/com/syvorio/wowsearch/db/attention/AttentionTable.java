/*
 * Holds the schema and raw statements for the attention table: the table and column names, the
 * create and drop SQL, and thin wrappers that log and then call SQLiteDatabase. The column names
 * are package-private so AttentionDBHelper can import them statically. The table has no primary
 * key or unique constraint. Only AttentionDBHelper's query-then-write keeps each category pair to
 * one row.
 */
package com.syvorio.wowsearch.db.attention;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * 关注信息表
 */
public class AttentionTable {
	/**
	 * 数据库查询log标志
	 */
	static final String TAG = "AttentionTable";
	/**
	 * 表名
	 */
	static final String T_NAME = "t_attention";
	//列的名字
	static final String C_CLICK_NUM = "c_click_num";
	static final String C_SUB_ID = "c_sub_id";
	static final String C_SUB_NAME = "c_sub_name";
	static final String C_TYPE_ID = "c_type_id";
	static final String C_TYPE_NAME = "c_type_name";
	/**
	 * Together with the second category index, this column forms the key AttentionDBHelper uses
	 * for lookups and updates.
	 */
	static final String C_FIRST_CATEGORY_INDEX = "c_first_category_index";
	static final String C_SECOND_CATEGORY_INDEX = "c_second_category_index";

	/**
	 * create sql string
	 */
	private static final String CREATE_TABLE_SQL = "create table if not exists " + T_NAME + "( "
			+ C_CLICK_NUM + " integer," 
			+ C_SUB_ID + " text," 
			+ C_SUB_NAME + " text," 
			+ C_TYPE_ID + " text," 
			+ C_TYPE_NAME + " text," 
			+ C_FIRST_CATEGORY_INDEX + " integer," 
			+ C_SECOND_CATEGORY_INDEX + " integer" + ")";

	/**
	 * delete sql string
	 */
	private static final String DROP_TABLE_SQL = "drop table if exists " + T_NAME;

	/**
	 * 创建表
	 * 
	 * @param db
	 *            数据库
	 */
	public void createTable(SQLiteDatabase db) {
		Log.d(TAG, "create table " + T_NAME);
		// Because of "if not exists", a repeated call does not fail when the table is already
		// there.
		db.execSQL(CREATE_TABLE_SQL);
	}

	/**
	 * 移除表
	 * 
	 * @param db
	 *            数据库
	 */
	public void dropTable(SQLiteDatabase db) {
		Log.d(TAG, "drop table " + T_NAME);
		db.execSQL(DROP_TABLE_SQL);
	}

	/**
	 * 表升级
	 * 
	 * @param db
	 *            数据库示例
	 */
	public void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
		/*
		 * 清除表并重新创建
		 */
		dropTable(db);
		// The version numbers are ignored. Every upgrade drops the table and recreates it, so all
		// stored rows are lost.
		createTable(db);
	}

	/**
	 * 插入
	 * 
	 * @param db
	 *            数据库示例
	 */
	public void insert(SQLiteDatabase db, ContentValues values) {
		Log.d(TAG, "insert into table " + T_NAME);
		// SQLiteDatabase.insert returns the new row id, or -1 on failure, and that value is
		// discarded here.
		db.insert(T_NAME, "", values);
	}

	/**
	 * 更新
	 * 
	 * @param db
	 *            数据库示例
	 */
	public int update(SQLiteDatabase db, ContentValues values, String where, String[] whereValue) {
		Log.d(TAG, "update table " + T_NAME);
		// Returns the number of rows changed. AttentionDBHelper does not use it.
		return db.update(T_NAME, values, where, whereValue);
	}

	/**
	 * 查询
	 * 
	 * @return 数据源
	 */
	public Cursor query(SQLiteDatabase db, String[] columns, String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy, String limit) {
		Log.d(TAG, "query from table " + T_NAME);
		// The limit string goes straight into SQL as LIMIT, so a negative value means no limit.
		return db.query(T_NAME, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
	}
}
