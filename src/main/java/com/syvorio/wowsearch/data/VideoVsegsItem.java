/*
 * Parses a segmented video description: name, size, duration, format and age, a map of string
 * headers, and an ordered list of segment parts, each loaded as a VideoVsegsPartItem. Missing
 * numeric fields become -1 and missing strings become empty. The headers map stays null when its
 * key is absent, and the segment list stays null when its array is absent or empty.
 */
package com.syvorio.wowsearch.data;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoVsegsItem {

	private static final String TAG = "wowsearch:VideoVsegsItem";
	private static final String TAG_NAME = "name";
	private static final String TAG_FILESIZE = "filesize";
	private static final String TAG_DURATION = "duration";
	private static final String TAG_FORMAT = "format";
	private static final String TAG_AGE = "age";
	private static final String TAG_DHEADERS = "dheaders";
	private static final String TAG_SEGS = "segs";

	private String mName = null;
	private long mFileSize = -1;
	private double mDuration = -1;
	private String mFormat = null;
	private int mAge = -1;
	private Map<String, String> mDheaders;
	private List<VideoVsegsPartItem> mSegsList = null;

	public String getName() {
		return mName;
	}

	public long getFileSize() {
		return mFileSize;
	}

	public String getFormat() {
		return mFormat;
	}

	public Map<String, String> getDheaders() {
		return mDheaders;
	}

	public List<VideoVsegsPartItem> getSegsList() {
		return mSegsList;
	}

	void load(JSONObject obj) {
		if (null == obj) {
			Log.d(TAG, "obj is null!!!");
		} else {
			mName = obj.optString(TAG_NAME, "");
			mFileSize = obj.optLong(TAG_FILESIZE, -1);
			mDuration = obj.optDouble(TAG_DURATION, -1);
			mFormat = obj.optString(TAG_FORMAT, "");
			mAge = obj.optInt(TAG_AGE, -1);
			JSONObject jsonDheaders = obj.optJSONObject(TAG_DHEADERS);
			if (null != jsonDheaders) {
				// Header values are copied as text through optString, so a numeric value 1 is
				// stored as "1", and the HashMap keeps no particular key order.
				Map<String, String> map = new HashMap<String, String>();
				// 获取所有的Key集合
				for (Iterator<String> iter = jsonDheaders.keys(); iter
						.hasNext();) {
					String key = iter.next();
					String value = jsonDheaders.optString(key);
					map.put(key, value);
				}
				// Assigned only after every key is copied, so the field never holds a partly
				// filled map.
				mDheaders = map;
			}
			try {
				JSONArray jsonSegs = obj.optJSONArray(TAG_SEGS);
				// An empty array leaves mSegsList null rather than an empty list.
				if (null != jsonSegs && jsonSegs.length() > 0) {
					mSegsList = new ArrayList<VideoVsegsPartItem>();
					for (int i = 0; i < jsonSegs.length(); i++) {
						// getJSONObject throws when an element is not an object. The catch logs
						// the error, and the list keeps the segments added before it.
						JSONObject partJson = jsonSegs.getJSONObject(i);
						VideoVsegsPartItem item = new VideoVsegsPartItem();
						item.load(partJson);
						mSegsList.add(item);
					}
				}
			} catch (JSONException e) {
				Log.d(TAG, Log.getStackTraceString(e));
			}
		}
	}

	@Override
	public String toString() {
		StringBuffer logBuff = new StringBuffer();
		logBuff.append("Name:" + mName);
		logBuff.append(",FileSize:" + mFileSize);
		logBuff.append(",Duration:" + mDuration);
		logBuff.append(",Format:" + mFormat);
		logBuff.append(",Age:" + mAge);
		logBuff.append(",Dheaders:" + mDheaders);
		logBuff.append(",SegsList" + mSegsList);
		return logBuff.toString();
	}

}
