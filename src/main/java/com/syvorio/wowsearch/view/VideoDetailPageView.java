/*
 * Shows one video's detail page: a header (thumbnail, starring, director, release date, source
 * site, intro) filled from an LtVideoItem, and a grid of episodes that arrives through
 * showVideoItems. Clicking an episode either opens its play url with the flash route (playFlash)
 * or, for downloadable items, fetches segment info on a worker thread and posts it to
 * mVideoHandler, which starts a playlist activity on the UI thread. Picking another source site in
 * the popup swaps the per-site lists on the VideoDetailUri and asks the VideoDetailUriFilter to
 * reload. The constructor's call order matters: initParams fills the lists that initView,
 * initAdapter and setVideoContent read. After each layout pass, a delayed message rechecks whether
 * the intro needs its read-more button.
 */
package com.syvorio.wowsearch.view;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syvorio.wowsearch.R;
import com.syvorio.wowsearch.WowSearchMainProxy;
import com.syvorio.wowsearch.adapter.PictureThumbAdapterListItem;
import com.syvorio.wowsearch.adapter.ThumbAdapterListItem;
import com.syvorio.wowsearch.adapter.VideoListAdapter;
import com.syvorio.wowsearch.data.DataManager;
import com.syvorio.wowsearch.data.ListItem;
import com.syvorio.wowsearch.data.SourcesPartItem;
import com.syvorio.wowsearch.data.VideoVsegsItem;
import com.syvorio.wowsearch.data.VideoVsegsPartItem;
import com.syvorio.wowsearch.data.letou.LtVideoItem;
import com.syvorio.wowsearch.db.DBHelper;
import com.syvorio.wowsearch.local.ResourceOperation;
import com.syvorio.wowsearch.movieplayer.utils.VideoUrlConfigUtil;
import com.syvorio.wowsearch.network.ThumbnailDownloader;
import com.syvorio.wowsearch.share.ShareMain;
import com.syvorio.wowsearch.share.utils.ConfigUtil;
import com.syvorio.wowsearch.uri.filter.impl.VideoDetailUriFilter;
import com.syvorio.wowsearch.uri.impl.VideoDetailUri;
import com.syvorio.wowsearch.uri.impl.VideoDownloadUri;
import com.syvorio.wowsearch.utils.Helper;
import com.syvorio.wowsearch.utils.WoLog;
import com.syvorio.wowsearch.utils.DralaLix;
import com.syvorio.wowsearch.widget.SlideView;

import java.util.ArrayList;
import java.util.List;

/**
 * 视频详情页面
 * 主要是显示当前视频信息的简介，以及视频列表
 */
public class VideoDetailPageView extends LinearLayout implements SlideView.Flip{
	private static final String TAG = "wowSearch:VideoDetailPageView"; 	
	
	/**
	 * Message codes handled by mVideoHandler; MSG_GET_PLAY_URL_FINISH carries a VideoVsegsItem in
	 * obj and name, id, category and type strings in its data bundle.
	 */
	public static final int MSG_GET_PLAY_URL_FINISH = 2;
	public static final int MSG_GET_PLAY_URL_FAILED = 3;
	public static final int MSG_CHECK_BUTTON_AND_STARRING = 1;
	/**
	 * Sent from the AsyncTask in playFlash with the ListItem it fetched in obj.
	 */
	private static final int MSG_DOWNLOAD_FLASH_PLUGIN = 0;
	
	/**
	 * Action and extras of the playlist intent built in MSG_GET_PLAY_URL_FINISH: EXTRA_PLAYLIST
	 * holds the segment urls and EXTRA_PLAYPART_NAME the names at the same indexes.
	 */
	public static final String EXTRA_HEADERS = "letou.intent.extra.HEADERS";
    public static final String EXTRA_PLAYLIST = "letou.intent.extra.PLAYLIST";
    public static final String EXTRA_PLAYPART_NAME = "letou.intent.extra.PLAYPART.NAME";
    public static final String ACTION_PLAYLIST = "letou.intent.action.VIEW_PLAYLIST";
    
    private static final String STARRING_DIVIDER_FIRST = ",";
    private static final String STARRING_DIVIDER_SECOND = "、";
    
	private Button mBtnFreeSubscribe;
	private Button mBtnFreeDownload;
	private Button mBtnMoreIntro;
	public Button mBtnMoreUrls;
	private Button mBtnSortVideo;
	
	private TextView mTvVideoName;
	private ImageView mVideoIcon;
	private TextView mTvIntro;
	private ImageView mIvShare;
	
	private TextView mTvStarring;
	private TextView mTvDirector;
	private TextView mTvDate;
	private TextView mTvSourceUrl;
	private GridView mGvVideoList;
	private LinearLayout mVideoView;
	private LinearLayout mDetailItemContainer;
	private LinearLayout mLlUrlsPopup;
	private ListView mLvUrlItems;
	
	/**
	 * Columns and rows applied to the grid; checkOrientation picks them from the portrait or
	 * landscape counts that calcRowNum computes.
	 */
	private int mColumnsNum;
	private int mRowsNum;
	private int mGridViewRowHeight;
	
	private int mLandRowNum ;
	private int mPortRowNum ;
	
	/**
	 * True while mItem's id is in the subscribe table; read in initView and flipped by each press
	 * of the subscribe button.
	 */
	private boolean mFlag;
	/**
	 * Created on first use in checkPopupWindow, so it stays null until the more-urls button is
	 * pressed.
	 */
	private PopupWindow mMoreUrlsPopup = null;
	
	private WowSearchMainProxy mProxy;
	private Context mContext;
	private ProgressDialog mLoadingDialog;
	private VideoListAdapter mVideoListAdapter;
	private VideoDownloadPageView.MoreUrlAdapter mMoreUrlAdapter;
	private LtVideoItem mItem;
	private PictureDetailPageView.SubscribeItem mVideoItem;
	private VideoDetailUriFilter mUriFilter;
	private VideoDetailUri mUri;
	private List<String> mMoreUrlList = new ArrayList<String>();
	/**
	 * Episodes currently shown in the grid, set by showVideoItems; the playlist hand-off also
	 * copies its tail from here.
	 */
	private List<SourcesPartItem> mShowItemsPerPage;
	
	/**
	 * One episode list per source site, at the same index as the url in mMoreUrlList; the Desc
	 * lists hold a second ordering and are swapped in alongside.
	 */
	private List<List<SourcesPartItem>> mAllMoreUrlDataList;
	/**
	 * List of the selected site; the subscribe path stores the id of its last element.
	 */
	private List<SourcesPartItem> mAllVideoItemsPerWebSite;
	
	private List<List<SourcesPartItem>> mAllMoreUrlDataListDesc;
	private List<SourcesPartItem> mAllVideoItemsPerWebSiteDesc;
	
	/**
	 * Passed to sortVideoList and then inverted, so each press alternates the order; set back to
	 * false when another site is picked.
	 */
	private boolean isSortDesc = false;
	/**
	 * Index of the picked source site, passed to VideoDownloadUri.
	 */
	private int mCurrentSelectedResPosition = 0;
	private int mSelectPos = 0;
    /**
     * Episode last clicked; set before the background fetch so the handler's flash branch can read
     * its play url later.
     */
    private SourcesPartItem mCurrentPlaySourPartItem;
	
	/**
	 * Grid index of the last clicked episode; the follow-on playlist starts from here.
	 */
	private int mCurrentClickVideoPosition;
	
	
	/**
	 * Bound to the looper of the thread that constructs the view, so worker-thread results posted
	 * here run on that thread and may touch the views.
	 */
	private Handler mVideoHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_DOWNLOAD_FLASH_PLUGIN:
				// A null item means the plugin page lookup returned nothing; only a log is
				// written.
				ListItem mListItem = (ListItem) msg.obj;
				if(mListItem != null){
					ResourceOperation ro = new ResourceOperation(mContext, mProxy);
					ro.resourceDownload(new ThumbAdapterListItem(mListItem), VideoDetailPageView.this.getContext());
				}else{
					WoLog.d(TAG, "Download Flash plugin failed.");
				}
				break;
			case MSG_CHECK_BUTTON_AND_STARRING:
				Log.d("XXX", "********begin to check button and starring***********");
				checkReadMoreInfoButtonAndStarring();
				break;
			case MSG_GET_PLAY_URL_FINISH:
				Log.i(TAG, "MSG_GET_PLAY_URL_FINISH");
				VideoVsegsItem videoVsegsItem = (VideoVsegsItem)msg.obj;
				// Any format other than "flv" or "hlv" with no download headers goes to the
				// segment playlist player; for example "mp4" with null headers builds a playlist,
				// while "flv" falls to the flash branch below.
				if(!videoVsegsItem.getFormat().equals("flv")
						&& !videoVsegsItem.getFormat().equals("hlv")
						&& videoVsegsItem.getDheaders()==null){
					Log.i(TAG, "local play video");
					
					List<VideoVsegsPartItem> parts = videoVsegsItem.getSegsList();
					if(parts != null){
						Log.i(TAG, "has parts");
						String[] uri = null;
						String[] names = null;
						 
						// Builds parallel arrays: for three parts, uri and names both get length 3
						// and uri[i] pairs with names[i].
						if(parts!=null && parts.size()>0){
							uri = new String[parts.size()];
							names = new String[parts.size()];
							for (int i = 0; i < parts.size(); i++) {
								uri[i] = parts.get(i).getPartUrl();
								names[i] = parts.get(i).getPartName();
							}
						}
	
					try{
						// The title extra is the literal "多段视频" (multi-segment video).
						final Intent intent = new Intent(ACTION_PLAYLIST);
						intent.putExtra(Intent.EXTRA_TITLE, "多段视频");
						intent.putExtra(EXTRA_PLAYLIST, uri);
						
						// Null strings from the bundle become empty strings so the player always
						// receives the four keys.
						if (msg.getData()!=null) {
							intent.putExtra("name", msg.getData().getString("name")==null?"":msg.getData().getString("name"));
							intent.putExtra("category", msg.getData().getString("category")==null?"":msg.getData().getString("category"));
							intent.putExtra("id", msg.getData().getString("id")==null?"":msg.getData().getString("id"));
							intent.putExtra("type",msg.getData().getString("type")==null?"":msg.getData().getString("type"));
						}else {
							intent.putExtra("name","");
							intent.putExtra("category", "");
							intent.putExtra("id", "");
							intent.putExtra("type", "video");
						}
						
						intent.putExtra(EXTRA_PLAYPART_NAME, names);
						
						// Headers are stored on the shared VideoUrlConfigUtil instance before the
						// player activity starts.
						VideoUrlConfigUtil.getInstance().setHeaders(videoVsegsItem.getDheaders()==null?null:videoVsegsItem.getDheaders());
						mProxy.getContext().startActivity(intent);
						
						// Closes the dialog that playVideo opened before the fetch.
						if (mLoadingDialog!=null) {
							mLoadingDialog.dismiss();
						}
						
						// With more than one episode shown, hands the episodes from the clicked
						// one to the end to VideoUrlConfigUtil for continuous play; for 5 items
						// with the click at index 2, items 2, 3 and 4 are copied.
						if (mShowItemsPerPage!=null&& mShowItemsPerPage.size()>1) {
							int itemsize = mShowItemsPerPage.size();
							List<SourcesPartItem> items = new ArrayList<SourcesPartItem>();
							for (int i = mCurrentClickVideoPosition; i < itemsize; i++) {
								items.add(mShowItemsPerPage.get(i));
							}
							
							VideoUrlConfigUtil.getInstance().clearData();
							VideoUrlConfigUtil.getInstance().setShowItemsPerPage(items);
							VideoUrlConfigUtil.getInstance().loadNextPlayUrl();
						}
						
					}catch(ActivityNotFoundException e){
						
					}
				      }
				}else{
					Log.i(TAG, "==========================play flash video===========");
					// Fallback for formats the playlist player is not used for: the clicked
					// episode's own play url is opened, and an empty url is skipped.
					if(mCurrentPlaySourPartItem.getPlayUrl()!="" && !mCurrentPlaySourPartItem.getPlayUrl().equals("")){
    		            playFlash(mCurrentPlaySourPartItem.getPlayUrl());
                    }
					
				}
				
				break;
			case MSG_GET_PLAY_URL_FAILED:
				Helper.toastMessage(mContext, R.string.msg_play_video_failed);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Shared by the subscribe, download, read-more, more-urls, share and sort controls; the branch
	 * is picked by comparing the clicked view's id.
	 */
	private OnClickListener mButtonClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if(v.getId() == mBtnFreeSubscribe.getId()){
				// Already subscribed: removes the row, restores the button text and calls
				// DralaLix.unsubscribe.
				if(mFlag){
					DBHelper.getInstance(getContext()).getSubscribeDBHelper().deleteSubscribeValue(mItem.getId());
					Log.i(TAG, "delete ok");
					    mBtnFreeSubscribe.setText(getResources().getString(R.string.free_subscribe));
					    Helper.toastMessage(mContext, R.string.cancel_subscribe);
				        Log.d(TAG, "##################db count"+DBHelper.getInstance(getContext()).getSubscribeDBHelper().queryCount());
				        mFlag = false;
				        
				        DralaLix.unsubscribe(mContext, mItem);
				}else{
					// Builds the stored record from mItem, the thumb fields of mVideoItem, the id
					// of the last episode of the selected site and the two indexes from the uri;
					// this needs mAllVideoItemsPerWebSite to be non-empty.
					PictureDetailPageView.SubscribeItem item = new PictureDetailPageView.SubscribeItem(mItem.getId(), mItem.getType(), 
							mItem.getName(), mItem.getCategory(), mItem.getIntro(), mItem.getThumbLink(), 
							mVideoItem.getThumbId(), mVideoItem.getThumbCategory(),
							mAllVideoItemsPerWebSite.get(mAllVideoItemsPerWebSite.size() -1).getId(), "", "", "", false, mUri.getItem().getFirstIndex(), mUri.getItem().getSecondIndex());
					DBHelper.getInstance(getContext()).getSubscribeDBHelper().setSubscribeValue(item);
					Log.i(TAG, "insert ok");
				    mBtnFreeSubscribe.setText(getResources().getString(R.string.already_subscribe));
				    Helper.toastMessage(mContext, R.string.subscribe_success);
				    Log.d(TAG, "##################db count"+DBHelper.getInstance(getContext()).getSubscribeDBHelper().queryCount());
				    mFlag = true;
				    
				    DralaLix.subscribe(mContext, mItem);
				}
			}else if(v.getId() == mBtnFreeDownload.getId()){
				// The download page receives the item and the index of the currently picked source
				// site.
				VideoDownloadUri uri = new VideoDownloadUri(mItem, mCurrentSelectedResPosition);
				mProxy.dispatchUri(uri);
			}else if(v.getId() == mBtnMoreIntro.getId()){
				// Closes the url popup first so it does not stay over the resized intro.
				if(mMoreUrlsPopup!=null&&mMoreUrlsPopup.isShowing()){
					mMoreUrlsPopup.dismiss();
				}
				// The current state is read from the button text: the read-more label expands the
				// intro to WRAP_CONTENT, and any other label collapses it to the intro_text_height
				// dimension.
				if(mBtnMoreIntro.getText().equals(VideoDetailPageView.this.getResources().getString(R.string.read_more_text))){
					ViewGroup.LayoutParams llp = mTvIntro.getLayoutParams();
					llp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
					mBtnMoreIntro.setText(VideoDetailPageView.this.getResources().getString(R.string.close_text));
				}else{
					ViewGroup.LayoutParams llp = mTvIntro.getLayoutParams();
					llp.height = (int) VideoDetailPageView.this.getResources().getDimension(R.dimen.intro_text_height);
					mBtnMoreIntro.setText(VideoDetailPageView.this.getResources().getString(R.string.read_more_text));
				}
			}else if(v.getId() == mBtnMoreUrls.getId()){
				// checkPopupWindow creates the popup or closes a visible one, then it is opened as
				// a drop-down offset 50 px left and 30 px down from the button.
				checkPopupWindow();
				mBtnMoreUrls.setSelected(true);
                //使其聚集  
                mMoreUrlsPopup.setFocusable(true);  
                int xPos = -50;  
                int yPos = 30 ;
                mMoreUrlsPopup.showAsDropDown(v, xPos, yPos);
                //设置允许在外点击消失  
                mMoreUrlsPopup.setOutsideTouchable(true);  
                  
                //mMoreUrlsPopup被监听  
                mMoreUrlsPopup.getContentView().setOnTouchListener(new View.OnTouchListener() {  
                      
                    @Override  
                    public boolean onTouch(View v, MotionEvent event) {  
                        //弹窗消失  
                        mMoreUrlsPopup.setFocusable(false);  
                        mMoreUrlsPopup.dismiss();  
                          
                        return true;  
                    }  
                });  
                  
                /** 
                 * 弹窗消失时取消按钮的选中状态
                 */  
                mMoreUrlsPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {  
                    @Override  
                    public void onDismiss() {  
                    	mBtnMoreUrls.setSelected(false);  
                    }  
                });
			}else if(v.getId() == mIvShare.getId()){
				// Records the page name on the ConfigUtil instance and passes the album name, when
				// present, before the share window opens.
				ShareMain shareMain = new ShareMain(mContext,mProxy.getContext());
				ConfigUtil.getInstance().setCurrentSharePage("videodetail");
				if (mItem!=null) {
					shareMain.setCurrentVideoAlbumName(mItem.getName());
				}
				shareMain.showShareWindow(v);
				DralaLix.weiboShareClick(mContext, mItem, null);
			}else if(v.getId() == mBtnSortVideo.getId()){
				// The filter receives the current flag and the flag is then inverted, so the next
				// press asks for the other order.
				mUriFilter.sortVideoList(isSortDesc);
				isSortDesc = !isSortDesc;
			}
		}
	};
	
	/**
	 * The layout is inflated into this view itself, so later findViewById calls on either this or
	 * mVideoView search the same tree.
	 */
	public VideoDetailPageView(Context context, PictureDetailPageView.SubscribeItem item,
			LtVideoItem vitem, VideoDetailUri uri, VideoDetailUriFilter filter,  WowSearchMainProxy proxy) {
		super(context);
		mContext = context;
		mProxy = proxy;
		mVideoItem = item;
		mItem = vitem;
		mUri = uri;
		mUriFilter = filter;
		mVideoView = (LinearLayout)((LayoutInflater)mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.video_detail_info_layout, this, true);
		initParams();
		initView();
		initAdapter();
		setVideoContent();
		checkDownloadButton();
	}
	
	
	
	/**
	 * The first site's lists become the default selection only when both orderings have at least
	 * one group.
	 */
	private void initParams(){
		mMoreUrlList = mUri.getMoreUrlStrList();
		
		mAllMoreUrlDataList = mUri.getAllMoreUrlDataList();
		mAllMoreUrlDataListDesc = mUri.getAllMoreUrlDataListDesc();
		
		if (mAllMoreUrlDataList != null && mAllMoreUrlDataList.size() > 0
				&& mAllMoreUrlDataListDesc != null && mAllMoreUrlDataListDesc.size() > 0) {
			//default display the first group data
			mAllVideoItemsPerWebSite = mAllMoreUrlDataList.get(0);
			mAllVideoItemsPerWebSiteDesc = mAllMoreUrlDataListDesc.get(0);
		}
		
		// Height of one grid row, multiplied by the row count in setGridViewsParams.
		mGridViewRowHeight = (int) mContext.getResources().getDimension(R.dimen.column_height);
	}
	
	private void initView(){
		mDetailItemContainer = (LinearLayout)mVideoView.findViewById(R.id.album_detail_item_container);
		mTvVideoName = (TextView)mVideoView.findViewById(R.id.tv_album_name);
		mVideoIcon = (ImageView)mDetailItemContainer.findViewById(R.id.iv_album_icon);
		mBtnFreeSubscribe = (Button)mVideoView.findViewById(R.id.btn_free_subscribe);
		// The subscribe button label reflects whether mItem's id is already stored.
		mFlag=DBHelper.getInstance(getContext()).getSubscribeDBHelper().querySubscribeValuebyId(mItem.getId());
		if(mFlag){
			mBtnFreeSubscribe.setText(this.getResources().getString(R.string.already_subscribe));
		}else{
			mBtnFreeSubscribe.setText(this.getResources().getString(R.string.free_subscribe));
		}
		mBtnFreeSubscribe.setOnClickListener(mButtonClickListener);
		mBtnFreeDownload = (Button)mVideoView.findViewById(R.id.btn_free_download);
		mBtnFreeDownload.setOnClickListener(mButtonClickListener);
		
		mTvIntro = (TextView)mVideoView.findViewById(R.id.tv_intro);
		mBtnMoreIntro = (Button)mVideoView.findViewById(R.id.btn_more_intro);
		mBtnMoreIntro.setOnClickListener(mButtonClickListener);
		
		mIvShare = (ImageView)findViewById(R.id.iv_share);
		mIvShare.setOnClickListener(mButtonClickListener);
		mBtnSortVideo = (Button) findViewById(R.id.btn_sort_video);
		mBtnSortVideo.setOnClickListener(mButtonClickListener);
		mBtnSortVideo.setText(getResources().getString(R.string.sort_video_asc)
				+ "/" + getResources().getString(R.string.sort_video_desc));

		mTvStarring = (TextView)mDetailItemContainer.findViewById(R.id.tv_album_main_starring);
		mTvDirector = (TextView)mDetailItemContainer.findViewById(R.id.tv_album_main_director);
		mTvDate = (TextView)mDetailItemContainer.findViewById(R.id.tv_album_release_date);
		mTvSourceUrl = (TextView)mDetailItemContainer.findViewById(R.id.tv_album_source_info);
		
		// The popup content is inflated with no parent, so it lives only inside the PopupWindow
		// and not in this page.
		mLlUrlsPopup = (LinearLayout)((LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.more_url_item_layout, null);
		mLvUrlItems = (ListView)mLlUrlsPopup.findViewById(R.id.lv_urls_items);
		mLvUrlItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Highlights the chosen row and shows its url in the header whether or not the
				// site has episodes.
				mSelectPos = position;
				mMoreUrlAdapter.setSelectPos(mSelectPos);
				String url = (String)mMoreUrlAdapter.getItem(position);
				mTvSourceUrl.setText(url);
				
				// Lists are swapped only for a position that has a group and when both orderings
				// of it are non-empty; otherwise the grid keeps the previous site's episodes.
				if (mAllMoreUrlDataList != null
						&& mAllMoreUrlDataList.size() > 0 && 
						position < mAllMoreUrlDataList.size()) {
					mAllVideoItemsPerWebSite = mAllMoreUrlDataList.get(position);
					mAllVideoItemsPerWebSiteDesc = mAllMoreUrlDataListDesc.get(position);
					
					if (mAllVideoItemsPerWebSite != null
							&& mAllVideoItemsPerWebSite.size() > 0
							&& mAllVideoItemsPerWebSiteDesc != null
							&& mAllVideoItemsPerWebSiteDesc.size() > 0) {
						// A newly picked site starts in the default order, so the next sort press
						// sends false again.
						isSortDesc = false;
						mCurrentSelectedResPosition = position;
						mUri.setItemListPerWebSite(mAllVideoItemsPerWebSite);
						mUri.setItemListPerWebSiteDesc(mAllVideoItemsPerWebSiteDesc);
						// After the uri holds the new site's lists, the filter reloads them and
						// the download button is re-evaluated.
						mUriFilter.reloadVideoItemsFromOtherWeb();
						
						//judge if need add download button
						checkDownloadButton();
					}
				}
				
				// The popup closes after every pick, including picks that changed nothing.
				mMoreUrlsPopup.dismiss();
			}
			
		});
		//更多网址
		mBtnMoreUrls = (Button)mVideoView.findViewById(R.id.btn_more_urls);
		mBtnMoreUrls.setOnClickListener(mButtonClickListener);
		
		mGvVideoList = (GridView)mVideoView.findViewById(R.id.gv_video_list);
		// Scroll bars are hidden because setGridViewsParams sizes the grid to hold every row.
		mGvVideoList.setVerticalScrollBarEnabled(false);
		mGvVideoList.setHorizontalScrollBarEnabled(false);
		mGvVideoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Items in the adapter are the PictureThumbAdapterListItem objects added in
				// fillAdapter.
				PictureThumbAdapterListItem item = (PictureThumbAdapterListItem) mVideoListAdapter.getItem(position);
				WoLog.d(TAG, "Play url "+item.getSourcesPartItem().getPlayUrl());
				playVideo(item);
				
				// Set after playVideo returns; the handler message from the worker thread runs
				// later on the same UI thread, so it already sees this position.
				mCurrentClickVideoPosition = position;
				
				DralaLix.videoPlay(mContext, mItem, item.getSourcesPartItem());
			}
			
			void playVideo(final PictureThumbAdapterListItem item){
				// Non-downloadable episodes are opened directly; downloadable ones need their
				// segment list fetched first.
				mCurrentPlaySourPartItem = null;
				mCurrentPlaySourPartItem = item.getSourcesPartItem();
				Log.i(TAG, "==========================play video===========downloadable:"+item.getSourcesPartItem().getDownloadable());
				showLoadingProgressDialog();
				if (!item.getSourcesPartItem().getDownloadable()) {
					Log.i(TAG, "==========================play flash video===========");
					playFlash(item.getSourcesPartItem().getPlayUrl());
				}else {
					new Thread(){
					public void run() {
						// The segment lookup runs on a plain thread; its result goes back through
						// mVideoHandler because views and dialogs may only be used on the UI
						// thread.
						VideoVsegsItem videoVsegsItem = DataManager.getInstance().getVideoVsegsPart(item.getSourcesPartItem().getSrcUrl());
						
						if(videoVsegsItem != null){
							Log.i(TAG, "==========================run===========get play url");
							Message msg = Message.obtain();
							msg.obj = videoVsegsItem;
							msg.what = MSG_GET_PLAY_URL_FINISH;
							Bundle bundle = new Bundle();
							// Bundle values are never null: missing names, ids and categories
							// become empty strings and type is always "video".
							if (item.getSourcesPartItem() != null) {
								bundle.putString("name",item.getSourcesPartItem().getName()==null ? "" : item.getSourcesPartItem().getName() );
								bundle.putString("id",item.getSourcesPartItem().getId()==null ? "" : item.getSourcesPartItem().getId());
							}else {
								bundle.putString("name", "");
								bundle.putString("id", "");
							}
							
							bundle.putString("category", item.getCategory()==null ? "" : item.getCategory());
							bundle.putString("type","video");
							msg.setData(bundle);
							mVideoHandler.sendMessage(msg);
						}else {
			            	Log.i(TAG, "==========================play flash video===========");
            		        // The fallback runs on the UI thread, through the page's handler.
            		        mVideoHandler.post(new Runnable() {
            		        	public void run() {
            		        		playFlash(item.getSourcesPartItem().getPlayUrl());
            		        	}
            		        });
						}
					
					};
				}.start();
				}
			}
		});
	}
	
	/**
	 * With the plugin present, an empty or null path returns without opening anything; otherwise
	 * the url is opened with ACTION_VIEW, and FLAG_ACTIVITY_NEW_TASK lets startActivity work when
	 * the view's context is not an Activity.
	 */
	private void playFlash(String path){	
		if (Helper.detectFlashPlugin(mContext)!=null) {
			if(path==null||path.equals("")){
				return;
			}
			final Uri data = Uri.parse(path);
			
			final Intent intent = new Intent(Intent.ACTION_VIEW, data);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getContext().startActivity(intent);
			
			if(mLoadingDialog != null){
				mLoadingDialog.dismiss();
			}
		}else {
			// Without the plugin, the loading dialog is closed and a confirm dialog built on the
			// proxy's context offers to fetch the plugin page.
			if(mLoadingDialog != null){
				mLoadingDialog.dismiss();
			}
			AlertDialog confirmDlg = new AlertDialog.Builder(mProxy.getContext())
			.setTitle(mContext.getResources().getString(R.string.prompt))
			.setPositiveButton(mContext.getResources().getString(R.string.dlg_confirm),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// The page lookup runs in doInBackground and its result reaches the UI thread
					// as MSG_DOWNLOAD_FLASH_PLUGIN; a null result sends no message.
					new AsyncTask<Integer, Integer, Integer>() {

						@Override
						protected Integer doInBackground(Integer... params) {
							
							ListItem mListItem = DataManager.getInstance().skipToFlashPlayerPage();
							if(mListItem != null){
								Message msg = mVideoHandler.obtainMessage(MSG_DOWNLOAD_FLASH_PLUGIN);
								msg.obj = mListItem;
								mVideoHandler.sendMessage(msg);
							}
							
							return 0;
						}

					}.execute(0);
				}
			})
			.setNegativeButton(mContext.getResources().getString(R.string.dlg_cancel),
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			})
			.setMessage(mContext.getResources().getString(R.string.flash_player_download_msg))
			.create();
			confirmDlg.show();
		}
	}
	
	private int getCategoryColumnsPort(){
		return mContext.getResources().getInteger(R.integer.video_portrait_columns);
	}
	
	private int getCategoryColumnsLand(){
		return mContext.getResources().getInteger(R.integer.video_landscape_columns);
	}
	
	/**
	 * Ceiling division of the item count by the column count for each orientation; a count from 0
	 * up to video_portrait_least_rows is raised to that value first, so a short list still
	 * reserves space. With 7 items and 4 portrait columns, 7 % 4 is 3, so 7 / 4 + 1 gives 2 rows.
	 */
	private void calcRowNum(int num){
		
		if(num >= 0 && num < mContext.getResources().getInteger(R.integer.video_portrait_least_rows)){
			num = mContext.getResources().getInteger(R.integer.video_portrait_least_rows);
		}
		
		mPortRowNum = ((num % getCategoryColumnsPort()) == 0) 
				? num / getCategoryColumnsPort()
				: num / getCategoryColumnsPort() + 1;
				
		mLandRowNum = ((num % getCategoryColumnsLand()) == 0) 
				? num / getCategoryColumnsLand()
				: num / getCategoryColumnsLand() + 1;
				
	    Log.d("XXX", "*******mPortRowNum*********" + mPortRowNum + "*********mLandRowNum********" + mLandRowNum);
	}
	
	/**
	 * Automatic notification is turned off so fillAdapter can add every item and refresh once; any
	 * exception here is only logged, leaving the adapters possibly unset.
	 */
	private void initAdapter(){
		try{
			mVideoListAdapter = new VideoListAdapter(mContext);
			mGvVideoList.setAdapter(mVideoListAdapter);
			mVideoListAdapter.setNotifyOnChange(false);
			mMoreUrlAdapter = new VideoDownloadPageView.MoreUrlAdapter(mContext, mMoreUrlList);
			mMoreUrlAdapter.setSelectPos(mSelectPos);
			mLvUrlItems.setAdapter(mMoreUrlAdapter);
		}catch(Exception e){
			Log.d(TAG, Log.getStackTraceString(e));
		}
	}
	
	/**
	 * Clears and refreshes first so an empty list leaves an empty grid, then rebuilds one adapter
	 * item per episode with the icon_width by icon_height thumbnail size.
	 */
	private void fillAdapter(){
		
		if(mVideoListAdapter != null){
			mVideoListAdapter.clear();
			mVideoListAdapter.notifyDataSetChanged();
		}
		if(mShowItemsPerPage != null && mShowItemsPerPage.size() > 0){
			mVideoListAdapter.setNotifyOnChange(false);
			for(int i=0; i<mShowItemsPerPage.size(); i++){
				PictureThumbAdapterListItem item = new PictureThumbAdapterListItem(null, mShowItemsPerPage.get(i));
				Log.d("XXX", "******************icon size*******************" + (int)mContext.getResources().getDimension(R.dimen.icon_width) + "X" + (int)mContext.getResources().getDimension(R.dimen.icon_height));
				item.setThumbSize((int)mContext.getResources().getDimension(R.dimen.icon_width), (int)mContext.getResources().getDimension(R.dimen.icon_height));
				
				mVideoListAdapter.add(item);
			}

			mVideoListAdapter.notifyDataSetChanged();
		}
		
		// DralaLix.detailPageView is called on every fill, including fills with no items.
		DralaLix.detailPageView(mContext, mItem, mUri, true);
	}
	
	/**
	 * The popup is made once with width 300 and the back-key listener; a visible popup is closed
	 * so the caller can open it again in place.
	 */
	protected void checkPopupWindow() {
		if(mMoreUrlsPopup == null){			
			mMoreUrlsPopup = new MorePopWindow(mContext, mLlUrlsPopup, 300, ViewGroup.LayoutParams.WRAP_CONTENT, true,new BodyKeyEvent());
		}
		if(mMoreUrlsPopup.isShowing()){
			mMoreUrlsPopup.dismiss();
		}
	}

	
	/**
	 * The header block is shown only when mItem is visible-top; the name and intro below are set
	 * in every case, so mItem must not be null.
	 */
	private void setVideoContent(){
	
		if((mItem != null) && mItem.isVisibleTop()) {
			
			mDetailItemContainer.setVisibility(View.VISIBLE);
			if(mItem.getThumbLink() == null){
				mVideoIcon.setImageResource(R.drawable.default_thumb);
			}else{
				// The thumb url gets the size appended from integer resources, for example width
				// 120 and height 90 give link + "120x90".
				String mSize = (getContext().getResources().getInteger(R.integer.wo_thumb_width))+"x"+(getContext().getResources().getInteger(R.integer.wo_thumb_height));
				mVideoIcon.setImageDrawable(Helper.getDrawable(mItem.getThumbLink() + mSize));
			}
			
			if(mItem.getArtist() != null && !mItem.getArtist().trim().equals("")){
				mTvStarring.setText(mItem.getArtist());
			}else{
				mTvStarring.setText(mContext.getResources().getString(R.string.default_text));
			}
			
			if(mItem.getDirector() != null && !mItem.getDirector().trim().equals("")){
				mTvDirector.setText(mContext.getString(R.string.album_director, mItem.getDirector()));
			}else{
				mTvDirector.setText(mContext.getString(R.string.album_director, mContext.getResources().getString(R.string.default_text)));
			}
			
			Log.d("XXX", "********************mItem.getUpdatedAt()***********************" + mItem.getReleaseDate());
			
			String releaseDate = "";
			if(mItem.getReleaseDate() != null && !mItem.getReleaseDate().trim().equals("")){
				Log.d("XXX", "********************date  is not null***********************");
				releaseDate = mItem.getReleaseDate();
				// Only the first 10 characters of a longer release date string are kept, for
				// example a 19-character value keeps its leading 10.
				if(releaseDate.length() > 10){
					releaseDate = releaseDate.substring(0, 10);
				}
			}else{
				releaseDate = mContext.getResources().getString(R.string.default_text);
			}
			
			Log.d("XXX", "********************date***********************" + releaseDate);
			
			mTvDate.setText(mContext.getString(R.string.album_release_date, releaseDate));
			
			mTvSourceUrl.setText(mMoreUrlList == null ? 
					mContext.getResources().getString(R.string.default_text) : mMoreUrlList.get(0));
			
		}else{
			mDetailItemContainer.setVisibility(View.GONE);
		}
		
		mTvVideoName.setText(mItem.getName());
		
		String mIntroText = "";
		if(Html.fromHtml(mItem.getIntro()).toString().trim() == null){
			mIntroText = "";
		}else{
			mIntroText = Html.fromHtml(mItem.getIntro()).toString().trim();
		}
		
		// An intro that is empty after HTML stripping and trimming, or is the literal text "null",
		// hides the intro view.
		if(mIntroText == null || mIntroText.equals("") || mIntroText.equals("null")){
			mTvIntro.setVisibility(View.GONE);
		}else{
			mTvIntro.setText(mContext.getString(R.string.album_intro, mIntroText));
			mTvIntro.setGravity(8);
		}
	}
	
	/**
	 * Hands the grid adapter to the shared ThumbnailDownloader to fetch its thumbnails.
	 */
	public void loadIcon(){
		ThumbnailDownloader.getInstance().loadThumbnail(mVideoListAdapter);
	}
	
	
	/**
	 * Requires mShowItemsPerPage to be non-null; recomputes both row counts and applies the ones
	 * for the current orientation.
	 */
	public void showView(){
		
		Log.d("XXX",  "****showView*******mShowItemsPerPage.size*************" + mShowItemsPerPage.size());
		calcRowNum(mShowItemsPerPage.size());
		checkOrientation();
	}
	
	/**
	 * An orientation other than landscape or portrait keeps the previous column and row counts;
	 * the result is always true.
	 */
	public boolean checkOrientation() {
		
		int tmp = mContext.getResources().getConfiguration().orientation;
		
		if (tmp == Configuration.ORIENTATION_LANDSCAPE) {
			mColumnsNum = getCategoryColumnsLand();
			mRowsNum = mLandRowNum;
		} else if (tmp == Configuration.ORIENTATION_PORTRAIT) {
			mColumnsNum =  getCategoryColumnsPort();
			mRowsNum = mPortRowNum;
		}
		
		setGridViewsParams(mColumnsNum, mRowsNum);
		
		return true;
	}
	
	/**
	 * Grid height is row height times rows plus album_grid_view_dimen, for example 100 px rows, 3
	 * rows and 20 px extra give 320 px; the layout params are changed in place.
	 */
	private void setGridViewsParams(int col, int row) {
		
		Log.d("XXX", "*******GridView row*********" + row);
		
		mGvVideoList.setNumColumns(col);
		
		//设mvVideoList GridView的高度
		LayoutParams lp = (LayoutParams) mGvVideoList.getLayoutParams();
		lp.height = mGridViewRowHeight * row + (int)mContext.getResources().getDimension(R.dimen.album_grid_view_dimen);
		Log.d(TAG, "lp height----------------------"+lp.height);
		
		if(mVideoListAdapter != null){
			mVideoListAdapter.setRowsNum(row);
			mVideoListAdapter.setRowHeight(mGridViewRowHeight);
		}
	}
	
	private void checkReadMoreInfoButtonAndStarring(){
		Log.d("XXX", "********begin to check read more button***********");
		
		// Intro height is estimated as line count times line height; the button shows only above
		// intro_text_height plus intro_text_padding, so 4 lines of 20 px (80) against 60 + 10
		// shows it.
		int mIntroTextHeight = mTvIntro.getLineCount() * mTvIntro.getLineHeight();
		Log.d("XXX", "****************mTvIntro.getLineHeight*******************" + mTvIntro.getLineHeight());
		Log.d("XXX", "********intro text height***********" + mIntroTextHeight);
		
		if(mIntroTextHeight <= (int)getResources().getDimension(R.dimen.intro_text_height) + (int)getResources().getDimension(R.dimen.intro_text_padding)){
			mBtnMoreIntro.setVisibility(View.GONE);
		}else{
			mBtnMoreIntro.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		Log.d("XXX", "******on layout*********begin to measure***********************");
		
		super.onLayout(changed, left, top, right, bottom);
		
		// Line counts are only known after layout, so the check runs after it; dropping any
		// pending message first makes a burst of layout passes produce one check, 100 ms after the
		// last.
		mVideoHandler.removeMessages(MSG_CHECK_BUTTON_AND_STARRING);
		Message message = Message.obtain();
		message.what = MSG_CHECK_BUTTON_AND_STARRING;
		mVideoHandler.sendMessageDelayed(message, 100);
	}

	/**
	 * Entry point for the episode list; a null or empty list leaves the grid and download button
	 * as they were.
	 */
	public void showVideoItems(List<SourcesPartItem> items){
		mShowItemsPerPage = items;
		
		if(mShowItemsPerPage != null && mShowItemsPerPage.size() > 0){
			Log.d("XXX", "****showVideoItems*******mShowItemsPerPage.size*************" + mShowItemsPerPage.size());
			checkDownloadButton();
			fillAdapter();
			
			showView();
		}
	}
	
	/**
	 * Returns null until the more-urls button has been pressed once.
	 */
	public PopupWindow getMoreUrlWindow(){
		return mMoreUrlsPopup;
	}
	
	@Override
	public boolean isFirstPage() {
		return true;
	}

	@Override
	public boolean isLastPage() {
		// For SlideView.Flip this page is always the first, and the last only when the uri's
		// current page equals its page count.
		return mUri.getPage() == mUri.getPages();
	}
	
	/**
	 * Hides the download button, then shows it if any shown episode is downloadable; with no list,
	 * visibility is left unchanged, as during construction.
	 */
	private void checkDownloadButton(){
		if (mShowItemsPerPage != null && mShowItemsPerPage.size() > 0) {
			mBtnFreeDownload.setVisibility(View.GONE);
			for (int i = 0; i < mShowItemsPerPage.size(); i++) {
				if(mShowItemsPerPage.get(i) != null && mShowItemsPerPage.get(i)!= null
						&& mShowItemsPerPage.get(i).getDownloadable()){
					//show the download button as soon as one item is downloadable
					mBtnFreeDownload.setVisibility(View.VISIBLE);
					break;
				}
            }
		}
	}
	
	/**
	 * A new dialog is made on every play; setCancelable(true) lets the back key close it.
	 */
	private void showLoadingProgressDialog() {
		mLoadingDialog = new ProgressDialog(mContext);
		mLoadingDialog.setMessage(mContext.getString(R.string.loading));
		mLoadingDialog.show();
		mLoadingDialog.setCancelable(true);
	}
	
	/** 监听处理 按返回键时 使PopupWindow消失 */
	class BodyKeyEvent implements OnKeyListener {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			boolean keyEnd = false; // 一次 按 返按键 的声明周期是否结束
			/***********实际操作--使PopupWindow消失 */
			if (event.getAction() == KeyEvent.ACTION_DOWN
					&& keyCode == KeyEvent.KEYCODE_BACK) {
				Log.i(TAG, "KEY_BACK");
				if(mMoreUrlsPopup.isShowing()){
					mMoreUrlsPopup.dismiss();
					v.setBackgroundResource(R.drawable.set_ind);
				}
				keyEnd = true;
			}
			return keyEnd;
	    }
	}
}
