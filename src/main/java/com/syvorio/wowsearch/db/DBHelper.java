/*
 * Keeps one SQLite database file for the whole process and holds four table and helper pairs that
 * share it. Each helper gets a reference back to this instance, which it uses to open connections.
 * SQLiteOpenHelper calls onCreate and onUpgrade, and both hand work to every table first and then
 * to that table's helper, in the same fixed order.
 */
package com.syvorio.wowsearch.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.syvorio.wowsearch.db.attention.AttentionDBHelper;
import com.syvorio.wowsearch.db.attention.AttentionTable;
import com.syvorio.wowsearch.db.localapp.AppDBHelper;
import com.syvorio.wowsearch.db.localapp.AppTable;
import com.syvorio.wowsearch.db.subscribe.SubscribeDBHelper;
import com.syvorio.wowsearch.db.subscribe.SubscribeTable;
import com.syvorio.wowsearch.db.videodetail.VdetailDBHelper;
import com.syvorio.wowsearch.db.videodetail.VdetailTable;

/**
 * 基础数据库，管理各个表及其操作类
 */
public class DBHelper extends SQLiteOpenHelper {
	static final String TAG = "DBHelper";

	private static final String DB_NAME = "com.syvorio.wowsearch.db";
	/**
	 * When this number rises, SQLiteOpenHelper calls onUpgrade on databases that already exist.
	 * The attention table then drops and recreates itself, so its rows are lost.
	 */
	private static final int VERSION = 1;
	private static DBHelper sInstance;

	/**
	 * 订阅表
	 */
	private SubscribeTable mSubscribeTable;

	private SubscribeDBHelper mSubscribeDBHelper;
	
	/**
	 * attention表
	 */
	private AttentionTable mAttentionTable;
	
	private AttentionDBHelper mAttentionDBHelper;
	
	
	/**
	 * 应用表
	 */
	private AppTable mAppTable;
	
	private AppDBHelper mAppDBHelper;
	
	/**
	 * video detail表
	 */
	private VdetailTable mVdetailTable;
	
	private VdetailDBHelper mVdetailDBHelper;
	
	
	private Context mContext;

	/**
	 * 构造函数
	 * @param context 系统context
	 */
	private DBHelper(Context context) {
		// The null factory means default cursors are used. The file is not opened until a helper
		// asks for a database.
		super(context, DB_NAME, null, VERSION);
		mContext = context;
		mSubscribeTable = new SubscribeTable();
		mSubscribeDBHelper = new SubscribeDBHelper(this, mSubscribeTable);
		
		mAttentionTable = new AttentionTable();
		mAttentionDBHelper = new AttentionDBHelper(this, mAttentionTable);
		
		mAppTable = new AppTable();
		mAppDBHelper = new AppDBHelper(this, mAppTable);
		
		mVdetailTable = new VdetailTable();
		mVdetailDBHelper = new VdetailDBHelper(this, mVdetailTable);
	}

	public SubscribeDBHelper getSubscribeDBHelper() {
		return mSubscribeDBHelper;
	}
	
	public AttentionDBHelper getAttentionDBHelper() {
		return mAttentionDBHelper;
	}
	
	public AppDBHelper getAppDBHelper() {
		return mAppDBHelper;
	}

	/**
	 * The method is synchronized so that two threads calling it first cannot build two instances.
	 * The context of the first call is the one kept; contexts passed later are ignored.
	 */
	public static synchronized DBHelper getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new DBHelper(context);
		}
		return sInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// This runs only when the database file does not yet exist. Each table is created before
		// its helper's tableCreated is called, so the callback finds the table already present.
		mSubscribeTable.createTable(db);
		mSubscribeDBHelper.tableCreated(db);
		
		mAttentionTable.createTable(db);
		mAttentionDBHelper.tableCreated(db);
		
		mAppTable.createTable(db);
		mAppDBHelper.tableCreated(db);
		
		mVdetailTable.createTable(db);
		mVdetailDBHelper.tableCreated(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The same order as onCreate: each table is upgraded, then its helper is told.
		mSubscribeTable.upgradeTable(db, oldVersion, newVersion);
		mSubscribeDBHelper.tableUpgraded(db, oldVersion, newVersion);
		
		mAttentionTable.upgradeTable(db, oldVersion, newVersion);
		mAttentionDBHelper.tableUpgraded(db, oldVersion, newVersion);
		
		mAppTable.upgradeTable(db, oldVersion, newVersion);
		mAppDBHelper.tableUpgraded(db, oldVersion, newVersion);
		
		mVdetailTable.upgradeTable(db, oldVersion, newVersion);
		mVdetailDBHelper.tableUpgraded(db, oldVersion, newVersion);
	}

}
