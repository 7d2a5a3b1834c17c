/*
 * Singleton gateway that turns server endpoints into model objects. Most methods ask the ApiConfig
 * singleton for a URL, fetch JSON through JsonUtil or post to it, and hand the result to a model
 * class's load method. Most methods catch and log failures and report them as a null return rather
 * than throwing, so callers must null-check results. The resource list queries share
 * getResourceDataList, and the paged topic query shares getTopicListData. Three methods are
 * synchronized on the single instance, so those three never run at the same time.
 */
package com.syvorio.wowsearch.data;

import android.util.Log;

import com.syvorio.wowsearch.data.letou.LtDataItemBase;
import com.syvorio.wowsearch.data.letou.LtDataList;
import com.syvorio.wowsearch.data.letou.LtItemFactory;
import com.syvorio.wowsearch.data.letou.LtVideoItem;
import com.syvorio.wowsearch.network.ApiConfig;
import com.syvorio.wowsearch.network.HttpUtil;
import com.syvorio.wowsearch.network.JsonUtil;
import com.syvorio.wowsearch.utils.Config;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataManager {
    private static final String TAG = "wowSearch:DataManager";
    
    public static final int GONE_PROMOTION = -1;
    public static final int UNVISIBLE_PROMOTION = 0;
    public static final int VISIBLE_PROMOTION = 1;
    
    public static final String WEIBO_URL = "http://weibo.com/wowsearch";
	
	/**
	 * Created eagerly when the class loads; together with the private constructor, getInstance
	 * always returns this one object.
	 */
	private static DataManager sInstance = new DataManager();

	private DataManager() {
	}
	
	public static DataManager getInstance() {
		return sInstance;
	}

	/**
	 * This getter and the three after it only forward to the ApiConfig singleton, so they return
	 * whatever it currently holds.
	 */
	public int getCacheTimeMinutes() {
		return ApiConfig.getInstance().getCacheTimeMinutes();
	}
	
	public String getSlideLogoUrl() {
		return ApiConfig.getInstance().getSlideLogoUrl();
	}
	
	public String getSideDecorationUrl() {
		return ApiConfig.getInstance().getSideDecorationUrl();
	}
	
	public String getSnsWowSearch() {
		return ApiConfig.getInstance().getSnsWowSearch();
	}
	
	/**
	 * Returns null only when JsonUtil yields no object. A reply without a "data" object still
	 * gives a PromotionInfoData with both lists null, because its load catches the JSONException.
	 */
	public PromotionInfoData getPromotionInfoData(String adType) {
        // json data to obj 
        PromotionInfoData modelAd = null;
        
        String url = ApiConfig.getInstance().getPromotionInfoUrl(adType);
        Log.d(TAG, "get ad model url ========================== " + url);
        JSONObject obj = JsonUtil.getJSONObject(url);
        if (obj != null) {
            modelAd = new PromotionInfoData();
            modelAd.load(obj);
        }
        
        return modelAd;
    }
	
	/**
	 * Synchronized on the singleton, like getHomePageData and getVideoPart. Returns the parsed hot
	 * words, or null when the fetch yields nothing or anything throws along the way.
	 */
	public synchronized List<String> getHotWordsList(String type, int hotWordsNum) {
		try{
			String url = ApiConfig.getInstance().getHotWordsUrl(type, hotWordsNum);
	        Log.d(TAG, "get search hot words URL ========================== " + url);
	        JSONObject obj = JsonUtil.getJSONObject(url);
	        if (obj != null) {
	            SearchHotWords hotWords = new SearchHotWords();
	            hotWords.load(obj);
	            return hotWords.getHotWords();
	        }
		}
		catch (Exception e) {
            e.printStackTrace();
        }
		return null;
	}
	
	/**
	 * Loads the home page and falls back to the default JSON from Config when the network gives no
	 * object. If that default is malformed, the JSONException is caught and the result becomes
	 * null.
	 */
	public synchronized HomePageData getHomePageData() {
        // json data to obj 
        HomePageData modelHomePage = null;
        
        try {
            String url = ApiConfig.getInstance().getHomeUrl();
            Log.d(TAG, "get home model url ========================== " + url);
            JSONObject obj = JsonUtil.getJSONObject(url);
            if(obj == null && Config.getDefaultHomeJson() != null){
            	obj = new JSONObject(Config.getDefaultHomeJson());
            }
            
            if (obj != null) {
                modelHomePage = new HomePageData();
                modelHomePage.load(obj);
            }
        } catch (Exception e) {
            e.printStackTrace();
            modelHomePage = null;
        }
        
        return modelHomePage;
    }
	
	public void setDynamicDataChanged(boolean isChanged) {
	}
	
	 public DataList getSearchDataWithLimit(String type, String key, int start, int limit) {
	        // The key is encoded for use in a query string before the URL is built, e.g. "a b&c"
	        // becomes "a+b%26c". The type selects both the endpoint and the category passed on for
	        // parsing.
	        String keyEncoded = URLEncoder.encode(key);
	        String url = ApiConfig.getInstance().getSearchUrlWithLimit(type, keyEncoded, start, limit);

	        return getResourceDataList(type, url);
	    }
	 
	 public TopicListData getTopicListDataWithPage(String categoryId, int page, int pageSize) {
	        String url = ApiConfig.getInstance().getTopicListUrlWithPage(categoryId, page, pageSize);
	        
	        return getTopicListData(url);
	    }
	    
	 /**
	  * The fetched object is loaded into a new TopicListData. The result is null only when an
	  * exception is raised during the fetch or the load.
	  */
	 private TopicListData getTopicListData(String url) {
		   
	        TopicListData modelTopic = null;
	        try {
	            Log.d(TAG, "get topic list model url ========================== " + url);
	            JSONObject obj = JsonUtil.getJSONObject(url);
	            modelTopic = new TopicListData();
	            modelTopic.load(obj);
	        } catch (Exception e) {
	            e.printStackTrace();
	            modelTopic = null;
	        }
	        
	        return modelTopic;
	    }
	 
	 /**
	  * TopicDetailData is built with the type before load runs. The result is null when there is
	  * no response or when parsing throws.
	  */
	 public TopicDetailData getTopicDetailData(String type, String topicId) {
	        // json data to obj 
	        TopicDetailData modelTopicDetail = null;
	        try {
	            String url = ApiConfig.getInstance().getTopicUrl(type, topicId);
	            Log.d(TAG, "get topic data url ========================== " + url);
	            JSONObject obj = JsonUtil.getJSONObject(url);
	            if (obj != null) {
	                modelTopicDetail = new TopicDetailData(type);
	                modelTopicDetail.load(obj);
	            }
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	        return modelTopicDetail;
	    }
	 
	 /**
	  * Asks the server which packages have updates. Each map must hold "PackageName" and a numeric
	  * "PackageVersion". A null or empty input returns null without sending a request. A
	  * non-numeric version throws NumberFormatException, which is caught and also gives null.
	  */
	 public List<AppUpdateData> getAppUpdateList(List<Map<String, String>> appUpdList) {
	        // json data to obj 
	        List<AppUpdateData> updResultData = null;
	        try {
	            String url = ApiConfig.getInstance().getAppUpdUrl();
	            Log.d(TAG, "get app upd model url ========================== " + url);
	            
	            if(appUpdList != null && appUpdList.size() > 0){
		            //post data to server, and return list value
	            	JSONArray tmpArr = new JSONArray();
	            	// Builds an array of [name, version] pairs, e.g. [["a.b",12],["c.d",3]], which
	            	// is sent as the "packages" parameter.
	            	for(int i=0; i<appUpdList.size(); i++){
	            		JSONArray refArr = new JSONArray();
	            		refArr.put(appUpdList.get(i).get("PackageName"));
	            		refArr.put(Integer.parseInt(appUpdList.get(i).get("PackageVersion")));
	            		tmpArr.put(refArr);
	            	}
		            String postData = tmpArr.toString();
		            JSONObject obj = JsonUtil.postJsonWithParam(url, "packages", postData);
		            if (obj != null){
		            	JSONObject dataObj = obj.optJSONObject("data");
		                if(dataObj != null){
		                	JSONArray packageArr = dataObj.optJSONArray("update_list");
		                	// An empty update_list gives an empty list, so null only means a failed request.
		                	if(packageArr != null){
		                		updResultData = new ArrayList<AppUpdateData>();
		                		for(int i=0; i<packageArr.length(); i++){
		                			JSONObject itemObj = packageArr.getJSONObject(i);
		                			AppUpdateData item = new AppUpdateData();
		                			item.load(itemObj);
		                			updResultData.add(item);
		                		}
		                	}
		                }
		            }
	            }
	        } catch (Exception e) {
	            e.printStackTrace();
	            updResultData = null;
	        }
	        return updResultData;
	    } 
	 
	 /**
	  * Same request shape as getAppUpdateList, but for video albums. It pairs "VideoAlbumId" with
	  * an integer "VideoAlbumLastGather" and sends them under the "videos" parameter.
	  */
	 public List<VideoUpdateData> getVideoUpdateList(List<Map<String, String>> videoUpdList) {
	        // json data to obj 
	        List<VideoUpdateData> updResultData = null;
	        try {
	            String url = ApiConfig.getInstance().getVideoUpdUrl();
	            Log.d(TAG, "URL: ========================== " + url);
	            
	            if(videoUpdList != null && videoUpdList.size() > 0){
		            //post data to server, and return list value
	            	JSONArray tmpArr = new JSONArray();
	            	for(int i=0; i<videoUpdList.size(); i++){
	            		JSONArray refArr = new JSONArray();
	            		refArr.put(videoUpdList.get(i).get("VideoAlbumId"));
	            		refArr.put(Integer.parseInt(videoUpdList.get(i).get("VideoAlbumLastGather")));
	            		tmpArr.put(refArr);
	            	}
		            String postData = tmpArr.toString();
		            JSONObject obj = JsonUtil.postJsonWithParam(url, "videos", postData);
		            if (obj != null){
		            	JSONObject dataObj = obj.optJSONObject("data");
		                if(dataObj != null){
		                	JSONArray packageArr = dataObj.optJSONArray("update_list");
		                	// Here an empty update_list leaves the result null, so a null return
		                	// covers a failed request and also the case of no updates.
		                	if(packageArr != null && packageArr.length() > 0){
		                		updResultData = new ArrayList<VideoUpdateData>();
		                		for(int i=0; i<packageArr.length(); i++){
		                			JSONObject itemObj = packageArr.getJSONObject(i);
		                			VideoUpdateData item = new VideoUpdateData();
		                			item.load(itemObj);
		                			updResultData.add(item);
		                		}
		                	}
		                }
		            }
	            }
	        } catch (Exception e) {
	            e.printStackTrace();
	            updResultData = null;
	        }
	        return updResultData;
	    }
	 
	 /**
	  * Both overloads differ only in how ApiConfig builds the URL. Parsing is delegated to the
	  * overload that takes a URL.
	  */
	 public List<SourcesPartItem> getPartsInfosList(String type, String ltid, String urlSuffix){
		 String url = ApiConfig.getInstance().getSourcesPartsUrl(type, ltid, urlSuffix);
		 return getPartsInfosList(url);
	 }
	 
	 /**
	  * This variant also passes driverSort into the URL builder.
	  */
	 public List<SourcesPartItem> getPartsInfosList(String type, String ltid, String urlSuffix, int driverSort){
		 String url = ApiConfig.getInstance().getSourcesPartsUrlBySort(type, ltid, urlSuffix, driverSort);
		 return getPartsInfosList(url);
	 }
	 
	 /**
	  * Parses the "data" array into SourcesPartItem objects. getJSONArray throws when "data" is
	  * missing or not an array. That case, an empty array, a failed fetch and an item that fails
	  * mid-loop all return null, so a partial list is never returned.
	  */
	 public List<SourcesPartItem> getPartsInfosList(String url){
		    List<SourcesPartItem> partsList = null;
	        try {
	            Log.d(TAG, "sources parts list url ========================== " + url);
	            JSONObject obj = JsonUtil.getJSONObject(url);
	            
	            if (obj != null) {
	            	JSONArray arr = obj.getJSONArray("data");
	            	if(arr != null && arr.length() > 0){
	            		partsList = new ArrayList<SourcesPartItem>();
	            		JSONObject dataObj; // json data
            			for(int i = 0; i < arr.length(); i++)
            			{
            				dataObj = arr.getJSONObject(i);
            				SourcesPartItem item = new SourcesPartItem();
            				item.load(dataObj);
            				partsList.add(item);
            			}
	            	}
	            }
	        } catch (Exception e) {
	            e.printStackTrace();
	            partsList = null;
	        }
	        
	        return partsList;
	 }
	 	 
	 public DataList getResCategoryDataWithLimit(String category, int start, int limit, int promotion) {
 	        String url = ApiConfig.getInstance().getResCategoryUrlWithLimit(category, start, limit, promotion);
 
 	        return getResourceDataList(category, url);
 	    }

	 public DataList getResCategoryByIdDataWithPage(String category, String subtypeId, int page, int pageSize) {
	        String url = ApiConfig.getInstance().getResCategoryByIdUrlWithPage(category, subtypeId, page, pageSize);
	
	        return getResourceDataList(category, url);
	    }
	 
	 /**
	  * The URL depends only on referId and paging; category is used solely when constructing the
	  * LtDataList.
	  */
	 public DataList getRelatedDataListWithPage(String category, String referId, int page, int pageSize){
		    String url = ApiConfig.getInstance().getRelatedResourceUrlWithPage(referId, page, pageSize);
		    
		    return getResourceDataList(category, url);
	 }
	 
	 /**
	  * Shared by the search, category and related list methods. A null or empty URL returns null
	  * without sending a request. The list is assigned before load runs and an exception does not
	  * reset it, so an LtDataList whose load threw part way is still returned.
	  */
	 private DataList getResourceDataList(String category, String url) {
	 	        // json data to obj 
	        LtDataList modelDataList = null;
	
	        if (url != null && !"".equals(url)) {
	            try {
	                Log.d(TAG, "DataList URL: ========================== [[[" + url);
	                JSONObject obj = JsonUtil.getJSONObject(url);
	
	                if (obj != null) {
	                    modelDataList = new LtDataList(category, null, 0);
	                    modelDataList.load(obj);
	                }
	            } catch (Exception e) {
	                e.printStackTrace();
	                
	            }
	
	            Log.d(TAG, "LtDataList = " + modelDataList);
	        }
	
	        return modelDataList;
	 }
	 
	 /**
	  * This shortcut and the two after it load the "soft" detail record for an id held in
	  * ApiConfig, returning exactly what getResDetailData returns.
	  */
	 public ListItem skipToFlashPlayerApp() {
		    return getResDetailData("soft", ApiConfig.getInstance().getFlashPlayerId());
	 }
	 
	 public ListItem skipToFlashPlayerPage() {
		    return getResDetailData("soft", ApiConfig.getInstance().getFlashPluginId());
	 }
	 
	 public ListItem skipToVoiceSearchPage() {
		    return getResDetailData("soft", ApiConfig.getInstance().getVoiceSearchId());
	 }
	 
	 /**
	  * Fetches one resource and lets LtItemFactory choose the item class for the category. The
	  * item is kept only after load finishes. A null factory result, a missing "data" object or
	  * any exception, including a failed cast to LtDataItemBase, therefore gives null.
	  */
	 public ListItem getResDetailData(String category, String resId) {
	        // json data to obj 
	        ListItem item = null;
	
	        try {
	
	            String url = ApiConfig.getInstance().getResDetailUrl(category, resId);
	            Log.d(TAG, "get res detail data url detailId["+resId+"]========================== " + url);
	            JSONObject obj = JsonUtil.getJSONObject(url);
	            if (obj != null) {
		                JSONObject dataObj = obj.optJSONObject("data");
		                if (dataObj != null) {
		                	ListItem newItem = LtItemFactory.getInstance().getItem(category);
		                	if(newItem != null){
		                		((LtDataItemBase)newItem).load(dataObj);
		                		item = newItem;
		                	}
		                }
	            }
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	        
	        return item;
	 }
	 
	 /**
	  * Comments and ratings travel entirely in the URL. The reply from Http2Json is discarded, so
	  * callers cannot tell whether the server accepted them.
	  */
	 public void submitComments(String orgid, String resid, String parent_id, String comments, String resname, int versionCode){
		 String url = ApiConfig.getInstance().submitResCommentUrl(orgid, resid, parent_id, comments, resname, versionCode);
	     Log.d(TAG, "submit comment url ===== " + url);
	     JsonUtil.Http2Json(url);
	 }
	 
	 public void submitRate(String orgid, String resid, int rating, String resname, int versionCode){
		 String url = ApiConfig.getInstance().submitResRateUrl(orgid, resid, rating, resname, versionCode);
	     Log.d(TAG, "submit rate url ===== " + url);
	     JsonUtil.Http2Json(url);
	 }
	 
	 /**
	  * Reads comments through getObjNetWorkPriority rather than getJSONObject. A missing or empty
	  * "data" array returns null rather than an empty list. An item that fails to parse drops the
	  * whole list to null.
	  */
	 public List<Comments> getCommentList(String orgid, String resid, int start, int limit){
		 List<Comments> cts = null;
		 try {
			 String url = ApiConfig.getInstance().getResCommentListUrl(orgid, resid, start, limit);
			 Log.d(TAG, "get comment list url ===== " + url);
             JSONObject obj = JsonUtil.getObjNetWorkPriority(url);
             Log.d(TAG,"#####1" + obj);
             if(obj != null){
				 JSONArray commentData = obj.optJSONArray("data");
				 Log.d(TAG,"#####2" + commentData);
				 if(commentData!=null && commentData.length()>0){
					 cts = new ArrayList<Comments>();
					 for(int i=0; i<commentData.length(); i++){
						 Comments item = new Comments();
						 item.load(commentData.getJSONObject(i));
						 cts.add(item);
					 }
				 }
			 }
		 }
		 catch (Exception e) {
             e.printStackTrace();
             cts = null;
		 }
		 return cts;
	 }
	 
	 /**
	  * Returns null when there is no response or no "data" object. An exception is logged as a
	  * stack trace and is not rethrown.
	  */
	 public VideoVsegsItem getVideoVsegsPart(String srcUrl) {
		    VideoVsegsItem   rtnItem = null;
	        try {
	            String url = ApiConfig.getInstance().getVideoVsegsUrl(srcUrl);
	            Log.d(TAG, "video vsegs url ========================== " + url);
	            JSONObject obj = JsonUtil.getJSONObject(url);
	            if (obj != null) {
	                JSONObject dataObj = obj.optJSONObject("data");
	                if(dataObj != null){		                
			            rtnItem = new VideoVsegsItem();
			            rtnItem.load(dataObj);
			            Log.d(TAG, "video vsegs parse ===== " + rtnItem.toString());
	                }
	            } else {
	                Log.d(TAG, "JSONObject is null for url " + url);
	            }
	        } catch (Exception e) {
	            Log.d(TAG, Log.getStackTraceString(e));
	        }
	        
	        return rtnItem;
	}
	 
	 /**
	  * Fills video parts into the given item in place, using only its first URL. A non-video item
	  * or an empty URL list raises an exception before any loading, which is caught.
	  */
	 public synchronized void getVideoPart(ListItem item) {
		 	
		 try {
			 LtVideoItem videoitem = (LtVideoItem)item;
	         String url = ApiConfig.getInstance().getVideoPartUrl(videoitem.getUrls().get(0));
	         
	         JSONObject obj = JsonUtil.getJSONObject(url);
	         if(obj!=null){	        	
	        	 videoitem.loadVideoPart(obj);
	         }
		 }catch (Exception e) {
			 				e.printStackTrace();
		 }
	}
	 
	/**
	 * Returns data.unid from the server's reply. The result is null when the reply, its "data"
	 * object or the "unid" key is missing.
	 */
	public String getUnid() {
		String rtnStr = null;
		JSONObject obj = JsonUtil.Http2Json(ApiConfig.getInstance().getUnidUrl());
		Log.d(TAG, "UNID JSONObject :[" + obj + "]");
		if (obj != null) {
			JSONObject dataObj = obj.optJSONObject("data");
			if (dataObj != null) {
				rtnStr = dataObj.optString("unid", null);
			}
		}

		return rtnStr;

	}
	 
	/**
	 * Touches each URL in list order and reads no response here. An empty list sends nothing.
	 */
	public void countDownTimes(List<String> downUrls) {
		if (downUrls.size() > 0) {
			for (String tmpUrl : downUrls) {
				HttpUtil.touchUrl(tmpUrl);
			}
		}
	}
}
