/*
 * Parses one search-result entry from a JSON object into the fields every item kind shares, and
 * exposes them through read-only getters. Subclasses call load through super.load first, then read
 * their own keys from the same object. Missing keys fall back to empty strings, 0, -1 or false.
 * The optional collections, the download headers and the two logs, stay null when absent. The raw
 * JSON text is kept and returned by getJsonString.
 */
package com.syvorio.wowsearch.data.letou;

import android.util.Log;

import com.syvorio.wowsearch.data.ListItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class LtDataItemBase implements ListItem {
	private static final String TAG = "wowSearch:LtDataItemBase";

	/**
	 * org.json's optString yields this text for a JSON null value, and subclasses compare against
	 * it to store an empty string instead.
	 */
	static final String NULL = "null";
	
	/**
	 * These are the values the mark read from the "new" key may take; when the key is missing,
	 * load stores -1, which matches none of them.
	 */
	public static final int MARK_NEW_DEFAULT = 0;
	public static final int MARK_NEW_SELF_ADD = 1;
	public static final int MARK_NEW_CONTENT_ADD = 2;

	/** Tags */
	private static final String TAG_ID = "id";
	private static final String TAG_NAME = "name";
	private static final String TAG_HLNAME = "name_hl";
	private static final String TAG_VISIBLE_TOP = "visible_top";
	private static final String TAG_COMPOSITION = "composition"; // 内容组成：part:1，chapter:2
	
	private static final String TAG_URLS = "urls"; // 内容下载地址
	private static final String TAG_PARTS_URL = "parts_url"; // 内容组成:part时
	private static final String TAG_CHAPTERS_URL = "chapters_url"; // 内容组成:chapter时
	
	private static final String TAG_SRC_URL = "src_url";
	private static final String TAG_SRC_CLICKABLE = "src_clickable"; // 来源可点击：否:0，是:1

	private static final String TAG_FORMAT = "format"; // 内容包含格式

	private static final String TAG_CATEGORY = "category"; // 内容品类
	private static final String TAG_FILESIZE = "filesize";
	private static final String TAG_INTRO = "intro";// 普通简介
	private static final String TAG_HLINTRO = "intro_hl";// 高亮简介
	private static final String TAG_TAG = "tag"; // 热词

	private static final String TAG_DHEADERS = "dheaders";

	private static final String TAG_THUMB = "thumb"; // 缩略图
	private static final String TAG_RATING = "rating";
	private static final String TAG_RATING_CNT = "rating_cnt";
	private static final String TAG_DOWNLOADS = "downloads";
	private static final String TAG_FILENAME = "filename";

	private static final String TAG_TYPE = "type";
	private static final String TAG_UPDATED_AT = "updated_at";
	private static final String TAG_NEW = "new";
	
	
	private String mId;
	private String mName;
	private boolean mVisibleTop;
	private int mComposition;
	/**
	 * load fills this from one of three keys chosen by composition; once the URL step has run it
	 * is non-null but may be empty.
	 */
	private List<String> mUrls;
	private String mSrcUrl;
	private boolean mSrcLinkClickable;
	private String mFormat;
	private String mCategory;
	private String mFileSize;
	private String mIntro;
	private String mTag = null;
	private String mThumbLink;
	private int mRating;
	private int mRatingCnt;
	private int mDownloads;
	private String mFileName;

	private String mType;
	private String mUpdatedAt;
	private String mRelatedUrl;
	
	private String mHlName;
	private String mHlIntro = null;
	private String mJsonString;
	/**
	 * This is -1 until load reads the "new" key, and it stays -1 when that key is missing.
	 */
	private int mNewMark = -1;
	
	/**
	 * This stays null unless the item JSON has a "dheaders" object; when it does, each key maps to
	 * its value as text.
	 */
	private Map<String, String> mDheaders;
	
	/**
	 * Both stay null unless the JSON carries "dlog" or "vlog" arrays, and only the download log
	 * has a getter.
	 */
	private List<String> mDLog = null;
	private List<String> mVLog = null;
	
	public String getId() {
		return mId;
	}
	
	public String getName() {
		return mName;
	}
	
	/** 顶额:true,非顶额:false*/
	public boolean isVisibleTop() {
		return mVisibleTop;
	}
	
	/** 内容组成：part:1，chapter:2 */
	public int getComposition() {
		return mComposition;
	}
	
	public List<String> getUrls() {
		return mUrls;
	}

	public String getSrcUrl() {
		return mSrcUrl;
	}

	/** 来源可点击：否:false，是:true */
	public boolean isSrcLinkClickable() {
		return mSrcLinkClickable;
	}

	public String getFormat() {
		return mFormat;
	}
	
	public String getCategory() {
		return mCategory;
	}
	
	public String getFileSize() {
		return mFileSize;
	}
	
	public String getFilename() {
		return mFileName;
	}

	public String getIntro() {
		return mIntro;
	}

	public String getHlIntro() {
		return mHlIntro;
	}

	public String getTag() {
		return mTag;
	}
	
	public Map<String, String> getDHeaders() {
		return mDheaders;
	}
	
	public String getThumbLink() {
		return mThumbLink;
	}

	public int getRating() {
		return mRating;
	}

	public int getRatingCnt() {
		return mRatingCnt;
	}

	public int getDownloads() {
		return mDownloads;
	}

	public String getRelatedUrl() {
		return mRelatedUrl;
	}

	/** 获取下载log */
	public List<String> getDLog() {
		return mDLog;
	}
	
	public String getJsonString(){
		return mJsonString;
	}

	public String getUpdatedAt(){
		return mUpdatedAt;
	}
	
	@Override
	public String getType() {
		return mType;
	}
	
	/**
	 * Reads every shared field in order inside one try block. The opt calls supply defaults, but a
	 * throwing call stops parsing and is logged. Every later field then keeps its prior value,
	 * including mJsonString, which is assigned last.
	 */
	@SuppressWarnings("unchecked")
	public void load(JSONObject obj) {
		try {
			mId = obj.optString(TAG_ID, "");
			mName = obj.optString(TAG_NAME, "");
			mHlName = obj.optString(TAG_HLNAME, "");
			mVisibleTop = obj.optBoolean(TAG_VISIBLE_TOP, false);

			mComposition = obj.optInt(TAG_COMPOSITION, -1);
			
			ArrayList<String> urls = new ArrayList<String>();
			// Composition picks the URL source: 1 reads the single parts_url, 2 reads the single
			// chapters_url, and any other value, including -1 for a missing key, copies each entry
			// of the urls array. For example, composition 2 with chapters_url "c" gives ["c"], and
			// a missing chapters_url gives an empty list.
			switch (getComposition()) {
			case 1:
				// The null fallback tells a missing key apart from an empty string, so no empty
				// URL is added.
				String tmp = obj.optString(TAG_PARTS_URL, null);
				if (tmp != null)urls.add(tmp);
				break;
			case 2:
				tmp = obj.optString(TAG_CHAPTERS_URL, null);
				if (tmp != null)urls.add(tmp);
				break;
			default:
				JSONArray jsonUrls = obj.optJSONArray(TAG_URLS);
				if (jsonUrls != null) {
					for (int i = 0; i < jsonUrls.length(); i++) {
						urls.add(jsonUrls.optString(i));
					}
				}
				break;
			}
			mUrls = urls;
			
			
			
			mSrcUrl = obj.optString(TAG_SRC_URL, "");
			// Only the integer 1 counts as clickable; 0, any other number and a missing key (-1)
			// all give false.
			mSrcLinkClickable = obj.optInt(TAG_SRC_CLICKABLE, -1)==1;

			mFormat = obj.optString(TAG_FORMAT, "");
			mCategory = obj.optString(TAG_CATEGORY, "");
			mFileSize = obj.optString(TAG_FILESIZE, "");
			mIntro = obj.optString(TAG_INTRO, "");
			mHlIntro = obj.optString(TAG_HLINTRO, "");
			mTag = obj.optString(TAG_TAG, "");

			JSONObject jsonDheaders = obj.optJSONObject(TAG_DHEADERS);
			if (jsonDheaders != null) {
				Map<String, String> map = new HashMap<String, String>();
				// Values are stored in text form through optString, so numbers or booleans under
				// dheaders become strings.
				Iterator<String> iter = jsonDheaders.keys();
				while (iter.hasNext()) {
					String key = iter.next();
					String value = jsonDheaders.optString(key);
					map.put(key, value);
				}
				mDheaders = map;
			}
			
			mThumbLink = obj.optString(TAG_THUMB, "");
			mRating = obj.optInt(TAG_RATING, 0);
			mRatingCnt = obj.optInt(TAG_RATING_CNT, 0);
			mDownloads = obj.optInt(TAG_DOWNLOADS, 0);
			mFileName = obj.optString(TAG_FILENAME, "");

			mType = obj.optString(TAG_TYPE, "");
			mUpdatedAt = obj.optString(TAG_UPDATED_AT, "");
			// Unlike the other strings, a missing related_url leaves null rather than an empty
			// string.
			mRelatedUrl = obj.optString("related_url", null);
			
			mNewMark = obj.optInt(TAG_NEW, -1);
			JSONArray jArr = obj.optJSONArray("dlog");
			if(jArr != null){
				mDLog = new ArrayList<String>();
				for (int i = 0; i < jArr.length(); i++) {
					mDLog.add(jArr.getString(i));
				}
			}
			jArr = obj.optJSONArray("vlog");
			if(jArr != null){
				mVLog = new ArrayList<String>();
				for (int i = 0; i < jArr.length(); i++) {
					mVLog.add(jArr.getString(i));
				}
			}
			
			// On a first load, a non-null value here means every step above completed.
			mJsonString = obj.toString();
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(TAG, getClass().getName() + " :: " + e.getMessage());
		}
	}

	/**
	 * This debug dump of the shared fields dereferences the URL list, so call it only after load
	 * has run.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("composition ======================== " + getComposition());
		sb.append(",id ======================== " + getId());
		sb.append(",name ======================== " + getName());
		sb.append(",urls ======================== " + getUrls().toString());
		sb.append(",src_url ======================== " + getSrcUrl());
		sb.append(",src_clickable ======================== "
				+ isSrcLinkClickable());
		sb.append(",format ======================== " + getFormat());
		sb.append(",updated ======================== " + getUpdatedAt());
		sb.append(",type ======================== " + getType());
		sb.append(",category ======================== " + getCategory());
		sb.append(",filesize ======================== " + getFileSize());
		sb.append(",intro ======================== " + getIntro());
		sb.append(",dheaders ======================== " + getDHeaders());
		sb.append(",thumb link ======================== " + getThumbLink());
		sb.append(",rating ========================" + getRating());
		sb.append(",rating_cnt ========================" + getRatingCnt());
		sb.append(",downloads ======================== " + getDownloads());
		sb.append(",Filename ======================== " + getFilename());
		sb.append(",mNewMark:" + mNewMark);
		return sb.toString();
	}
}
