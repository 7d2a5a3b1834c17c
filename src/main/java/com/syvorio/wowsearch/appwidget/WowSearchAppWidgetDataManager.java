/*
 * Singleton that builds the app widget's content and drives its refreshes. DataLoadTask reads
 * promotion and home-page data from DataManager off the main thread. It fills a topics adapter,
 * one widgets adapter per home widget, and a buttons adapter, then starts thumbnail downloads. A
 * long-running AppWidgetUpdateTask polls mUpdateFlag every 500 ms and broadcasts to the widget
 * provider when the flag is set, plus up to five follow-up broadcasts. The flag is raised by loads
 * and by adapters' content-change listener, and the poller clears it. getInstance lazily starts
 * the poller and the first load, and destory stops both.
 */
package com.syvorio.wowsearch.appwidget;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.syvorio.wowsearch.adapter.PromotionThumbAdapterListItem;
import com.syvorio.wowsearch.adapter.ThumbAdapterListItem;
import com.syvorio.wowsearch.adapter.ThumbnailListItem;
import com.syvorio.wowsearch.data.DataManager;
import com.syvorio.wowsearch.data.HomePageData;
import com.syvorio.wowsearch.data.ListItem;
import com.syvorio.wowsearch.data.PromotionInfoData;
import com.syvorio.wowsearch.data.PromotionInfoItem;

import java.util.ArrayList;
import java.util.List;

public class WowSearchAppWidgetDataManager {
	static final String TAG = "WowSearchAppWidgetDataManager";
	
	/**
	 * Created eagerly; contexts arrive later through getInstance and are stored by the tasks it
	 * starts.
	 */
	private static WowSearchAppWidgetDataManager mInstance = new WowSearchAppWidgetDataManager();
	
	private List<WowSearchAppWidgetDataWidgetsAdapter> mWidgetsAdapters;
	private WowSearchAppWidgetDataButtonsAdapter mButtonsAdapter;
	private WowSearchAppWidgetDataTopicsAdapter mTopicsAdapter;
	private DataLoadTask mDataLoadTask;
	/**
	 * Index 0 selects the topics button; values 1..n select mWidgetsAdapters.get(n-1), matching
	 * the button indices assigned in DataLoadTask.
	 */
	private int mHlIndex;
	private int mIconWidth,mIconHeight;
	private int mThumbWidth,mThumbHeight;
	private AppWidgetUpdateTask mAppWidgetUpdateTask;
	/**
	 * False while a load is running; sent with every broadcast as EXTRA_REFRESH_FINISH.
	 */
	private boolean mRefreshFinish = true;
	private AppWidgetImageDownloadManager mAppWidgetImageDownloadManager = new AppWidgetImageDownloadManager(this);
	private OnDataContentChangedListener mOnDataContentChangedListener;
	
	public static WowSearchAppWidgetDataManager getInstance(final Context context){
		// Each call may start the poller and a load if they are absent; the tasks keep the context
		// from the call that created them.
		mInstance.reInitIfNeed(context);
		
		return mInstance;
	}
	
	public WowSearchAppWidgetDataButtonsAdapter getButtonsAdapter(){
		return mButtonsAdapter;
	}
	
	public WowSearchAppWidgetDataTopicsAdapter getTopicsAdapter(){
		return mTopicsAdapter;
	}
	
	/**
	 * No selected widget adapter (for example index 0) or an unlisted type gives an empty string.
	 */
	public String getCategory(){
		String category = "";
		WowSearchAppWidgetDataWidgetsAdapter adapter = getWidgetAdapter();
		if(adapter != null){
			String type = adapter.getType();
			if("soft".equals(type)){
				category = "soft_list";
			}else if("game".equals(type)){
				category = "game_list";
			}else if("picture".equals(type)){
				category = "picture_list";
			}else if("video".equals(type)){
				category = "video_list";
			}
		}
		return category;
	}
	
	public WowSearchAppWidgetDataWidgetsAdapter getWidgetAdapter(){
		Log.d(TAG,"mWidgetsAdapters == " + mWidgetsAdapters);
		// With three widget adapters, index 2 returns get(1), while 0 or 4 returns null.
		if(mHlIndex > 0 && mWidgetsAdapters != null && mHlIndex <= mWidgetsAdapters.size())
			return mWidgetsAdapters.get(mHlIndex-1);
		else
			return null;
	}
	
	public int getHlIndex(){
		return this.mHlIndex;
	}
	
	public void setHlIndex(int index){
		this.mHlIndex = index;
		if(mButtonsAdapter != null)
			mButtonsAdapter.setHlIndex(mHlIndex);
	}
	
	/**
	 * Synchronized so concurrent getInstance calls cannot start two poller tasks or set up the
	 * listener twice.
	 */
	private synchronized void reInitIfNeed(Context context){
		if(mAppWidgetUpdateTask == null || 
				mAppWidgetUpdateTask == null ||
				mOnDataContentChangedListener == null){
			if(mOnDataContentChangedListener == null){
				UpdateFlagListener listener = new UpdateFlagListener();
				listener.manager = this;
				mOnDataContentChangedListener = listener;
			}
			if(mAppWidgetUpdateTask == null){
				mAppWidgetUpdateTask = new AppWidgetUpdateTask();
				mAppWidgetUpdateTask.mContext = context;
				// The loop runs as long as the widget is in use, beside the app's other tasks.
				mAppWidgetUpdateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			// Passing false reloads only when some adapter has not been built yet.
			loadData(context, false);
		}
	}
	
	/**
	 * Clearing the task fields lets the next getInstance start a fresh poller and load.
	 */
	public void destory(){
		mUpdateFlag = false;
		if(mAppWidgetUpdateTask != null){
		mAppWidgetUpdateTask.cancel(true);
		mAppWidgetUpdateTask = null;
		}
		
		if(mDataLoadTask != null){
			mDataLoadTask.cancel(true);
			mDataLoadTask = null;
		}
	}
	
	public void setIconSize(int width,int height){
		this.mIconWidth = width;
		this.mIconHeight = height;
	}
	
	public void setThumbSize(int width,int height){
		this.mThumbWidth = width;
		this.mThumbHeight = height;
	}
	
	/**
	 * Types soft, game and app use the icon size; every other type, including the null used for
	 * topics, uses the thumb size.
	 */
	private int getImageWidth(String type){
		
		if("soft".equals(type)
				|| "game".equals(type)
				|| "app".equals(type)){
			return mIconWidth;
		}else{
			return mThumbWidth;
		}
	}
	
	private int getImageHeight(String type){
		if("soft".equals(type)
				|| "game".equals(type)
				|| "app".equals(type)){
			return mIconHeight;
		}else{
			return mThumbHeight;
		}
	}
	
	public void loadData(final Context context,boolean ignoreAdapterNull){
		
		if(ignoreAdapterNull){
			load(context);
		}else{
			if(mButtonsAdapter == null || mTopicsAdapter == null || mWidgetsAdapters == null){
				load(context);
			}
		}
		
	}
	
	private void load(final Context context){
		Log.d(TAG,"load data");
		// A cancelled task stops at its next isCancelled check but may already have replaced the
		// topics or widgets adapters.
		if(mDataLoadTask != null){
			mDataLoadTask.cancel(true);
		}
		
		mDataLoadTask = new DataLoadTask();
		mDataLoadTask.mContext = context;
		mDataLoadTask.execute();
	}
	
	private class DataLoadTask extends AsyncTask<Void, Void, Void>{
		private Context mContext;
		@Override
		protected Void doInBackground(Void... params) {
			// From here until onProgressUpdate, broadcasts report the refresh as unfinished.
			mUpdateFlag = true;
			mRefreshFinish = false;
			int index = 0;
			List<Button> buttons = new ArrayList<Button>();
			
			PromotionInfoData adData = DataManager.getInstance().getPromotionInfoData("home");
			if(adData != null){
				List<PromotionInfoItem> adInfoItems = adData.getTopAdList();
				if(adInfoItems != null){
					// The topics adapter and its button at index 0 are created whenever a top-ad
					// list exists, even an empty one.
					mTopicsAdapter = new WowSearchAppWidgetDataTopicsAdapter(mContext);
					buttons.add(new Button(mContext.getResources().getString(2131099703), index++));
					
					for(PromotionInfoItem ad : adInfoItems){
						if(ad != null){
							PromotionThumbAdapterListItem item = new PromotionThumbAdapterListItem(null,ad);
							item.setThumbSize(getImageWidth(null),getImageHeight(null));
							mTopicsAdapter.add(item);
						}
					}
					
					mTopicsAdapter.setOnDataContentChangedListener(mOnDataContentChangedListener);
				}
			}
			
			if(isCancelled())
				return null;
			
			// Index 0 stays with the topics button, which the provider routes to the topics view,
			// so widget buttons start at 1 also when there is no topics button.
			index = 1;
			HomePageData homeData = DataManager.getInstance().getHomePageData();
			if(homeData != null){
				List<HomePageData.Widget> widgets = homeData.getWidgetList();
				if(widgets != null){
					mWidgetsAdapters = new ArrayList<WowSearchAppWidgetDataWidgetsAdapter>();
					for(HomePageData.Widget widget : widgets){
					if(widget != null){
						// Widgets with no item list get neither an adapter nor a button, so button
						// index k always maps to mWidgetsAdapters.get(k-1).
						if(widget.getItems() != null){
								WowSearchAppWidgetDataWidgetsAdapter widgetsAdapter = new WowSearchAppWidgetDataWidgetsAdapter(mContext);
								buttons.add(new Button(widget.getName(), index++));

								List<ListItem> listItems = widget.getItems();
								List<ThumbAdapterListItem> thumbListItems = new ArrayList<ThumbAdapterListItem>();
								for(ListItem listItem : listItems){
									ThumbAdapterListItem thumbItem = new ThumbAdapterListItem(listItem);
									thumbItem.setThumbSize(getImageWidth(widget.getType()),getImageHeight(widget.getType()));
									thumbListItems.add(thumbItem);
								}

								widgetsAdapter.setData(thumbListItems);
								widgetsAdapter.setName(widget.getName());
								widgetsAdapter.setType(widget.getType());
								widgetsAdapter.setOnDataContentChangedListener(mOnDataContentChangedListener);
								mWidgetsAdapters.add(widgetsAdapter);
						}								
						}
					}
				}
			}
			
			if(isCancelled())
				return null;
			
			// The buttons adapter is built last, once all button indices are known.
			mButtonsAdapter = new WowSearchAppWidgetDataButtonsAdapter(mContext);
			mButtonsAdapter.setData(buttons);
			mUpdateFlag = true;
			// Runs onProgressUpdate on the main thread, which marks the load finished and starts
			// downloads for the adapters just filled.
			publishProgress();
			
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Void... values) {
			mRefreshFinish = true;
			updateThumbFromNetwork(mContext);
		}
	}
	
	boolean mUpdateFlag;
	private class AppWidgetUpdateTask extends AsyncTask<Void, Void, Void>{
		private Context mContext;
		/**
		 * After each flag-triggered broadcast, at most five timed broadcasts follow, and then the
		 * widget stays quiet until the flag is set again.
		 */
		private static final int MAX_AUTO_REFRESH_COUNT = 5;
		@Override
		protected Void doInBackground(Void... params) {
			int autoRefreshedCount = 0;
			long time = System.currentTimeMillis();
			while(!isCancelled()){
				if(mUpdateFlag){
					autoRefreshedCount = 0;
					mUpdateFlag = false;
					publishProgress();
				}else if(System.currentTimeMillis() - time > 1500 && autoRefreshedCount < MAX_AUTO_REFRESH_COUNT){
					autoRefreshedCount++;
					
					publishProgress();
					time = System.currentTimeMillis();
				}
				
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Void... values) {
			updateAppWidget(mContext);
		}
	}
	
	/**
	 * The current time as action makes each broadcast intent distinct, and each one carries the
	 * current highlight and load state.
	 */
	public void updateAppWidget(final Context context){
		Log.d(TAG,"updateAppWidget");
		Intent intent = new Intent(context,WowSearchAppWidgetProvider.class);
		intent.setAction(""+System.currentTimeMillis());
		intent.putExtra("com.syvorio.wowsearch.appwidget.EXTRA_HL_INDEX", mHlIndex);
		intent.putExtra("com.syvorio.wowsearch.appwidget.EXTRA_REFRESH_FINISH", mRefreshFinish);
		context.sendBroadcast(intent);
	}
	
	public interface OnDataContentChangedListener{
		void onDataContentChanged();
	}
	
	private void updateThumbFromNetwork(Context context){
		List<ThumbnailListItem> listItems = new ArrayList<ThumbnailListItem>();
		// Collects every topic item and every widget item into one list so all thumbnails go out
		// as a single download batch.
		if(mTopicsAdapter != null){
			for(int i=0; i < mTopicsAdapter.getCount(); i++){
				listItems.add(mTopicsAdapter.getItem(i));
			}
		}
		
		if(mWidgetsAdapters != null){
			for(WowSearchAppWidgetDataWidgetsAdapter adapter:mWidgetsAdapters){
				if(adapter != null){
					for(int i=0; i< adapter.getCount(); i++){
						listItems.add(adapter.getItem(i));
					}
				}
			}
		}
		
		mAppWidgetImageDownloadManager.executeListItems(listItems,context);
	}
}
