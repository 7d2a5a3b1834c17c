/*
 * A novel entry that adds author, word count and progress to the shared fields, reading them after
 * the base parse.
 */
package com.syvorio.wowsearch.data.letou;

import java.util.List;

import org.json.JSONObject;

public class LtNovelItem extends LtDataItemBase {
	private String mAuthor;
	private int mWordCount;
	private int mProgress;
	private List<Chapter> mChapters = null;
	
	private String mChapterJsonStr = null;
	public String getChaptersStr() {
		return mChapterJsonStr;
	}
	
	@Override
	public void load(JSONObject jsonObject) {
		super.load(jsonObject);
		
		String tagAuthor = "author";
		mAuthor = jsonObject.optString(tagAuthor, "");
		// A JSON null author arrives as the text "null" and is stored as an empty string.
		if (mAuthor == null || NULL.equals(mAuthor)) {
			mAuthor = "";
		}
		
		String tagWsCount = "word_count";
		// Both counts default to 0 when their keys are missing.
		mWordCount = jsonObject.optInt(tagWsCount, 0);
		
		String tagProg = "progress";
		mProgress = jsonObject.optInt(tagProg, 0);
	}
	
	/** 小说章节 */
	private class Chapter{
	}
}
