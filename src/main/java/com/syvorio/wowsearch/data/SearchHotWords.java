/*
 * Turns a response's "data" array into a list of strings, converting each element with toString,
 * so numbers or objects in the array become their text form. getHotWords returns null until load
 * finds a non-empty array. Any exception during loading is printed and swallowed.
 */
package com.syvorio.wowsearch.data;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchHotWords {

	private static final String TAG = "wowSearch:SearchHotWords";

	private List<String> mHotWords = null;

	public List<String> getHotWords() {
		return mHotWords;
	}

	public void load(JSONObject response) {
		try {
			JSONArray hotWordsJArr = response.optJSONArray("data"); 
			if(null != hotWordsJArr){
				if (null != hotWordsJArr && hotWordsJArr.length() > 0) {
					mHotWords = new ArrayList<String>();
					for (int i = 0; i < hotWordsJArr.length(); i++) {
						String temp = hotWordsJArr.get(i).toString();
						mHotWords.add(temp);
					}
				}
				printLog(false);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void printLog(boolean enable) {
		if (enable) {
			Log.d(TAG, ""+mHotWords);
		}
	}

}
