/*
 * Records user navigation, clicks, downloads and page views as analytics events. Static methods
 * take list items, positions and names, trim them with handleLabel, put raw type, id and name into
 * a JSONObject "extra", and pass that object plus alternating label key/value strings to
 * DralaLixAgent.onEvent, onEventExtra or onPvExtra; some also call Umeng. Three static fields are
 * shared by all calls: mSource holds the path of the last navigation click, mReferer the page id
 * of the last page view that asked to become the referer, and mSearchMode the current input mode.
 * Click methods rewrite mSource, and page-view methods send first and only then replace mReferer,
 * so later events carry where the user came from.
 */
package com.syvorio.wowsearch.utils;

import android.content.Context;
import android.util.Log;

import com.syvorio.wowsearch.adapter.PromotionThumbAdapterListItem;
import com.syvorio.wowsearch.adapter.ThumbAdapterListItem;
import com.syvorio.wowsearch.adapter.TopicThumbAdapterListItem;
import com.syvorio.wowsearch.data.ListItem;
import com.syvorio.wowsearch.data.SourcesPartItem;
import com.syvorio.wowsearch.data.TopicItem;
import com.syvorio.wowsearch.data.letou.LtDataItemBase;
import com.syvorio.wowsearch.service.packsync.InstalledApplicationInfo;
import com.syvorio.wowsearch.uri.IUri;
import com.syvorio.wowsearch.uri.impl.AppSearchUri;
import com.syvorio.wowsearch.uri.impl.ManagerUri;
import com.syvorio.wowsearch.uri.impl.PictureUri;
import com.syvorio.wowsearch.uri.impl.SoftOrGameUri;
import com.syvorio.wowsearch.uri.impl.TopicUri;
import com.syvorio.wowsearch.uri.impl.VideoUri;
import com.syvorio.wowsearch.widget.ButtonGroup;
import com.syvorio.wowsearch.widget.image.ImageData;
import com.dralalix.DralaLixAgent;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 在高级属性加上rc——resource category，如第二级菜单的名称
 */

public class DralaLix {
	/**
	 * Tag for every Log call in this class, both debug traces and the stack traces logged when a
	 * JSON put fails.
	 */
	public static final String TAG = "---------------DralaLix----------------------";
	/**
	 * Compile-time switch for all logging here. While it is true, every event also writes a debug
	 * line, and a JSONException from building the extra object is logged instead of being silently
	 * dropped.
	 */
	private static final boolean DEBUG = true;

	/**
	 * Joins path segments in source strings, referer values and page ids. For example, HOME
	 * becomes "/home" and a home section click becomes "/home/recommend/2". handlePageId checks a
	 * literal "/", which has the same value.
	 */
	private static final String mSeparator = "/";
	
	
	/**
	 * Event names passed as the event id to DralaLixAgent. Most public methods below always send
	 * one fixed name from this list, while titleClick sends whatever name its caller supplies.
	 */
	private static final String EVENT_HOME_CLICK = "home_click";
	private static final String EVENT_SEARCH_CLICK = "search_click";
	private static final String EVENT_MANAGEMENT_CLICK = "management_click";
	
	private static final String EVENT_BACK_CLICK = "back";
	private static final String EVENT_SIDE_CLICK = "side_click";
	private static final String EVENT_CAT_CLICK = "cat_click";
	private static final String EVENT_RES_CLICK = "res_click";

	private static final String EVENT_UPDATE_WOWSEARCH = "update_wowsearch";
	private static final String EVENT_CANCEL_UPDATE_WOWSEARCH= "cancel_update_wowsearch";	
	
	/**
	 * Sent by search(), which also attaches the current mSearchMode as the "sm" label.
	 */
	private static final String EVENT_SEARCH = "search";//搜索事件
	
	private static final String EVENT_DOWNLOAD = "download";
	private static final String EVENT_UPDATE_RES = "update_res";
	private static final String EVENT_RUN_RES = "run_res";
	private static final String EVENT_DELETE_RES = "delete_res";
	private static final String EVENT_MOVE_RES = "move_res";
	//广告点击
	private static final String EVENT_ADVERTISEMENT_CLICK = "advertisement_click";
		
	private static final String EVENT_SINA_WEIBO_CLICK = "sina_weibo_click";
	//主题点击
	private static final String EVENT_TOPIC_CLICK = "topic_click";
	//搜索语音输入
	private static final String EVENT_VOICE_CLICK = "voice_click";
	//搜索结果页面点击事件
	private static final String EVENT_SEARCH_RESULT_CLICK = "search_result_click";
	private static final String EVENT_SEARCH_RECOMMEND_CLICK = "search_recommend_click";
	/**
	 * The public event names can be referenced by callers, for example as the event argument of
	 * the public titleClick.
	 */
	public static final String EVENT_UNSUBSCRIBE = "unsubscribe";
	public static final String EVENT_SUBSCRIBE = "subscribe";
	public static final String EVENT_VIDEO_PLAY = "video_play";
	
	public static final String EVENT_PICTURE_BROWSE = "picture_browse";
	public static final String EVENT_WEIBO_SHARE_CLICK = "weibo_share_click";
	private static final String EVENT_PLAY_VIDEO_FAILED = "play_video_failed";//video 播放失败
	//视频播放记录
	public static final String EVENT_VIDEO_PLAY_LENGTH = "video_play_length";
	//视频下载
	private static final String EVENT_VIDEO_DOWNLOAD = "video_download";
	//专辑测试视频
	public static final String EVENT_DEMO_VIDEO_CLICK = "demo_video_click";
	//教程点击事件
	public static final String EVENT_APP_DETAIL_TUTORIAL_CLICK = "detail_tutorial_click";
	//评论
	public static final String EVENT_COMMENT_CLICK = "comment_click";
	public static final String EVENT_COMMENT_REPLY_CLICK = "comment_reply_click";
	//批量下载
	private static final String EVENT_BATCH_DOWNLOAD = "batch_download";
	
	/**
	 * Path segments used to build mSource values and page ids. For example, MANAGEMENT plus DETAIL
	 * gives "management/detail" in localDetailPageView.
	 */
	private static final String DETAIL = "detail";
	private static final String HOME = "home";
	private static final String MANAGEMENT = "management";
	private static final String SEARCH = "search";
	private static final String TOPIC = "topic";
	private static final String SIDE = "side";
	private static final String NAV = "nav";
	private static final String DEFAULT = "default";
	private static final String RELATED = "related";
	
	/**
	 * Resource types and section names. SOFT and GAME are also the values accepted by
	 * getValidType, together with the literals "picture" and "video".
	 */
	private static final String SOFT = "soft";
	private static final String GAME = "game";	
	private static final String PROMOTION = "promotion";
	private static final String RECOMMEND = "recommend";
	private static final String HOTTEST = "hottest";
	private static final String NEWEST = "newest";
	private static final String MORE = "more";
	private static final String LOCAL = "local";
	
	/**
	 * The two string values mSearchMode can take. updateSearchMode maps the SearchMode enum onto
	 * them.
	 */
	private static final String VOICE = "voice";
	private static final String TEXT = "text";
	
	// JSONObject tag name
	private static final String JSON_TAG_NAME = "name";
	private static final String JSON_TAG_TYPE = "t";
	private static final String JSON_TAG_ID = "id";
	private static final String JSON_TAG_ALBUM = "album";
	private static final String JSON_TAG_TIME = "time";
	/**
	 * listPageView puts the page number here as an int; the "pn" label carries the same number as
	 * a string.
	 */
	private static final String JSON_TAG_PAGE = "page";		//页面，第几页
	private static final String JSON_TAG_QUERY = "q";
	private static final String JSON_TAG_TOPIC = "topic";
	private static final String JSON_TAG_URL = "url";
	// source, referer, page number
	private static final String LABEL_PAGE_NUMBER = "pn";
	private static final String LABEL_SOURCE = "s";
	private static final String LABEL_REFERER = "rf";
	
	/**
	 * Label holding the main readable value of an event, usually the trimmed name, a search
	 * keyword or a composed path such as "/2/Sale".
	 */
	private static final String LABEL_DEFAULT = "df";
	
	private static final String LABEL_SEARCH_TYPE = "st";
	private static final String LABEL_RES_TYPE = "rt";//资源类型
	private static final String LABEL_SEARCH_MODE = "sm";//搜索方式
	
	private static final String LABEL_VIDEO_ALBUM = "va";//专辑名
	private static final String LABEL_PLAY_LENGTH = "pl";	//长度
	private static final String LABEL_PICTURE_ALBUM = "pa";//专辑名
	private static final String LABEL_RES_CATEGORY = "rc";//资源分类
	private static final String LABEL_USER_NAME = "un";//用户名称

	/**
	 * Input mode of a search. updateSearchMode stores it as VOICE or TEXT, and search() attaches
	 * it to each search event.
	 */
	public enum SearchMode {
		VOICE, TEXT
	}

	/**
	 * Path of the last navigation click, starting as "/home". It is replaced by updateSource and
	 * sent as the "s" label by most events. It is not cleared between events, so an event with no
	 * click before it reports the older path.
	 */
	private static String mSource = mSeparator + HOME;
	/**
	 * Page id of the last page view sent with isUpdateReferer true, starting as "/home". Only
	 * detailPageView, listPageView and operatePageView change it; events send it as the "rf"
	 * label.
	 */
	private static String mReferer = mSeparator + HOME;
	/**
	 * Starts as text mode and keeps its value until updateSearchMode is called again.
	 */
	private static String mSearchMode = TEXT;
	
	/**
	 * Private and empty, since every member is static and no instance is needed.
	 */
	private DralaLix() {
	};

	/**
	 * Replaces mSource with the trimmed input, prefixed by "/" if it lacks one. Null or empty
	 * input keeps the previous path. The equality test runs on the raw input, so "soft/nav/tools"
	 * against a stored "/soft/nav/tools" is not equal and is stored again as "/soft/nav/tools".
	 * Updates are serialized on the class lock.
	 */
	private static synchronized void updateSource( String source) {
		if (source != null && source.length() > 0) {
			if(!mSource.equals(source)){
				mSource = handleLabel(source);
				// Guarantees the stored path starts with the separator, so source labels stay
				// uniform whether callers add it or not.
				if( !mSource.startsWith(mSeparator)){
					mSource = mSeparator + mSource;
					}
				}
			}
		// Logs on every call, including calls that left mSource unchanged.
		if(DEBUG){
			Log.d(TAG, "updateSource " + mSource);
			}
		}

	/**
	 * Same rules as updateSource but for mReferer: null or empty is ignored, and other input is
	 * trimmed and prefixed by "/" when needed. Callers pass page ids that handlePageId has already
	 * prefixed, for example "/soft/detail".
	 */
	private static synchronized void updateReferer( String referer) {
		if (referer != null && referer.length() > 0) {
			if(!mReferer.equals(referer)){
			mReferer = handleLabel(referer);
			if(!mReferer.startsWith(mSeparator)){
				mReferer = mSeparator + mReferer;
				}
			}
			}
		if(DEBUG){
			Log.d(TAG, "updateReferer " + mReferer);
			}
		}

	/**
	 * Switching on a null searchMode throws NullPointerException before any assignment, so callers
	 * must pass VOICE or TEXT.
	 */
	public static synchronized void updateSearchMode(SearchMode searchMode) {
		if(DEBUG){
			Log.d(TAG, "updateSearchMode " + searchMode);
			}	
		switch (searchMode) {
		case VOICE:
			mSearchMode = VOICE;
			break;
		case TEXT:
			mSearchMode = TEXT;
			break;
		default:
			mSearchMode = TEXT;
			break;
		}
	}

	
	/**
	 * Sends a title-bar click with only the event name, no labels. When isUpdateSoruce is true,
	 * the source is prefixed here and stored, so "management" becomes "/management". When it is
	 * false the source is never read, which is why titleBackClick can pass null. ctx must be
	 * non-null, because getApplicationContext is called on it first.
	 */
	public static void titleClick( final Context ctx, String event,
			String source, boolean isUpdateSoruce) {
		Context context = ctx.getApplicationContext();
		if (isUpdateSoruce) {
			source = mSeparator + source;
			updateSource( source);
		}
		DralaLixAgent.onEvent(context, event);
		if(DEBUG){
			Log.d(TAG, "titleClick " + event);
			}
	}
	
	/**
	 * The back click sends its event but leaves mSource as it was.
	 */
	public static void titleBackClick(final Context ctx) {
		Context context = ctx.getApplicationContext();
		titleClick(context, EVENT_BACK_CLICK, null, false);
	}
	public static void titleManagementClick(final Context ctx) {
		Context context = ctx.getApplicationContext();
		titleClick(context, EVENT_MANAGEMENT_CLICK, MANAGEMENT, true);
	}
	
	public static void titleHomeClick(final Context ctx) {
		Context context = ctx.getApplicationContext();
		titleClick(context, EVENT_HOME_CLICK, HOME, true);
	}	
	
	public static void titleSearchClick(final Context ctx) {
		Context context = ctx.getApplicationContext();
		titleClick(context, EVENT_SEARCH_CLICK, SEARCH, true);
	}
	
	//首页，促销
	public static void homePromotionClick(Context context, PromotionThumbAdapterListItem listItem, int position) {
		if (listItem != null && listItem.getPromotion() != null) {

			String name = listItem.getPromotion().getName();
			String re_type = listItem.getPromotion().getType();
			String re_id = null;
			homeClick(context, PROMOTION, position, name, re_type, re_id);
			}
	}

	/**
	 * Unwraps the list item's type, id and name. When listItem or its item is null, no event is
	 * sent and mSource is untouched.
	 */
	public static void homeClick(Context context, String section,
			ThumbAdapterListItem listItem,int position) {
		if (listItem != null && listItem.getItem() != null) {

			String name = listItem.getItem().getName();
			String re_type = listItem.getItem().getType();
			String re_id = listItem.getItem().getId();
			homeClick(context, section, position, name, re_type, re_id);
			}
	}

	/**
	 * Builds "/home/[section/]position" and stores it as mSource before sending. For example,
	 * section "recommend" and position 2 give "recommend/2" and then "/home/recommend/2". A null
	 * section gives "/home/2". The event's "s" label is the new mSource.
	 */
	private static void homeClick(final Context ctx, String section,
			int position, String name, String re_type, String re_id) {//resource type, resource id
		Context context= ctx.getApplicationContext();
		String source = "";
		if (section != null) {
			source += section + mSeparator;
		}
		// The int position is appended as decimal text.
		source += position;
		source = mSeparator + HOME + mSeparator + source;
		updateSource( source);
		JSONObject extra = new JSONObject();
		try {
			extra.put(JSON_TAG_TYPE, re_type);
			extra.put(JSON_TAG_ID, re_id);
			extra.put(JSON_TAG_NAME, name);

		} catch (JSONException e) {
			if(DEBUG){
				Log.e(TAG, Log.getStackTraceString(e));
				}
		}
		// Only the trimmed name reaches the labels; extra keeps the raw name, type and id.
		String str = handleLabel(name);
		String str2 = handleLabel(re_type);
		DralaLixAgent.onEventExtra(context, EVENT_HOME_CLICK,
				 1, extra, LABEL_SOURCE, mSource,LABEL_DEFAULT, str);
	    if(DEBUG){
		Log.d(TAG, "homeClick soruce : " + mSource + " extra : " + extra );
	    }
	}

	//搜索结果 & 推荐
	public static void searchResultClick(final Context ctx,String searchType,int pageNum,int position, String name, String re_type, String re_category) {
		Context context = ctx.getApplicationContext();
		JSONObject extra = new JSONObject();
		if (name != null && name.length() > 0) {
			name = handleLabel(mSeparator + searchType + mSeparator + pageNum + mSeparator + position + mSeparator + name);
		}

		String str = handleLabel(re_category);
		try {
			extra.put(JSON_TAG_NAME, name);
		} catch (JSONException e) {
			if(DEBUG){
				Log.e(TAG, Log.getStackTraceString(e));
				}
		}
		DralaLixAgent.onEventExtra(context,EVENT_SEARCH_RESULT_CLICK,1, extra,LABEL_DEFAULT, name, LABEL_PAGE_NUMBER, String.valueOf(pageNum),LABEL_RES_TYPE, re_type,LABEL_SEARCH_TYPE,searchType,LABEL_RES_CATEGORY,str);
	    if(DEBUG){
		Log.d(TAG, "searchResultClick  extra : " + extra + ",type = "+re_type+",search type = "+searchType+", rc = "+str );
	    }	
	}
	
	/**
	 * Sends "/recommend/<position>/<name>" as both the df label and the "name" key of extra; for
	 * example, position 1 and "Maps" give "/recommend/1/Maps". A null or empty name is sent as is.
	 */
	public static void searchRecommendClick(final Context ctx,int position, String name) {
		Context context = ctx.getApplicationContext();
		JSONObject extra = new JSONObject();
		String str = name;
		if (str != null && str.length() > 0) {
			str = handleLabel(mSeparator + RECOMMEND + mSeparator + position + mSeparator + str);	
		}
		
		try {
			extra.put(JSON_TAG_NAME, str);
		} catch (JSONException e) {
			if(DEBUG){
				Log.e(TAG, Log.getStackTraceString(e));
				}
		}
		DralaLixAgent.onEventExtra(context,EVENT_SEARCH_RECOMMEND_CLICK,1, extra,LABEL_DEFAULT, str);
	    if(DEBUG){
		Log.d(TAG, "searchRecommendClick  extra : " + extra);
	    }	
	}	
	
	/**
	 * Sets mSource to "/home/<type>/more", for example "/home/soft/more". A null type leaves
	 * "/home/" with a trailing separator. The event carries only the source label.
	 */
	public static void homeMoreClick(final Context ctx, String type) {
		Context context = ctx.getApplicationContext();
		String source = "";
		if (type != null) {
			source += type+mSeparator+MORE;
		}
		
		source = mSeparator + HOME + mSeparator + source;
		updateSource( source);
		DralaLixAgent.onEvent(context,EVENT_HOME_CLICK, LABEL_SOURCE, mSource);
	    if(DEBUG){
		Log.d(TAG, "homeClick soruce : " + mSource );
	    }	
	}
	
	//视频播放
	
	
	private static void videoPlay(final Context context,String type,String category,String item,SourcesPartItem sourcesPartItem) {
		if (sourcesPartItem != null) {
			String id = sourcesPartItem.getId();
			String name = sourcesPartItem.getName();
			String album = item;
			videoPlay(context,type,id,name,category,album);
		}
	}
	
	
	/**
	 * listItem is dereferenced directly, so it must be non-null; a null sourcesPartItem is handled
	 * by the helper.
	 */
	public static void videoPlay(final Context context,ListItem listItem,SourcesPartItem sourcesPartItem) {
		String type = listItem.getType();
		String category = listItem.getCategory();
		String item = listItem.getName();
		videoPlay(context,type,category,item,sourcesPartItem);
	}
	
	/**
	 * Trims all label values and prefixes the name with the album when the album is non-empty. For
	 * example, album "Series" and name " Ep 1 " give "Series/Ep 1". The same combined name goes
	 * into extra, the df label and Umeng.statistic. The current mSource and mReferer are attached
	 * unchanged.
	 */
	public static void videoPlay(final Context ctx,String type,String id,String name,String category,String album) {
		Context context= ctx.getApplicationContext();
		JSONObject extra = new JSONObject();
		
		String str = handleLabel(name);
		String strCategory_album = handleLabel(category);
		String type_album = handleLabel(type);
		String album_name = handleLabel(album);
		// A null or empty album leaves the name alone, so no leading separator appears.
		if(album_name != null && album_name.length()>0){
			str = album_name+mSeparator+str;
		}
		try {
			
			extra.put(JSON_TAG_TYPE, type_album);
			extra.put(JSON_TAG_ID, id);
			extra.put(JSON_TAG_NAME, str);
			extra.put(JSON_TAG_ALBUM, album_name);

		} catch (JSONException e) {
			if(DEBUG){
				Log.e(TAG, Log.getStackTraceString(e));
				}
		}
		DralaLixAgent.onEventExtra(context, EVENT_VIDEO_PLAY,
				 1, extra, LABEL_SOURCE, mSource,LABEL_DEFAULT, str,LABEL_RES_CATEGORY, strCategory_album,LABEL_RES_TYPE,type_album,LABEL_REFERER,mReferer,LABEL_VIDEO_ALBUM,album_name);
		Umeng.statistic(context, EVENT_VIDEO_PLAY, type_album, str, strCategory_album);
	    if(DEBUG){
		Log.d(TAG, "videoPlay soruce : " + mSource + " extra : " + extra +  ", name : " + str+", category : "+strCategory_album+", type : "+type_album+",referer : "+mReferer+",album : "+album_name);
	    }
	}
	
	//电子相册
	
	public static void pictureBrowse(final Context context,ListItem listItem,SourcesPartItem sourcesPartItem) {
		if (listItem != null) {
			String type = listItem.getType();
			String id = listItem.getId();
			String name = sourcesPartItem.getName();
			String category = listItem.getCategory();
			String album = listItem.getName();
			pictureBrowse(context,type,id,name,category,album);
		}
	}
	
	
	/**
	 * Follows the same steps as videoPlay, except that the event is picture_browse and the album
	 * is sent under the "pa" label instead of "va".
	 */
	public static void pictureBrowse(final Context ctx,String type,String id,String name,String category,String album) {
		
		Context context= ctx.getApplicationContext();
		JSONObject extra = new JSONObject();
		
		String str = handleLabel(name);
		String strCategory_album = handleLabel(category);
		String type_album = handleLabel(type);
		String album_name = handleLabel(album);
		if(album_name != null && album_name.length()>0){
			str = album_name+mSeparator+str;
		}
		try {
			
			extra.put(JSON_TAG_TYPE, type_album);
			extra.put(JSON_TAG_ID, id);
			extra.put(JSON_TAG_NAME, str);
			extra.put(JSON_TAG_ALBUM, album_name);

		} catch (JSONException e) {
			if(DEBUG){
				Log.e(TAG, Log.getStackTraceString(e));
				}
		}
		DralaLixAgent.onEventExtra(context, EVENT_PICTURE_BROWSE,
				 1, extra, LABEL_SOURCE, mSource,LABEL_DEFAULT, str,LABEL_RES_CATEGORY, strCategory_album,LABEL_RES_TYPE,type_album,LABEL_REFERER,mReferer,LABEL_PICTURE_ALBUM,album_name);
		Umeng.statistic(context, EVENT_PICTURE_BROWSE, type_album, str, strCategory_album);
	    if(DEBUG){
		Log.d(TAG, "pictureBrowse soruce : " + mSource + " extra : " + extra +  ", name : " + str+", category : "+strCategory_album+", type : "+type_album+",referer : "+mReferer+", album : "+album_name);
	    }		
	}
	
	/**
	 * Extra gets the raw type, id and name; the labels get trimmed copies, and the same trimmed
	 * values go to Umeng.statistic. mSource is attached but not changed. No event is sent for a
	 * null listItem.
	 */
	public static void subscribe(final Context ctx, ListItem listItem) {
		Context context = ctx.getApplicationContext();
		if ( listItem != null) {
			String type = listItem.getType();
			String id = listItem.getId();
			String name = listItem.getName();
			String category = listItem.getCategory();
			JSONObject extra = new JSONObject();
			

			try {
				extra.put(JSON_TAG_TYPE, type);
				extra.put(JSON_TAG_ID, id);
				extra.put(JSON_TAG_NAME, name);
				
			} catch (JSONException e) {
				if(DEBUG){
					Log.e(TAG, Log.getStackTraceString(e));
					}
			}
			name = handleLabel(name);
			category = handleLabel(category);
			type = handleLabel(type);
			DralaLixAgent.onEventExtra(context, EVENT_SUBSCRIBE, 
					 1, extra, LABEL_SOURCE, mSource,LABEL_DEFAULT, name,LABEL_RES_CATEGORY, category,LABEL_RES_TYPE,type);
			Umeng.statistic(context, EVENT_SUBSCRIBE, type, name, category);
			if(DEBUG){
				Log.d(TAG, "subscribeClick soruce : " + mSource + " extra : " + extra+  ", name : " + name+", category : "+category+", type : "+type);
			    }
		}
	}
	/**
	 * Mirrors subscribe with the unsubscribe event name, so both events have the same label layout
	 * and can be compared.
	 */
	public static void unsubscribe(final Context ctx, ListItem listItem) {
		Context context = ctx.getApplicationContext();
		if ( listItem != null) {
			String type = listItem.getType();
			String id = listItem.getId();
			String name = listItem.getName();
			String category = listItem.getCategory();
			JSONObject extra = new JSONObject();
			

			try {
				extra.put(JSON_TAG_TYPE, type);
				extra.put(JSON_TAG_ID, id);
				extra.put(JSON_TAG_NAME, name);
				
			} catch (JSONException e) {
				if(DEBUG){
					Log.e(TAG, Log.getStackTraceString(e));
					}
			}
			name = handleLabel(name);
			category = handleLabel(category);
			type = handleLabel(type);
			DralaLixAgent.onEventExtra(context, EVENT_UNSUBSCRIBE, 
					 1, extra, LABEL_SOURCE, mSource,LABEL_DEFAULT, name,LABEL_RES_CATEGORY, category,LABEL_RES_TYPE,type);
			Umeng.statistic(context, EVENT_UNSUBSCRIBE, type, name, category);
			if(DEBUG){
				Log.d(TAG, "unsubscribeClick soruce : " + mSource + " extra : " + extra+  ", name : " + name+", category : "+category+", type : "+type);
			    }
		}
	}	
	
	/**
	 * PROMOTION fills resourceClick's section parameter and SOFT its re_section, so the stored
	 * source reads "/soft/promotion/<position>", for example "/soft/promotion/2". Promotions have
	 * no id.
	 */
	public static void softPromotionClick(Context context, PromotionThumbAdapterListItem listItem, int position) {
		if (listItem != null && listItem.getPromotion() != null) {

			String name = listItem.getPromotion().getName();
			String re_type = listItem.getPromotion().getType();
			String re_id = null;
			String section = SOFT;
			resourceClick(context,PROMOTION, position, section, name, re_type, re_id);
			}
	}
	
	public static void gamePromotionClick(Context context, PromotionThumbAdapterListItem listItem, int position) {
		if (listItem != null && listItem.getPromotion() != null) {
			String name = listItem.getPromotion().getName();
			String re_type = listItem.getPromotion().getType();
			String re_id = null;
			String section = GAME;
			resourceClick(context, PROMOTION, position, section, name, re_type, re_id);
			}
	}
	
	public static void picturePromotionClick(Context context, PromotionThumbAdapterListItem listItem, int position) {
		if (listItem != null && listItem.getPromotion() != null) {
			String name = listItem.getPromotion().getName();
			String re_type = listItem.getPromotion().getType();
			String re_id = null;
			String section = "picture";
			resourceClick(context, PROMOTION, position, section, name, re_type, re_id);
			}
	}	
	
	/**
	 * Unlike the other promotion clicks, topic items carry an id, so extra gets a real "id" value.
	 * The source becomes "/topic/promotion/<position>".
	 */
	public static void topicPromotionClick(Context context, TopicThumbAdapterListItem listItem, int position) {
		if (listItem != null && listItem.getItem() != null) {
			ListItem li = listItem.getItem();
			String name = li.getName();
			String re_type = li.getType();
			String re_id = li.getId();
			String section = TOPIC;
			resourceClick(context,PROMOTION, position, section, name, re_type, re_id);
			}
	}
	public static void videoPromotionClick(Context context, PromotionThumbAdapterListItem listItem, int position) {
		if (listItem != null && listItem.getPromotion() != null) {
			String name = listItem.getPromotion().getName();
			String re_type = listItem.getPromotion().getType();
			String re_id = null;
			String section = "video";
			resourceClick(context,PROMOTION, position, section, name, re_type, re_id);
			}
	}
	public static void sidePromotionClick(Context context, PromotionThumbAdapterListItem listItem, int position) {
		if (listItem != null && listItem.getPromotion() != null) {
			String name = listItem.getPromotion().getName();
			String re_type = listItem.getPromotion().getType();
			String re_id = null;
			String section = SIDE;
			resourceClick(context, PROMOTION, position, section, name, re_type, re_id);
			}
	}
	
	/**
	 * Passes null as the section so resourceClick keeps the current mSource; the given section
	 * becomes re_section and is sent only as the "rt" label.
	 */
	public static void resourceListClick(Context context, ThumbAdapterListItem listItem, String section,int position) {
		if (listItem != null && listItem.getItem() != null) {
			String name = listItem.getItem().getName();
			String re_type = listItem.getItem().getType();
			String re_id = listItem.getItem().getId();
			resourceClick(context, null,position, section, name, re_type, re_id);
			}
	}
	
	/**
	 * When section is non-null, stores "/re_section/section/position" as mSource before sending;
	 * with a null section the earlier path stays. The event carries mSource, the trimmed
	 * re_section as "rt", and the trimmed name as df.
	 */
	private static void resourceClick(final Context ctx, String section,
			int position, String re_section, String name, String re_type, String re_id) {
		Context context = ctx.getApplicationContext();
		if (section != null) {
			String source = "";
			source +=   mSeparator + re_section + mSeparator + section+mSeparator+position;
			updateSource( source);
		}

		JSONObject extra = new JSONObject();
		try {
			extra.put(JSON_TAG_TYPE, re_type);
			extra.put(JSON_TAG_ID, re_id);
			extra.put(JSON_TAG_NAME, name);

		} catch (JSONException e) {
			if(DEBUG){
				Log.e(TAG, Log.getStackTraceString(e));
				}
		}
		String str = handleLabel(name);
		// The "rt" label here is the section name such as "soft" or "topic", not the resource's
		// own type, which is only in extra.
		String str2 = handleLabel(re_section);
		DralaLixAgent.onEventExtra(context, EVENT_RES_CLICK,
				1, extra, LABEL_SOURCE, mSource,LABEL_RES_TYPE,str2,LABEL_DEFAULT, str);
	    if(DEBUG){
		Log.d(TAG, "resourceClick soruce : " + mSource + ", rt : rt extra : " + extra );
	    }
	}
	
	// 侧边栏，同上点击标题，更新source
		public static void sideClick(final Context ctx, String category) {
			Context context = ctx.getApplicationContext();
			category = handleLabel(category);
			DralaLixAgent.onEvent(context, EVENT_SIDE_CLICK, 
					LABEL_DEFAULT, category);
			String source = mSeparator + category + mSeparator + NAV  + mSeparator + DEFAULT;
			source = handleLabel(source);
			updateSource( source);
			if(DEBUG){
				Log.d(TAG, "sideClick category : " + category);
			    }
		}
		
		// category 第一级菜单内容
		// subCategory 第二级菜单内容
		public static void categoryClick(final Context ctx,String category, ButtonGroup.Water subCategory) {
			Context context = ctx.getApplicationContext();
			String str1 = subCategory.getContent();
			category = handleLabel(category);
			str1 = handleLabel(str1);
			DralaLixAgent.onEvent(context,EVENT_CAT_CLICK,
					LABEL_RES_TYPE, category,LABEL_RES_CATEGORY,str1	);
			
			updateSource( category + mSeparator
					+ NAV + mSeparator + str1);
			if(DEBUG){
				Log.d(TAG, "categoryClick subCategory : " + str1);
			    }
		}
		
		// 不用再更新source
		public static void topicClick(final Context ctx, String topic) {
			Context context = ctx.getApplicationContext();
			topic = handleLabel(topic);
			DralaLixAgent.onEvent(context,EVENT_TOPIC_CLICK,
					 LABEL_DEFAULT, topic);
			if(DEBUG){
				Log.d(TAG, "topicClick topic : " + topic);
			    }
		}

		/**
		 * The only label is the current mReferer, so the event records the page last marked as
		 * referer.
		 */
		public static void sinaWeiboClick(final Context ctx) {
			Context context = ctx.getApplicationContext();
			DralaLixAgent.onEvent(context,EVENT_SINA_WEIBO_CLICK, 
					 LABEL_REFERER, mReferer);
			if(DEBUG){
				Log.d(TAG, "sinaWeiboClick referer : " + mReferer);
			    }
		}

		/**
		 * The df label is "/<position>/<trimmed name>", for example "/2/Summer Sale". Nothing is
		 * sent for a null item or promotion.
		 */
		public static void adClick(final Context ctx, PromotionThumbAdapterListItem listItem, int position) {
			Context context = ctx.getApplicationContext();
			if (listItem != null && listItem.getPromotion() != null) {
				String name = mSeparator + position +mSeparator + handleLabel(listItem.getPromotion().getName());
				DralaLixAgent.onEvent(context, EVENT_ADVERTISEMENT_CLICK, 
						 LABEL_DEFAULT, name);
				if(DEBUG){
					Log.d(TAG, "adClick name : " + name);
				    }
			}
		}
		
		/**
		 * An empty or null keyword returns at once, so neither the event nor the new source is
		 * produced. Otherwise mSource becomes "/search" before sending. The raw keyword goes in
		 * extra under "q" and the trimmed keyword in df, with re_type, searchType and mSearchMode
		 * as labels.
		 */
		public static void search(final Context ctx,String keyword,String re_type,String searchType) {
			if (keyword == null || keyword.length() == 0) {
				return;
			}
			Context context = ctx.getApplicationContext();
			JSONObject extra = new JSONObject();
			try {
				extra.put(JSON_TAG_QUERY, keyword);
				extra.put(JSON_TAG_TYPE, re_type);
			} catch (JSONException e) {
				if(DEBUG){
					Log.e(TAG, Log.getStackTraceString(e));
					}
			}
			updateSource( mSeparator + SEARCH);
			keyword = handleLabel(keyword);
			DralaLixAgent.onEventExtra(context, EVENT_SEARCH, 1,extra,
					LABEL_DEFAULT, keyword,LABEL_RES_TYPE,re_type, LABEL_SEARCH_TYPE, searchType, LABEL_SEARCH_MODE, mSearchMode);
			if(DEBUG){
				Log.d(TAG, "search keyword : " + keyword + ",extra = "+ extra + ",type = "+re_type+",search type = "+searchType+", search mode = "+mSearchMode);
			    }
		}

		/**
		 * Chooses the event from the item's download flag: 3 downloads, 4 runs, 5 updates, 6 sends
		 * nothing, and any other value downloads. A null referer is passed, so the downstream
		 * methods use mSource as the source label.
		 */
		public static void operate(Context context, ThumbAdapterListItem item) {
			if (item != null) {
				ListItem listItem = item.getItem();
				int downloadFlag = item.getDownloadFlag();
				switch (downloadFlag) {
				// 下载
				case 3:
					download(context, listItem, null);
					break;
				// run
				case 4:
					runRes(context, listItem, null);
					break;
				// update
				case 5:
					updateRes(context, listItem, null);
					break;
				// 其它
				case 6:
					break;
				default:
					download(context, listItem, null);
					break;
				}
			}
		}

		/**
		 * The referer "/home/<section>/<position>", for example "/home/hottest/1", is handed down
		 * as the download/run/update source and takes the place of mSource for that one event
		 * without changing it. The flag mapping matches operate.
		 */
		public static void homeOperate(Context context,ThumbAdapterListItem item, String section, int position) {
			String referer = mSeparator + HOME + mSeparator+section+mSeparator+ position;
			if (item != null) {
				ListItem listItem = item.getItem();
				int downloadFlag = item.getDownloadFlag();
				switch (downloadFlag) {
				case 3:
					download(context, listItem, referer);
					break;
				case 4:
					runRes(context, listItem, referer);
					break;
				case 5:
					updateRes(context, listItem, referer);
					break;
				case 6:
					break;
				default:
					download(context, listItem, referer);
					break;
				}
			}
		}

		/**
		 * Uses the same flag mapping as operate with a null referer, so the current mSource is the
		 * source label.
		 */
		public static void relatedOperate(Context context,ThumbAdapterListItem item, int position) {
			if (item != null) {
				ListItem listItem = item.getItem();
				String type = listItem.getType();
				int downloadFlag = item.getDownloadFlag();
				switch (downloadFlag) {
				case 3:
					download(context, listItem, null);
					break;
				case 4:
					runRes(context, listItem, null);
					break;
				case 5:
					updateRes(context, listItem, null);
					break;
				case 6:
					break;
				default:
					download(context, listItem, null);
					break;
				}
			}
		}
		
		//直接下载
		public static void downloadNow(final Context context,LtDataItemBase listItem,List<SourcesPartItem> sourceList) {
			if (listItem != null) {
				String name = listItem.getName();
				String id = listItem.getId();
				String type =  listItem.getType();
				String category =  listItem.getCategory();
				
				JSONObject extra = new JSONObject();
				try {
					extra.put(JSON_TAG_TYPE, type);
					extra.put(JSON_TAG_ID, id);
					extra.put(JSON_TAG_NAME, name);
				} catch (JSONException e) {
					if(DEBUG){
						Log.e(TAG, Log.getStackTraceString(e));
						}
				}
				type = handleLabel(type);
				category = handleLabel(category);
				name = handleLabel(name);
				DralaLixAgent.onEventExtra(context,
						EVENT_DOWNLOAD,1,
						extra,LABEL_RES_TYPE,type, LABEL_SOURCE, mSource, LABEL_REFERER,
						mReferer, LABEL_DEFAULT, name,LABEL_RES_CATEGORY, category);
				Umeng.download(context, type, name, category);
				if(DEBUG){
					Log.d(TAG, "downloadNow source : " + mSource + ", referer : "
							+mReferer + ", type = "+type+", extra = " + extra+",category : "+category );
					}
			}
		}
		
		/**
		 * Same as downloadNow, except that the caller's time string is also stored in extra under
		 * "time".
		 */
		public static void downloadTime(final Context context,LtDataItemBase listItem,List<SourcesPartItem> sourceList,String time) {
			if (listItem != null) {
				String name = listItem.getName();
				String id = listItem.getId();
				String type =  listItem.getType();
				String category =  listItem.getCategory();
				
				JSONObject extra = new JSONObject();
				try {
					extra.put(JSON_TAG_TYPE, type);
					extra.put(JSON_TAG_ID, id);
					extra.put(JSON_TAG_NAME, name);
					extra.put(JSON_TAG_TIME, time);
				} catch (JSONException e) {
					if(DEBUG){
						Log.e(TAG, Log.getStackTraceString(e));
						}
				}
				type = handleLabel(type);
				category = handleLabel(category);
				name = handleLabel(name);
				DralaLixAgent.onEventExtra(context,
						EVENT_DOWNLOAD,1,
						extra,LABEL_RES_TYPE,type, LABEL_SOURCE, mSource, LABEL_REFERER,
						mReferer, LABEL_DEFAULT, name,LABEL_RES_CATEGORY, category);
				Umeng.download(context, type, name, category);
				if(DEBUG){
					Log.d(TAG, "downloadTime source : " + mSource + ", referer : "
							+mReferer + ", type = "+type+", extra = " + extra+",category : "+category );
					}
			}
		}
		
		//画像
		public static void saveImage(Context context, ImageData imageItem,
				String category) {
			if (imageItem != null) {
				String name = imageItem.getName();
				String topicName = imageItem.getTopicName();
				String url =  imageItem.getDownloadUrl();
				String category2 =  imageItem.getCategory();
				
				JSONObject extra = new JSONObject();
				try {
					extra.put(JSON_TAG_TYPE, category);
					extra.put(JSON_TAG_TOPIC, topicName);
					extra.put(JSON_TAG_NAME, name);
				} catch (JSONException e) {
					if(DEBUG){
						Log.e(TAG, Log.getStackTraceString(e));
						}
				}
				category = handleLabel(category);
				name = handleLabel(name);
				category2 = handleLabel(category2);
				DralaLixAgent.onEventExtra(context,
						EVENT_DOWNLOAD, 1,
						extra, LABEL_RES_TYPE,category, LABEL_SOURCE, mSource, LABEL_REFERER,
						mReferer, LABEL_DEFAULT, name, LABEL_RES_CATEGORY, category2);
				if(DEBUG){
					Log.d(TAG, "EVENT_SAVE source : " + mSource + ", referer : "
							+mReferer + ", type = "+category+", extra = " + extra +",category : "+category2);
					}
			}
		}
		
		/**
		 * Unwraps the list item and delegates; a null item sends nothing.
		 */
		public static void download(final Context context, ListItem item,String referer) {
			if (item != null) {
				String name = item.getName();
				String id = item.getId();
				String type = item.getType();
				String category = item.getCategory();
				download(context,name,id,type,category, referer);
				if(DEBUG){
					Log.d(TAG, "download name : "+name+ ", id : " + id + ", type : "+type+", category : "+category);
					}
			}
			
		}
		
		/**
		 * Extra keeps the raw values and the labels the trimmed ones. A non-blank referer replaces
		 * mSource as the "s" label for this event only; a null or whitespace-only referer falls
		 * back to mSource. mReferer is still sent as "rf" either way, and Umeng.download gets the
		 * trimmed type, name and category.
		 */
		public static void download(final Context context,String name,String id,String type,String category,String referer) {
			JSONObject extra = new JSONObject();
			try {
				extra.put(JSON_TAG_TYPE, type);
				extra.put(JSON_TAG_ID, id);
				extra.put(JSON_TAG_NAME, name);
			} catch (JSONException e) {
				if(DEBUG){
					Log.e(TAG, Log.getStackTraceString(e));
					}
			}
			type = handleLabel(type);
			category = handleLabel(category);
			name = handleLabel(name);
			String source = mSource;
			// Trimming before the length check makes "  " count as blank, so it falls back to
			// mSource instead of sending an empty source.
			if (referer != null && referer.trim().length() > 0){
				source = handleLabel(referer);
			}
			DralaLixAgent.onEventExtra(context,
					EVENT_DOWNLOAD,
					1, extra, LABEL_RES_TYPE, type,LABEL_RES_CATEGORY, category,LABEL_SOURCE, source, LABEL_REFERER,
					mReferer, LABEL_DEFAULT, name);
			Umeng.download(context, type, name, category);
			if(DEBUG){
				Log.d(TAG, "download source : " + source+", referer : "+mReferer);
				}
		}
		
		/**
		 * Unwraps the list item and delegates; a null item sends nothing.
		 */
		public static void updateRes(final Context context, ListItem item,String referer) {
			if (item != null) {
				String name = item.getName();
				String id = item.getId();
				String type = item.getType();
				String category = item.getCategory();
				updateRes(context,name,id,type,category, referer);
				if(DEBUG){
					Log.d(TAG, "updateRes name : "+name+ ", id : " + id + ", type : "+type+", category : "+category);
					}
			}
			
		}
		/**
		 * Installed applications carry no category, so the "rc" label and Umeng values for it are
		 * null.
		 */
		public static void updateRes(final Context context, InstalledApplicationInfo item,String referer) {
			if (item != null) {
				String name = item.title;
				String id = item.resId;
				String type = item.type;
				String category = null;
				updateRes(context,name,id,type,category, referer);
				if(DEBUG){
					Log.d(TAG, "updateRes name : "+name+ ", id : " + id + ", type : "+type+", category : "+category);
					}
			}
			
		}
		
		/**
		 * Source selection is the same as download: a non-blank referer wins over mSource. Unlike
		 * download, no Umeng call is made.
		 */
		public static void updateRes(final Context context,String name,String id,String type,String category,String referer) {
			JSONObject extra = new JSONObject();
			try {
				extra.put(JSON_TAG_TYPE, type);
				extra.put(JSON_TAG_ID, id);
				extra.put(JSON_TAG_NAME, name);
			} catch (JSONException e) {
				if(DEBUG){
					Log.e(TAG, Log.getStackTraceString(e));
					}
			}
			type = handleLabel(type);
			category = handleLabel(category);
			name = handleLabel(name);
			String source = mSource;
			if (referer != null && referer.trim().length() > 0){
				source = handleLabel(referer);
			}
			DralaLixAgent.onEventExtra(context,
					EVENT_UPDATE_RES,
					1, extra, LABEL_RES_TYPE, type,LABEL_RES_CATEGORY, category,LABEL_SOURCE, source, LABEL_REFERER,
					mReferer, LABEL_DEFAULT, name);
			if(DEBUG){
				Log.d(TAG, "updateRes source : " + source+", referer : "+mReferer);
				}
		}
		
		/**
		 * Unwraps the list item and delegates; the run event uses the same label layout as
		 * download.
		 */
		public static void runRes(final Context context, ListItem item,String referer) {
			if (item != null) {
				String name = item.getName();
				String id = item.getId();
				String type = item.getType();
				String category = item.getCategory();
				runRes(context,name,id,type, category, referer);
				if(DEBUG){
					Log.d(TAG, "runRes name : "+name+ ", id : " + id + ", type : "+type+", category : "+category);
					}
			}
			
		}
		public static void runRes(final Context context, InstalledApplicationInfo item,String referer) {
			if (item != null) {
				String name = item.title;
				String id = item.resId;
				String type = item.type;
				String category = null;
				runRes(context,name,id,type, category, referer);
				if(DEBUG){
					Log.d(TAG, "runRes name : "+name+ ", id : " + id + ", type : "+type+", category : "+category);
					}
			}
			
		}
		/**
		 * Sends run_res with the same source rule as download: a non-blank referer replaces
		 * mSource for this event.
		 */
		public static void runRes(final Context context,String name,String id,String type,String category,String referer) {
			JSONObject extra = new JSONObject();
			try {
				extra.put(JSON_TAG_TYPE, type);
				extra.put(JSON_TAG_ID, id);
				extra.put(JSON_TAG_NAME, name);
			} catch (JSONException e) {
				if(DEBUG){
					Log.e(TAG, Log.getStackTraceString(e));
					}
			}
			type = handleLabel(type);
			category = handleLabel(category);
			name = handleLabel(name);
			String source = mSource;
			if (referer != null && referer.trim().length() > 0){
				source = handleLabel(referer);
			}
			DralaLixAgent.onEventExtra(context,
					EVENT_RUN_RES,
					1, extra, LABEL_RES_TYPE, type,LABEL_RES_CATEGORY, category,LABEL_SOURCE, source, LABEL_REFERER,
					mReferer, LABEL_DEFAULT, name);
			if(DEBUG){
				Log.d(TAG, "runRes source : " + source+", referer : "+mReferer);
				}
		}
		
		/**
		 * Delete and move take no referer parameter, so their source label is always the current
		 * mSource.
		 */
		public static void deleteRes(final Context context, InstalledApplicationInfo item) {
			if (item != null) {
				String name = item.title;
				String id = item.resId;
				String type = item.type;
				String category = null;
				deleteRes(context, name, id, type,category);
				if(DEBUG){
					Log.d(TAG, "deleteRes name : "+name+ ", id : " + id + ", type : "+type+", category : "+category);
					}
			}
			
		}
		public static void deleteRes(final Context context, String name, String id, String type,String category) {
			JSONObject extra = new JSONObject();
			try {
				extra.put(JSON_TAG_TYPE, type);
				extra.put(JSON_TAG_ID, id);
				extra.put(JSON_TAG_NAME, name);
			} catch (JSONException e) {
				if(DEBUG){
					Log.e(TAG, Log.getStackTraceString(e));
					}
			}
			type = handleLabel(type);
			category = handleLabel(category);
			name = handleLabel(name);
			DralaLixAgent.onEventExtra(context,
					EVENT_DELETE_RES,
					1, extra, LABEL_RES_TYPE, type,LABEL_RES_CATEGORY, category,LABEL_SOURCE, mSource, LABEL_REFERER,
					mReferer, LABEL_DEFAULT, name);
			if(DEBUG){
				Log.d(TAG, "deleteRes source : " + mSource+", referer : "+mReferer);
				}
		}
		
		/**
		 * Unwraps the installed application's title, resId and type; category is always null here.
		 */
		public static void moveRes(final Context context, InstalledApplicationInfo item) {
			if (item != null) {
				String name = item.title;
				String id = item.resId;
				String type = item.type;
				String category = null;
				moveRes(context,name,id,type,category);
				if(DEBUG){
					Log.d(TAG, "moveRes name : "+name+ ", id : " + id + ", type : "+type+", category : "+category);
					}
			}
			
		}
		public static void moveRes(final Context context,String name,String id,String type,String category) {
			JSONObject extra = new JSONObject();
			try {
				extra.put(JSON_TAG_TYPE, type);
				extra.put(JSON_TAG_ID, id);
				extra.put(JSON_TAG_NAME, name);
			} catch (JSONException e) {
				if(DEBUG){
					Log.e(TAG, Log.getStackTraceString(e));
					}
			}
			type = handleLabel(type);
			category = handleLabel(category);
			name = handleLabel(name);
			DralaLixAgent.onEventExtra(context,
					EVENT_MOVE_RES,
					1, extra, LABEL_RES_TYPE, type,LABEL_RES_CATEGORY, category,LABEL_SOURCE, mSource, LABEL_REFERER,
					mReferer, LABEL_DEFAULT, name);
			if(DEBUG){
				Log.d(TAG, "moveRes source : " + mSource+", referer : "+mReferer);
				}
		}
		/**
		 * Builds the page id "management/<type>/detail", or "management/detail" when type is null,
		 * and delegates. The leading separator is added later by handlePageId.
		 */
		public static void localDetailPageView(final Context context, String name, String id, String type,String category,IUri iUri, boolean isUpdateReferer){
			
			String pageId = MANAGEMENT + mSeparator + (type == null ? DETAIL : type + mSeparator + DETAIL);
			detailPageView(context,pageId,name,id,type,category,iUri, isUpdateReferer);
			
		}
		
		/**
		 * Page id is "<type>/detail", becoming "/soft/detail" after handlePageId. A null type
		 * gives "/detail". A null listItem sends nothing.
		 */
		public static void detailPageView(final Context context, ListItem listItem, IUri iUri, boolean isUpdateReferer) {
			if (listItem != null) {
				String name = listItem.getName();
				String id = listItem.getId();
				String type = listItem.getType();
				String category = listItem.getCategory();
				String pageId = (type == null ? "" : type) + mSeparator + DETAIL;
				detailPageView(context,pageId,name,id,type,category,iUri, isUpdateReferer);
				
			}
			
		}

		/**
		 * A null iUri skips everything, including the referer update. The page id is trimmed, then
		 * prefixed with "/". The view is sent with the current mReferer, and only afterwards does
		 * it become the new referer when isUpdateReferer is true, so each view reports the page
		 * before it. category is sent untrimmed here.
		 */
		public static void detailPageView(final Context context, String pageId,String name, String id, String type,String category,IUri iUri, boolean isUpdateReferer) {
			if(iUri != null){
				JSONObject extra = new JSONObject();
				try {
					extra.put(JSON_TAG_TYPE, type);
					extra.put(JSON_TAG_ID, id);
					extra.put(JSON_TAG_NAME, name);
				} catch (JSONException e) {
					if(DEBUG){
						Log.e(TAG, Log.getStackTraceString(e));
						}
				}
				pageId = handlePageId(handleLabel(pageId));
				name = handleLabel(name);
				type = handleLabel(type);
				String defaultStr = LABEL_DEFAULT;
				DralaLixAgent.onPvExtra(context, pageId,
						 1, extra,
						 defaultStr, name,
						 LABEL_SOURCE, mSource, LABEL_REFERER, mReferer,LABEL_RES_TYPE,type,LABEL_RES_CATEGORY,category);
				if(DEBUG){
					Log.d(TAG, "detailPageView pageId : "+pageId + ",name : "+name+ ", source : " + mSource + ", referer : "+mReferer+",extra : "+extra+"");
				    }
				// Doing this after onPvExtra is what makes "rf" name the previous page; moving it
				// earlier would make every view report itself as its referer.
				if(isUpdateReferer){
					updateReferer( pageId);
				}
			}
		}
		
		/**
		 * Page number comes from a ManagerUri, or is 1 for any other or null iUri. Type is fixed
		 * to "soft" and the page id is "management".
		 */
		public static void appManageListView(final Context context, IUri iUri, boolean isUpdateReferer){
			String name = null;
			String id = null;
			String type = SOFT;
			String category = null;
			String pageId = MANAGEMENT;
			int currentPageNo = 1;
			if(iUri instanceof ManagerUri){
				currentPageNo = ((ManagerUri)iUri).getCurrentPage();
			}
			listPageView(context,pageId,name,id,type,category,iUri,currentPageNo, isUpdateReferer);
		}
		
		/**
		 * Reads the page number only from an AppSearchUri; otherwise page 1 is sent.
		 */
		public static void searchListView(final Context context, IUri iUri, boolean isUpdateReferer){
			String pageId = SEARCH;
			int currentPageNo = 1;
			if(iUri instanceof AppSearchUri){
				currentPageNo = ((AppSearchUri)iUri).getPageNo();
			}
			
			listPageView(context,pageId,iUri,currentPageNo, isUpdateReferer);
		}
		
		public static void downloadTaskManageListView(final Context context, IUri iUri, boolean isUpdateReferer){
			String pageId = MANAGEMENT;
			int currentPageNo = 1;
			if(iUri instanceof ManagerUri){
				currentPageNo = ((ManagerUri)iUri).getCurrentPage();
			}
			
			listPageView(context,pageId,iUri,currentPageNo, isUpdateReferer);
		}
		
		/**
		 * The home list view is always reported as page 1.
		 */
		public static void homeListView(final Context context, IUri iUri, boolean isUpdateReferer){
			String pageId = HOME;
			int currentPageNo = 1;
			
			listPageView(context,pageId,iUri,currentPageNo, isUpdateReferer);
		}	
		
		/**
		 * Page id is "<type>/nav/<category>", with "" for a null type and "default" for a null
		 * category. For example, "game" and null give "/game/nav/default" after handlePageId. The
		 * page number comes from a SoftOrGameUri, otherwise 1.
		 */
		public static void softOrGameListView(final Context context, String type,String category,IUri iUri, boolean isUpdateReferer){
			String name = null;
			String id = null;
			String pageId = type==null?"":type;
			pageId += mSeparator + NAV + mSeparator + (category == null ? DEFAULT:category );
			int currentPageNo = 1;
			if(iUri instanceof SoftOrGameUri){
				currentPageNo = ((SoftOrGameUri)iUri).getPageNo();
			}
			
			listPageView(context,pageId,name,id,type,category,iUri,currentPageNo, isUpdateReferer);
		}
		
		/**
		 * Shares the "management" page id with the other manager views and differs only in passing
		 * the caller's type.
		 */
		public static void fileManageListView(final Context context, String type,IUri iUri, boolean isUpdateReferer){
			String name = null;
			String id = null;
			String category = null;
			String pageId = MANAGEMENT;
			int currentPageNo = 1;
			if(iUri instanceof ManagerUri){
				currentPageNo = ((ManagerUri)iUri).getCurrentPage();
			}
			
			listPageView(context,pageId,name,id,type,category,iUri,currentPageNo, isUpdateReferer);
		}
		/**
		 * Same page-id scheme as softOrGameListView; the page number is read from a PictureUri.
		 */
		public static void pictureListView(final Context context, String type,String category,IUri iUri, boolean isUpdateReferer){
			String name = null;
			String id = null;
			String pageId = type==null?"":type;
			pageId += mSeparator + NAV + mSeparator + (category == null ? DEFAULT:category );
			int currentPageNo = 1;
			if(iUri instanceof PictureUri){
				currentPageNo = ((PictureUri)iUri).getPage();
			}
			
			listPageView(context,pageId,name,id,type,category,iUri,currentPageNo, isUpdateReferer);
		}
		/**
		 * Same page-id scheme; the page number is read from a VideoUri.
		 */
		public static void videoListView(final Context context, String type,String category,IUri iUri, boolean isUpdateReferer){
			String name = null;
			String id = null;
			String pageId = type==null?"":type;
			pageId += mSeparator + NAV + mSeparator + (category == null ? DEFAULT:category );
			int currentPageNo = 1;
			if(iUri instanceof VideoUri){
				currentPageNo = ((VideoUri)iUri).getPage();
			}
			
			listPageView(context,pageId,name,id,type,category,iUri,currentPageNo, isUpdateReferer);
		}
		
		/**
		 * The page id ignores the type and is "topic/nav/<category or default>". The type is
		 * normalized by getValidType, so "app" is sent as "soft" and an unknown type as null.
		 */
		public static void topicListView(final Context context, String type,String category,IUri iUri, boolean isUpdateReferer){
			String name = null;
			String id = null;
			String re_type = getValidType(type);
			String pageId = TOPIC + mSeparator + NAV + mSeparator + (category == null ? DEFAULT:category );
			int currentPageNo = 1;
			if(iUri instanceof TopicUri){
				currentPageNo = ((TopicUri)iUri).getPage();
			}
			
			listPageView(context,pageId,name,id,re_type,category,iUri,currentPageNo, isUpdateReferer);
		}
		/**
		 * topicItem must be non-null. Unlike the other list views, this also sets mSource to the
		 * page path, so "topic/Name" is stored as "/topic/Name". The page number is always 1.
		 */
		public static void topicDetailListView(final Context context,TopicItem topicItem ,IUri iUri, boolean isUpdateReferer){
			String name = topicItem.getName();
			String id = topicItem.getId();
			String category = null;
			String type = topicItem.getType();
			String re_type = getValidType(type);
			String pageId = TOPIC + mSeparator + name;
			updateSource( pageId);
			int currentPageNo = 1;
			listPageView(context,pageId,name,id,re_type,category,iUri,currentPageNo, isUpdateReferer);
		}
		
		/**
		 * Fills name, id, type and category with null for views that have no resource of their
		 * own.
		 */
		private static void listPageView(final Context context, String pageId,IUri iUri, int currentPageNo, boolean isUpdateReferer){
			String name = null;
			String id = null;
			String type = null;
			String category = null;
			listPageView(context,pageId,name,id,type,category,iUri,currentPageNo, isUpdateReferer);
		}
		/**
		 * Sends the page view with the page number both as an int in extra and as the "pn" string
		 * label. Type and category are trimmed only for the labels. A null iUri sends nothing and
		 * keeps mReferer. The referer is updated after sending, as in detailPageView.
		 */
		private static void listPageView(final Context context, String pageId,String name,String id,String re_type,String category, IUri iUri, int currentPageNo, boolean isUpdateReferer){
			if( iUri != null){
				JSONObject extra = new JSONObject();
				try {
					extra.put(JSON_TAG_TYPE, re_type);
					extra.put(JSON_TAG_ID, id);
					extra.put(JSON_TAG_NAME, name);
					extra.put(JSON_TAG_PAGE, currentPageNo);
				} catch (JSONException e) {
					if(DEBUG){
						Log.e(TAG, Log.getStackTraceString(e));
						}
				}
				pageId = handlePageId(handleLabel(pageId));
				name = handleLabel(name);
				re_type = handleLabel(re_type);
				category = handleLabel(category);
				String defaultStr = LABEL_DEFAULT;
				DralaLixAgent.onPvExtra(context, pageId, 
						1, extra, defaultStr, name, LABEL_SOURCE, mSource, LABEL_REFERER, mReferer,LABEL_RES_TYPE,re_type,LABEL_RES_CATEGORY,category,LABEL_PAGE_NUMBER,String.valueOf(currentPageNo));
				if(DEBUG){
					Log.d(TAG, "listPageView pageId : "+pageId + ",name : "+name+ ", source : " + mSource + ", referer : "+mReferer+",type : "+re_type+",category : "+category+",page no :"+currentPageNo+",extra : "+extra+"");
				    }
				if(isUpdateReferer){
					updateReferer( pageId);
				}
			}
		}		
		
		
		
		/**
		 * Page id is "<type>/nav/<category>", with the same null defaults as the list views. A
		 * null listItem sends nothing.
		 */
		public static void mediaResDownloadPageView(final Context context,ListItem listItem,IUri iUri, boolean isUpdateReferer){
			if(listItem != null){
				String name = listItem.getName();
				String id = listItem.getId();
				String type = listItem.getType();
				String category = listItem.getCategory();
				String pageId = (type==null?"":type)+mSeparator+ NAV + mSeparator + (category == null ? DEFAULT:category );
				operatePageView(context,pageId,name,id,type,iUri, isUpdateReferer);
			}
			
		}
		/**
		 * Sends a slimmer page view with only df, source and referer labels; type appears only in
		 * extra. A null iUri skips both the event and the referer update.
		 */
		public static void operatePageView(final Context context, String pageId,String name, String id, String type,IUri iUri, boolean isUpdateReferer) {
			if(iUri != null){
				JSONObject extra = new JSONObject();
				try {
					extra.put(JSON_TAG_TYPE, type);
					extra.put(JSON_TAG_ID, id);
					extra.put(JSON_TAG_NAME, name);
				} catch (JSONException e) {
					if(DEBUG){
						Log.e(TAG, Log.getStackTraceString(e));
						}
				}
				pageId = handlePageId(handleLabel(pageId));
				name = handleLabel(name);
				DralaLixAgent.onPvExtra(context, pageId,
						 1, extra,
						 LABEL_DEFAULT, name,
						 LABEL_SOURCE, mSource, LABEL_REFERER, mReferer);
				if(DEBUG){
					Log.d(TAG, "operatePageView pageId : "+pageId + ",name : "+name+ ", source : " + mSource + ", referer : "+mReferer);
				    }
				if(isUpdateReferer){
					updateReferer( pageId);
				}
			}
		}
		
		/**
		 * Sends the trimmed value as the only label; mSource and mReferer are not attached.
		 */
		public static void updateWowSearch(final Context context,String value) {
			value = handleLabel(value);
			DralaLixAgent.onEvent(context, EVENT_UPDATE_WOWSEARCH, 
					LABEL_DEFAULT, value);
			if (DEBUG) {
				Log.d(TAG, "updateWowSearch event : "+EVENT_UPDATE_WOWSEARCH+",version : "+value);
				}
		}
		/**
		 * Mirror of updateWowSearch with the cancel event name.
		 */
		public static void cancelUpdateWowSearch(final Context context,	String value) {
			value = handleLabel(value);
			DralaLixAgent.onEvent(context, EVENT_CANCEL_UPDATE_WOWSEARCH, 
					LABEL_DEFAULT, value);
			if (DEBUG) {
				Log.d(TAG, "cancelUpdateWowSearch event : " + EVENT_CANCEL_UPDATE_WOWSEARCH+",version : "+value);
				}
		}		
		
		
		
		/**
		 * Trims surrounding whitespace. Null and "" are returned unchanged, and "  " becomes "".
		 * Every label value passes through here before sending.
		 */
		private static String handleLabel(String str1) {
			return (str1 != null && str1.length() > 0) ? str1.trim() : str1;
		}
		
		/**
		 * Adds a leading "/" to a non-blank id that lacks one, so "soft/detail" becomes
		 * "/soft/detail". Null, empty and whitespace-only ids are returned unchanged.
		 */
		private static String handlePageId(String str) {
			String re = str;
			if(str != null && str.trim().length() > 0){
				if(!str.startsWith("/")){
					re = "/" + str;
				}
			}
			return re;
		}
		
		// "app" counts as "soft"; anything outside the known types becomes null
		private static String getValidType(String re_type){
			String type = re_type;
			if("app".equals(re_type)){
				type = "soft";
			}
			// A null type fails all four checks and stays null; so does "music". "picture" and
			// "video" pass unchanged.
			if(!SOFT.equals(type) && !GAME.equals(type) && !"picture".equals(type) && !"video".equals(type)){
				type = null;
			}
			
			return type;
		}
		
		// rounds the play time (ms) down to a bucket in seconds
		private static String getPlayLength(long time){
			String length = null;
			// Zero, negative times and anything under 10 seconds return null. For example, 125000
			// ms gives 125 s, which falls in the "60" bucket, and 3700000 ms gives "3600".
			if(time>0){
				time = time==0? time:time/1000;
				if(time >= 3600){
					length = "3600";
				}else if( time >= 1800){
					length = "1800";
				}else if(time>=600){
					length = "600";
				}else if(time>=300){
					length = "300";
				}else if(time>=60){
					length = "60";
				}else if(time>=30){
					length = "30";
				}else if(time>=10){
					length = "10";
				}
			}
			return length;
		}
		
		/**
		 * Sends the bucketed play length from getPlayLength as "pl", so a play under 10 s has a
		 * null "pl". The raw millisecond time appears only in the debug log. context must be
		 * non-null.
		 */
		public static void videoPlayLength(Context context,String id,String name,String re_type,String category,long time){
			context = context.getApplicationContext();
			JSONObject extra = new JSONObject();
			
			name = handleLabel(name);
			String length = getPlayLength(time);
			category = handleLabel(category);
			re_type = handleLabel(re_type);
			
			try {
				extra.put(JSON_TAG_TYPE, re_type);
				extra.put(JSON_TAG_ID, id);
				extra.put(JSON_TAG_NAME, name);
			} catch (JSONException e) {
				if(DEBUG){
					Log.e(TAG, Log.getStackTraceString(e));
					}
			}
			DralaLixAgent.onEventExtra(context, EVENT_VIDEO_PLAY_LENGTH,
					 1, extra, LABEL_SOURCE, mSource,LABEL_DEFAULT, name,LABEL_RES_CATEGORY, category,LABEL_RES_TYPE,re_type,LABEL_REFERER,mReferer,LABEL_PLAY_LENGTH,length);
		    if(DEBUG){
			Log.d(TAG, "videoPlay soruce : " + mSource + " extra : " + extra +  ", name : " + name+", category : "+category+", type : "+re_type+",referer : "+mReferer+", length : "+time);
		    }
		}
		
		/**
		 * Sends the voice click and sets mSource to "/voice" through titleClick.
		 */
		public static void titleVoiceClick(final Context ctx) {
			Context context = ctx.getApplicationContext();
			titleClick(context, EVENT_VOICE_CLICK, "voice", true);
		}
		
		/**
		 * Unwraps the list item and delegates; a null listItem sends nothing.
		 */
		public static void weiboShareClick(Context context,ListItem listItem,String referer) {
			if ( listItem != null) {
				String type = listItem.getType();
				String id = listItem.getId();
				String name = listItem.getName();
				String category = listItem.getCategory();
				weiboShareClick(context,name,id,type,category, referer);
				if(DEBUG){
					Log.d(TAG, "weiboShareClick name : "+name+ ", id : " + id + ", type : "+type+", category : "+category);
					}
			}
		}
		
		/**
		 * Uses the same source rule as download: a non-blank referer replaces mSource for this
		 * event, while mReferer is still sent as "rf".
		 */
		public static void weiboShareClick(final Context context,String name,String id,String type,String category, String referer) {
			JSONObject extra = new JSONObject();
			try {
				extra.put(JSON_TAG_TYPE, type);
				extra.put(JSON_TAG_ID, id);
				extra.put(JSON_TAG_NAME, name);
			} catch (JSONException e) {
				if(DEBUG){
					Log.e(TAG, Log.getStackTraceString(e));
					}
			}
			type = handleLabel(type);
			category = handleLabel(category);
			name = handleLabel(name);
			String source = mSource;
			if (referer != null && referer.trim().length() > 0){
				source = handleLabel(referer);
			}
			DralaLixAgent.onEventExtra(context,
					EVENT_WEIBO_SHARE_CLICK,
					1, extra, LABEL_RES_TYPE, type,LABEL_RES_CATEGORY, category,LABEL_SOURCE, source, LABEL_REFERER,
					mReferer, LABEL_DEFAULT, name);
			if(DEBUG){
				Log.d(TAG, "weiboShareClick source : " + source+", referer : "+mReferer);
				}
		}
		
		/**
		 * Unwraps the list item and delegates to the full commentReply.
		 */
		public static void commentReply(Context context,ListItem listItem,String referer) {
			if ( listItem != null) {
				String type = listItem.getType();
				String id = listItem.getId();
				String name = listItem.getName();
				String category = listItem.getCategory();
				commentReply(context,name,id,type,category, referer);
				if(DEBUG){
					Log.d(TAG, "commentReply name : "+name+ ", id : " + id + ", type : "+type+", category : "+category);
					}
			}
		}
		
		/**
		 * Sends the comment-reply event with the referer-over-mSource rule used by download.
		 */
		public static void commentReply(final Context context,String name,String id,String type,String category, String referer) {
			JSONObject extra = new JSONObject();
			try {
				extra.put(JSON_TAG_TYPE, type);
				extra.put(JSON_TAG_ID, id);
				extra.put(JSON_TAG_NAME, name);
			} catch (JSONException e) {
				if(DEBUG){
					Log.e(TAG, Log.getStackTraceString(e));
					}
			}
			type = handleLabel(type);
			category = handleLabel(category);
			name = handleLabel(name);
			String source = mSource;
			if (referer != null && referer.trim().length() > 0){
				source = handleLabel(referer);
			}
			DralaLixAgent.onEventExtra(context,
					EVENT_COMMENT_REPLY_CLICK,
					1, extra, LABEL_RES_TYPE, type,LABEL_RES_CATEGORY, category,LABEL_SOURCE, source, LABEL_REFERER,
					mReferer, LABEL_DEFAULT, name);
			if(DEBUG){
				Log.d(TAG, "commentReply source : " + source+", referer : "+mReferer);
				}
		}	
		
		/**
		 * Unwraps the list item and passes the user name through unchanged to the full comment
		 * method.
		 */
		public static void comment(Context context,ListItem listItem,String referer,String userName) {
			if ( listItem != null) {
				String type = listItem.getType();
				String id = listItem.getId();
				String name = listItem.getName();
				String category = listItem.getCategory();
				comment(context,name,id,type,category, referer,userName);
				if(DEBUG){
					Log.d(TAG, "comment name : "+name+ ", id : " + id + ", type : "+type+", category : "+category);
					}
			}
		}
		
		/**
		 * Same as commentReply, plus the trimmed user name under the "un" label.
		 */
		public static void comment(final Context context,String name,String id,String type,String category, String referer,String user) {
			JSONObject extra = new JSONObject();
			try {
				extra.put(JSON_TAG_TYPE, type);
				extra.put(JSON_TAG_ID, id);
				extra.put(JSON_TAG_NAME, name);
			} catch (JSONException e) {
				if(DEBUG){
					Log.e(TAG, Log.getStackTraceString(e));
					}
			}
			type = handleLabel(type);
			category = handleLabel(category);
			name = handleLabel(name);
			String source = mSource;
			String username = handleLabel(user);
			if (referer != null && referer.trim().length() > 0){
				source = handleLabel(referer);
			}
			DralaLixAgent.onEventExtra(context,
					EVENT_COMMENT_CLICK,
					1, extra, LABEL_RES_TYPE, type,LABEL_RES_CATEGORY, category,LABEL_SOURCE, source, LABEL_REFERER,
					mReferer, LABEL_DEFAULT, name,LABEL_USER_NAME,username);
			if(DEBUG){
				Log.d(TAG, "comment source : " + source+", referer : "+mReferer);
				}
		}			
		
		/**
		 * Same as downloadTime but sent as batch_download and without a Umeng call; the source
		 * list is not read.
		 */
		public static void batchDownload(final Context context,LtDataItemBase listItem,List<SourcesPartItem> sourceList,String time) {
			if (listItem != null) {
				String name = listItem.getName();
				String id = listItem.getId();
				String type =  listItem.getType();
				String category =  listItem.getCategory();
				
				JSONObject extra = new JSONObject();
				try {
					extra.put(JSON_TAG_TYPE, type);
					extra.put(JSON_TAG_ID, id);
					extra.put(JSON_TAG_NAME, name);
					extra.put(JSON_TAG_TIME, time);
				} catch (JSONException e) {
					if(DEBUG){
						Log.e(TAG, Log.getStackTraceString(e));
						}
				}
				type = handleLabel(type);
				category = handleLabel(category);
				name = handleLabel(name);
				DralaLixAgent.onEventExtra(context,
						EVENT_BATCH_DOWNLOAD,1,
						extra,LABEL_RES_TYPE,type, LABEL_SOURCE, mSource, LABEL_REFERER,
						mReferer, LABEL_DEFAULT, name,LABEL_RES_CATEGORY, category);
				if(DEBUG){
					Log.d(TAG, "batchDownload source : " + mSource + ", referer : "
							+mReferer + ", type = "+type+", extra = " + extra+",category : "+category );
					}
			}
		}	
		
		/**
		 * listItem is dereferenced directly, so it must be non-null. Its name becomes the album.
		 */
		public static void videoDownload(Context ctx,ListItem listItem,SourcesPartItem sourcesPartItem,String time) {
			String type = listItem.getType();
			String category = listItem.getCategory();
			String item = listItem.getName();
			videoDownload(ctx,type,category,item,sourcesPartItem,time);
		}
		/**
		 * A null sourcesPartItem means no event; its id and name identify the downloaded part.
		 */
		public static void videoDownload(Context ctx,String type,String category,String item,SourcesPartItem sourcesPartItem,String time) {
			if (sourcesPartItem != null) {
				String id = sourcesPartItem.getId();
				String name = sourcesPartItem.getName();
				String album = item;
				videoDownload(ctx,type,id,name,category,album,time);
			}
		}		
		
		/**
		 * Builds the album-prefixed name exactly like videoPlay, for example "Series/Ep 1", adds
		 * the time string to extra, and sends the video_download event with the "va" album label.
		 */
		public static void videoDownload(Context ctx,String type,String id,String name,String category,String album,String time) {
			
			Context context= ctx.getApplicationContext();
			JSONObject extra = new JSONObject();
			
			String str = handleLabel(name);
			String strCategory_album = handleLabel(category);
			String type_album = handleLabel(type);
			String album_name = handleLabel(album);
			if(album_name != null && album_name.length()>0){
				str = album_name+mSeparator+str;
			}
			try {
				
				extra.put(JSON_TAG_TYPE, type_album);
				extra.put(JSON_TAG_ID, id);
				extra.put(JSON_TAG_NAME, str);
				extra.put(JSON_TAG_ALBUM, album_name);
				extra.put(JSON_TAG_TIME, time);

			} catch (JSONException e) {
				if(DEBUG){
					Log.e(TAG, Log.getStackTraceString(e));
					}
			}
			DralaLixAgent.onEventExtra(context, EVENT_VIDEO_DOWNLOAD,
					 1, extra, LABEL_SOURCE, mSource,LABEL_DEFAULT, str,LABEL_RES_CATEGORY, strCategory_album,LABEL_RES_TYPE,type_album,LABEL_REFERER,mReferer,LABEL_VIDEO_ALBUM,album_name);
			Umeng.statistic(context, EVENT_VIDEO_PLAY, type_album, str, strCategory_album);
		    if(DEBUG){
			Log.d(TAG, "videoDownload soruce : " + mSource + " extra : " + extra +  ", name : " + str+", category : "+strCategory_album+", type : "+type_album+",referer : "+mReferer+",album : "+album_name);
		    }
		}
		
		/**
		 * Topic items carry no category, so "rc" is null. A null item sends nothing.
		 */
		public static void weiboShareClick(Context context, TopicItem item,
				String referer) {
			if ( item != null) {
				String name = item.getName();
				String id = item.getId();
				String type = item.getType();
				String category = null;
				weiboShareClick(context,name,id,type,category, referer);
				if(DEBUG){
					Log.d(TAG, "weiboShareClick name : "+name+ ", id : " + id + ", type : "+type+", category : "+category);
					}
			}
		}
		
		/**
		 * Sends the demo-video click with the referer-over-mSource rule used by download and
		 * weiboShareClick.
		 */
		public static void demoVideoClick(Context context,String name,String id,String type,String category, String referer) {
			JSONObject extra = new JSONObject();
			try {
				extra.put(JSON_TAG_TYPE, type);
				extra.put(JSON_TAG_ID, id);
				extra.put(JSON_TAG_NAME, name);
			} catch (JSONException e) {
				if(DEBUG){
					Log.e(TAG, Log.getStackTraceString(e));
					}
			}
			type = handleLabel(type);
			category = handleLabel(category);
			name = handleLabel(name);
			String source = mSource;
			if (referer != null && referer.trim().length() > 0){
				source = handleLabel(referer);
			}
			DralaLixAgent.onEventExtra(context,
					EVENT_DEMO_VIDEO_CLICK,
					1, extra, LABEL_RES_TYPE, type,LABEL_RES_CATEGORY, category,LABEL_SOURCE, source, LABEL_REFERER,
					mReferer, LABEL_DEFAULT, name);
			if(DEBUG){
				Log.d(TAG, "demoVideoClick source : " + source+", referer : "+mReferer);
				}
		}
		/**
		 * Sends the tutorial click with the same label layout and source rule as demoVideoClick.
		 */
		public static void appDetailTutorialClick(Context context,String name,String id,String type,String category, String referer) {
			JSONObject extra = new JSONObject();
			try {
				extra.put(JSON_TAG_TYPE, type);
				extra.put(JSON_TAG_ID, id);
				extra.put(JSON_TAG_NAME, name);
			} catch (JSONException e) {
				if(DEBUG){
					Log.e(TAG, Log.getStackTraceString(e));
					}
			}
			type = handleLabel(type);
			category = handleLabel(category);
			name = handleLabel(name);
			String source = mSource;
			if (referer != null && referer.trim().length() > 0){
				source = handleLabel(referer);
			}
			DralaLixAgent.onEventExtra(context,
					EVENT_APP_DETAIL_TUTORIAL_CLICK,
					1, extra, LABEL_RES_TYPE, type,LABEL_RES_CATEGORY, category,LABEL_SOURCE, source, LABEL_REFERER,
					mReferer, LABEL_DEFAULT, name);
			if(DEBUG){
				Log.d(TAG, "detailTutorialClick source : " + source+", referer : "+mReferer);
				}
		}
		
		/**
		 * Unwraps the list item and delegates; a null listItem sends nothing.
		 */
		public static void demoVideoClick(Context context,ListItem listItem,String referer) {
			if ( listItem != null) {
				String type = listItem.getType();
				String id = listItem.getId();
				String name = listItem.getName();
				String category = listItem.getCategory();
				demoVideoClick(context,name,id,type,category, referer);
				if(DEBUG){
					Log.d(TAG, "demoVideoClick name : "+name + ", id : " + id + ", type : "+type+", category : "+category);
					}
			}
		}
		/**
		 * Unwraps the list item and delegates; a null listItem sends nothing.
		 */
		public static void appDetailTutorialClick(Context context,ListItem listItem,String referer) {
			if ( listItem != null) {
				String type = listItem.getType();
				String id = listItem.getId();
				String name = listItem.getName();
				String category = listItem.getCategory();
				appDetailTutorialClick(context,name,id,type,category, referer);
				if(DEBUG){
					Log.d(TAG, "appDetailTutorialClick name : "+name + ", id : " + id + ", type : "+type+", category : "+category);
					}
			}
		}
		/**
		 * Unlike most methods here, this trims name, type and category before filling extra, so
		 * extra holds the trimmed values too. The current mSource and mReferer are attached, and
		 * context must be non-null.
		 */
		public static void videoPlayFailed(Context context,String id,String name,String re_type,String category) {
			context = context.getApplicationContext();
			JSONObject extra = new JSONObject();
			
			name = handleLabel(name);
			category = handleLabel(category);
			re_type = handleLabel(re_type);
			
			try {
				extra.put(JSON_TAG_TYPE, re_type);
				extra.put(JSON_TAG_ID, id);
				extra.put(JSON_TAG_NAME, name);
			} catch (JSONException e) {
				if(DEBUG){
					Log.e(TAG, Log.getStackTraceString(e));
					}
			}
			DralaLixAgent.onEventExtra(context, EVENT_PLAY_VIDEO_FAILED,
					 1, extra, LABEL_SOURCE, mSource,LABEL_DEFAULT, name,LABEL_RES_CATEGORY, category,LABEL_RES_TYPE,re_type,LABEL_REFERER,mReferer);
		    if(DEBUG){
			Log.d(TAG, "videoPlayFailed soruce : " + mSource + " extra : " + extra +  ", name : " + name+", category : "+category+", type : "+re_type+",referer : "+mReferer);
		    }		
		}		
}
