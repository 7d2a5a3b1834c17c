/*
 * Builds one page of a video listing: a promotion carousel above a fixed-height grid of
 * thumbnails, both fed from the page object passed to setData. The constructor inflates the
 * layout, reads sizes from resources, wires click handlers and creates the grid adapter. Each
 * setData call re-adds only the sections that have data and refills both adapters through
 * fillAdapter, which also sizes the grid for the current orientation. Carousel and grid clicks
 * become detail URIs sent through the proxy, and the paging queries compare the URI's page number
 * with a page count derived from the total item count and the two per-page sizes.
 */
package com.syvorio.wowsearch.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.syvorio.android.widget.AdapterView;
import com.syvorio.android.widget.SlideFlow;
import com.syvorio.wowsearch.R;
import com.syvorio.wowsearch.WowSearchMain;
import com.syvorio.wowsearch.WowSearchMainProxy;
import com.syvorio.wowsearch.adapter.HomePromotionsAdapter;
import com.syvorio.wowsearch.adapter.PromotionThumbAdapterListItem;
import com.syvorio.wowsearch.adapter.ThumbAdapterListItem;
import com.syvorio.wowsearch.adapter.ThumbUpdateAdapter;
import com.syvorio.wowsearch.adapter.ThumbnailListItem;
import com.syvorio.wowsearch.adapter.VideoViewAdapter;
import com.syvorio.wowsearch.data.DataList;
import com.syvorio.wowsearch.data.ListItem;
import com.syvorio.wowsearch.data.PromotionInfoItem;
import com.syvorio.wowsearch.network.ThumbnailDownloader;
import com.syvorio.wowsearch.uri.impl.AppDetailUri;
import com.syvorio.wowsearch.uri.impl.PictureDetailUri;
import com.syvorio.wowsearch.uri.impl.TopicDetailUri;
import com.syvorio.wowsearch.uri.impl.VideoDetailUri;
import com.syvorio.wowsearch.uri.impl.VideoUri;
import com.syvorio.wowsearch.utils.DralaLix;
import com.syvorio.wowsearch.widget.SlideView;

import java.util.ArrayList;
import java.util.List;

public class VideoPageView extends LinearLayout implements SlideView.Flip{
	
	private static final String TAG = "VideoPageView";

    private VideoViewAdapter mAdapter;

    /**
     * Adapters handed to the thumbnail downloader by loadIcon; fillAdapter appends each adapter it
     * fills with at least one item.
     */
    private List<ThumbUpdateAdapter<? extends ThumbnailListItem>> mAdapters = null;


    private Context mContext;
    private WowSearchMainProxy mProxy;

    private LinearLayout mSlideContainer;
    private SlideFlow mPromotionSlideFlow;
    private List<PromotionInfoItem> mAdinfoData;
    private ThumbUpdateAdapter<ThumbAdapterListItem> mAdinfoAdapter;

    private LinearLayout mContainer;
    private GridView mGridView;

    private int mColumnsNum;
    private int mExtraHeight;
    private int mNormalRowHeight;
    /**
     * Items this page shows: the first-page count when promotion data exists, otherwise the
     * other-page count; divided by mColumnsNum it gives the number of grid rows.
     */
    private int mItemPerPage;
    private String mCategory;
    private String mSubCategoryName;
    private String mSubCategory;
    private int mTotalCount;
    private VideoUri mUri;
    /**
     * Written by getTotalPages; read it only through that method.
     */
    private int mTotalPages;
    private int mPerPageItemsAtFirst;
    private int mPerPageItemsAtOther;
    private int mFirstIndex;
    private int mSecondIndex;
    	
	private DataList mDataList;
	
	/**
	 * The section containers must be found and mAdinfoAdapter created before initView, because
	 * initView attaches that adapter and the click listeners to those views.
	 */
	public VideoPageView(WowSearchMain context, WowSearchMainProxy proxy) {
		super(context);
        Log.d(TAG,"VideoPageView");
		mContext = context;
		mProxy = proxy;
        mCategory = "video";
        setOrientation(LinearLayout.VERTICAL);
        // Attaching to this view makes both section containers children of it until setData
        // detaches them.
        LayoutInflater.from(mContext).inflate(R.layout.video_list, this, true);

        mSlideContainer = (LinearLayout) findViewById(R.id.promotion_slide_container);
        mPromotionSlideFlow = (SlideFlow) mSlideContainer.findViewById(R.id.picture_promotion_slidefow);
        mContainer = (LinearLayout) findViewById(R.id.picture_page_container);
        mGridView = (GridView) mContainer.findViewById(R.id.thumb_list_grid);
        mAdinfoAdapter = new HomePromotionsAdapter(mContext);
        initView();
        initAdapter();
	}

	/**
	 * firstIndex and secondIndex are stored so that later grid clicks copy them into the detail
	 * URI; totalCount feeds getTotalPages.
	 */
	public void setData(VideoUri.PageObject pageObject, VideoUri uri,int totalCount,int firstIndex, int secondIndex) {
        this.removeAllViews();
        // A view may have only one parent, so addView below would throw if a section were still
        // attached, including to this view.
        if (mSlideContainer.getParent() != null){
            ((ViewGroup)mSlideContainer.getParent()).removeView(mSlideContainer);
        }
        if (mContainer.getParent() != null){
            ((ViewGroup)mContainer.getParent()).removeView(mContainer);
        } 
		this.mDataList = pageObject.pageDataList;
        this.mAdinfoData = pageObject.adinfoData;
        this.mUri = uri;
        this.mTotalCount = totalCount;
        this.mSubCategory = pageObject.subcategory;
        this.mFirstIndex = firstIndex;
        this.mSecondIndex = secondIndex;
        this.mSubCategoryName = uri.getSubCategoryName();
        Log.i(TAG,"DataList size" + (mDataList != null ? mDataList.getDataList().size() : 0) + "TopSlideList" + mAdinfoData);
        // A page without promotion data shows only the grid, and a page without list data shows
        // only the carousel.
        if (mAdinfoData != null) {
            this.addView(mSlideContainer);
        }
        if (mDataList != null){
            this.addView(mContainer);
        }
		fillAdapter();
	}

    /**
     * Reads the row height, the extra grid height and the two per-page counts from resources, then
     * installs click handling for the carousel and for the grid.
     */
    private void initView(){
        mNormalRowHeight = getContext().getResources().getDimensionPixelSize(
                R.dimen.thumb_size_h);
        mExtraHeight = getContext().getResources().getDimensionPixelOffset(
                R.dimen.video_extra_height);
        mPerPageItemsAtFirst = getContext().getResources().getInteger(R.integer.plist_video_numbers_per_page_at_first);
        mPerPageItemsAtOther = getContext().getResources().getInteger(R.integer.plist_video_numbers_per_page_at_other);
        mPromotionSlideFlow.setAdapter(mAdinfoAdapter);
        mPromotionSlideFlow.setDrawingEffect(new SlideFlow.ClassicEffect());
        mPromotionSlideFlow
            .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                public void onItemClick(
                        AdapterView<?> parent, View view,
                        int position, long id){
                    // The carousel position indexes the items that fillAdapter added to
                    // mAdinfoAdapter.
                    PromotionThumbAdapterListItem temp = (PromotionThumbAdapterListItem) mAdinfoAdapter.getItem(position);
                    DralaLix.videoPromotionClick(mProxy.getContext(), temp, position);
                    String type = null;
                    String actionLink = null;
                    String id2 = null;
                    String actionType = null;
                    // If any link in this chain is missing, all four values stay null and none of
                    // the branches below acts.
                    if (temp != null && temp.getPromotion() != null && temp.getPromotion().getClickAction()!= null){
                        type = temp.getPromotion().getType();
                        actionLink = temp.getPromotion().getClickAction().getActionLinkUrl();
                        id2 = temp.getPromotion().getClickAction().getActionId();
                        actionType = temp.getPromotion().getClickAction().getActionType();
                    }
                    Log.d(TAG,"promotionType: " + type);
                    Log.d(TAG,"actionLink: " + actionLink);
                    Log.d(TAG,"actionId: " + id2 + ",actionType: " + actionType);
                    // if the type is link
                    if("link".equals(type)){
                        if (actionLink != null && !"".equals(actionLink)){
                            Intent intent = new Intent("android.intent.action.VIEW");  
                            intent.setData(Uri.parse(actionLink));  
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
                            getContext().startActivity(intent);
                        } else {
                            Log.d(TAG, "illegal url");
                        }
                    } else if("detail".equals(type)){	
                        // if the type is detail
                        if (id2 != null && actionType != null){
                            // The fourth dispatchUri argument differs by kind: 0 for soft, 1 for
                            // game, 2 for video, 3 for picture and 4 for topics; any other
                            // actionType does nothing.
                            if("soft".equals(actionType)){
                                AppDetailUri uri = new AppDetailUri(actionType, id2);
                                mProxy.dispatchUri(uri, 1, false, null, 0, -1);
                            }else if("game".equals(actionType)){
                                AppDetailUri uri = new AppDetailUri(actionType, id2);
                                mProxy.dispatchUri(uri, 1, false, null, 1, -1);
                            }else if("video".equals(actionType)){
                                // Unlike a grid click, a promoted video sets no first or second
                                // index on its SubscribeItem.
                                PictureDetailPageView.SubscribeItem si = new PictureDetailPageView.SubscribeItem();
                                si.setThumbId(id2);
                                si.setThumbCategory(actionType);
                                VideoDetailUri uri = new VideoDetailUri(si);
                                mProxy.dispatchUri(uri, 1, false, null, 2, -1);
                            }else if("picture".equals(actionType)){
                                PictureDetailUri uri = new PictureDetailUri(actionType, id2);
                                mProxy.dispatchUri(uri, 1, false, null, 3, -1);
                            }
                        }

                    } else if("topic".equals(type)){
                        //if the type is topic
                        if (id2 != null && actionType != null){
                            TopicDetailUri uri = new TopicDetailUri(actionType, id2);
                            mProxy.dispatchUri(uri, 1, false, null, 4, -1);
                            String name = null;
                            // The topic name used for tracking stays null when the item is absent.
                            if (temp != null && temp.getItem() != null){
                                name = temp.getItem().getName();
                            }
                            DralaLix.topicClick(mContext,name);
                        }
                    }
                }
            });

        mGridView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

            public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id){
                // Grid positions map straight to mAdapter items; the URI carries the item's id and
                // category plus the indexes from the last setData call.
                ThumbAdapterListItem item = mAdapter.getItem(position);
                DralaLix.resourceListClick(mProxy.getContext(), item, "video", position);
                PictureDetailPageView.SubscribeItem si = new PictureDetailPageView.SubscribeItem();
                si.setThumbId(item.getId());
                si.setThumbCategory(item.getCategory());
                Log.d(TAG,"item = "+item);
                si.setFirstIndex(mFirstIndex);
                si.setSecondIndex(mSecondIndex);
                VideoDetailUri uri = new VideoDetailUri(si);
                mProxy.dispatchUri(uri);
            }
        });
    }
    
    /**
     * The adapter starts with notify-on-change off, and fillAdapter switches it on after its first
     * non-empty fill; an exception here is only logged.
     */
    private void initAdapter(){
        try {
            mAdapters = new ArrayList<ThumbUpdateAdapter<? extends ThumbnailListItem>>();
            mAdapter = new VideoViewAdapter(mProxy);
            mGridView.setAdapter(mAdapter);
            mAdapter.setNotifyOnChange(false);
        } catch (Exception e) {
            Log.e(TAG,Log.getStackTraceString(e));
        }
    }
    
    /**
     * Clears both adapters and notifies at once, so old items disappear even when no new data
     * arrives, then rebuilds items from mDataList and mAdinfoData. A data list whose total count
     * is 0 leaves the grid empty even if its list holds entries. The method ends by resetting the
     * carousel, sizing the grid and logging a list view.
     */
    private synchronized void fillAdapter(){
        mAdapter.clear();
        mAdapter.notifyDataSetChanged();
        if (mDataList != null && mDataList.getTotalCount()!= 0){
            // add the list data into adapter
            for (ListItem listItem : mDataList.getDataList()) {
                ThumbAdapterListItem item = new ThumbAdapterListItem(listItem);
                // setThumbSize takes the height first, then the width.
                item.setThumbSize(getContext().getResources().getInteger(
                        R.integer.plist_video_thumb_size_h), getContext().getResources()
                        .getInteger(R.integer.plist_video_thumb_size_w));
                mAdapter.add(item);
            }
            mAdapters.add(mAdapter);
            mAdapter.setNotifyOnChange(true);
        }
        mAdinfoAdapter.clear();
        mAdinfoAdapter.notifyDataSetChanged();
        if (mAdinfoData != null && mAdinfoData.size()>0){
            // add the promotion data into adapter
            for (PromotionInfoItem listItem : mAdinfoData) {
                // Promotion items are built from the promotion alone, with null in place of a list
                // item.
                PromotionThumbAdapterListItem item = new PromotionThumbAdapterListItem(null,listItem);
                item.setThumbSize(getContext().getResources().getInteger(
                        R.integer.topic_thumb_size_h), getContext().getResources()
                        .getInteger(R.integer.topic_thumb_size_w));
                mAdinfoAdapter.add(item);
            }
            mAdapters.add(mAdinfoAdapter);
            mAdinfoAdapter.setNotifyOnChange(true);
        }
        initTopicPositon();
        checkOrientation();

        DralaLix.videoListView(mContext, mCategory, mSubCategoryName, mUri, true);
    }

    /**
     * Always selects the first carousel item and sets the slide direction to the right; count and
     * centerPosition only feed the log (5 items give 5/2 = 2, because the integer division happens
     * before floor).
     */
    private void initTopicPositon(){
        int count = mAdinfoAdapter.getCount();
        int centerPosition = (int) Math.floor(count/2);
        mPromotionSlideFlow.setSelection(0);
        mPromotionSlideFlow.setToRight(true);
        Log.d(TAG, "count = "+count+",centerPosition = "+centerPosition);
    }

    /**
     * Picks the landscape or portrait column count from resources and resizes the grid; any other
     * orientation value keeps the previous column count and height, and the result is true in
     * every case.
     */
    public boolean checkOrientation(){
        int tmp = mContext.getResources().getConfiguration().orientation;
        if (tmp == Configuration.ORIENTATION_LANDSCAPE) {
            mColumnsNum = getContext().getResources().getInteger(R.integer.plist_video_thumb_num_w_horizontal);
            setGridViewsParams();
        } else if (tmp == Configuration.ORIENTATION_PORTRAIT){
            mColumnsNum = getContext().getResources().getInteger(R.integer.plist_video_thumb_num_w);
            setGridViewsParams();
        }

        return true;
    }
    private void setGridViewsParams(){
        if (mAdinfoData != null){
            mItemPerPage = getPerPageItemsAtFirst();
        } else{
            mItemPerPage = getPerPageItemsAtOther();
        }
        mGridView.setNumColumns(mColumnsNum);
        Log.i(TAG,"---------mcolumn" + mColumnsNum);
        LayoutParams lp = (LayoutParams) mGridView.getLayoutParams();
        // The height fits exactly the page's rows: 12 items in 4 columns with a 100 px row give 3
        // rows, so 300 px plus the extra height. A partial row is dropped by integer division, and
        // a column count of 0 would throw.
        lp.height = mNormalRowHeight * (mItemPerPage/mColumnsNum)+ mExtraHeight;
        if (mAdapter != null){
            // The adapter receives the same row count and row height, so its cells match the grid
            // height set here.
            mAdapter.setRowsNum(mItemPerPage/mColumnsNum);
            mAdapter.setRowHeight(mNormalRowHeight);
        }
        Log.d(TAG,"lp height----------------------"+lp.height);
        mGridView.setLayoutParams(lp);
    }

    /**
     * Call after setData; before any fill the adapter list is empty and nothing is fetched.
     */
    public void loadIcon(){
        ThumbnailDownloader.getInstance().loadThumbnail(
                mAdapters);
    }
    @Override
    public boolean isFirstPage() {
        // Page numbers in the URI start at 1.
        return mUri.getPage() == 1;
    }
    @Override
    public boolean isLastPage() {
        // Recomputes the page count on every call.
        return mUri.getPage() == getTotalPages();
    }
    
    public int getPerPageItemsAtFirst(){
        return mPerPageItemsAtFirst;
    }

    public int getPerPageItemsAtOther(){
        return mPerPageItemsAtOther;
    }
    
    /**
     * With a subcategory every page holds the other-page count; without one, the first page holds
     * mPerPageItemsAtFirst and later pages hold the other count. Example: 50 items, 20 on the
     * first page and 12 on others leave 30, which is 2 full pages plus a partial one, plus the
     * first page, giving 4.
     */
    public int getTotalPages() {
        if (mSubCategory != null) {
            mTotalPages = mTotalCount / this.mPerPageItemsAtOther;
            if (mTotalCount % this.mPerPageItemsAtOther != 0) {
                mTotalPages++;
            }
        } else {
            if (mTotalCount <= this.mPerPageItemsAtFirst){
                // Returns without updating mTotalPages; here zero items still count as one page,
                // while with a subcategory zero items give zero pages.
                return 1;
            }
            else{
                mTotalPages = (mTotalCount-this.mPerPageItemsAtFirst) / mPerPageItemsAtOther;
                if ((mTotalCount-this.mPerPageItemsAtFirst) % this.mPerPageItemsAtOther != 0) {
                    mTotalPages++;
                }
                mTotalPages++;
            }
        }
        return mTotalPages;
    }

}
