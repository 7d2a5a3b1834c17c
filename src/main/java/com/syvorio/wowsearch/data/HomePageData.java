/*
 * Parses the home page JSON into promotion items, topics and widget sections. load reads the
 * top-level "ads" array, and under "data" it reads "topics" and "commends". Each section has its
 * own try block, so a malformed section leaves the others intact. A list stays null when its key
 * is absent or its array is empty, and a failure part way through an array keeps the items already
 * added. Widget parses one section and uses LtItemFactory to pick each item's class from the
 * section's own type.
 */
package com.syvorio.wowsearch.data;

import android.util.Log;

import com.syvorio.wowsearch.data.letou.LtDataItemBase;
import com.syvorio.wowsearch.data.letou.LtItemFactory;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomePageData {
    
    private static final String TAG = "wowSearch:HomePageData";
    
    private static final String TAG_DATA = "data";
    private static final String TAG_TOPICS = "topics";
    private static final String TAG_PROMOTION = "ads";
    private static final String TAG_COMMENDS = "commends";
    
    
    private List<TopicItem> mTopicList = null;
	private List<PromotionInfoItem> mPromotionList = null;
    private List<Widget> mWidgetList  = null;
    
    public List<PromotionInfoItem> getPromotionList() {
        return mPromotionList;
    }
    
    public List<Widget> getWidgetList() {
        return mWidgetList;
    }
    
    /**
     * Clears the topic and widget lists but leaves the promotion list untouched. The lists are
     * emptied in place, not set back to null.
     */
    public void release() {
        if(mTopicList != null) {
            mTopicList.clear();
        }
        
        if(mWidgetList != null) {
            mWidgetList.clear();
        }
    }
    
    /**
     * Package-private, so only code in this package, such as DataManager, fills the object.
     * Calling load again replaces each section whose new array is non-empty and keeps the old list
     * where the new array is absent or empty.
     */
    void load(JSONObject obj) {
        try {
        	JSONArray ads = obj.optJSONArray(HomePageData.TAG_PROMOTION);
        	if(ads != null && ads.length()>0){
        		mPromotionList = new ArrayList<PromotionInfoItem>();
                for (int i = 0; i < ads.length(); i++) {
                	PromotionInfoItem ad = new PromotionInfoItem();
                    JSONObject adObj = ads.getJSONObject(i);
                    ad.load(adObj);
                    ad.toString();
                    mPromotionList.add(ad);
                }
        	}
        } catch (Exception e) {
            Log.d(TAG, Log.getStackTraceString(e));
        }
        
        try {
            JSONObject dataObj = obj.optJSONObject(HomePageData.TAG_DATA);
            if(dataObj != null) {
                try {
                    JSONArray topics = dataObj.optJSONArray(HomePageData.TAG_TOPICS);
                    if (topics != null && topics.length() > 0) {
                        mTopicList = new ArrayList<TopicItem>(); 
                        for (int i = 0; i < topics.length(); i++) {
                            TopicItem topic = new TopicItem();
                            JSONObject topicObj = topics.getJSONObject(i);
                            topic.load(topicObj);
                            mTopicList.add(topic);
                        }
                    }
                } catch (Exception e) {
                    Log.d(TAG, Log.getStackTraceString(e));
                }
                
                try {
                    JSONArray commends = dataObj.optJSONArray(HomePageData.TAG_COMMENDS);
                    if (commends != null && commends.length() > 0) {
                        mWidgetList = new ArrayList<Widget>(); 
                        for (int i = 0; i < commends.length(); i++) {
                            Widget commend = new Widget();
                            JSONObject commendObj = commends.getJSONObject(i);
                            commend.load(commendObj);
                            mWidgetList.add(commend);
                        }
                    }
                } catch (Exception e) {
                    Log.d(TAG, Log.getStackTraceString(e));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public static class Widget {
        private static final String TAG_NAME = "name";
        private static final String TAG_TYPE = "type";
        private static final String TAG_MORE_BTN = "more"; 
        private static final String TAG_ITEMS = "items";
        
        public static final int VISIBLE_MORE_BTN = 1;
        public static final int UNVISIBLE_MORE_BTN = 0;
        
        private String mName = null;
        private String mType = null;
        private ClickAction mMoreBtnAction = null;
        private List<ListItem> mItems = null;
        
        public String getName() {
            return mName;
        }

        public String getType() {
            return mType;
        }
        
        public ClickAction getMoreBtnAction() {
            return mMoreBtnAction;
        }

        public List<ListItem> getItems() {
            return mItems;
        }

        /**
         * A null obj leaves every field null. Name and type default to "" when missing, and the
         * type is passed to the factory even when empty. If the factory returns null or an item
         * that is not an LtDataItemBase, the exception is logged and the items parsed so far
         * remain.
         */
        void load(JSONObject obj) {
            if (obj != null) {
                try {
                    mName = obj.optString(Widget.TAG_NAME, "");
                    mType = obj.optString(Widget.TAG_TYPE, "");
                    
                    // The "more" object is optional; without it, getMoreBtnAction returns null.
                    JSONObject moreBtnObj = obj.optJSONObject(Widget.TAG_MORE_BTN);
                    if(moreBtnObj != null) {
                        mMoreBtnAction = new ClickAction();
                        mMoreBtnAction.load(moreBtnObj);
                    }
                    
                    JSONArray itemArr = obj.optJSONArray(Widget.TAG_ITEMS);
                    if (itemArr != null && itemArr.length() > 0) {
                        mItems = new ArrayList<ListItem>();    
                        for (int i = 0; i < itemArr.length(); i++) {
                            JSONObject itemObj = itemArr.getJSONObject(i);
                            ListItem item = LtItemFactory.getInstance().getItem(mType);
                            ((LtDataItemBase)item).load(itemObj);
                            mItems.add(item);
                        }
                    }
                } catch (Exception e) {
                    Log.d(TAG, Log.getStackTraceString(e));
                } 
            } 
        }
    }
}
