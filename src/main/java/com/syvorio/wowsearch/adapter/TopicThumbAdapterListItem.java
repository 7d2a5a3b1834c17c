/*
 * Item for topic lists that takes its thumbnail URL and drawable from the attached TopicItem's
 * image URL, not from the wrapped ListItem.
 */
package com.syvorio.wowsearch.adapter;

import android.graphics.drawable.Drawable;

import com.syvorio.wowsearch.data.ListItem;
import com.syvorio.wowsearch.data.TopicItem;
import com.syvorio.wowsearch.utils.Helper;

public class TopicThumbAdapterListItem extends ThumbAdapterListItem {
	TopicItem mTopic = null;

	public TopicThumbAdapterListItem(ListItem item) {
		// Leaves mTopic null, so getThumbnailUrl returns null and updateThumbnail does nothing.
		super(item);
	}
	
	public TopicThumbAdapterListItem(ListItem item, TopicItem topic) {
		this(item);
		mTopic = topic;
	}
	
	public TopicItem getTopic() {
		return mTopic;
	}

	@Override
	public String getThumbnailUrl() {
		return (null != mTopic) ? mTopic.getImgUrl() : null;
	}

	@Override
	public void updateThumbnail() {
		if (mTopic != null) {
			Drawable draw = Helper.getDrawable(mTopic.getImgUrl()
					+ thumbSize);
			if (draw != null)
				icon = draw;
		}
	}

}
