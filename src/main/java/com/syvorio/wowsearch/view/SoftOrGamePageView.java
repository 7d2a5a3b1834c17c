/*
 * Shows one page of a software or game listing: an optional promotion carousel above a grid of
 * resource thumbnails. Taps on either open a browser link or dispatch a detail uri through the
 * proxy. A caller passes page content to setData, which rebuilds the child views, refills both
 * adapters, sets the header text and sizes the grid for the current orientation. loadIcon then
 * asks the thumbnail downloader to fetch images for whichever adapters were filled. The view also
 * flags grid items when download status changes, and answers first and last page questions from
 * the current uri's page number and the total count.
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
import android.widget.TextView;

import com.syvorio.android.widget.AdapterView;
import com.syvorio.android.widget.SlideFlow;
import com.syvorio.wowsearch.R;
import com.syvorio.wowsearch.WowSearchMain;
import com.syvorio.wowsearch.WowSearchMainProxy;
import com.syvorio.wowsearch.adapter.HomePromotionsAdapter;
import com.syvorio.wowsearch.adapter.PromotionThumbAdapterListItem;
import com.syvorio.wowsearch.adapter.SoftOrGameAdapter;
import com.syvorio.wowsearch.adapter.ThumbAdapterListItem;
import com.syvorio.wowsearch.adapter.ThumbUpdateAdapter;
import com.syvorio.wowsearch.adapter.ThumbnailListItem;
import com.syvorio.wowsearch.data.DataList;
import com.syvorio.wowsearch.data.ListItem;
import com.syvorio.wowsearch.data.PromotionInfoItem;
import com.syvorio.wowsearch.data.letou.LtGameOrSoftItem;
import com.syvorio.wowsearch.network.ThumbnailDownloader;
import com.syvorio.wowsearch.observer.DownloadStatusObserver;
import com.syvorio.wowsearch.uri.IUri;
import com.syvorio.wowsearch.uri.impl.AppDetailUri;
import com.syvorio.wowsearch.uri.impl.PictureDetailUri;
import com.syvorio.wowsearch.uri.impl.SoftOrGameUri;
import com.syvorio.wowsearch.uri.impl.TopicDetailUri;
import com.syvorio.wowsearch.uri.impl.VideoDetailUri;
import com.syvorio.wowsearch.utils.Helper;
import com.syvorio.wowsearch.utils.DralaLix;
import com.syvorio.wowsearch.widget.SlideView;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements DownloadStatusObserver so download changes can flag grid items, and SlideView.Flip so
 * a paging container can ask whether this is the first or last page.
 */
public class SoftOrGamePageView extends LinearLayout implements
        DownloadStatusObserver, SlideView.Flip {

    private static final String TAG = "wowSearch:SoftOrGamePageView";

    /**
     * The promotion carousel; its adapter, drawing effect and click handler are attached once in
     * init.
     */
    public SlideFlow mPromotionSlideFlow;
    private DataList mDataList;
    /**
     * Promotions of the current page; whether this is null decides both whether the carousel is
     * shown and which per-page count sizes the grid.
     */
    private List<PromotionInfoItem> mAdinfoData;

    private WowSearchMainProxy mProxy;

    private SoftOrGameAdapter mAdapter;
    /**
     * Created in the constructor before init runs, because init attaches it to the carousel.
     */
    private ThumbUpdateAdapter<ThumbAdapterListItem> mAdinfoAdapter;

    private TextView mTitleLeft;
    private TextView mTitleRight;
    private Context mContext;

    private GridView mGridView;

    /**
     * Page sizes read from resources: without a subcategory the first page holds
     * mPerPageItemsAtFirst items and later pages mPerPageItemsAtOther, while every subcategory
     * page holds mPerPageItemsAtOther.
     */
    private int mPerPageItemsAtFirst;
    private int mPerPageItemsAtOther;
    private int mColumnsNum;
    private int mNormalItemCount;
    /**
     * Row heights are read as plain integers and used directly as pixel heights when the grid
     * height is computed.
     */
    private int mNormalRowHeightPort;
    private int mNormalRowHeightLand;

    /**
     * Pixel offset added once to the grid height, on top of the full rows.
     */
    private int mExtraHeight;

    /**
     * Total passed to setData; only getTotalPages reads it.
     */
    private int mTotalCount;
    /**
     * Holds the last result of getTotalPages, except that the one-page shortcut returns without
     * storing it.
     */
    private int mTotalPages;

    /**
     * Adapters that received items in the latest fillAdapter; loadIcon hands the whole list to the
     * thumbnail downloader.
     */
    private List<ThumbUpdateAdapter<? extends ThumbnailListItem>> mAdapters;

    /**
     * Subcategory id of the page; setTitleLeftText turns null into "", and an empty value makes
     * getTotalPages count a separate first page.
     */
    private String mSubCategory;
    private String mSubCategoryName;
    private String mCategory;
    private LinearLayout mListContainer;
    private LinearLayout mSlideContainer;
    private SoftOrGameUri mUri;

    public SoftOrGamePageView(WowSearchMain context, WowSearchMainProxy proxy) {
        super(context);
        this.mContext = context;
        this.mProxy = proxy;
        setOrientation(LinearLayout.VERTICAL);

        // Inflating with attachToRoot true makes both containers descendants of this view, so they
        // can be found here and later detached and re-added by setData.
        LayoutInflater
                .from(this.mContext)
                .inflate(R.layout.soft_game_page_view, this,
                        true);

        mSlideContainer = (LinearLayout) findViewById(R.id.slide_container);
        mPromotionSlideFlow = (SlideFlow) mSlideContainer
                .findViewById(R.id.ad_slide);
        mListContainer = (LinearLayout) findViewById(R.id.home_list_container);
        mTitleLeft = (TextView) mListContainer.findViewById(R.id.title_left);
        mTitleRight = (TextView) mListContainer.findViewById(R.id.title_right);
        mGridView = (GridView) mListContainer.findViewById(R.id.list_gridview);
        mAdinfoAdapter = new HomePromotionsAdapter(mContext);

        // init reads sizes and sets listeners; the grid listener reads mAdapter only when tapped,
        // so creating it afterwards in initAdapter is enough.
        init();
        initAdapter();
    }

    public void setData(SoftOrGameUri.PageContent pageContent,
                        SoftOrGameUri uri, int totalCount) {
        // Clears all children and detaches both containers from any parent, so each call starts
        // empty and addView never receives a view that still has a parent.
        removeAllViews();
        if (mSlideContainer.getParent() != null) {
            ((ViewGroup) mSlideContainer.getParent())
                    .removeView(mSlideContainer);
        }
        if (mListContainer.getParent() != null) {
            ((ViewGroup) mListContainer.getParent()).removeView(mListContainer);
        }
        // All fields are assigned before fillAdapter and setTitleLeftText run, because those read
        // mCategory, mSubCategory, mSubCategoryName and mUri.
        mDataList = pageContent.mDataList;
        mAdinfoData = pageContent.mAdData;
        mCategory = pageContent.mCategory;
        mSubCategory = pageContent.mSubCategoryId;
        mSubCategoryName = uri.getSubCategoryName();
        mTotalCount  = totalCount;
        mUri = uri;

        // The carousel is added first so it sits above the list; a non-null but empty promotion
        // list still adds it.
        if (mAdinfoData != null) {
            addView(mSlideContainer);
        }
        // The grid container is added whenever the data list is non-null, even when its total
        // count is zero.
        if (mDataList != null) {
            addView(mListContainer);
        }
        fillAdapter();
        setTitleLeftText();
    }

    // 初始参数和监听
    private void init() {
        // These values are read once; all later grid sizing and page arithmetic depend on them.
        mPerPageItemsAtFirst = getResources().getInteger(
                R.integer.soft_game_items_in_first_page);
        mPerPageItemsAtOther = getResources().getInteger(
                R.integer.soft_game_items_in_other_page);
        mNormalRowHeightPort = getResources().getInteger(
                R.integer.soft_game_row_height_port);
        mNormalRowHeightLand = getResources().getInteger(
                R.integer.soft_game_row_height_land);
        mExtraHeight = getContext().getResources().getDimensionPixelOffset(
                R.dimen.soft_game_extra_height);

        mPromotionSlideFlow.setAdapter(mAdinfoAdapter);
        mPromotionSlideFlow.setDrawingEffect(new SlideFlow.ClassicEffect());
        mPromotionSlideFlow
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(
                            AdapterView<?> parent, View view,
                            int position, long id) {

                        PromotionThumbAdapterListItem item = (PromotionThumbAdapterListItem) mAdinfoAdapter
                                .getItem(
                                        position);
                        // 应用，游戏广告栏位点击统计
                        if ("game".equals(mCategory)) {
                            DralaLix.gamePromotionClick(mContext, item, position);
                        } else {
                            DralaLix.softPromotionClick(mContext, item, position);
                        }

                        String promotionType = null;
                        String actionLink = null;
                        String actionId = null;
                        String actionType = null;
                        // Each action field stays null unless the item, its promotion and its
                        // click action all exist, so incomplete data falls through the branches
                        // below without opening anything.
                        if (item != null && item.getPromotion() != null
                                && item.getPromotion().getClickAction() != null) {
                            promotionType = item.getPromotion().getType();
                            actionLink = item.getPromotion().getClickAction()
                                    .getActionLinkUrl();
                            actionId = item.getPromotion().getClickAction()
                                    .getActionId();
                            actionType = item.getPromotion().getClickAction()
                                    .getActionType();
                        }
                        Log.d(TAG, "promotionType: " + promotionType);
                        Log.d(TAG, "actionLink: " + actionLink);
                        Log.d(TAG, "actionId: " + actionId + ",actionType: "
                                + actionType);
                        // A "link" promotion opens its URL with ACTION_VIEW and a new-task flag; a
                        // null or empty link is only logged.
                        if ("link".equals(promotionType)) {
                            if (actionLink != null
                                    && !"".equals(actionLink)) {
                                Intent intent = new Intent(
                                        Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(actionLink));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                getContext().startActivity(intent);
                            } else {
                                Log.d(TAG, "illegal url");
                            }
                        } else if ("detail".equals(promotionType)) {
                            if (actionId != null && actionType != null) {
                                if ("soft".equals(actionType)) {
                                    AppDetailUri uri = new AppDetailUri(
                                            actionType, actionId);
                                    mProxy.dispatchUri(
                                            uri, 1, false,
                                            null,
                                            0,
                                            -1);
                                } else if ("game"
                                        .equals(actionType)) {
                                    AppDetailUri uri = new AppDetailUri(
                                            actionType, actionId);
                                    mProxy.dispatchUri(
                                            uri, 1, false,
                                            null,
                                            1, -1);
                                } else if ("video"
                                        .equals(actionType)) {
                                    // The video detail uri is built from a SubscribeItem carrying
                                    // the id and type rather than from the raw strings.
                                    PictureDetailPageView.SubscribeItem si = new PictureDetailPageView.SubscribeItem();
                                    si.setThumbId(actionId);
                                    si.setThumbCategory(actionType);
                                    VideoDetailUri uri = new VideoDetailUri(si);
                                    mProxy.dispatchUri(
                                            uri, 1, false,
                                            null,
                                            2, -1);
                                } else if ("picture"
                                        .equals(actionType)) {
                                    PictureDetailUri uri = new PictureDetailUri(
                                            actionType, actionId);
                                    mProxy.dispatchUri(
                                            uri, 1, false,
                                            null,
                                            3, -1);
                                }
                            }
                        } else if ("topic".equals(promotionType)) {
                            // A "topic" promotion dispatches a topic detail uri with 4 as the
                            // fifth argument, again only when both id and type are present.
                            if (actionId != null && actionType != null) {
                                TopicDetailUri uri = new TopicDetailUri(
                                        actionType, actionId);
                                mProxy.dispatchUri(uri,
                                        1, false, null,
                                        4,
                                        -1);
                            }
                        }
                    }
                });
        // A grid tap looks up the item at the tapped position, builds an AppDetailUri from its
        // category and id, and dispatches it with the proxy's single-argument form.
        mGridView
                .setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(
                            android.widget.AdapterView<?> parent,
                            View view, int position, long id) {

                        // 游戏/应用列表点击
                        DralaLix.resourceListClick(mContext,
                                mAdapter
                                        .getItem(position), mCategory,
                                position);

                        // Uri接口进行游戏或者应用详情

                        IUri uri = new AppDetailUri(
                                mAdapter
                                        .getItem(
                                                position)
                                        .getCategory(),
                                mAdapter
                                        .getItem(
                                                position)
                                        .getId());
                        mProxy.dispatchUri(uri);
                    }

                });
    }

    /**
     * Updates the download flag of the list item matching the given category
     * and id, and refreshes the list.
     *
     * @param category resource category
     * @param id       resource id
     * @param status   new download status
     */
    @Override
    public void updateDownloadStatus(String category, String id,
                                     int status) {
        // Linear scan in adapter order: only the first item whose wrapped type and id match gets
        // the new flag, followed by one refresh and a return. With no match, the grid is left
        // untouched. Category and id must be non-null, because equals is called on them.
        if (mAdapter != null) {
            int size = mAdapter.getCount();
            for (int i = 0; i < size; i++) {
                ThumbAdapterListItem item = mAdapter.getItem(i);
                if (item != null) {
                    if (category.equals(item.getItem()
                            .getType())
                            && id.equals(item.getItem().getId())) {
                        item.setDownloadFlag(status);
                        if (mAdapter != null) {
                            mAdapter.notifyDataSetChanged();
                        }
                        return;
                    }
                }
            }
        }
    }

    @Override
    public void updateDownloadStatus(String pkgName, int status) {
        if (mAdapter != null) {
            int size = mAdapter.getCount();
            for (int i = 0; i < size; i++) {
                ThumbAdapterListItem item = mAdapter.getItem(i);
                LtGameOrSoftItem gsItem = (LtGameOrSoftItem) item.getItem();
                if (item != null && gsItem != null) {
                    if (pkgName.equals(gsItem
                            .getPackage())) {
                        item.setDownloadFlag(status);
                        if (mAdapter != null) {
                            mAdapter.notifyDataSetChanged();
                        }
                        return;
                    }
                }

            }
        }


    }

    /**
     * Only the right title is set here. For a game or soft category with a non-empty subcategory,
     * it formats the matching string with the uri's total count; otherwise it clears the text.
     */
    private void setTitleLeftText() {
        // The normalized "" is stored back into the field, so later calls such as getTotalPages
        // also see "" instead of null.
        mSubCategory = mSubCategory == null ? "" : mSubCategory;
        if ("game".equals(mCategory)
                && !mSubCategory.equals("")) {
            String titleRight = String.format(getResources().getString(
                    R.string.games_left), mUri.getTotalCount());
            mTitleRight.setText(titleRight);
        } else if ("soft".equals(mCategory)
                && !mSubCategory.equals("")) {
            String titleRight = String.format(getResources().getString(
                    R.string.softs_left), mUri.getTotalCount());
            mTitleRight.setText(titleRight);
        } else {
            mTitleRight.setText("");
        }
    }

    /**
     * The adapter starts with notify-on-change off, so the adds in fillAdapter do not each trigger
     * a refresh.
     */
    private void initAdapter() {
        try {
            mAdapter = new SoftOrGameAdapter(mContext,
                    mProxy);
            mAdapters = new ArrayList<ThumbUpdateAdapter<? extends ThumbnailListItem>>();
            mGridView.setAdapter(mAdapter);
            mAdapter.setNotifyOnChange(false);
        } catch (Exception e) {
        }
    }

    /**
     * Rebuilds both adapters from the fields set by setData. Both adapters and the tracking list
     * are cleared and refreshed first, so the previous page's items disappear even when the new
     * page has no data.
     */
    private synchronized void fillAdapter() {

        if (mAdapters != null) {
            mAdapters.clear();
        }
        mAdapter.clear();
        mAdapter.notifyDataSetChanged();

        // Grid items are added only when the list reports a non-zero total. Each ListItem is
        // wrapped with the grid thumbnail size and passed to Helper.checkResourceStatus before it
        // is added.
        if (mDataList != null && mDataList.getTotalCount() != 0) {
            for (ListItem listItem : mDataList
                    .getDataList()) {
                ThumbAdapterListItem item = new ThumbAdapterListItem(
                        listItem);
                item.setThumbSize(
                        getContext()
                                .getResources()
                                .getInteger(
                                        R.integer.soft_game_thumb_width),
                        getContext()
                                .getResources()
                                .getInteger(
                                        R.integer.soft_game_thumb_height));
                Helper.checkResourceStatus(item, mContext);
                mAdapter.add(item);
            }

            // The grid adapter joins mAdapters only when it received items, so loadIcon never
            // requests thumbnails for an empty grid; notify-on-change is turned on after all adds.
            mAdapters.add(mAdapter);
            mAdapter.setNotifyOnChange(true);
        }

        mAdinfoAdapter.clear();
        mAdinfoAdapter.notifyDataSetChanged();
        if (mAdinfoData != null && mAdinfoData.size() > 0) {
            for (PromotionInfoItem ad : mAdinfoData) {
                // Each promotion is wrapped with a null first argument and the promotion thumbnail
                // size.
                PromotionThumbAdapterListItem item = new PromotionThumbAdapterListItem(
                        null, ad);
                item.setThumbSize(
                        getContext()
                                .getResources()
                                .getInteger(
                                        R.integer.soft_home_promotion_thumb_width),
                        getContext()
                                .getResources()
                                .getInteger(
                                        R.integer.soft_home_promotion_thumb_height));
                mAdinfoAdapter.add(item);
            }
            // The promotion adapter is tracked for icon loading only when at least one promotion
            // was added.
            mAdapters.add(mAdinfoAdapter);
            mAdinfoAdapter.setNotifyOnChange(true);
        }

        // The carousel is reset and the grid resized only after both adapters hold the new items;
        // the DralaLix call then receives the category, subcategory name and uri of this page.
        initTopicPositon();
        checkOrientation();

        // 应用，游戏点击量
        DralaLix.softOrGameListView(mContext, mCategory, mSubCategoryName, mUri, true);
    }

    /**
     * 设置轮播位置
     */
    private void initTopicPositon() {
        // Always resets the carousel to position 0 and sets setToRight(true), whatever the
        // promotion count.
        int count = mAdinfoAdapter.getCount();
        int centerPosition = (int) Math.floor(count / 2);
        mPromotionSlideFlow.setSelection(0);
        mPromotionSlideFlow.setToRight(true);
        Log.d(TAG, "count = " + count + ",centerPosition = " + centerPosition);
    }

    /**
     * Public so it can be called again after a configuration change. Only landscape and portrait
     * are handled; any other orientation value keeps the previous column count and grid height.
     */
    public void checkOrientation() {

        int tmp = mContext.getResources().getConfiguration().orientation;

        if (tmp == Configuration.ORIENTATION_LANDSCAPE) {
            mColumnsNum = getResources().getInteger(
                    R.integer.soft_list_columnsNum_land);
            setGridViewsParams(mNormalRowHeightLand);
        } else if (tmp == Configuration.ORIENTATION_PORTRAIT) {
            mColumnsNum = getResources().getInteger(
                    R.integer.soft_list_columnsNum_port);
            setGridViewsParams(mNormalRowHeightPort);
        }

    }

    /**
     * Sizes the grid to a fixed number of rows instead of letting it scroll. Example: with 12
     * items, 3 columns, a row height of 250 and an extra height of 40, the grid is 4 * 250 + 40 =
     * 1040 pixels.
     */
    private void setGridViewsParams(int nomalheight) {
        // With promotions present, the page is laid out with the first-page item count; otherwise
        // the other-page count is used.
        if (mAdinfoData != null) {
            mNormalItemCount = getPerPageItemsAtFirst();
        } else {
            mNormalItemCount = getPerPageItemsAtOther();
        }

        mGridView.setNumColumns(mColumnsNum);
        Log.i(TAG, "---------mcolumn" + mColumnsNum);

        LayoutParams lp = (LayoutParams) mGridView.getLayoutParams();
        // Integer division drops a partial row: 10 items in 4 columns count as 2 rows, so the
        // height covers only 2 rows plus the extra height.
        lp.height = (mNormalItemCount / mColumnsNum) * nomalheight
                + mExtraHeight;
        if (mAdapter != null) {
            // The adapter receives the same row count and row height used for the grid height, so
            // its cells match the space laid out.
            mAdapter.setRowsNum(mNormalItemCount / mColumnsNum);
            mAdapter.setRowHeight(nomalheight);
        }
        Log.d(TAG, "lp height----------------------" + lp.height);
        mGridView.setLayoutParams(lp);

    }

    public void loadIcon() {

        // Call this after setData; until fillAdapter adds adapters, the list passed to the
        // downloader is empty.
        ThumbnailDownloader.getInstance().loadThumbnail(mAdapters);

    }

    // Implements Flip
    @Override
    public boolean isFirstPage() {
        // Page numbers start at 1 for this check.
        return mUri.getPageNo() == 1;
    }

    // Implements Flip
    @Override
    public boolean isLastPage() {
        // getTotalPages recomputes on every call, so this reflects the total last passed to
        // setData.
        return mUri.getPageNo() == getTotalPages();
    }

    /**
     * With a subcategory, this is the ceiling of total over the other-page size, for example 45
     * items at 20 per page gives 2 remainder 5, so 3 pages. Without one, the first page is counted
     * separately: with 10 first and 20 other, 55 items gives (55 - 10) / 20 = 2, remainder 5 adds
     * one, plus the first page gives 4.
     */
    public int getTotalPages() {
        if (mSubCategory != null && !"".equals(mSubCategory)) {
            mTotalPages = mTotalCount / mPerPageItemsAtOther;
            if (mTotalCount % mPerPageItemsAtOther != 0) {
                mTotalPages = mTotalPages + 1;
            }
        } else {
            // A total within the first page is one page.
            if (mTotalCount <= mPerPageItemsAtFirst) {
                return 1;
            }
            mTotalPages = (mTotalCount - mPerPageItemsAtFirst)
                    / mPerPageItemsAtOther;
            if ((mTotalCount - mPerPageItemsAtFirst) % mPerPageItemsAtOther != 0) {
                mTotalPages = mTotalPages + 1;
            }
            mTotalPages = mTotalPages + 1;
        }

        return mTotalPages;
    }

    public int getPerPageItemsAtFirst() {
        return mPerPageItemsAtFirst;
    }

    public int getPerPageItemsAtOther() {
        return mPerPageItemsAtOther;
    }

    /**
     * Returns the other-page size, which is the size getTotalPages uses for every page inside a
     * subcategory.
     */
    public int getPerPageItemsAtCategory() {
        return mPerPageItemsAtOther;
    }

}
