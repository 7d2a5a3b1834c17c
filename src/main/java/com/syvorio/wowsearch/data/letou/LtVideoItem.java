/*
 * Turns a video record from JSON into fields, after the base class has loaded its own part. Text
 * fields that are absent or hold JSON null become empty strings, and the "sources" array becomes a
 * list of source items. A second JSON object, passed later to loadVideoPart, fills the list of
 * playable parts; each part has a name, a file name and a URL list. The two lists stay null until
 * an array with at least one element has been read for them.
 */
package com.syvorio.wowsearch.data.letou;

import android.util.Log;

import com.syvorio.wowsearch.data.SourcesItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LtVideoItem extends LtDataItemBase {

	private static final String TAG = "LtVideoItem";
	private static final String TAG_SOURCES = "sources";
	private static final String TAG_MAXSEQ = "maxseq";
	private static final String TAG_FRESH = "fresh";

	public String getReleaseDate() {
		return mReleaseDate;
	}

	public String getDirector() {
		return mDirector;
	}

	public String getArtist() {
		return mArtist;
	}

	public List<SourcesItem> getSources() {
		return mSources;
	}
	
	public List<VideoPart> getVideoPartList() {
		return mVideoPartList;
	}

	public String getMaxSeq() {
		return mMaxSeq;
	}
	
	public boolean getFresh(){
		return mFresh;
	}

	
	private String 				mReleaseDate;
	private String 				mDuration;
	private int					mEpisodes;
	private String 				mWriter;
	private String 				mDirector;
	private String 				mArtist;
	private List<SourcesItem>	mSources;
	private List<VideoPart>		mVideoPartList;
	private String				mMaxSeq = null;
	private boolean				mFresh = false;



	@Override
	public void load(JSONObject json) {
		// The base class reads its shared fields first; the fields below are only what a video
		// adds.
		super.load(json);
		
		mReleaseDate = json.optString("release_date", "");
		// optString turns a JSON null value into the text "null", so that text is mapped to an
		// empty string here and for each text field below.
		if (mReleaseDate == null || "null".equals(mReleaseDate)) {
			mReleaseDate = "";
		}
			
		mDuration = json.optString("duration", "");
		if (mDuration == null || "null".equals(mDuration)) {
			mDuration = "";
		}
		
		mEpisodes = json.optInt("episodes", 0);

		
		mWriter = json.optString("writer", "");
		if (mWriter == null || "null".equals(mWriter)) {
			mWriter = "";
		}
		
		mDirector = json.optString("director", "");
		if (mDirector == null || "null".equals(mDirector)) {
			mDirector = "";
		}
			
		mArtist = json.optString("artist", "");
		if (mArtist == null || "null".equals(mArtist)) {
			mArtist = "";
		}
			
		// When the key is absent, max sequence falls back to an empty string and fresh falls back
		// to false.
		mMaxSeq = json.optString(TAG_MAXSEQ, "");
		mFresh = json.optBoolean(TAG_FRESH, false);
		
		try
		{
			// getJSONArray throws when "sources" is absent or is not an array. The catch below
			// then only logs, and mSources keeps its old value, which is null on a first load.
			JSONArray data = json.getJSONArray(TAG_SOURCES);
			// An empty array leaves mSources null rather than setting an empty list.
			if (data != null && data.length()>0) {
				this.mSources = new ArrayList<SourcesItem>();
				for ( int i=0; i<data.length(); i++) {
					// If an element is not an object, the exception stops the loop, and the
					// sources already added are kept.
					JSONObject track = data.getJSONObject(i);
					SourcesItem sitem = new SourcesItem();
					sitem.load(track);
					this.mSources.add( sitem );
				}	
			}	
		}
		catch (JSONException e)
		{
			Log.e(TAG, e.getMessage());
		}
	}
	
	@Override
	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append("mReleaseDate:"+mReleaseDate);
		sb.append(",mDuration:"+mDuration);
		sb.append(",mEpisodes:"+mEpisodes);
		sb.append(",mWriter:"+mWriter);
		sb.append(",mDirector:"+mDirector);
		sb.append(",mArtist:"+mArtist);
		sb.append(",mSources:"+mSources);
		sb.append(",mMaxSeq:"+mMaxSeq);
		sb.append(",mFresh:"+mFresh);
		return sb.toString();
	}
	
	public void loadVideoPart(JSONObject json) {
		// This reads the "data" array of a response separate from load. When the array is absent
		// or empty, the method returns early and the previous part list stays.
		JSONArray data = json.optJSONArray("data");
		if (data == null || data.length() <= 0) 
			return;
		// Each call with data replaces the list. If an element fails to parse, the parts read
		// before it are kept.
		mVideoPartList = new ArrayList<VideoPart>();
		try {
			for ( int i=0; i<data.length(); i++) {
				JSONObject track = data.getJSONObject(i);
				VideoPart vp = new VideoPart();
				vp.load(track);
				mVideoPartList.add(vp);
			}
		}catch (JSONException e) {
			Log.d(TAG, Log.getStackTraceString(e));
		}

		
	}
	
	public static class VideoPart {
		private static final String	TAG = "wowSearch:LtVideoItem.VideoPart";
		private String mName;
		private String mFileName;
		private List<String> mUrls;
		
		public void setUrls(List<String> urls) {
			this.mUrls = urls;
		}
		
		public List<String> getUrls() {
			return mUrls;
		}
		
		public void setName(String name) {
			this.mName= name;
		}
		
		public String getName() {
			return mName;
		}
		
		public void setFileName(String fileName) {
			this.mFileName = fileName;
		}
		
		public String getFileName() {
			return mFileName;
		}
		public void load(JSONObject json) {
			// Without a fallback, optString gives an empty string for a missing key.
			this.setName(json.optString("name"));
			
			JSONArray arrayUrl = json.optJSONArray("urls");
			// With no "urls" array, or an empty one, mUrls stays null.
			if (arrayUrl != null && arrayUrl.length() > 0) {
				List<String> urls = new ArrayList<String>();
				for (int i = 0; i < arrayUrl.length(); i ++) {
					urls.add( arrayUrl.optString(i));
				}
				this.setUrls(urls);
			}
			this.setFileName(json.optString("filename"));
			Log.d(TAG, "name =========================== " + this.getName());
			Log.d(TAG, "file name =========================== " + this.getFileName());
			Log.d(TAG, "urls =========================== " + String.valueOf(this.getUrls()));
		}
	}

}
