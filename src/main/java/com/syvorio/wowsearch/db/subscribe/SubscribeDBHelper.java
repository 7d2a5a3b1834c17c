/*
 * Persists SubscribeItem subscriptions in the t_subscribe table through the shared DBHelper, with
 * rows found by C_ID. Each data method holds mDBLock, opens the writable database, and prints any
 * exception, so callers get an empty or partial list, null, false, 0 or no change instead of an
 * error. The reading methods request the same fifteen columns in one fixed order and build items
 * by position, so the projection and the index reads have to change together. setSubscribeValue
 * inserts without checking, so a repeated id gives duplicate rows, and the id-based update, hide
 * and delete then act on all of them.
 */
package com.syvorio.wowsearch.db.subscribe;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.syvorio.wowsearch.db.DBHelper;
import com.syvorio.wowsearch.view.PictureDetailPageView.SubscribeItem;

import java.util.ArrayList;
import java.util.List;

public class SubscribeDBHelper {
	private SubscribeTable mTable = null;
	private DBHelper mBaseDao = null;
	/**
	 * A lock per instance; it serializes only the methods of this helper object.
	 */
	private Object mDBLock = new Object();
	static final String TAG = "SubscribeDBHelper";

	public SubscribeDBHelper(DBHelper baseDao, SubscribeTable table) {
		mBaseDao = baseDao;
		mTable = table;
	}

	public List<SubscribeItem> getSubscribe() {
		synchronized (mDBLock) {
			List<SubscribeItem> sList = new ArrayList<SubscribeItem>();
			Cursor precursor = null;
			try {
				SQLiteDatabase db = mBaseDao.getWritableDatabase();
				// This projection fixes the positions 0 to 14 read below; adding or moving a
				// column shifts every later index.
				precursor = mTable.query(db, new String[] { SubscribeTable.C_CATEGORY,
						SubscribeTable.C_ID, SubscribeTable.C_INTRO,
						SubscribeTable.C_NAME, SubscribeTable.C_THUMB,
						SubscribeTable.C_TYPE, SubscribeTable.C_THUMB_ID,
						SubscribeTable.C_THUMB_CATEGORY,
						SubscribeTable.C_LAST_ALBUM_ID,
						SubscribeTable.C_LAST_SEQ, SubscribeTable.C_LAST_NAME,
						SubscribeTable.C_SOURCE_ID, SubscribeTable.C_SHOW,SubscribeTable.C_FIRST_INDEX,SubscribeTable.C_SECOND_INDEX },
						null, null, null, null, null);
				while (precursor.moveToNext()) {
					String category = precursor.getString(0);
					String id = precursor.getString(1);
					String intro = precursor.getString(2);
					String name = precursor.getString(3);
					String thumb = precursor.getString(4);
					String type = precursor.getString(5);
					String thumbId = precursor.getString(6);
					String thumbCatefory = precursor.getString(7);
					String last_ab_id = precursor.getString(8);
					String lastSeq = precursor.getString(9);
					String lastName = precursor.getString(10);
					String sourceId = precursor.getString(11);
					// C_SHOW is an integer column; only SubscribeTable.TRUE (1) reads as shown,
					// and any other value, e.g. 0 or 2, maps to false.
					int isShow = precursor.getInt(12);
					int index1 = precursor.getInt(13);
					int index2 = precursor.getInt(14);
					boolean show = false;
					if (isShow == SubscribeTable.TRUE) {
						show = true;
					}
					SubscribeItem item = new SubscribeItem(id, type, name,
							category, intro, thumb, thumbId, thumbCatefory,
							last_ab_id, lastSeq, lastName, sourceId, show,index1,index2);
					sList.add(item);
				}

			} catch (Exception e) {
				// A failure part way through returns the items already built rather than an empty
				// list.
				e.printStackTrace();
			} finally {
				if (precursor != null) {
					precursor.close();
				}
			}
			return sList;
		}
	}

	/**
	 * Matches on C_ID although the parameter is named thumbId; hideShowStatus binds getId against
	 * C_ID, and update binds getThumbId, the only id that its caller sets.
	 */
	public SubscribeItem getSingleSubscribeItem(String thumbId) {
		synchronized (mDBLock) {
			SubscribeItem item = null;
			Cursor precursor = null;
			try {
				SQLiteDatabase db = mBaseDao.getWritableDatabase();
				precursor = mTable.query(db, new String[] { SubscribeTable.C_CATEGORY,
						SubscribeTable.C_ID, SubscribeTable.C_INTRO,
						SubscribeTable.C_NAME, SubscribeTable.C_THUMB,
						SubscribeTable.C_TYPE, SubscribeTable.C_THUMB_ID,
						SubscribeTable.C_THUMB_CATEGORY,
						SubscribeTable.C_LAST_ALBUM_ID,
						SubscribeTable.C_LAST_SEQ, SubscribeTable.C_LAST_NAME,
						SubscribeTable.C_SOURCE_ID, SubscribeTable.C_SHOW,SubscribeTable.C_FIRST_INDEX,SubscribeTable.C_SECOND_INDEX },
						SubscribeTable.C_ID + "=?", new String[] { thumbId }, null, null, null);
				// The result of moveToNext is ignored. If no row matches, the first getString
				// below throws, the catch prints it, and the method returns null.
				if (precursor != null) {
					precursor.moveToNext();
				}
				String category = precursor.getString(0);
				String id = precursor.getString(1);
				String intro = precursor.getString(2);
				String name = precursor.getString(3);
				String thumb = precursor.getString(4);
				String type = precursor.getString(5);
				String thumbId2 = precursor.getString(6);
				String thumbCatefory = precursor.getString(7);
				String last_ab_id = precursor.getString(8);
				String lastSeq = precursor.getString(9);
				String lastName = precursor.getString(10);
				String sourceId = precursor.getString(11);
				int isShow = precursor.getInt(12);
				int index1 = precursor.getInt(13);
				int index2 = precursor.getInt(14);
				boolean show = false;
				if (isShow == SubscribeTable.TRUE) {
					show = true;
				}
				item = new SubscribeItem(id, type, name,
						category, intro, thumb, thumbId2, thumbCatefory,
						last_ab_id, lastSeq, lastName, sourceId, show,index1,index2);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (precursor != null) {
					precursor.close();
				}
			}
			return item;
		}

	}

	public List<SubscribeItem> getAllUpdateSubscribe() {
		synchronized (mDBLock) {
			List<SubscribeItem> uList = new ArrayList<SubscribeItem>();
			Cursor precursor = null;
			try {
				SQLiteDatabase db = mBaseDao.getWritableDatabase();
				precursor = mTable.query(db, new String[] { SubscribeTable.C_CATEGORY,
						SubscribeTable.C_ID, SubscribeTable.C_INTRO,
						SubscribeTable.C_NAME, SubscribeTable.C_THUMB,
						SubscribeTable.C_TYPE, SubscribeTable.C_THUMB_ID,
						SubscribeTable.C_THUMB_CATEGORY,
						SubscribeTable.C_LAST_ALBUM_ID,
						SubscribeTable.C_LAST_SEQ, SubscribeTable.C_LAST_NAME,
						SubscribeTable.C_SOURCE_ID, SubscribeTable.C_SHOW,SubscribeTable.C_FIRST_INDEX,SubscribeTable.C_SECOND_INDEX },
						SubscribeTable.C_SHOW + "=?", new String[] { "1" }, null,
						null, null);
				while (precursor.moveToNext()) {
					String category = precursor.getString(0);
					String id = precursor.getString(1);
					String intro = precursor.getString(2);
					String name = precursor.getString(3);
					String thumb = precursor.getString(4);
					String type = precursor.getString(5);
					String thumbId = precursor.getString(6);
					String thumbCatefory = precursor.getString(7);
					String last_ab_id = precursor.getString(8);
					String lastSeq = precursor.getString(9);
					String lastName = precursor.getString(10);
					String sourceId = precursor.getString(11);
					int isShow = precursor.getInt(12);
					int index1 = precursor.getInt(13);
					int index2 = precursor.getInt(14);
					boolean show = false;
					if (isShow == SubscribeTable.TRUE) {
						show = true;
					}
					SubscribeItem item = new SubscribeItem(id, type, name,
							category, intro, thumb, thumbId, thumbCatefory,
							last_ab_id, lastSeq, lastName, sourceId, show,index1,index2);
					uList.add(item);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (precursor != null) {
					precursor.close();
				}
			}
			return uList;
		}
	}

	/**
	 * Sets c_show to 0 for each given item's id and leaves every other column alone. A null array
	 * does nothing; a null element throws inside the loop, which stops it while the earlier
	 * updates stay written.
	 */
	public void hideShowStatus(SubscribeItem... items) {
		synchronized (mDBLock) {
			try {
				SQLiteDatabase db = mBaseDao.getWritableDatabase();
				if (items != null) {
					for (SubscribeItem i : items) {
						ContentValues values = new ContentValues();
						values.put(SubscribeTable.C_SHOW, 0);
						mTable.update(db, values, SubscribeTable.C_ID + "=?",
								new String[] { i.getId() });
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Always inserts a new row and makes no existence check, so a second call with the same id
	 * adds a second row.
	 */
	public void setSubscribeValue(SubscribeItem item) {
		synchronized (mDBLock) {
			try {
				SQLiteDatabase db = mBaseDao.getWritableDatabase();
				ContentValues values = new ContentValues();
				values.put(SubscribeTable.C_CATEGORY, item.getCategory());
				values.put(SubscribeTable.C_ID, item.getId());
				values.put(SubscribeTable.C_INTRO, item.getIntro());
				values.put(SubscribeTable.C_NAME, item.getName());
				values.put(SubscribeTable.C_THUMB, item.getThumb());
				values.put(SubscribeTable.C_TYPE, item.getType());
				values.put(SubscribeTable.C_THUMB_ID, item.getThumbId());
				values.put(SubscribeTable.C_THUMB_CATEGORY,
						item.getThumbCategory());
				values.put(SubscribeTable.C_LAST_ALBUM_ID, item.getLastAlbumId());
				values.put(SubscribeTable.C_LAST_NAME, item.getLastName());
				values.put(SubscribeTable.C_LAST_SEQ, item.getLastSeq());
				values.put(SubscribeTable.C_SOURCE_ID, item.getSourceId());
				// The boolean is stored as the TRUE or FALSE integer, which the reading methods
				// compare against TRUE.
				values.put(SubscribeTable.C_SHOW,
						item.isShow() ? SubscribeTable.TRUE : SubscribeTable.FALSE);
				values.put(SubscribeTable.C_FIRST_INDEX, item.getFirstIndex());
				values.put(SubscribeTable.C_SECOND_INDEX, item.getSecondIndex());
				mTable.insert(db, values);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Deletes every row whose C_ID equals the argument; no matching row means no change and no
	 * error.
	 */
	public void deleteSubscribeValue(String thumbId) {
		synchronized (mDBLock) {
			try {
				SQLiteDatabase db = mBaseDao.getWritableDatabase();
				String where = SubscribeTable.C_ID + "=?";
				mTable.delete(db, where, new String[] { thumbId });
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * True when at least one row has this C_ID. On an exception flag stays false, so a failed
	 * query reads as not subscribed.
	 */
	public boolean querySubscribeValuebyId(String thumbId) {
		synchronized (mDBLock) {
			boolean flag = false;
			Cursor precursor = null;
			try {
				SQLiteDatabase db = mBaseDao.getWritableDatabase();
				precursor = mTable.query(db, new String[] { SubscribeTable.C_ID },
						SubscribeTable.C_ID + "=?", new String[] { thumbId }, null, null, null);
				if (precursor.getCount() > 0) {
					flag = true;
				} else {
					flag = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (precursor != null) {
					precursor.close();
				}
			}
			return flag;
		}
	}

	/**
	 * Only logs, under the lock; no rows are seeded.
	 */
	public void appInit() {
		synchronized (mDBLock) {
			Log.d(TAG, "init base data again");
		}
	}

	/**
	 * Counts rows by fetching C_ID for all of them and taking the cursor's row count; 0 also
	 * results from a failure.
	 */
	public int queryCount() {
		synchronized (mDBLock) {
			int count = 0;
			Cursor precursor = null;
			try {
				SQLiteDatabase db = mBaseDao.getWritableDatabase();
				precursor = mTable.query(db, new String[] { SubscribeTable.C_ID },
						null, null, null, null, null);
				count = precursor.getCount();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (precursor != null) {
					precursor.close();
				}
			}
			return count;
		}
	}

	public void tableCreated(SQLiteDatabase db) {
		Log.d(TAG, "table subscribe created init base data");

	}

	/**
	 * Upgrade does the same as creation, a single log line, and touches neither the schema nor the
	 * rows.
	 */
	public void tableUpgraded(SQLiteDatabase db, int oldVersion, int newVersion) {
		tableCreated(db);
	}

	/**
	 * Rewrites only last name, last seq, source id and the show flag; the other columns keep their
	 * stored values. If no C_ID matches, nothing changes and no row is inserted.
	 */
	public void update(SubscribeItem item) {
		synchronized (mDBLock) {
			try {
				SQLiteDatabase db = mBaseDao.getWritableDatabase();
				ContentValues values = new ContentValues();
				values.put(SubscribeTable.C_LAST_NAME, item.getLastName());
				values.put(SubscribeTable.C_LAST_SEQ, item.getLastSeq());
				values.put(SubscribeTable.C_SOURCE_ID, item.getSourceId());
				values.put(SubscribeTable.C_SHOW,
						item.isShow() ? SubscribeTable.TRUE : SubscribeTable.FALSE);
				mTable.update(db, values, SubscribeTable.C_ID + "=?",
						new String[] { item.getThumbId() });
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	public void updateLastSeq(SubscribeItem item) {
		synchronized (mDBLock) {
			Cursor preCursor = null;
			try {
				SQLiteDatabase db = mBaseDao.getWritableDatabase();
				// Only C_LAST_SEQ is read below, and it is looked up by name through
				// getColumnIndex, so the projection order does not matter here.
				preCursor = mTable.query(db, new String[] { SubscribeTable.C_CATEGORY,
						SubscribeTable.C_ID, SubscribeTable.C_INTRO,
						SubscribeTable.C_NAME, SubscribeTable.C_THUMB,
						SubscribeTable.C_TYPE, SubscribeTable.C_THUMB_ID,
						SubscribeTable.C_THUMB_CATEGORY,
						SubscribeTable.C_LAST_ALBUM_ID,
						SubscribeTable.C_LAST_SEQ, SubscribeTable.C_LAST_NAME,
						SubscribeTable.C_SOURCE_ID, SubscribeTable.C_SHOW,SubscribeTable.C_FIRST_INDEX,SubscribeTable.C_SECOND_INDEX },
						SubscribeTable.C_ID + "=?", new String[] { item.getId() }, null, null, null);
				if (preCursor != null) {
					preCursor.moveToNext();
				}
				// If no row matches, this read throws and the catch skips the update.
				String lastSeq = preCursor.getString(preCursor
						.getColumnIndex(SubscribeTable.C_LAST_SEQ));
				Log.d(TAG, "---lastSeq:" + lastSeq);
				ContentValues values = new ContentValues();
				// Copies the stored last seq, not the item's own value, into C_LAST_ALBUM_ID of
				// every row with this id; e.g. a row holding c_last_seq "17" gets c_last_album_id
				// "17".
				values.put(SubscribeTable.C_LAST_ALBUM_ID, lastSeq);
				mTable.update(db, values, SubscribeTable.C_ID + "=?",
						new String[] { item.getId() });
				Log.d(TAG, "---lastAlbumId update ok?");
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (preCursor != null) {
					preCursor.close();
				}
			}

		}

	}
}
