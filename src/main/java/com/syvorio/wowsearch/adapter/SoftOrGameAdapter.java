/*
 * Binds app and game search results into rows showing an icon with an optional frame, a name, a
 * category, a star image and an install button. getView loads the thumbnail lazily, maps the
 * item's rating to one of the stars drawables and its download flag to the button's label,
 * background and enabled state. A click on the button first reports the operation through
 * reportOperate, then starts the download through the inherited onDownloadClick with the proxy.
 * BtnOnTouchListener swaps pressed and released backgrounds. Row height comes from setRowHeight,
 * and any exception while binding is printed and the method returns null.
 */
package com.syvorio.wowsearch.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvorio.wowsearch.R;
import com.syvorio.wowsearch.WowSearchMainProxy;
import com.syvorio.wowsearch.data.letou.LtGameOrSoftItem;
import com.syvorio.wowsearch.utils.DralaLix;

public class SoftOrGameAdapter extends SearchResultsAdapter {
    static final String TAG = "SoftOrGameAdapter";

    /**
     * Handed to onDownloadClick on every install click.
     */
    private WowSearchMainProxy mProxy;

    //星级
    private int[] stars = new int[] {R.drawable.new_home_y5,R.drawable.new_home_y4,
            R.drawable.new_home_y3,R.drawable.new_home_y2,R.drawable.new_home_y1};
    /**
     * Stays 0 until setRowHeight is called, giving rows no minimum height.
     */
    private int mRowHeight;

    public SoftOrGameAdapter(Context context,WowSearchMainProxy proxy) {
        super(context);
        mProxy = proxy;
    }

    @Override
    public void setRowHeight(int rowHeight) {
        mRowHeight = rowHeight;
    }

    static class ViewHolder {
        ImageView       icon;
        ImageView	  	frameIcon;
        TextView       name;
        TextView       category;
        ImageView	  	star;
        Button			install;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	try {
            ViewHolder holder;

            if (convertView == null) {
                convertView = LayoutInflater.from(getContext())
                        .inflate(R.layout.search_results_software_or_game_row_item, null);

                holder = new ViewHolder();
                
                holder.icon = (ImageView) convertView
                        .findViewById(R.id.bsi_icon);
                holder.frameIcon = (ImageView) convertView
                        .findViewById(R.id.bsi_icon_frame);
                holder.name = (TextView) convertView
                        .findViewById(R.id.bsi_name);
                holder.category = (TextView) convertView
                        .findViewById(R.id.bs_category);
                holder.star = (ImageView) convertView.
                		findViewById(R.id.star);
                
                holder.install = (Button) convertView.
                		findViewById(R.id.bs_install);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final ThumbAdapterListItem item = getItem(position);
            final LtGameOrSoftItem gsItem = (LtGameOrSoftItem) item.getItem();
            // The icon is fetched on first bind; if the fetch fails, icon stays null and the
            // default icon branch below runs.
            if (item.icon == null) {
                item.updateThumbnail();
            }
            
            if (item.icon == null) {
            	holder.icon.setImageDrawable(getContext().getResources()
                        .getDrawable(R.drawable.ic_launcher_applications_default));
            	// The frame is hidden whenever the default icon is shown, so a recycled row does
            	// not keep an old frame.
            	holder.frameIcon.setVisibility(View.GONE);
            } else {
            	holder.icon.setImageDrawable(item.icon);
            	// The frame is shown only for a loaded icon: isShowHd of 1 picks the HD frame, any
            	// other value the normal one.
            	if(gsItem != null) {
	            	if(gsItem.isShowHd() == 1) {
	            		holder.frameIcon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.wow_season_icon_frame_hd));
	            		holder.frameIcon.setVisibility(View.VISIBLE);
	            	} else {
	            		holder.frameIcon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.wow_season_icon_frame_normal));
	            		holder.frameIcon.setVisibility(View.VISIBLE);
	            	}
            	}
            }

            holder.name.setText(item.item.getName());
            LtGameOrSoftItem appItem = (LtGameOrSoftItem)item.item;
            holder.category.setText(getContext().getString(R.string.search_results_category,appItem.getCategory()));
            // Rating 0 or less is clamped to index 0; rating 7 gives 6, which is out of range and
            // takes the else branch's fixed resource.
            int starImages = appItem.getRating() - 1;
            if (starImages < 0)
    			starImages = 0;
    		// After the clamp starImages is never negative, so only the upper bound can send a
    		// rating to the else branch.
    		if (starImages >= 0 && starImages < stars.length) {
    			holder.star.setImageDrawable(getContext().getResources().getDrawable(stars[starImages]));
    		} else {
    			holder.star.setImageResource(2130837720);
    		}
    		
    		// Re-enabled on every bind because flag 6 disables the button, and a recycled row may
    		// still be disabled.
    		holder.install.setEnabled(true);
    		// Flags 3, 4, 5 and 6 select install, open, upgrade and installing; any other value,
    		// including the initial -1, shows install.
    		switch (item.getDownloadFlag()) {
    		case 3:
    			holder.install.setText(getContext().getString(R.string.search_results_install));
    			holder.install.setBackgroundResource(R.drawable.theme_ts_button_bg_s);
    			break;
    		case 4:
    			holder.install.setText(getContext().getString(R.string.search_results_open));
    			holder.install.setBackgroundResource(R.drawable.theme_ts_button_open_s);
    			break;
    		case 5:
    			holder.install.setText(getContext().getString(R.string.search_results_upgrade));
    			holder.install.setBackgroundResource(R.drawable.theme_ts_button_bg_s);
    			break;
    		case 6:
    			holder.install.setText(getContext().getString(R.string.search_results_installing));
    			holder.install.setEnabled(false);
    			holder.install.setBackgroundResource(R.drawable.theme_ts_button_bg_n);
    			break;
    		default:
    			holder.install.setText(getContext().getString(R.string.search_results_install));
    			holder.install.setBackgroundResource(R.drawable.theme_ts_button_bg_s);
    			break;
    		}
    		
    		// A new listener is set on each bind so it holds the current item and position, not
    		// those of the row's previous item.
    		holder.install.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The report is made before the download starts.
					reportOperate(item, position);
					onDownloadClick(item, mProxy);
				}
			});
    		// A fresh touch listener is also attached per bind, tied to the current holder and
    		// item.
    		holder.install.setOnTouchListener(new BtnOnTouchListener(holder, item));
            convertView.setMinimumHeight(mRowHeight);
            return convertView;
    	} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
    }
    
    /**
     * Reports the install button's operation; subclasses on other pages report it their own way.
     */
    protected void reportOperate(ThumbAdapterListItem item, int position) {
        // position is not used here; only the context and item go to DralaLix.operate.
        DralaLix.operate(getContext(), item);
    }

    class BtnOnTouchListener implements View.OnTouchListener {
    	
    	/**
    	 * Holder and item are fixed when the listener is built in getView.
    	 */
    	private ViewHolder mHolder;
    	private ThumbAdapterListItem mItem;
    	
    	public BtnOnTouchListener(ViewHolder holder, ThumbAdapterListItem item) {
    		mHolder = holder;
    		mItem = item;
    	}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Pressing the button shows the bg_h background.
				mHolder.install.setBackgroundResource(R.drawable.theme_ts_button_bg_h);
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				// Flag 4 uses the open style, matching what getView chose for that flag.
				if (mItem.getDownloadFlag() == 4) {
					mHolder.install.setBackgroundResource(R.drawable.theme_ts_button_open_s);
				} else {
					mHolder.install.setBackgroundResource(R.drawable.theme_ts_button_bg_s);
				}
				break;
			// Any other action, such as ACTION_MOVE, sets bg_s whatever the flag.
			default:
				mHolder.install.setBackgroundResource(R.drawable.theme_ts_button_bg_s);
			}
			// Returning false leaves the event unconsumed, so the click listener still fires.
			return false;
		}
    }
}
