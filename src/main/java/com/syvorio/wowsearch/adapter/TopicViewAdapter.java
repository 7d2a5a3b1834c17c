/*
 * Shows topics, each with image, name, date, description and an included count, laid out mColumns
 * to a grid row. getView loads the thumbnail lazily, resets the image's HD mark and sets the
 * new-topic mark when the topic's new mark is 1 or 2. Grid rows alternate two backgrounds, and the
 * last grid row hides its divider. Any exception while binding is printed and the method returns
 * null.
 */
package com.syvorio.wowsearch.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvorio.wowsearch.R;
import com.syvorio.wowsearch.WowSearchMainProxy;
import com.syvorio.wowsearch.data.TopicItem;
import com.syvorio.wowsearch.widget.HdImageView;

public class TopicViewAdapter extends ThumbUpdateAdapter<TopicThumbAdapterListItem> {
	private WowSearchMainProxy mProxy;

	public TopicViewAdapter(WowSearchMainProxy proxy) {
		// The adapter's context is taken from the proxy.
		super(proxy.getContext());
		mProxy = proxy;
	}

	/**
	 * Must be set to a positive count before rows are drawn, since getView divides by it.
	 */
	private int mColumns;

	public void setColumns(int columns) {
		mColumns = columns;
	}

	static class ViewHolder {
		HdImageView icon;
		TextView name;
		TextView date;
		TextView content;
		TextView include;
		ImageView divider;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {

			ViewHolder holder;

			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.search_results_topic_view_item, null);

				holder = new ViewHolder();

				holder.icon = (HdImageView) convertView
						.findViewById(R.id.ststv_icon);

				holder.name = (TextView) convertView
						.findViewById(R.id.ststv_name);

				holder.date = (TextView) convertView
						.findViewById(R.id.ststv_date);

				holder.content = (TextView) convertView
						.findViewById(R.id.ststv_content);

				holder.include = (TextView) convertView
						.findViewById(R.id.ststv_include);

				holder.divider = (ImageView) convertView
						.findViewById(R.id.ststv_divider);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final TopicThumbAdapterListItem item = getItem(position);
			TopicItem topic = item.getTopic();
			if (item.icon == null) {
				item.updateThumbnail();
			}

			if (item.icon == null) {
				holder.icon.setImageResource(2130837720);
				// Both branches reset the HD resource to -1 first, so a recycled row keeps no mark
				// from its previous topic.
				holder.icon.setHdResId(-1);
			} else {
				holder.icon.setImageDrawable(item.icon);
				holder.icon.setHdResId(-1);
				// Only a topic with new mark 1 or 2 gets wow_season_new_icon_small.
				if(topic != null && (topic.getNewMark() == 2 || topic.getNewMark() == 1)) {
		        	holder.icon.setHdResId(R.drawable.wow_season_new_icon_small);
				}
			}

			// A null topic throws here, and the catch below returns null for the row.
			holder.name.setText(item.getTopic().getName());
			holder.content.setText(item.getTopic().getDesc());
			holder.date.setText(item.getTopic().getPublishedAt());
			holder.include.setText(getContext().getString(R.string.include, item.getTopic().getCount()));
			
			// alternate row backgrounds
			if (position / mColumns % 2 == 0) {
				convertView.setBackgroundResource(2131361841);
			} else {
				convertView.setBackgroundResource(2131361842);
			}
			
			// no divider below the last row
			if(position / mColumns == (getCount() - 1) / mColumns) {
				holder.divider.setVisibility(View.GONE);
			} else {
				holder.divider.setVisibility(View.VISIBLE);
			}
			
			
			convertView.setMinimumHeight((int) getContext().getResources().getDimension(R.dimen.home_d_item_height));
			return convertView;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

}
