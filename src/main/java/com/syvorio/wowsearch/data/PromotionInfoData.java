/*
 * Parses a promotion reply into two lists of PromotionInfoItem, one from data.top and one from
 * data.side. Each list stays null when its array is missing or empty, so callers must null-check
 * both getters.
 */
package com.syvorio.wowsearch.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromotionInfoData {
    
    private static final String TAG_DATA = "data";
    private static final String TAG_TOP = "top";
    private static final String TAG_SIDE = "side";
    
    private List<PromotionInfoItem> mTopAdList = null;
    private List<PromotionInfoItem> mSideAdList = null;
    
    public List<PromotionInfoItem> getTopAdList() {
        return mTopAdList;
    }
    
    public List<PromotionInfoItem> getSideAdList() {
        return mSideAdList;
    }
    
    /**
     * A null obj does nothing. getJSONObject throws when "data" is absent, and the catch then
     * leaves both lists null. The top and side arrays share one try block, so a bad top item skips
     * the side array entirely.
     */
    public void load(JSONObject obj) {
        try {
            if (obj != null) {
            	JSONObject dataObj = obj.getJSONObject(TAG_DATA);
                if (dataObj != null) {
                	JSONArray topAdObj = dataObj.optJSONArray(TAG_TOP);
                	if (topAdObj != null && topAdObj.length() > 0) {
                		mTopAdList = new ArrayList<PromotionInfoItem>();
                		for (int i = 0; i < topAdObj.length(); i++) {
                			PromotionInfoItem ad = new PromotionInfoItem();
                			ad.load(topAdObj.getJSONObject(i));
                			mTopAdList.add(ad);
                		}
                	}
                	JSONArray sideAdObj = dataObj.optJSONArray(TAG_SIDE);
                	if (sideAdObj != null && sideAdObj.length() > 0) {
                		mSideAdList = new ArrayList<PromotionInfoItem>();
                		for (int i = 0; i < sideAdObj.length(); i++) {
                			PromotionInfoItem ad = new PromotionInfoItem();
                			ad.load(sideAdObj.getJSONObject(i));
                			mSideAdList.add(ad);
                		}
                	}
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } 
    }
    
    @Override
    public String toString() {
        return "mTopAdList: " + mTopAdList + ", mSideAdList: " + mSideAdList;
    }
}
