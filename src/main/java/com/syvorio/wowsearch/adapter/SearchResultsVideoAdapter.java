/*
 * Binds video search results into list rows. getView inflates a row once, keeps its child views in
 * a ViewHolder stored as the row's tag, and on each call fills them from the ThumbAdapterListItem
 * at that position. Name, tag and description are drawn with the search keyword mKeyword in red.
 * Category, tag, description and part count each count as missing when the value is null, empty or
 * the text "null"; the first three then fall back to placeholder strings. getMaxmask supplies the
 * count text by casting the wrapped item to LtVideoItem.
 */
package com.syvorio.wowsearch.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvorio.wowsearch.R;
import com.syvorio.wowsearch.data.letou.LtDataItemBase;
import com.syvorio.wowsearch.data.letou.LtVideoItem;
import com.syvorio.wowsearch.widget.HighLightTextView;

public class SearchResultsVideoAdapter extends SearchResultsAdapter{
	public SearchResultsVideoAdapter(Context context) {
		super(context);
	}
	
    /**
     * Inner class holding the row's child views, so findViewById runs only when a row is first
     * inflated, not on every bind.
     */
    class ViewHolder {
        ImageView       icon;
        HighLightTextView       name;
        TextView       type;
        HighLightTextView       tag;
        HighLightTextView       desc;
        TextView       maxmask;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A null convertView means no recycled row is offered; the new row keeps its holder in its
        // tag, which the else branch reads back on reuse.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext())
                    .inflate(R.layout.search_results_video_row_item, null);

            holder = new ViewHolder();

            holder.icon = (ImageView) convertView
                    .findViewById(R.id.bm_icon);
            
            holder.name = (HighLightTextView) convertView
                    .findViewById(R.id.bm_name);
            
            holder.type = (TextView) convertView
                    .findViewById(R.id.bm_type);

            holder.tag = (HighLightTextView) convertView
                    .findViewById(R.id.bm_tag);

            holder.desc = (HighLightTextView) convertView
                    .findViewById(R.id.bm_desc);
            
            holder.maxmask = (TextView) convertView
                    .findViewById(R.id.bm_maxmask);
            
            convertView.setTag(holder);
            
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ThumbAdapterListItem item = getItem(position);
        // The icon is cleared when this item has none, so a recycled row does not show the
        // previous item's picture.
        if (item.icon != null) {
            holder.icon.setImageDrawable(item.icon);
        } else {
            holder.icon.setImageDrawable(null);
        }
        
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps the red highlight span from growing when text is inserted
        // at its edges.
        if(item.item.getName() != null)
        	holder.name.setHighLightText(item.item.getName(), mKeyword, Color.RED, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        
        // A missing category still fills the same type format, with the msg_wow_video_search_more
        // string in its place.
        if(item.item.getCategory() != null && !"".equals(item.item.getCategory()) && !"null".equals(item.item.getCategory())){
        	holder.type.setText(getContext().getString(R.string.wow_video_search_result_type, item.item.getCategory()));
        }
        else{
        	holder.type.setText(getContext().getString(R.string.wow_video_search_result_type, getContext().getString(R.string.msg_wow_video_search_more)));
        }
        
        // Tag and intro come through LtDataItemBase, so the wrapped item must be of that type or
        // the cast throws ClassCastException.
        String tag = ((LtDataItemBase)item.item).getTag();
        // Only a real tag is highlighted; the fallback text is set with plain setText and gets no
        // keyword span.
        if(tag != null && !"".equals(tag) && !"null".equals(tag)){
        	holder.tag.setHighLightText(getContext().getString(R.string.wow_video_search_result_tag, tag), mKeyword, Color.RED, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        else{
        	holder.tag.setText(getContext().getString(R.string.wow_video_search_result_tag, getContext().getString(R.string.msg_wow_video_search_result_tag_more)));
        }
        
        // The description uses getHlIntro with the same null, empty and "null" test as the tag.
        String desc = ((LtDataItemBase)item.item).getHlIntro();
        if(desc != null && !"".equals(desc) && !"null".equals(desc)){
        	holder.desc.setHighLightText(getContext().getString(R.string.wow_video_search_result_desc, desc), mKeyword, Color.RED, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        else{
        	holder.desc.setText(getContext().getString(R.string.wow_video_search_result_desc, getContext().getString(R.string.msg_wow_video_search_result_desc_more)));
        }
        
        // The count text is cleared when this item has none, so a recycled row does not show the
        // previous item's count.
        String maxmask = getMaxmask(item);
        // The count is placed into the msg_wow_video_search_total_msg format.
        if(maxmask != null && !"".equals(maxmask) && !"null".equals(maxmask)){
        	holder.maxmask.setText(getContext().getString(R.string.msg_wow_video_search_total_msg, maxmask));
        } else {
        	holder.maxmask.setText("");
        }
        
        // getDimension returns pixels as a float, and the cast truncates it, so 72.6 becomes 72.
        convertView.setMinimumHeight((int) getContext().getResources()
                .getDimension(R.dimen.new_h_home_height_full));

        return convertView;
    }

    /**
     * The part count shown in the row; the items here are videos.
     */
    protected String getMaxmask(ThumbAdapterListItem item) {
        // Throws ClassCastException if the wrapped item is not an LtVideoItem.
        return ((LtVideoItem)item.item).getMaxSeq();
    }
}
