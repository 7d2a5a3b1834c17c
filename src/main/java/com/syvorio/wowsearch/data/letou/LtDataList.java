/*
 * Holds one page of search results parsed from a response object: promotion entries, result items
 * and paging totals. The constructor fixes the category, and load builds every result item through
 * LtItemFactory using that category. All items on a page therefore share one concrete type. Each
 * of the three sections is parsed in its own try block, so a JSON error in one does not stop the
 * next.
 */
package com.syvorio.wowsearch.data.letou;

import android.util.Log;

import com.syvorio.wowsearch.data.DataList;
import com.syvorio.wowsearch.data.ListItem;
import com.syvorio.wowsearch.data.PromotionInfoItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LtDataList implements DataList{
	private static final String TAG = "wowSearch:LtDataList";
	
	private static final String TAG_PROMOTION="ads";

	/**
	 * This stays null when the "ads" array is missing or empty.
	 */
	private List<PromotionInfoItem> mPromotionList = null;
	private List<ListItem> mList = new ArrayList<ListItem>();
	
	private String mCategory = null;
	private String mSubCategory = null;
	private String mkeyword = null;
	private int mPageNumber = 0;
	private int mTotalCount = 0;
	private int mStartCount = 0;
	/**
	 * These are read from the "extra" object, where total and start are required and oor defaults
	 * to 0.
	 */
	private int mOorCount = 0;

	public LtDataList(String category, String subCategory, int pageNumber) {
		super();
		mCategory = category;
		mSubCategory = subCategory;
		mPageNumber = pageNumber;
	}

	@Override
	public List<PromotionInfoItem> getPromotionList() {
		return mPromotionList;
	}

	@Override
	public List<ListItem> getDataList() {
		return mList;
	}

	public String getCategory() {
		return mCategory;
	}

	@Override
	public int getTotalCount() {
		return mTotalCount;
	}
	
	public void load(JSONObject obj) {
		//Promotion
		try {
			JSONArray promotionArr = obj.optJSONArray(TAG_PROMOTION);
			if (promotionArr != null && promotionArr.length()>0) {
				mPromotionList = new ArrayList<PromotionInfoItem>();;
				JSONObject promotionObj;
				for (int i = 0; i < promotionArr.length(); i++) {
					PromotionInfoItem promotion = new PromotionInfoItem();
					// getJSONObject throws when an entry is not an object, and the catch below
					// then keeps the promotions added so far.
					promotionObj = promotionArr.getJSONObject(i);
					promotion.load(promotionObj);
					
					mPromotionList.add(promotion);
				}
			}
		} catch (JSONException e) {
			Log.d(TAG, "load fail:" + Log.getStackTraceString(e));
		}

		//Data
		try {
			JSONArray jsonArray = obj.optJSONArray("data");
			if (jsonArray != null && jsonArray.length() != 0) {
				Log.d(TAG, "jsonArray.length() ================== "
						+ jsonArray.length());
				for (int i = 0; i < jsonArray.length(); i++) {
					// The item kind comes from the list's category, not from the entry, so a
					// category the factory does not know yields null.
					LtDataItemBase item = LtItemFactory
							.getInstance().getItem(getCategory());
					if (item == null) {
						Log.d(TAG, "LtDataList get item ========= null" + i);
						// The category is the same for every entry, so a null comes at the first
						// entry. This return leaves load entirely: mList stays empty and the extra
						// totals below are skipped.
						return;
					}
					item.load(jsonArray.getJSONObject(i));
					mList.add(item);
				}
			} else {
				Log.d(TAG, "LtDataList get json obj data ========= null");
			}
		} catch (JSONException e) {
			Log.d(TAG, "load fail:" + Log.getStackTraceString(e));
		}

		// extra
		try {
			JSONObject extraObj = obj.optJSONObject("extra");
			if (extraObj != null) {
				// If total is missing, getInt throws and both counts stay 0; if only start is
				// missing, total is already stored.
				mTotalCount = extraObj.getInt("total");
				mStartCount = extraObj.getInt("start");
				mOorCount = extraObj.optInt("oor", 0);
			}
		} catch (JSONException e) {
			Log.d(TAG, "load fail:" + Log.getStackTraceString(e));
		}
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("mPromotionList: "+mPromotionList);
		sb.append("mList: "+mList);
		sb.append(",mCategory: "+mCategory);
		sb.append(",mSubCategory: "+mSubCategory);
		sb.append(",mkeyword: "+mkeyword);
		sb.append(",mPageNumber: "+mPageNumber);
		sb.append(",mTotalCount: "+mTotalCount);
		sb.append(",mStartCount: "+mStartCount);
		sb.append(",mOorCount: "+mOorCount);
		return sb.toString();
	}
}
