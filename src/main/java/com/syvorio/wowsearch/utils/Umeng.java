/*
 * Reports user actions and downloads as MobclickAgent events. Both public methods build the label
 * "type[/subType]:resourceName" and turn whitespace into underscores. statistic maps internal
 * action names to event ids. download picks the event id from the resource type.
 */
package com.syvorio.wowsearch.utils;

import android.content.Context;
import android.util.Log;

import com.mobclick.android.MobclickAgent;

public class Umeng {

	private static final String EVENT_PICTURE_VIEW_CLICK = "3_2_picture_view_click";
	private static final String EVENT_VIDEO_PLAY_CLICK   = "3_2_video_play_click";
	private static final String EVENT_SUBSCRIBE_CLICK    = "3_2_subscribe_click";
	private static final String EVENT_UNSUBSCRIBE_CLICK  = "3_2_unsubscribe_click";

	private static final String EVENT_PICTURE_DOWNLOAD = "3_2_picture_download";
	private static final String EVENT_VIDEO_DOWNLOAD   = "3_2_video_download";
	private static final String EVENT_SOFT_DOWNLOAD    = "3_2_soft_download";
	private static final String EVENT_GAME_DOWNLOAD    = "3_2_game_download";

    private static String TAG = "Umeng";

	public static void statistic(Context ctx,String event,String type,String resourceName,String subType){
		ctx = ctx.getApplicationContext();

		// For example type "video", subType "movie" and resourceName "Big Fish" give
		// "video/movie:Big Fish", then "video/movie:Big_Fish"; a blank subType drops the "/" part.
		String label = type + ((subType == null || subType.trim().length() == 0)?"":("/"+subType)) + ":" + resourceName ;
		label = handleLabel(label); 
		
		// A null event sends nothing; names that are not mapped are sent unchanged as the event
		// id.
		if(event!=null){
			String umengEvent = handleUmengEvent(event);
			MobclickAgent.onEvent(ctx, umengEvent, label);
            Log.d(TAG, "statistic event : " + umengEvent + ",label : " + label);
        }
	}
	
	public static void download(Context ctx,String type,String resourceName,String subType){
		ctx = ctx.getApplicationContext();

		String label = type + ((subType == null || subType.trim().length() == 0)?"":("/"+subType)) + ":" + resourceName ;
		label = handleLabel(label); 
		
		// Any type other than "game", "video" or "picture", including null, is counted as a soft
		// download.
		String downEvent = EVENT_SOFT_DOWNLOAD;
		if("game".equals(type)){
			downEvent = EVENT_GAME_DOWNLOAD;
		}else if("video".equals(type)){
			downEvent = EVENT_VIDEO_DOWNLOAD;
		}else if("picture".equals(type)){
			downEvent = EVENT_PICTURE_DOWNLOAD;
		}

		MobclickAgent.onEvent(ctx, downEvent, label);
        Log.d(TAG, "statistic event : " + downEvent + ",label : " + label);
	}

	private static String handleLabel(String label){
		String s = label;
		if(label!=null && label.length()>0){
			// Trims the ends, then replaces each run of whitespace with a single underscore.
			s = label.trim().replaceAll("\\s+", "_");
		}
		
		return s;
	}
	
	private static String handleUmengEvent(String event){
		String s = event;
		if(event!=null && event.length()>0){
			if("picture_browse".equals(event)){
				s = EVENT_PICTURE_VIEW_CLICK;
			}else if("video_play".equals(event)){
				s = EVENT_VIDEO_PLAY_CLICK;
			}else if("subscribe".equals(event)){
				s = EVENT_SUBSCRIBE_CLICK;
			}else if("unsubscribe".equals(event)){
				s = EVENT_UNSUBSCRIBE_CLICK;
			}
		}
		
		return s;
	}
}
