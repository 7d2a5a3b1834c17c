/*
 * Shows one page of a picture category as an optional promotion slide strip above a grid of
 * picture thumbnails. The constructor inflates the layout, wires click handlers and creates both
 * adapters. setData then takes a page object, re-adds only the sections that have data, and
 * fillAdapter refills both adapters, resets the strip and sizes the grid for the current
 * orientation. Clicks in either section are reported through DralaLix and then routed through the
 * proxy as detail URIs, or as an ACTION_VIEW intent for link promotions. loadIcon downloads
 * thumbnails for the adapters gathered by fillAdapter, so it has nothing to load until setData has
 * run.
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

import com.syvorio.android.widget.SlideFlow;
import com.syvorio.wowsearch.R;
import com.syvorio.wowsearch.WowSearchMain;
import com.syvorio.wowsearch.WowSearchMainProxy;
import com.syvorio.wowsearch.adapter.HomePromotionsAdapter;
import com.syvorio.wowsearch.adapter.PictureViewAdapter;
import com.syvorio.wowsearch.adapter.PromotionThumbAdapterListItem;
import com.syvorio.wowsearch.adapter.ThumbAdapterListItem;
import com.syvorio.wowsearch.adapter.ThumbUpdateAdapter;
import com.syvorio.wowsearch.adapter.ThumbnailListItem;
import com.syvorio.wowsearch.data.DataList;
import com.syvorio.wowsearch.data.ListItem;
import com.syvorio.wowsearch.data.PromotionInfoItem;
import com.syvorio.wowsearch.network.ThumbnailDownloader;
import com.syvorio.wowsearch.uri.impl.AppDetailUri;
import com.syvorio.wowsearch.uri.impl.PictureDetailUri;
import com.syvorio.wowsearch.uri.impl.PictureUri;
import com.syvorio.wowsearch.uri.impl.TopicDetailUri;
import com.syvorio.wowsearch.uri.impl.VideoDetailUri;
import com.syvorio.wowsearch.utils.WoLog;
import com.syvorio.wowsearch.utils.DralaLix;
import com.syvorio.wowsearch.widget.SlideView;

import java.util.ArrayList;
import java.util.List;

public class PicturePageView extends LinearLayout implements SlideView.Flip{
    private static final String TAG = "PicturePageView";


    private String mCategory;
    private String mSubCategory;
    /**
     * Written by getTotalPages on most of its paths; it is not updated when the count fits on a
     * single first page.
     */
    private int mTotalPages;
    private int mTotalCount;

    private Context mContext;
    private WowSearchMainProxy mProxy;

    private PictureUri mUri;
    private LinearLayout mSlideContainer;
    private SlideFlow mPromotionSlideFlow;
    private ThumbUpdateAdapter<ThumbAdapterListItem> mAdInfoAdapter;


    private LinearLayout mContainer;
    private GridView mGridView;
    private PictureViewAdapter mAdapter;
    /**
     * The adapters handed to ThumbnailDownloader by loadIcon; fillAdapter appends each adapter
     * that received data.
     */
    private List<ThumbUpdateAdapter<? extends ThumbnailListItem>> mAdapters = null;
    private int mColumnsNum;

    private int mNormalRowHeight;
    private int mExtraHeight;
    private int mPerPageItemsAtFirst;
    private int mPerPageItemsAtOther;
    private int mPerPageItemAtSubCategory;
    /**
     * Number of items one grid page is sized for: the first-page count when promotions are
     * present, otherwise the later-page count.
     */
    private int mItemPerPage;

    private DataList mDataList;
    private List<PromotionInfoItem> mAdinfoData;
    private String mSubCategoryName;


    /**
     * The views are looked up and mAdInfoAdapter is created before initView and initAdapter run,
     * because both methods attach listeners or adapters to these views.
     */
    public PicturePageView(WowSearchMain context, WowSearchMainProxy proxy) {
        super(context);
        mContext = context;
        mProxy = proxy;
        mCategory = "picture";
        
        setOrientation(VERTICAL);

        LayoutInflater.from(mContext).inflate(R.layout.picture_view, this, true);

        mSlideContainer = (LinearLayout) findViewById(R.id.slide_container);
        mPromotionSlideFlow = (SlideFlow)mSlideContainer.findViewById(R.id.sf_promotion);
        mContainer = (LinearLayout) findViewById(R.id.container);
        mGridView = (GridView)mContainer.findViewById(R.id.grid_view);
        mAdInfoAdapter = new HomePromotionsAdapter(mContext);
        initView();
        initAdapter();
    }

    /**
     * The page starts empty and each section is added back only when its data is non-null; with no
     * promotion data, only the grid is shown.
     */
    public void setData(PictureUri.PageObject pageObject, PictureUri uri, int totalCount) {
        removeAllViews();
        // The sections are detached from whatever parent holds them, since addView rejects a child
        // that already has a parent.
        if (mSlideContainer.getParent() != null) {
            ((ViewGroup) mSlideContainer.getParent()).removeView(mSlideContainer);
        }

        if (mContainer.getParent() != null) {
            ((ViewGroup) mContainer.getParent()).removeView(mContainer);
        }
        mDataList = pageObject.pageDataList;
        mAdinfoData = pageObject.adinfoData;
        mUri = uri;
        mTotalCount = totalCount;
        mSubCategory = pageObject.subcategory;
        mSubCategoryName = mUri.getSubCategoryName();
        Log.i(TAG, "DataList size" + (mDataList != null ? mDataList.getDataList().size() : 0) + "TopSlideList" + mAdinfoData);
        if (mAdinfoData != null) {
            addView(mSlideContainer);
        }
        if (mDataList != null) {
            addView(mContainer);
        }
        fillAdapter();
    }

    private void initView() {
        // Row height and vertical spacing are read once here and later combined in
        // setGridViewsParams to set the grid height.
        mNormalRowHeight = getContext().getResources().getDimensionPixelSize(R.dimen.gridview_image_height);
        mExtraHeight = getContext().getResources().getDimensionPixelOffset(R.dimen.gridview_verticalSpacing);
        mPerPageItemsAtFirst = getContext().getResources().getInteger(R.integer.search_per_page_items_first);
        mPerPageItemsAtOther = getContext().getResources().getInteger(R.integer.search_per_page_items_other);
        mPerPageItemAtSubCategory = getContext().getResources().getInteger(R.integer.search_per_page_items_subcategory);
        
        mPromotionSlideFlow.setAdapter(mAdInfoAdapter);
        mPromotionSlideFlow.setDrawingEffect(new SlideFlow.ClassicEffect());
        
        // Maps a promotion's type and click action to a destination. Each detail target passes its
        // own integer (0 to 4) as the fifth dispatchUri argument.
        mPromotionSlideFlow.setOnItemClickListener(new com.syvorio.android.widget.AdapterView.OnItemClickListener() {

            public void onItemClick(com.syvorio.android.widget.AdapterView<?> adapter, View view, int position, long id) {
                PromotionThumbAdapterListItem listItem = (PromotionThumbAdapterListItem) mAdInfoAdapter.getItem(position);
                DralaLix.picturePromotionClick(mProxy.getContext(), listItem, position);

                String promotionType = null;
                String actionLink = null;
                String actionId = null;
                String actionType = null;
                // All four values stay null unless the item, its promotion and its click action
                // all exist; in that case no branch below matches and the click only logs.
                if (listItem != null && listItem.getPromotion() != null && listItem.getPromotion().getClickAction() != null ) {
                    promotionType = listItem.getPromotion().getType();
                    actionLink = listItem.getPromotion().getClickAction().getActionLinkUrl();
                    actionId = listItem.getPromotion().getClickAction().getActionId();
                    actionType = listItem.getPromotion().getClickAction().getActionType();
                }
                Log.d(TAG, "promotionType: " + promotionType);
                Log.d(TAG, "actionLink: " + actionLink);
                Log.d(TAG, "actionId: " + actionId + ",actionType: " + actionType);
                if("link".equals(promotionType)) {
                    // A null or empty link is logged, and no activity is started.
                    if(actionLink != null && !"".equals(actionLink)) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(actionLink));
                        // NEW_TASK is set because the intent is started from a view's context,
                        // which need not be an activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getContext().startActivity(intent);
                    } else {
                        Log.d(TAG, "illegal url");
                    }
                } else if("detail".equals(promotionType)) {
                    // An actionType other than the four listed falls through, and nothing is
                    // dispatched.
                    if(actionId != null && actionType != null) {
                        if("soft".equals(actionType)) {
                            AppDetailUri mSoftDetailUri = new AppDetailUri(actionType, actionId);
                            mProxy.dispatchUri(mSoftDetailUri, 1, false, null, 0, -1);
                        } else if("game".equals(actionType)) {
                            AppDetailUri mSoftDetailUri = new AppDetailUri(actionType, actionId);
                            mProxy.dispatchUri(mSoftDetailUri, 1, false, null, 1, -1);
                        } else if("video".equals(actionType)) {
                        	// The video detail URI is built from a SubscribeItem that carries the
                        	// action id and type, not from the two strings directly.
                        	PictureDetailPageView.SubscribeItem subsItem = new PictureDetailPageView.SubscribeItem();
                            subsItem.setThumbId(actionId);
                            subsItem.setThumbCategory(actionType);
                        	VideoDetailUri mVideoDetailUri = new VideoDetailUri(subsItem);
                            mProxy.dispatchUri(mVideoDetailUri, 1, false, null, 2, -1);
                        } else if("picture".equals(actionType)) {
                            PictureDetailUri mPictureDtailUri = new PictureDetailUri(actionType, actionId);
                            mProxy.dispatchUri(mPictureDtailUri, 1, false, null, 3, -1);
                        }
                    }
                } else if ("topic".equals(promotionType)) {
                    if(actionId != null && actionType != null) {
                        TopicDetailUri mTopicDetailUri = new TopicDetailUri(actionType, actionId);
                        mProxy.dispatchUri(mTopicDetailUri, 1, false, null, 4, -1);
                        
                        // The topic name reported to DralaLix comes from the list item, not the
                        // promotion, and stays null if that item is missing.
                        String topicName = null;
                        if (listItem != null && listItem.getItem() != null) {
                            topicName = listItem.getItem().getName();
                        }
                        DralaLix.topicClick(mContext, topicName);
                    }
                }
            }
                
        });
        
        mGridView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

            public void onItemClick(android.widget.AdapterView<?> arg0, View view, int position, long id) {
                // The tapped grid item's category and id build the picture detail URI, which is
                // dispatched with the proxy's default arguments.
                ThumbAdapterListItem item = mAdapter.getItem(position);
                DralaLix.resourceListClick(mProxy.getContext(), item, "picture", position);
                
                PictureDetailUri uri = new PictureDetailUri(item.getCategory(), item.getId());
                WoLog.d(TAG, "order");
                mProxy.dispatchUri(uri);
            }

        });

    }

    /**
     * Picks the column count for landscape or portrait and resizes the grid. Any other orientation
     * value leaves the columns and grid size unchanged. The method always returns true.
     */
    public boolean checkOrientation() {

        int tmp = mContext.getResources().getConfiguration().orientation;
        if (tmp == Configuration.ORIENTATION_LANDSCAPE) {
            mColumnsNum = getContext().getResources().getInteger(R.integer.gridview_horizontal_num);
            setGridViewsParams();
        } else if (tmp == Configuration.ORIENTATION_PORTRAIT) {
            mColumnsNum = getContext().getResources().getInteger(R.integer.gridview_vertical_num);
            setGridViewsParams();
        }
        return true;
    }

    /**
     * Only the presence of promotion data decides whether the grid is sized for a first page or a
     * later page.
     */
    private void setGridViewsParams() {
        
        if (mAdinfoData != null) {
            mItemPerPage = getPerPageItemsAtFirst();
        } else {
            mItemPerPage = getPerPageItemsAtOther();
        }
        mGridView.setNumColumns(mColumnsNum);
        Log.i(TAG, "---------mcolumn" + mColumnsNum);
        
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mGridView.getLayoutParams();
        // Integer division drops a partial row. Example: 12 items, 3 columns, 200 px rows and 10
        // px spacing give 4 rows, so 200*4+10 = 810. With 5 columns the same 12 items give 2 rows.
        lp.height = mNormalRowHeight  * (mItemPerPage / mColumnsNum) + mExtraHeight;
        
        // The adapter receives the same row count and row height so its cells match the grid
        // height set here.
        if (mAdapter != null) {
            mAdapter.setRowsNum(mItemPerPage / mColumnsNum);
            mAdapter.setRowHeight(mNormalRowHeight);
        }
        Log.d(TAG,"lp height----------------------"+ lp.height);

        mGridView.setLayoutParams(lp);
    }

    /**
     * Creates the picture grid adapter and the list of adapters used for thumbnail loading
     */
    private void initAdapter() {
        try {
            mAdapters = new ArrayList<ThumbUpdateAdapter<? extends ThumbnailListItem>>();
            
            mAdapter = new PictureViewAdapter(mProxy);
            mGridView.setAdapter(mAdapter);
            // Notifications stay off while the grid is filled item by item; fillAdapter switches
            // them back on after a non-empty batch.
            mAdapter.setNotifyOnChange(false);
        } catch (Exception e) {
        }

    }

    /**
     * Fill data for every ThumbAdapter
     */
    private synchronized void fillAdapter() {

        // The adapter is cleared and notified first, so the old page disappears even when the new
        // data is empty.
        mAdapter.clear();
        mAdapter.notifyDataSetChanged();

        // A total count of zero skips the fill even if the list itself holds items.
        if (mDataList != null && mDataList.getTotalCount() != 0) {
            List<ListItem> dataList = mDataList.getDataList();

            for (ListItem listItem : dataList) {
                
                ThumbAdapterListItem item = new ThumbAdapterListItem(listItem);
                item.setThumbSize(getContext().getResources().getInteger(R.integer.picture_thumb_default_width),
                                  getContext().getResources().getInteger(R.integer.picture_thumb_default_height));
                mAdapter.add(item);
            }

            mAdapters.add(mAdapter);
            mAdapter.setNotifyOnChange(true);
        }

        mAdInfoAdapter.clear();
        mAdInfoAdapter.notifyDataSetChanged();
        
        // The promotion strip is filled the same way, using the ad thumbnail size instead of the
        // picture size.
        if (mAdinfoData != null && mAdinfoData.size() > 0) {
            
            for (PromotionInfoItem ad : mAdinfoData) {
                PromotionThumbAdapterListItem item = new PromotionThumbAdapterListItem(null, ad);
                item.setThumbSize(getContext().getResources().getInteger(R.integer.ad_thumb_width),
                                  getContext().getResources().getInteger(R.integer.ad_thumb_height));
                mAdInfoAdapter.add(item);
            }
            
            mAdapters.add(mAdInfoAdapter);
            mAdInfoAdapter.setNotifyOnChange(true);
        }

        // The strip position is reset and the grid is resized only after both adapters hold the
        // new data.
        initTopicPositon();
        checkOrientation();

        DralaLix.pictureListView(mContext, mCategory, mSubCategoryName, mUri, true);
    }
    

    /**
     * Always returns the strip to its first item, moving to the right. The centre index is only
     * logged; count/2 is already integer division, so 5 items give 2.
     */
    private void initTopicPositon() {
        int count = mAdInfoAdapter.getCount();
        int centerPosition = (int)Math.floor(count / 2);
        mPromotionSlideFlow.setSelection(0);    
        mPromotionSlideFlow.setToRight(true);
        
        Log.d(TAG, "count = " + count + ",centerPosition = " + centerPosition);
    }

    public void loadIcon() {
        ThumbnailDownloader mThumbnailDownloader = ThumbnailDownloader.getInstance();        
        mThumbnailDownloader.loadThumbnail(mAdapters);

    }

    public boolean isFirstPage() {
        // Page numbers start at 1.
        return mUri.getPage() == 1;
    }
    
    public boolean isLastPage() {
        // Compared against the value computed by getTotalPages.
        return mUri.getPage() == getTotalPages();
    }

    public int getPerPageItemsAtFirst() {
        return mPerPageItemsAtFirst;
    }

    public int getPerPageItemsAtOther() {
        return mPerPageItemsAtOther;
    }
    
    public int getPerPageItemAtSubCategory() {
        return mPerPageItemAtSubCategory;
    }

    /**
     * With a subcategory, every page holds mPerPageItemsAtOther items, so the result is the
     * ceiling of total/other: 25 items at 10 per page give 2 full pages plus a remainder, so 3.
     * Without a subcategory, the first page holds mPerPageItemsAtFirst items. Example: first=8,
     * other=10, total=25 gives (25-8)/10 = 1, plus 1 for the remainder of 7, plus 1 for the first
     * page, so 3.
     */
    public int getTotalPages() {
        if(mSubCategory != null) {
            mTotalPages = mTotalCount / mPerPageItemsAtOther;
            if(mTotalCount % mPerPageItemsAtOther != 0) {
                mTotalPages ++;
            }
        } else {
            // When the whole count fits on the first page, the method returns 1 directly and
            // leaves mTotalPages unchanged.
            if (mTotalCount <= mPerPageItemsAtFirst) {
                return 1;
            } else {
                mTotalPages = (mTotalCount - mPerPageItemsAtFirst) / mPerPageItemsAtOther;
                if((mTotalCount - mPerPageItemsAtFirst) % mPerPageItemsAtOther != 0) {
                    mTotalPages ++;
                }
                mTotalPages ++;
            }
        }
        return mTotalPages;
    }

}
