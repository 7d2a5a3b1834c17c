/*
 * Lists videos offered for download, each with a select button, and tracks which are checked and
 * their total size. A click flips the item's checked state, updates mNeedDownloadVideoList and
 * mCheckedSize, then posts MSG_UPDATE_CHECKED_COUNT. The handler compares the total with the page
 * view's free internal plus external space, colours the size text red or black, sets the page's
 * isEnoughSpace, and posts select-all or cancel-all messages to the page when all or none of the
 * downloadable items are checked. addCheckedSize goes through the same message.
 */
package com.syvorio.wowsearch.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.syvorio.wowsearch.R;
import com.syvorio.wowsearch.data.VideoDownloadListData;
import com.syvorio.wowsearch.utils.Helper;
import com.syvorio.wowsearch.view.VideoDownloadPageView;

import java.util.ArrayList;
import java.util.List;

public class VideoDownloadListAdapter extends ArrayAdapter<VideoDownloadListData> {
	private final String TAG = "VideoDownloadListAdapter";
	
	/**
	 * Running total of getVideoSize over checked items.
	 */
	private long mCheckedSize = 0;
	public final int MSG_UPDATE_CHECKED_COUNT=1;
    /**
     * Checked items in the order they were last checked; unchecking removes them.
     */
    private List<VideoDownloadListData> mNeedDownloadVideoList = new ArrayList<VideoDownloadListData>();
    private Context mContext;
    /**
     * Compared with the checked list's size to tell when every downloadable item is checked.
     */
    private int mCanDownloadItemCount;
    public List<VideoDownloadListData> getNeedDownloadVideoList() {
        return mNeedDownloadVideoList;
    }
    
    public VideoDownloadListAdapter(Context context,VideoDownloadPageView videoDownloadPageView) {
        super(context,0);
        mContext = context;
        mVideoDownloadPageView = videoDownloadPageView;
    }
    
    public long getCheckedSize() {
    	return mCheckedSize;
    }
    
    public void setCanDownloadItemCount(int canDownloadCount)
    {
    	mCanDownloadItemCount = canDownloadCount;
    }
    
    public void initCheckedSize()
    {
    	// Only the size is reset; the checked list is left as it is.
    	mCheckedSize = 0;
    }
    
    public void addCheckedSize(long size)
    {
    	mCheckedSize += size;
    	// The page view is updated through the handler, not directly.
    	mHandler.sendEmptyMessage(MSG_UPDATE_CHECKED_COUNT);
    }
	/**
	 * Built with the no-argument constructor, so it runs on the Looper of the thread that creates
	 * the adapter.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPDATE_CHECKED_COUNT:
				// With 500 MB free and 600 MB checked the size text turns red and isEnoughSpace
				// becomes false.
				long currRemain = mVideoDownloadPageView.getAvailableInternalMemorySize() + mVideoDownloadPageView.getAvailableExternalMemorySize();
				if (currRemain < getCheckedSize()) {
					mVideoDownloadPageView.getSelectedVideoSizeTextView().setTextColor(
							Color.RED);
					mVideoDownloadPageView.isEnoughSpace = false;
				} else {
					mVideoDownloadPageView.getSelectedVideoSizeTextView().setTextColor(
							Color.BLACK);
					mVideoDownloadPageView.isEnoughSpace = true;
				}
				mVideoDownloadPageView.getSelectedVideoSizeTextView()
						.setText(
								String.format(
										mVideoDownloadPageView.getSelectSizeStr(),
										Helper.unifyDataUnit(getCheckedSize())));
				if(null != mNeedDownloadVideoList) {
                    if(mNeedDownloadVideoList.size() == mCanDownloadItemCount) {
                        // every downloadable item is checked
                        mVideoDownloadPageView.getHandler().sendEmptyMessage(mVideoDownloadPageView.CANCEL_ALL_SELETED_FLAG);
                    } else if(mNeedDownloadVideoList.size() == 0) {
                        // nothing is checked
                        mVideoDownloadPageView.getHandler().sendEmptyMessage(mVideoDownloadPageView.ALL_SELETED_FLAG);
                    }
                }
				break;

			default:
				break;
			}
		}
	};
	
	
	private VideoDownloadPageView mVideoDownloadPageView;
    public Handler getHandler()
    {
        return mHandler;
    }

	static class ViewHolder {
		TextView videoName;
		TextView videoSize;
		Button videoSelect;
		TextView videoUrl;
		TextView noSupport;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.video_download_select_row_stem, null);
				holder = new ViewHolder();
				holder.videoSelect = (Button) convertView.findViewById(R.id.vds_button);
				holder.videoName = (TextView) convertView.findViewById(2131623997);
				holder.videoUrl = (TextView) convertView.findViewById(R.id.vds_url);
				holder.videoSize = (TextView) convertView.findViewById(R.id.vds_size);
				holder.noSupport = (TextView) convertView.findViewById(R.id.vds_no_support);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final VideoDownloadListData item = getItem(position);
			holder.videoName.setText(item.getVideoName());
			holder.videoSize.setText(Helper.unifyDataUnit(item.getVideoSize()));
			
			// Unsupported videos hide the URL and show the no-support text; INVISIBLE keeps the
			// button's space in the layout.
			if (item.getSupportDownload()) {
				holder.videoSelect.setVisibility(View.VISIBLE);
				holder.videoUrl.setVisibility(View.VISIBLE);
				holder.noSupport.setVisibility(View.GONE);
				holder.videoSelect.setVisibility(View.VISIBLE);
				holder.videoUrl.setText(item.getVideoUrl());
			}else {
				holder.videoUrl.setVisibility(View.GONE);
                holder.noSupport.setVisibility(View.VISIBLE);
                holder.noSupport.setText(mContext.getString(R.string.video_download_support_no_support));
				holder.videoSelect.setVisibility(View.INVISIBLE);
			}
			// The selected state is restored from the item so a recycled row shows this item's
			// state.
			if(item.getIsChecked())
			{
				holder.videoSelect.setSelected(true);
			}
			else {
			    holder.videoSelect.setSelected(false);
			}
			holder.videoSelect.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					long changeSize = item.getVideoSize();
					// The button's selected state before the toggle decides whether this click
					// checks or unchecks.
					if (!v.isSelected()) {
						item.setChecked(true);
						v.setSelected(true);
						Log.i(TAG, "selected:" + item.getVideoName());
						// Removing and adding again moves the item to the end and keeps a single
						// entry.
						if(mNeedDownloadVideoList.contains(item))
						{
						    mNeedDownloadVideoList.remove(item);
						    mNeedDownloadVideoList.add(item);	
						}else {
						    mNeedDownloadVideoList.add(item);
						}
						mCheckedSize += changeSize;
					} else {
						item.setChecked(false);
						v.setSelected(false);
						Log.i(TAG, "cacel selected:" + item.getVideoName());
						if(mNeedDownloadVideoList.contains(item))
						{
						    mNeedDownloadVideoList.remove(item);
						}
						mCheckedSize -= changeSize;
						// Once nothing is checked the total is forced to 0, whatever
						// addCheckedSize added before.
						if(mNeedDownloadVideoList.size() == 0) {
							mCheckedSize = 0;
						}
					}
					// The page update goes through the same handler message as addCheckedSize.
					mHandler.sendEmptyMessage(MSG_UPDATE_CHECKED_COUNT);
				}
			});
			return convertView;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
