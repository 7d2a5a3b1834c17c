/*
 * Reads and writes attention rows, which hold a click count and sub and type names for one pair of
 * category indexes, through the shared DBHelper. Each method holds mDBLock, so calls on the same
 * instance run one at a time. The shared DBHelper builds exactly one instance. Errors are printed
 * and then swallowed: a read returns whatever rows it collected, and a failed write changes
 * nothing and reports nothing. insertOrUpdateAttention treats the two category indexes as the row
 * key and adds new clicks to the stored count.
 */
package com.syvorio.wowsearch.db.attention;

import static com.syvorio.wowsearch.db.attention.AttentionTable.C_CLICK_NUM;
import static com.syvorio.wowsearch.db.attention.AttentionTable.C_FIRST_CATEGORY_INDEX;
import static com.syvorio.wowsearch.db.attention.AttentionTable.C_SECOND_CATEGORY_INDEX;
import static com.syvorio.wowsearch.db.attention.AttentionTable.C_SUB_ID;
import static com.syvorio.wowsearch.db.attention.AttentionTable.C_SUB_NAME;
import static com.syvorio.wowsearch.db.attention.AttentionTable.C_TYPE_ID;
import static com.syvorio.wowsearch.db.attention.AttentionTable.C_TYPE_NAME;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.syvorio.wowsearch.db.DBHelper;

import java.util.ArrayList;
import java.util.List;

public class AttentionDBHelper {
	static final String TAG = "AttentionDBHelper";

	/**
	 * instance of the database
	 */
	private DBHelper mBaseDao;

	/**
	 * DB具体操作时候的锁对象
	 */
	private Object mDBLock = new Object();

	/**
	 * 使用的表
	 */
	private AttentionTable mTable;

	/**
	 * 构造函数
	 * 
	 * @param baseDao
	 * @param table
	 */
	public AttentionDBHelper(DBHelper baseDao, AttentionTable table) {
		super();
		mBaseDao = baseDao;
		mTable = table;
	}

	/**
	 * 获取关注信息列表，按点击数降序
	 * @param top 限制个数
	 * @return 列表
	 */
	public List<Attention> getAttention(int top) {
		synchronized (mDBLock) {
			List<Attention> attentionList = new ArrayList<Attention>();
			Cursor cursor = null;
			try {
				// A writable database is opened even for this read. The first open may run
				// onCreate or onUpgrade, and an open failure is caught below.
				SQLiteDatabase db = mBaseDao.getWritableDatabase();
				// The limit is the number as text. For example, top = 5 gives "5" and returns the
				// five highest click counts. top = -1 gives "-1", which SQLite treats as no limit.
				cursor = mTable.query(db, new String[] { C_CLICK_NUM, C_SUB_ID, C_SUB_NAME,
						C_TYPE_ID, C_TYPE_NAME, C_FIRST_CATEGORY_INDEX,
						C_SECOND_CATEGORY_INDEX }, null, null, null, null, C_CLICK_NUM + " desc"
						, "" + top);
				while (cursor.moveToNext()) {
					Attention attention = new Attention();
					// These indexes follow the order of the projection array above, so changing
					// one means changing the other.
					attention.clickNum = cursor.getInt(0);
					attention.subId = cursor.getString(1);
					attention.subName = cursor.getString(2);
					attention.typeId = cursor.getString(3);
					attention.typeName = cursor.getString(4);
					attention.firstCategoryIndex = cursor.getInt(5);
					attention.secondCategoryIndex = cursor.getInt(6);
					
					attentionList.add(attention);
				}
			} catch (Exception e) {
				// If an error comes partway through, the rows read so far are still returned.
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return attentionList;
		}
	}

	
	/**
	 * 插入关注信息，如果一级和二级分类存在，则更新
	 * @param attention 关注信息
	 */
	public void insertOrUpdateAttention(Attention attention) {
		synchronized (mDBLock) {
			Cursor cursor = null;
			try {
				SQLiteDatabase db = mBaseDao.getWritableDatabase();
				// 查询是否存在，如果存在，更新，否则插入
				boolean isExist = false;
				// The lookup matches on both category indexes. If several rows share the pair,
				// only the first row's count is added.
				cursor = mTable
						.query(db,
								new String[] { C_CLICK_NUM },
								C_FIRST_CATEGORY_INDEX + "=? and " + C_SECOND_CATEGORY_INDEX + "=?",
								new String[] { attention.firstCategoryIndex + "",
										attention.secondCategoryIndex + "" }, null, null, null,
								null);
				if (cursor.moveToNext()) {
					isExist = true;
					// This changes the caller's object. For example, with 3 stored and 1 passed
					// in, attention.clickNum becomes 4, that value is written, and the caller sees
					// 4 afterwards.
					attention.clickNum += cursor.getInt(0);
				}
				ContentValues values = new ContentValues();
				values.put(C_CLICK_NUM, attention.clickNum);
				values.put(C_SUB_ID, attention.subId);
				values.put(C_SUB_NAME, attention.subName);
				values.put(C_TYPE_ID, attention.typeId);
				values.put(C_TYPE_NAME, attention.typeName);
				values.put(C_FIRST_CATEGORY_INDEX, attention.firstCategoryIndex);
				values.put(C_SECOND_CATEGORY_INDEX, attention.secondCategoryIndex);

				if (isExist) {
					Log.d(TAG, "update attention");
					// The update rewrites every column of every row with this pair, so the names
					// are replaced by the values passed in.
					mTable.update(db, values, C_FIRST_CATEGORY_INDEX + "=? and " + C_SECOND_CATEGORY_INDEX + "=?", 
							new String[] {attention.firstCategoryIndex + "", attention.secondCategoryIndex + ""});
							
				} else {
					Log.d(TAG, "insert attention");
					mTable.insert(db, values);
				}

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
	}

	/**
	 * A plain mutable holder. Each field maps to the table column of the same meaning.
	 */
	public static class Attention {
		public int clickNum;
		public String subId;
		public String subName;
		public String typeId;
		public String typeName;
		public int firstCategoryIndex;
		public int secondCategoryIndex;
	}

	/**
	 * 应用初始化
	 */
	public void appInit() {

		// This only logs; no data is loaded.
		Log.d(TAG, "init base data again");

	}

	/**
	 * 表create立即回调
	 * 
	 * @param db
	 *            所在的数据库
	 */
	public void tableCreated(SQLiteDatabase db) {
		// DBHelper.onCreate calls this right after the table is made. For now it only logs.
		Log.d(TAG, "table created init base data");

	}

	/**
	 * 表升级完成后调用
	 * 
	 * @param db
	 *            所在的数据库
	 */
	public void tableUpgraded(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The upgrade drops and recreates the table, so it reuses the creation callback.
		tableCreated(db);

	}

}
