/*
 * Shows a topic's detail page: a header with name, cover, date, description and item count, a
 * SlideFlow carousel of related topics, and a GridView of the topic's items whose adapter and
 * sizing depend on the topic type. setData drives the whole build in a fixed order: it stores the
 * data, init picks the adapter and per-type row height and column counts, calcRowNum turns a total
 * count into portrait and landscape row numbers, setContentWidget fills the header, and
 * fillAdapter loads both adapters and sizes the grid. The filled adapters are kept in mAdapters,
 * which the download-status callbacks scan to update one item's flag and which loadIcon passes to
 * the thumbnail downloader. Clicks become URIs dispatched through the proxy.
 */
package com.syvorio.wowsearch.view;

import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvorio.android.widget.AdapterView;
import com.syvorio.android.widget.SlideFlow;
import com.syvorio.wowsearch.R;
import com.syvorio.wowsearch.WowSearchMainProxy;
import com.syvorio.wowsearch.adapter.HomeTopicAdapter;
import com.syvorio.wowsearch.adapter.PictureViewAdapter;
import com.syvorio.wowsearch.adapter.SoftOrGameAdapter;
import com.syvorio.wowsearch.adapter.ThumbAdapterListItem;
import com.syvorio.wowsearch.adapter.ThumbUpdateAdapter;
import com.syvorio.wowsearch.adapter.ThumbnailListItem;
import com.syvorio.wowsearch.adapter.TopicThumbAdapterListItem;
import com.syvorio.wowsearch.adapter.VideoViewAdapter;
import com.syvorio.wowsearch.data.DataManager;
import com.syvorio.wowsearch.data.ListItem;
import com.syvorio.wowsearch.data.SourcesItem;
import com.syvorio.wowsearch.data.SourcesPartItem;
import com.syvorio.wowsearch.data.TopicDetailData;
import com.syvorio.wowsearch.data.TopicItem;
import com.syvorio.wowsearch.data.letou.LtGameOrSoftItem;
import com.syvorio.wowsearch.data.letou.LtPictureItem;
import com.syvorio.wowsearch.download.DownloadManager;
import com.syvorio.wowsearch.local.ResourceOperation;
import com.syvorio.wowsearch.network.ThumbnailAlbumDownloader;
import com.syvorio.wowsearch.network.ThumbnailDownloader;
import com.syvorio.wowsearch.observer.DownloadStatusObserver;
import com.syvorio.wowsearch.share.ShareMain;
import com.syvorio.wowsearch.share.utils.ConfigUtil;
import com.syvorio.wowsearch.uri.impl.AppDetailUri;
import com.syvorio.wowsearch.uri.impl.PictureDetailUri;
import com.syvorio.wowsearch.uri.impl.TopicDetailUri;
import com.syvorio.wowsearch.uri.impl.VideoDetailUri;
import com.syvorio.wowsearch.utils.Helper;
import com.syvorio.wowsearch.utils.DralaLix;
import com.syvorio.wowsearch.widget.EllipsizeTextView;

import java.util.ArrayList;
import java.util.List;

//专题详情页显示
public class TopicDetailPageView extends LinearLayout implements DownloadStatusObserver{
	private Context mContext;
	private WowSearchMainProxy mProxy;
	private TopicItem mTopic;
	private TextView mTopicName;
	private ImageView mTopicIcon;
	private TextView mTopicDate;
	private EllipsizeTextView mTopicContent;
	private TextView mTopicInclude;
	private String mTopicId;
	private Button mDownloadAll;
	private GridView mGridView;
	private int mPortRowNum;
	/**
	 * Row counts for each orientation, computed once per setData by calcRowNum; checkOrientation
	 * copies the one for the current orientation into mRowsNum.
	 */
	private int mLandRowNum;
	private int mRowsNum;
	private String mCategory;
	public SlideFlow mSlideFlow;

	private ThumbUpdateAdapter<ThumbAdapterListItem> mAdapter;
	private ThumbUpdateAdapter<ThumbAdapterListItem> mTopicAdapter;
	private TopicDetailData mTopicDetailData;
	private String mType;
	private static final String TAG = "wowSearch:TopicDetailPageView";
	/**
	 * Column counts per orientation come from integer resources chosen by topic type in init;
	 * mColumnsNum holds the one in use.
	 */
	private int mColumnsNum;
	private int mColumnsLandNum;
	private int mColumnsPortNum;
	private int mGridViewRowHeight;
	private ImageView mIvShare;
	private TopicDetailUri mUri;
	private int mExtraHeight;	//Gridview的补偿高度
	/**
	 * Holds the carousel adapter when it has related topics, then the grid adapter;
	 * download-status updates and icon loading walk this list in that order.
	 */
	private List<ThumbUpdateAdapter<? extends ThumbnailListItem>> mAdapters = null;
	
	public TopicDetailPageView(Context context,WowSearchMainProxy proxy) {
		super(context);
		mContext = context;
		mProxy = proxy;
		mCategory = "topicdetail";
		LayoutInflater inflate = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflate.inflate(R.layout.topic_detail_page, this, true);//这里来填充专题内容，高度由下面的gridview来撑开
		
		mTopicName = (TextView) findViewById(R.id.topic_name);
		mTopicIcon = (ImageView) findViewById(R.id.topic_icon);
		mTopicDate = (TextView) findViewById(R.id.topic_date);
		mTopicContent = (EllipsizeTextView) findViewById(R.id.topic_content);
		mTopicInclude = (TextView) findViewById(R.id.topic_includeinfo);
		mDownloadAll = (Button) findViewById(R.id.one_download);
		mGridView = (GridView) findViewById(R.id.topic_detail_grid);
		mSlideFlow = (SlideFlow) findViewById(R.id.sf_widget);
		mIvShare = (ImageView) findViewById(R.id.topic_share);
	}
	
	
	/**
	 * The order matters: init must fill the column counts before calcRowNum divides by them, and
	 * fillAdapter uses the adapters init creates. totalCount sizes the grid height and is taken as
	 * given, not read from the detail list. Each call builds new adapters and a new mAdapters
	 * list, replacing those from any earlier call.
	 */
	public void setData(TopicDetailData detail,int totalCount, TopicDetailUri uri) {
		mTopicDetailData = detail;
		// With null detail, mTopic keeps whatever it held before, which is null on the first call.
		if(mTopicDetailData != null){
			mTopic = mTopicDetailData.getTopic();
		}
		mUri = uri;
		init();
		calcRowNum(totalCount);
		setContentWidget();
		fillAdapter();
	}
	
	private void init(){
		if(mTopic != null){
			mType = mTopic.getType();
		}
		// A null type (no topic) falls through getAdapterWithType to the soft-or-game adapter.
		mAdapter = getAdapterWithType(mType);
		mTopicAdapter = new HomeTopicAdapter(mContext);
		mAdapters = new ArrayList<ThumbUpdateAdapter<? extends ThumbnailListItem>>();
		mExtraHeight = getContext().getResources().getDimensionPixelOffset(R.dimen.extra_height);
		// A type matching no branch leaves row height and column counts at their earlier values,
		// zero on a fresh view, so calcRowNum then gives zero rows; the download button's
		// visibility is also left as it was.
		if("app".equals(mType) || "soft".equals(mType) || "game".equals(mType)){
			mGridViewRowHeight = mContext.getResources().getDimensionPixelSize(R.dimen.topic_detail_soft_or_game_item_height);
			mColumnsLandNum = mContext.getResources().getInteger(R.integer.topic_detail_soft_or_game_column_land_num);
			mColumnsPortNum = mContext.getResources().getInteger(R.integer.topic_detail_soft_or_game_column_port_num);
			mDownloadAll.setVisibility(View.VISIBLE);
		}else if("picture".equals(mType)){
			mGridViewRowHeight = mContext.getResources().getDimensionPixelSize(R.dimen.topic_detail_picture_item_height);
			mColumnsLandNum = mContext.getResources().getInteger(R.integer.topic_detail_picture_column_land_num);
			mColumnsPortNum = mContext.getResources().getInteger(R.integer.topic_detail_picture_column_port_num);
			mDownloadAll.setVisibility(View.VISIBLE);
		}else if("video".equals(mType)){
			mGridViewRowHeight = mContext.getResources().getDimensionPixelSize(R.dimen.topic_detail_video_item_height);
			mColumnsLandNum = mContext.getResources().getInteger(R.integer.topic_detail_video_column_land_num);
			mColumnsPortNum = mContext.getResources().getInteger(R.integer.topic_detail_video_column_port_num);
			mDownloadAll.setVisibility(View.GONE);
		}
		// Adapters are attached while still empty; fillAdapter adds the items afterwards.
		mSlideFlow.setAdapter(mTopicAdapter);
		mGridView.setAdapter(mAdapter);
		mSlideFlow.setDrawingEffect(new SlideFlow.ClassicEffect());
		mSlideFlow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The carousel only ever receives TopicThumbAdapterListItem entries from
				// fillAdapter, so the cast holds; a click opens that related topic by its own type
				// and id.
				TopicThumbAdapterListItem item = (TopicThumbAdapterListItem) mTopicAdapter.getItem(position);
				TopicDetailUri uri = new TopicDetailUri(item.getTopic().getType(), item.getTopic().getId());
				mProxy.dispatchUri(uri);
				DralaLix.topicPromotionClick(mContext, item, position);
			}
			
		});
		
		mGridView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() { 
			  
			@Override
			public void onItemClick(android.widget.AdapterView<?> parent, View view, int position,
					long id) {
				// The branch follows the page's topic type, not the clicked item's own type. For
				// video, the item's id, category and thumbnail URL are copied into a
				// SubscribeItem, which is what VideoDetailUri is built from.
				if("picture".equals(mType)){
					mProxy.dispatchUri(new PictureDetailUri(mAdapter.getItem(position).getCategory(),mAdapter.getItem(position).getId()));
				}else if("video".equals(mType)){
					ThumbAdapterListItem item = mAdapter.getItem(position);
					PictureDetailPageView.SubscribeItem si = new PictureDetailPageView.SubscribeItem();
					si.setThumbId(item.getId());
					si.setThumbCategory(item.getCategory());
					si.setThumb(item.getThumbnailUrl());
					VideoDetailUri uri = new VideoDetailUri(si);
					mProxy.dispatchUri(uri);
				}else if("app".equals(mType) || "soft".equals(mType) || "game".equals(mType)){
					mProxy.dispatchUri(new AppDetailUri(mAdapter.getItem(position).getCategory(),mAdapter.getItem(position).getId()));
				}
			}	 	
		});
		
		mDownloadAll.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// For app types only adapter items whose flag passes the check below are handed to
				// ResourceOperation; num only feeds the log line.
				if("app".equals(mType) || "soft".equals(mType) || "game".equals(mType)){		
					int num = 0;
					Log.d(TAG, "---begin download all [soft]---");
					int total = 0;
					ResourceOperation ro = new ResourceOperation(mContext,mProxy);
					if(mAdapter != null) {
						total = mAdapter.getCount();
						for (int i = 0; i < total; i++) {
							ThumbAdapterListItem item = mAdapter.getItem(i);
							// 只下载状态为 3 或 5 的资源
							if(item != null && (item.getDownloadFlag() == 3 || item.getDownloadFlag() == 5)){
	                           ro.resourceDownload(item, mContext);
	                           num++;
	                           Log.d(TAG,item.getItem().getName()+"@@@@@@@@@@@we can download nums:"+num);
	                           DralaLix.download(mContext,item.getItem(),null);
							}
						}
					}
					
				}else if("picture".equals(mType)){
					Log.d(TAG, "---begin download all [picture]---");
					// For pictures every detail entry is wrapped in a new item, separate from the
					// adapter's instances, and a LoadTask fetches its detail and parts off the UI
					// thread; DralaLix.download is called right away, before the task has run.
					if(mTopicDetailData != null && mTopicDetailData.getTopicDetail() != null){
						int size = mTopicDetailData.getTopicDetail().size();
						for(int index=0;index<size;index++){
							ThumbAdapterListItem item = new ThumbAdapterListItem(mTopicDetailData.getTopicDetail().get(index));
							new LoadTask(item).execute();
							DralaLix.download(mContext,item.getItem(),null);
						}
					}
				}
			}
		});
		
		mIvShare.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The page key and share URL are set on the ConfigUtil singleton before the window
				// opens; with no topic the name is not set and the URL keeps its earlier value.
				ShareMain shareMain = new ShareMain(mContext, mProxy.getContext());
				ConfigUtil.getInstance().setCurrentSharePage("topicdetail");
				if(mTopic != null){
					shareMain.setCurrentTopicDetailName(mTopic.getName());
					ConfigUtil.getInstance().setCurrentShareUrl(mTopic.getShareUrl());
				}
				shareMain.showShareWindow(v);
				DralaLix.weiboShareClick(mContext, mTopic, null);
			}
		});
	}
	
	/**
	 * Only video and picture get dedicated adapters; every other type, null included, gets
	 * SoftOrGameAdapter, the one adapter that also receives the proxy.
	 */
	private ThumbUpdateAdapter<ThumbAdapterListItem> getAdapterWithType(String type){
		if("video".equals(type)){
			return new VideoViewAdapter(mProxy.getContext());
		}else if("picture".equals(type)){
			return new PictureViewAdapter(mProxy.getContext());
		}
		return new SoftOrGameAdapter(mProxy.getContext(), mProxy);
	}
	
	/**
	 * Clears and refills the carousel, then the grid, holding this view's lock. The carousel
	 * adapter joins mAdapters only when related topics exist, while the grid adapter is always
	 * added, so the list ends up with one or two adapters.
	 */
	private synchronized void fillAdapter() {
		mTopicAdapter.clear();
		mTopicAdapter.notifyDataSetChanged();
		if (mTopicDetailData != null && mTopicDetailData.getRelativeTopics() != null
				&& mTopicDetailData.getRelativeTopics().size() > 0) {
			List<TopicItem> topiclist = mTopicDetailData.getRelativeTopics();
			if(topiclist != null){
				for(TopicItem topic:topiclist){
					TopicThumbAdapterListItem item = new TopicThumbAdapterListItem(null,topic);
					// Carousel thumbnails always use the portrait size integers, whatever the
					// current orientation.
					item.setThumbSize(getContext().getResources().getInteger(R.integer.topic_thumb_size_width_port), getContext().getResources().getInteger(R.integer.topic_thumb_size_height_port));
					mTopicAdapter.add(item);
				}
				mAdapters.add(mTopicAdapter);
				mTopicAdapter.setNotifyOnChange(true);
			}
		}
		// After the refill the carousel is reset to its first entry.
		mSlideFlow.setSelection(0);
		mSlideFlow.setToRight(true);
		
		mAdapter.clear();
		mAdapter.notifyDataSetChanged();
		if (mTopicDetailData != null && mTopicDetailData.getTopicDetail() != null
				&& mTopicDetailData.getTopicDetail().size() > 0) {
		    for(ListItem listItem : mTopicDetailData.getTopicDetail()){
		    	ThumbAdapterListItem item = new ThumbAdapterListItem(listItem);
		    	// Thumbnail size follows each item's own type, which can differ from the topic
		    	// type; app types pass the width integer for both sides, giving a square
		    	// thumbnail.
		    	String type = item.getItem().getType();
		    	if("app".equals(type) || "soft".equals(type) || "game".equals(type)){
					item.setThumbSize(getContext().getResources().getInteger(R.integer.topic_detail_soft_or_game_port_width), getContext().getResources().getInteger(R.integer.topic_detail_soft_or_game_port_width));
				}else if("picture".equals(type)){
					item.setThumbSize(getContext().getResources().getInteger(R.integer.topic_detail_picture_port_width), getContext().getResources().getInteger(R.integer.topic_detail_picture_port_height));
				}else if("video".equals(type)){
					item.setThumbSize(getContext().getResources().getInteger(R.integer.topic_detail_video_port_height), getContext().getResources().getInteger(R.integer.topic_detail_video_port_width));
				}
		        Helper.checkResourceStatus(item,mContext);
		        mAdapter.add(item);
		    }
		}
		mAdapters.add(mAdapter);
		mAdapter.setNotifyOnChange(true);
		// Grid sizing runs only once items are in, using the row counts calcRowNum produced.
		checkOrientation();
		DralaLix.topicDetailListView(mContext, mTopic, mUri, true);
	}
	
	private void setContentWidget(){
		if(mTopic != null){
			// Without an image URL the bundled cover is shown; otherwise the portrait size is
			// appended to the URL as WIDTHxHEIGHT, so integers of 200 and 150 would request the
			// URL followed by 200x150.
			if(mTopic.getImgUrl() == null){
				mTopicIcon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.cover_bg));
			}else{		
				String size = getContext().getResources().getInteger(R.integer.topic_thumb_size_width_port)+ "x" + getContext().getResources().getInteger(R.integer.topic_thumb_size_height_port);		
				mTopicIcon.setImageDrawable(Helper.getDrawable(mTopic.getImgUrl()+size));
			}
			mTopicName.setText(mTopic.getName());
			mTopicContent.setText(mTopic.getDesc());
			mTopicDate.setText(String.format(mTopic.getPublishedAt()));
			// The topic_include string is formatted with the topic's item count.
			mTopicInclude.setText(String.format(mContext.getString(R.string.topic_include), mTopic.getCount()));
			mTopicId = mTopic.getId();
		}
	}
	
	private int getCategoryColumnsLand(){
		return mColumnsLandNum;
	}
	
	private int getCategoryColumnsPort(){
		return mColumnsPortNum;
	}
	
	
	/**
	 * Public so it can be rerun when orientation changes; an orientation that is neither landscape
	 * nor portrait keeps the previous columns and rows.
	 */
	public void checkOrientation(){
		int tmp = mContext.getResources().getConfiguration().orientation;
		if(tmp == Configuration.ORIENTATION_LANDSCAPE){
			mColumnsNum = getCategoryColumnsLand();
			mRowsNum = mLandRowNum;
		}else if(tmp == Configuration.ORIENTATION_PORTRAIT){
			mColumnsNum = getCategoryColumnsPort();
			mRowsNum = mPortRowNum;
		}
		setGridViewsParams(mColumnsNum, mRowsNum);
	}
	
	/**
	 * Gives the grid a fixed height that fits every row, e.g. 3 rows of 120 px with an extra
	 * height of 20 px gives 3*120+20 = 380 px. The cast requires the GridView's parent in the
	 * layout to be a LinearLayout.
	 */
	private void setGridViewsParams(int col, int row){
		mGridView.setNumColumns(col);
		LinearLayout.LayoutParams lp = (android.widget.LinearLayout.LayoutParams) mGridView.getLayoutParams();
		lp.height = mGridViewRowHeight*row + mExtraHeight;
		Log.d(TAG,"lp height----------------------"+lp.height);
		if(mAdapter != null){
			// The adapter is told the same row count and height used for the grid.
			mAdapter.setRowsNum(row);
			mAdapter.setRowHeight(mGridViewRowHeight);
		}
	}
	
	/**
	 * Rounds up so a partial last row still counts: 10 items in 4 columns gives 2 whole rows plus
	 * 1, so 3 rows. A count of 0, or a column count still at 0, skips the division; setData calls
	 * init first so the column counts are filled for known types.
	 */
	private void calcRowNum(int num){
		if(num == 0 || getCategoryColumnsPort() == 0 || getCategoryColumnsLand() == 0){
			mPortRowNum = 0;
			mLandRowNum = 0;
		}else{
			mPortRowNum = num/getCategoryColumnsPort();
			mLandRowNum = num/getCategoryColumnsLand();
			if(num%getCategoryColumnsPort() != 0){
				mPortRowNum++;
			}
			if(num%getCategoryColumnsLand() != 0){
				mLandRowNum++;
			}
		}
		
	}
	
	@Override
	public void updateDownloadStatus(String category,String id,int flag){
		if(mAdapters != null){
			for(ThumbUpdateAdapter<? extends ThumbnailListItem> adapter:mAdapters){
				int size = adapter.getCount();
				for(int index=0;index<size;index++){
					ThumbnailListItem item = adapter.getItem(index);
					if(item instanceof TopicThumbAdapterListItem){
						continue;
					}
					if(item != null && category.equals(item.getCategory()) && id.equals(item.getId())){
						((ThumbAdapterListItem)item).setDownloadFlag(flag);
						adapter.notifyDataSetChanged();
						return;
					}
				}
			}
		}
	}
	
	@Override
	public void updateDownloadStatus(String pkgName, int flag) {
		if(mAdapters != null){
			for(ThumbUpdateAdapter<? extends ThumbnailListItem> adapter:mAdapters){
				int size = adapter.getCount();
				for(int index=0;index<size;index++){
					ThumbnailListItem item = adapter.getItem(index);
					if(item instanceof TopicThumbAdapterListItem){
						continue;
					}
					// Items that do not wrap a game-or-soft entry get a null gsItem and are passed
					// over by the check below.
					LtGameOrSoftItem gsItem = (item instanceof ThumbAdapterListItem && ((ThumbAdapterListItem)item).getItem() instanceof LtGameOrSoftItem) ? (LtGameOrSoftItem) ((ThumbAdapterListItem)item).getItem() : null;
					if(item != null && gsItem != null && pkgName.equals(gsItem.getPackage())){
						((ThumbAdapterListItem)item).setDownloadFlag(flag);
						adapter.notifyDataSetChanged();
						return;
					}
				}
			}
		}
	}
	
	public void loadIcon() {
		// Hands over both adapters so carousel and grid thumbnails are requested together;
		// mAdapters exists only after setData.
		ThumbnailDownloader.getInstance().loadThumbnail(mAdapters);
	}
	
	/**
	 * Being static, the task holds no reference to the view. In the background it fetches the
	 * picture's full detail by category and id, then the parts of its first source, then queues a
	 * picture download and loads the album thumbnails for those parts.
	 */
	static class LoadTask extends AsyncTask<Void, Void, Void>{
		private ThumbAdapterListItem mItem;
		public LoadTask(ThumbAdapterListItem item){
			mItem = item;
		}

		/**
		 * Results of the background fetch, kept on the task instance.
		 */
		private ListItem mListItem;
		private List<SourcesPartItem> mListSourcePart;
		
		@Override
		protected Void doInBackground(Void... arg0) {
			Log.d(TAG,"begin to load data category---"+mItem.getCategory()+"id---"+mItem.getId());
			mListItem = DataManager.getInstance().getResDetailData(mItem.getCategory(), mItem.getId());
			LtPictureItem item = null;
			if (mListItem != null) {
				// The detail for a picture entry is cast to LtPictureItem, and the parts lookup
				// uses the id of its first source.
				item = (LtPictureItem)mListItem;
				mListSourcePart = DataManager.getInstance().getPartsInfosList(item.getType(), item.getId(),item.getSources().get(0).getId());
			}

			DownloadManager.getInstance().addDownloadTask("picture", item, mListSourcePart, false, 0, 0);
			ThumbnailAlbumDownloader.getInstance().loadThumbnail(mListSourcePart);
	    
			return null;
		}
		
	}

}
