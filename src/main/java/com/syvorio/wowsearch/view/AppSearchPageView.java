/*
 * Builds one page of a search screen as a vertical LinearLayout. Before a search it shows
 * recommended words; after a search it shows installed (native) and network results, filtered by a
 * scope (all, network, native) and a category (app, game, video, picture). Both choices live in
 * one bit mask, mFlag, which is shared with the AppSearchUri. The constructor and setSearchData
 * decode it into mType and mSubType; the range selector and category buttons encode it back and
 * ask the AppSearchUriFilter to reload. Loaded results arrive through setSearchData, which fills
 * the adapters, reports the search and sizes the grids by item count and orientation.
 */
package com.syvorio.wowsearch.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.syvorio.wowsearch.ImageGalleryActivity;
import com.syvorio.wowsearch.R;
import com.syvorio.wowsearch.WowSearchMainProxy;
import com.syvorio.wowsearch.adapter.NativeVideoOrPicAdapter;
import com.syvorio.wowsearch.adapter.SearchNativeResultsAdapter;
import com.syvorio.wowsearch.adapter.SearchRecommendAdapter;
import com.syvorio.wowsearch.adapter.SearchResultsAdapter;
import com.syvorio.wowsearch.adapter.SearchResultsApplicationAdapter;
import com.syvorio.wowsearch.adapter.SearchResultsPhotoAdapter;
import com.syvorio.wowsearch.adapter.SearchResultsVideoAdapter;
import com.syvorio.wowsearch.adapter.ThumbAdapterListItem;
import com.syvorio.wowsearch.data.DataList;
import com.syvorio.wowsearch.data.ListItem;
import com.syvorio.wowsearch.data.letou.LtGameOrSoftItem;
import com.syvorio.wowsearch.network.ThumbnailDownloader;
import com.syvorio.wowsearch.observer.DownloadStatusObservable;
import com.syvorio.wowsearch.observer.DownloadStatusObserver;
import com.syvorio.wowsearch.service.packsync.NativeAppInfo;
import com.syvorio.wowsearch.uri.filter.impl.AppSearchUriFilter;
import com.syvorio.wowsearch.uri.impl.AppDetailUri;
import com.syvorio.wowsearch.uri.impl.AppSearchUri;
import com.syvorio.wowsearch.uri.impl.PictureDetailUri;
import com.syvorio.wowsearch.uri.impl.VideoDetailUri;
import com.syvorio.wowsearch.utils.AppInfoUtil;
import com.syvorio.wowsearch.utils.Helper;
import com.syvorio.wowsearch.utils.DralaLix;
import com.syvorio.wowsearch.widget.IPaddingRadioSelectListener;
import com.syvorio.wowsearch.widget.PaddingRadioControl;
import com.syvorio.wowsearch.widget.SlideView;
import com.syvorio.wowsearch.widget.image.ImageData;

import java.util.ArrayList;
import java.util.List;

/**
 *  search view  base on linear layout parent
 *
 */
public class AppSearchPageView extends LinearLayout implements DownloadStatusObserver ,IPaddingRadioSelectListener ,SlideView.Flip {
    /**
     * Log tag used for stack traces and the orientation warning; many debug lines log under a
     * separate literal tag instead.
     */
    public static final String TAG = "wowSearch.AppSearchPageView";

    /**
     * Bits of mFlag. The two low bits pick the scope and the handlers here add one higher bit for
     * the category. For example, a network-only game search is FLAG_NETWORK | FLAG_GAME = 2 | 8 =
     * 10, and an all-scope picture search is 1 | 2 | 0x20 = 35.
     */
    public static final int FLAG_NATIVE = 1;
    public static final int FLAG_NETWORK = 2;
    public static final int FLAG_APP = 4;
    public static final int FLAG_GAME = 8;
    public static final int FLAG_VIDEO = 0x10;
    public static final int FLAG_PICTURE = 0x20;

    /**
     * Scope decoded from mFlag. These values are internal and unrelated to the FLAG_ bits, and
     * mType keeps its previous value when mFlag holds neither scope bit.
     */
    private static final int TYPE_ALL = 1;
    private static final int TYPE_NATIVE = 2;
    private static final int TYPE_NETWORK = 3;
    private int mType = TYPE_ALL;

    //tab, app=1, game = 2 ,video = 3, pic = 4
    private static final int CATEGORY_APP = 1;
    private static final int CATEGORY_GAME = 2;
    private static final int CATEGORY_VIDEO = 3;
    private static final int CATEGORY_PICTURE = 4;
    /**
     * Current category, set by checkSearchSubType from the first category bit found in the order
     * app, game, video, picture. The result click handlers, adapter casts and report type strings
     * all branch on it.
     */
    private int mSubType = CATEGORY_APP;

    /**
     * Scope strings passed to the reporting calls in the click handlers and in fillAdatper.
     */
    private static final String SEARCH_TYPE_ALL = "all";
    private static final String SEARCH_TYPE_NATIVE = "native";
    private static final String SEARCH_TYPE_NETWORK = "network";

    private LinearLayout mRgTypeContainer;
    /**
     * Sliding three-item range selector. Its items are added in initViews in the order all,
     * network, native, and that order is what indices 0, 1 and 2 mean in checkSearchType and
     * onSelectChanged.
     */
    private PaddingRadioControl mSelectSearchRange;

    private RadioButton mRbCategoryApp;
    private RadioButton mRbCategoryGame;
    private RadioButton mRbCategoryVideo;
    private RadioButton mRbCategoryPicture;

    /**
     * Plus image that checkPlusStar shows when app or game is checked in native scope;
     * onSelectChanged hides it when the scope becomes all or network.
     */
    private ImageView mIvPlus;
    private LinearLayout mSubBtnAreaContainer;

    /**
     * Area that setSearchData keeps as a direct child of this view; addProgressBar fills it with a
     * spinner after removing the result and recommend containers from it.
     */
    private LinearLayout mLlProgressBarArea;
    /**
     * Area where the recommend grid and its spinner take turns, swapped by addRecommendProgressBar
     * and removeRecommendProgressBar.
     */
    private LinearLayout mLlRecommendArea;
    private LinearLayout mLlNativeContainer;
    private LinearLayout mLlNetworkContainer;
    private LinearLayout mLlRecommendContainer;

    /**
     * Spinners are public and are replaced with new instances each time addProgressBar or
     * addRecommendProgressBar runs, so an older reference may point to a spinner that is no longer
     * shown.
     */
    public ProgressBar mProgressBar;
    public ProgressBar mRecommendProgressBar;

    private TextView mTvTotalCount;
    private TextView mTvNativeCount;
    private TextView mTvNetworkCount;

    private TextView mTvNativeNoData;
    private TextView mTvNetworkNoData;


    private GridView mGvNative;
    private GridView mGvNetwork;
    private GridView mGvRecommend;

    //recommend words list
    private List<String> mRawRecommendList = new ArrayList<String>();
    /**
     * Words actually shown, copied from mRawRecommendList by fillShowRecommendList: at most 18 in
     * portrait or 36 in landscape. The recommend click handler indexes this list by grid position.
     */
    private List<String> mShowRecommendList = new ArrayList<String>();

    private Context mContext;
    private WowSearchMainProxy mProxy;
    /**
     * Shared page state. The flag, search key, page number, counts and items are written here
     * before mUriFilter.loadData is called.
     */
    private AppSearchUri mUri;
    private AppSearchUriFilter mUriFilter;

    //flag
    private int mFlag;
    //page number
    private int mPageNo = 1;

    //native adapter
    private BaseAdapter mNativeAdapter;
    /**
     * Total native result count used for the count text and the all-scope visibility rule, kept
     * apart from the native adapter's item count.
     */
    private int mNativeCount;
    private List<NativeAppInfo> mNativeItems;

    //network adapter
    private SearchResultsAdapter mNetworkAdapter;
    private int mNetworkCount;
    private DataList mNetworkItems;

    private SearchRecommendAdapter mRecommendAdapter;
    /**
     * Category the current adapters were built for; setSearchData compares it with mSubType to
     * decide whether initAdapter must build new ones.
     */
    private int mAdapterSubType;

    /**
     * Total page count, taken from the uri only in abstractDataFromUri; showView uses it to hide
     * the range selector on pages 2 and later.
     */
    private int mTotalPage;

    private int mOrientation;
    /**
     * The native row height comes from an integer resource and is used as is, while the network
     * row height comes from a dimension resource converted to pixels.
     */
    private int mRowHeightNative;
    private int mRowHeightNetwork;

    /**
     * Steps run in a fixed order. Views must be found before checkSearchType and
     * checkSearchSubType touch the selector and buttons. The scope is decoded before the category
     * because checkSearchSubType reads mType, and initAdapter needs mSubType. When the uri's
     * search key is null or empty, counts stay zero, item lists stay null and mPageNo stays 1.
     */
    public AppSearchPageView(Context context , WowSearchMainProxy proxy, AppSearchUri uri ,AppSearchUriFilter appSearchUriFilter) {
        super(context);

        mContext = context;
        mProxy = proxy;

        mUri = uri;
        mUriFilter = appSearchUriFilter;

        // Read here as well as in abstractDataFromUri, so the scope and category are known even
        // when there is no search key.
        mFlag = mUri.getFlag();

        mRowHeightNative = this.getResources().getInteger(R.integer.row_height_native);
        mRowHeightNetwork = (int) getResources().getDimension(R.dimen.row_height_network);

        mUri.setAlreadyIn(true);

        this.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams wrapContentLayout = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        this.setLayoutParams(wrapContentLayout);

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates the page layout straight into this LinearLayout, so its children are found with
        // findViewById on this view.
        inflater.inflate(R.layout.app_search_page_view, this, true);

        if (mUri.getSearchKey() != null && !mUri.getSearchKey().equals("")) {
            //abstract data from mUri if a search key is present
            abstractDataFromUri();
        }

        /*
         * set up sub views
         * find all sub view of search page
         */
        initViews();

        checkSearchType();
        checkSearchSubType();
        addSearchTypeChangeListener();
        addSearchSubTypeChangeListener();

        initAdapter();

        mRgTypeContainer.setVisibility(View.VISIBLE);
        // The recommend area starts with a spinner in place of the word grid; fillRecommendData
        // puts the grid back once data arrives.
        addRecommendProgressBar();
        mLlRecommendContainer.setVisibility(View.VISIBLE);

        // Registers with the DownloadStatusObservable singleton; status changes then arrive in the
        // two updateDownloadStatus methods.
        DownloadStatusObservable.getInstance().registerObserver(this);
    }

    /**
     * Copies paging and result state from the uri into fields, so fillSearchData and showView work
     * from these copies.
     */
    private void abstractDataFromUri() {
        mNativeCount = mUri.getNativeCount();
        mNativeItems = mUri.getNativeItems();
        mNetworkCount = mUri.getNetworkCount();
        mNetworkItems = mUri.getNetworkItems();
        mFlag = mUri.getFlag();
        mPageNo = mUri.getPageNo();
        mTotalPage = mUri.getTotalPage();
    }

    /**
     * find all sub view and set all sub view params
     */
    private void initViews() {
        mRgTypeContainer = (LinearLayout) this.findViewById(R.id.rg_type_container);
        mSelectSearchRange = (PaddingRadioControl)this.findViewById(R.id.select_search_range);
        // Three labels are added in the order all, network, native. Positions 0, 1 and 2 become
        // the index passed to onSelectChanged and to setSelectedItem.
        for (int i = 0; i < 3; i++) {
            TextView tx = new TextView(mContext);
            if (i == 0) {
                tx.setText(R.string.search_radio_all);
            } else if (i == 1) {
                tx.setText(R.string.search_radio_network);
            } else {
                tx.setText(R.string.search_radio_native);
            }
            tx.setTextColor(Color.BLACK);
            Log.d("XXX", "***********text size***********"+getResources().getDimension(R.dimen.tx_size1));
            tx.setTextSize(getResources().getDimension(R.dimen.tx_size2));
            tx.setGravity(Gravity.CENTER);
            mSelectSearchRange.addViewEnd(tx);
        }
        // This view receives the range selector's changes through onSelectChanged.
        mSelectSearchRange.setOnSearchRangeListener(this);
        mSubBtnAreaContainer = (LinearLayout) this.findViewById(R.id.sub_btn_area_container);
        // The margins apply to the range selector and the sub-button area, so this call must come
        // after both views are found.
        this.setSearchAreaMargin();
        //category
        mRbCategoryApp =  (RadioButton) this.findViewById(R.id.rb_category_app);
        mRbCategoryGame = (RadioButton) this.findViewById(R.id.rb_category_game);
        mRbCategoryVideo =  (RadioButton) this.findViewById(R.id.rb_category_video);
        mRbCategoryPicture = (RadioButton) this.findViewById(R.id.rb_category_picture);
        mIvPlus = (ImageView) this.findViewById(R.id.iv_plus_star);

        mLlProgressBarArea = (LinearLayout) this.findViewById(R.id.ll_progress_bar_area);
        mLlNativeContainer = (LinearLayout) this.findViewById(R.id.ll_native_container);
        mLlNetworkContainer = (LinearLayout) this.findViewById(R.id.ll_network_container);
        mLlRecommendContainer = (LinearLayout) this.findViewById(R.id.ll_recommend_container);
        mLlRecommendArea = (LinearLayout) this.findViewById(R.id.ll_recommend_area);

        mTvTotalCount = (TextView) this.findViewById(R.id.tv_result_count);
        mTvNativeCount = (TextView) this.findViewById(R.id.tv_native_result_count);
        mTvNetworkCount = (TextView) this.findViewById(R.id.tv_network_result_count);

        mTvNativeNoData = (TextView) this.findViewById(R.id.tv_native_no_data);
        mTvNetworkNoData = (TextView) this.findViewById(R.id.tv_network_no_data);

        mGvNative = (GridView) this.findViewById(R.id.gv_native_results);
        mGvNative.setVerticalScrollBarEnabled(false);
        mGvNative.setHorizontalScrollBarEnabled(false);
        mGvNative.setVerticalSpacing(0);
        // Handles a tap on an installed result. App and game items come from the adapter. Video
        // and picture items are read from mNativeItems at the same position, which lines up
        // because fillSearchData gives that list to the adapter.
        mGvNative.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                String clickedName = null;
                String clickedCategory = null;

                if (mSubType == CATEGORY_APP || mSubType == CATEGORY_GAME) {
                    // Any exception here, such as a failed cast when the adapter was built for
                    // another category, is logged. The click is still reported with whatever name
                    // had been read.
                    try {
                        SearchNativeResultsAdapter adapter =
                                ((SearchNativeResultsAdapter) mNativeAdapter);
                        NativeAppInfo info = adapter.getItem(position);
                        clickedName = info.getAppName();

                        String packageName = info.getPackageName();
                        if (info.getPkgName2Item() != null) {
                            clickedCategory = info.getPkgName2Item().getCategory();
                        }
                        // Launches the package only when it is installed; otherwise the user sees
                        // a not-installed toast.
                        if (AppInfoUtil.isPackageAlreadyInstalled(mContext, packageName)) {
                            AppInfoUtil.runApp(packageName, mContext);
                        } else {
                            Helper.toastMessage(getContext(), R.string.app_not_install);
                        }
                    } catch (Exception e) {
                        Log.d(TAG, Log.getStackTraceString(e));
                    }
                } else if (mSubType == CATEGORY_VIDEO) {
                    Intent intent = new Intent();
                    // NEW_TASK lets startActivity run from a context that is not an Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setAction(android.content.Intent.ACTION_VIEW);
                    Log.d("XXX", "***********Video url**********" + "file://" + mNativeItems.get(position).getVideoData());
                    // The stored video path becomes a file URI with the generic video MIME type,
                    // so any app registered to view video can open it.
                    intent.setDataAndType(Uri.parse("file://" + mNativeItems.get(position).getVideoData()), "video/*");
                    getContext().startActivity(intent);
                    clickedName = mNativeItems.get(position).getVideoData();
                } else if (mSubType == CATEGORY_PICTURE) {
                    clickedName = mNativeItems.get(position).getNativePath();
                    // The gallery receives a one-item list holding the tapped file under the
                    // image_datas extra.
                    ArrayList<ImageData> imageList = new ArrayList<ImageData>();
                    ImageData imageData = new ImageData(true);
                    imageData.setNativeFile(clickedName);
                    imageList.add(imageData);
                    Log.d(TAG, imageList.toString());
                    Intent intent = new Intent();
                    intent.putExtra("image_datas", imageList);
                    intent.setClass(mProxy.getContext(), ImageGalleryActivity.class);
                    mProxy.getContext().startActivity(intent);
                }

                //report result item click
                String nativeType = SEARCH_TYPE_NATIVE;
                // Category string for the report: soft for apps and by default, otherwise game,
                // picture or video. The same mapping appears in the network handler and in
                // fillAdatper.
                String type = "soft";
                if (mSubType == CATEGORY_GAME) {
                    type = "game";
                } else if (mSubType == CATEGORY_PICTURE) {
                    type = "picture";
                } else if (mSubType == CATEGORY_VIDEO) {
                    type = "video";
                }
                // Reported with the page number from the uri and the grid position.
                // clickedCategory is set only for installed apps or games whose info has a linked
                // item.
                DralaLix.searchResultClick(mContext, nativeType ,
                        mUri.getPageNo() ,position , clickedName, type, clickedCategory);
            }
        });

        mGvNetwork = (GridView) this.findViewById(R.id.gv_network_results);
        mGvNetwork.setVerticalScrollBarEnabled(false);
        mGvNetwork.setHorizontalScrollBarEnabled(false);
        mGvNetwork.setVerticalSpacing(0);
        // Handles a tap on a network result by dispatching a detail uri through the proxy. Each
        // branch first checks the position against the adapter count, so a tap on a position the
        // adapter no longer holds dispatches nothing, yet is still reported with a null name.
        mGvNetwork.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                String clickedName = null;
                String clickedCategory = null;

                if (mSubType == CATEGORY_APP || mSubType == CATEGORY_GAME) {
                    if (mNetworkAdapter != null && position < mNetworkAdapter.getCount()) {
                        // App and game details are addressed by the item's category and id.
                        AppDetailUri appDetailUri = new AppDetailUri(mNetworkAdapter.getItem(position).getCategory(), mNetworkAdapter.getItem(position).getId());
                        mProxy.dispatchUri(appDetailUri);
                        ListItem item = mNetworkAdapter.getItem(position).getItem();
                        clickedName = item.getName();
                        clickedCategory = item.getCategory();
                    }
                } else if (mSubType == CATEGORY_VIDEO) {
                    if (mNetworkAdapter != null && position < mNetworkAdapter.getCount()) {
                        VideoDetailUri videoDetailUri;
                        // Video details take a SubscribeItem carrying the thumbnail id, category
                        // and URL rather than a plain category and id.
                        PictureDetailPageView.SubscribeItem item = new PictureDetailPageView.SubscribeItem();
                        item.setThumbId(mNetworkAdapter.getItem(position).getId());
                        item.setThumbCategory(mNetworkAdapter.getItem(position).getCategory());
                        item.setThumb(mNetworkAdapter.getItem(position).getThumbnailUrl());
                        videoDetailUri = new VideoDetailUri(item);
                        mProxy.dispatchUri(videoDetailUri);
                        clickedName = mNetworkAdapter.getItem(position).getItem().getName();
                    }
                } else if (mSubType == CATEGORY_PICTURE) {
                    if (mNetworkAdapter != null && position < mNetworkAdapter.getCount()) {
                        PictureDetailUri pictureDetailUri;
                        pictureDetailUri = new PictureDetailUri(mNetworkAdapter.getItem(position).getCategory(), mNetworkAdapter.getItem(position).getId());
                        mProxy.dispatchUri(pictureDetailUri);
                        clickedName = mNetworkAdapter.getItem(position).getItem().getName();
                    }
                }

                //report result item click
                String nativeType = SEARCH_TYPE_NETWORK;
                String type = "soft";
                if (mSubType == CATEGORY_GAME) {
                    type = "game";
                } else if (mSubType == CATEGORY_PICTURE) {
                    type = "picture";
                } else if (mSubType == CATEGORY_VIDEO) {
                    type = "video";
                }
                DralaLix.searchResultClick(mContext, nativeType ,
                        mUri.getPageNo() ,position , clickedName, type, clickedCategory);
            }
        });

        mGvRecommend = (GridView) this.findViewById(R.id.gv_recommend);
        mGvRecommend.setVerticalScrollBarEnabled(false);
        mGvRecommend.setHorizontalScrollBarEnabled(false);
        mGvRecommend.setVerticalSpacing(0);
        // Tapping a word puts it in the title search field. When the word is non-empty, it also
        // starts a new keyword search through mUriFilter.loadData. The mode and click reports are
        // sent even for an empty word.
        mGvRecommend.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                if (mShowRecommendList != null && position < mShowRecommendList.size()) {
                    String word = mShowRecommendList.get(position);
                    mProxy.setTitleSearchKey(word, true);
                    if (word != null && !word.equals("")) {
                        mProxy.hideTitleSoftInput();
                        // Search mode, key and keyword-change are set on the uri before loadData,
                        // so the load runs with the new keyword already in place.
                        mUri.setSearch(true);
                        mUri.setSearchKey(word);
                        mUri.setKeywordChange(true);
                        mUriFilter.loadData();
                    }

                    //report recommend mode change
                    DralaLix.updateSearchMode(DralaLix.SearchMode.TEXT);

                    //report search recommend click
                    DralaLix.searchRecommendClick(mContext, position, word);
                }
            }
        });
    }

    /**
     * Applies orientation-specific side margins to the range selector, which also gets a fixed
     * height, and to the sub-button area. Each block is skipped while its view is still null. The
     * range selector uses one dimension for both sides; the sub-button area uses separate left and
     * right dimensions.
     */
    public void setSearchAreaMargin() {
        Log.d("XXX", "*******************reset slide button margin****************");
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) this.getResources().getDimension(R.dimen.slide_view_height));
        if (null != mSelectSearchRange) {
            if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
               lp.leftMargin = (int) this.getResources().getDimension(R.dimen.slide_view_margin_left_portrait);
               lp.rightMargin = (int) this.getResources().getDimension(R.dimen.slide_view_margin_left_portrait);
               mSelectSearchRange.setLayoutParams(lp);
            } else {
                   lp.leftMargin = (int) this.getResources().getDimension(R.dimen.slide_view_margin_left_landscape);
                   lp.rightMargin = (int) this.getResources().getDimension(R.dimen.slide_view_margin_left_landscape);
                   mSelectSearchRange.setLayoutParams(lp);
            }
            mSelectSearchRange.invalidate();
        }

        // A fresh params object is built because the first one was handed to the range selector.
        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        if (null != mSubBtnAreaContainer) {
            if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                lp.leftMargin = (int) this.getResources().getDimension(R.dimen.sub_btn_margin_left_portrait);
                lp.rightMargin = (int) this.getResources().getDimension(R.dimen.sub_btn_margin_right_portrait);
                mSubBtnAreaContainer.setLayoutParams(lp);
            } else {
                lp.leftMargin = (int) this.getResources().getDimension(R.dimen.sub_btn_margin_left_landscape);
                lp.rightMargin = (int) this.getResources().getDimension(R.dimen.sub_btn_margin_right_landscape);
                mSubBtnAreaContainer.setLayoutParams(lp);
            }
            mSubBtnAreaContainer.invalidate();
        }
    }

    /**
     * judge which is checked ,native or network or both(all)
     */
    private void checkSearchType() {
        //all result
        if ((mFlag & FLAG_NATIVE) == FLAG_NATIVE && (mFlag & FLAG_NETWORK) == FLAG_NETWORK) {
            // Both scope bits mean all, and this test has to come first because the network-only
            // and native-only branches would also match a flag holding both. With neither bit set
            // nothing changes; for example, a flag of FLAG_APP alone keeps the previous mType and
            // selection.
            mType = TYPE_ALL;
            mSelectSearchRange.setSelectedItem(0);
        } else if ((mFlag & FLAG_NETWORK) == FLAG_NETWORK) {
            mType = TYPE_NETWORK;
            mSelectSearchRange.setSelectedItem(1);
        } else if ((mFlag & FLAG_NATIVE) == FLAG_NATIVE) {
            mType = TYPE_NATIVE;
            mSelectSearchRange.setSelectedItem(2);
        }
    }

    /**
     * check sub search category
     */
    private void checkSearchSubType() {
        // Only the first category bit found counts, in the order app, game, video, picture; for a
        // flag of 0x23 only the picture branch runs. Each branch also switches mRawRecommendList
        // to the uri's list for that category when that list is non-null; otherwise the old list
        // stays.
        if ((mFlag & FLAG_APP) == FLAG_APP) {
            mSubType = CATEGORY_APP;
            mRbCategoryApp.setChecked(true);
            mRbCategoryGame.setChecked(false);
            mRbCategoryPicture.setChecked(false);
            mRbCategoryVideo.setChecked(false);

            if (null != mUri && null != mUri.getAppRecommendList()){
                   mRawRecommendList = mUri.getAppRecommendList();
            }
        } else if ((mFlag & FLAG_GAME) == FLAG_GAME) {
            mSubType = CATEGORY_GAME;
            mRbCategoryApp.setChecked(false);
            mRbCategoryGame.setChecked(true);
            mRbCategoryPicture.setChecked(false);
            mRbCategoryVideo.setChecked(false);

            if (null != mUri && null != mUri.getGameRecommendList()) {
                mRawRecommendList = mUri.getGameRecommendList();
            }
        } else if ((mFlag & FLAG_VIDEO) == FLAG_VIDEO) {
            mSubType = CATEGORY_VIDEO;
            mRbCategoryApp.setChecked(false);
            mRbCategoryGame.setChecked(false);
            mRbCategoryPicture.setChecked(false);
            mRbCategoryVideo.setChecked(true);

            if (null != mUri && null != mUri.getVideoRecommendList()) {
                mRawRecommendList = mUri.getVideoRecommendList();
            }
        } else if ((mFlag & FLAG_PICTURE) == FLAG_PICTURE) {
            mSubType = CATEGORY_PICTURE;
            mRbCategoryApp.setChecked(false);
            mRbCategoryGame.setChecked(false);
            mRbCategoryPicture.setChecked(true);
            mRbCategoryVideo.setChecked(false);

            if (null != mUri && null != mUri.getPictureRecommendList()){
                mRawRecommendList = mUri.getPictureRecommendList();
            }
        }

        // In native scope the app and game buttons are shown together; see checkPlusStar.
        if (mType == TYPE_NATIVE) {
            checkPlusStar();
        }
    }

    private void addSearchTypeChangeListener() { }

    /**
     * One listener serves all four category buttons and tells them apart by view id. Every branch
     * follows the same steps with its own category bit and recommend list.
     */
    private void addSearchSubTypeChangeListener() {
        OnClickListener mListener = new OnClickListener(){
            @Override
            public void onClick(View v) {
                Log.d("XXX", "************* subtype change***************");
                if (v.getId() == mRbCategoryApp.getId()) {
                    mSubType = CATEGORY_APP;
                    mRbCategoryApp.setChecked(true);
                    mRbCategoryGame.setChecked(false);
                    mRbCategoryPicture.setChecked(false);
                    mRbCategoryVideo.setChecked(false);

                    // checkTypeFlag assigns rather than ORs, so mFlag is rebuilt from the scope
                    // bits before the category bit is added. For example, network scope plus game
                    // gives 2 | 8 = 10.
                    mFlag = 0;
                    checkTypeFlag();
                    // checkPlusStar reads the button states just set, so in native scope choosing
                    // app or game leaves both checked.
                    if (mType == TYPE_NATIVE) {
                        checkPlusStar();
                    }

                    mFlag |= FLAG_APP;
                    // The uri gets the new flag and change markers before any reload, so they are
                    // in place when loadData runs.
                    mUri.setFlag(mFlag);
                    mUri.setKeywordChange(false);
                    mUri.setSearchTypeChange(true);

                    // The recommend grid is refreshed right away from the uri's list for the new
                    // category; a null list leaves the old words shown.
                    mRawRecommendList = mUri.getAppRecommendList();
                    if (mRawRecommendList != null) {
                        fillShowRecommendList();
                        mRecommendAdapter.setAdapterData(mShowRecommendList);
                        mRecommendAdapter.notifyDataSetChanged();
                    }

                    // Results are reloaded only if the uri is in search mode; otherwise only the
                    // buttons and recommend words change.
                    if (mUri.isSearch()) {
                        searchTypeChange();
                    }
                } else if (v.getId() == mRbCategoryGame.getId()) {
                    mSubType = CATEGORY_GAME;
                    mRbCategoryApp.setChecked(false);
                    mRbCategoryGame.setChecked(true);
                    mRbCategoryPicture.setChecked(false);
                    mRbCategoryVideo.setChecked(false);

                    mFlag = 0;
                    checkTypeFlag();
                    if (mType == TYPE_NATIVE) {
                        checkPlusStar();
                    }

                    mFlag |= FLAG_GAME;
                    mUri.setFlag(mFlag);
                    mUri.setKeywordChange(false);
                    mUri.setSearchTypeChange(true);

                    mRawRecommendList = mUri.getGameRecommendList();
                    if (mRawRecommendList != null) {
                    fillShowRecommendList();
                    mRecommendAdapter.setAdapterData(mShowRecommendList);
                    mRecommendAdapter.notifyDataSetChanged();
                    }

                    if (mUri.isSearch()) {
                       searchTypeChange();
                    }
                } else if (v.getId() == mRbCategoryPicture.getId()) {
                    mSubType = CATEGORY_PICTURE;
                    mRbCategoryVideo.setChecked(false);
                    mRbCategoryApp.setChecked(false);
                    mRbCategoryGame.setChecked(false);
                    mRbCategoryPicture.setChecked(true);

                    mFlag = 0;
                    checkTypeFlag();
                    if (mType == TYPE_NATIVE) {
                        checkPlusStar();
                    }

                    mFlag |= FLAG_PICTURE;
                    mUri.setFlag(mFlag);
                    mUri.setKeywordChange(false);
                    mUri.setSearchTypeChange(true);

                    mRawRecommendList = mUri.getPictureRecommendList();
                    if (mRawRecommendList != null) {
                        fillShowRecommendList();
                        mRecommendAdapter.setAdapterData(mShowRecommendList);
                        mRecommendAdapter.notifyDataSetChanged();
                    }

                    if (mUri.isSearch()) {
                        searchTypeChange();
                    }
                } else if (v.getId() == mRbCategoryVideo.getId()) {
                    mSubType = CATEGORY_VIDEO;
                    mRbCategoryPicture.setChecked(false);
                    mRbCategoryApp.setChecked(false);
                    mRbCategoryGame.setChecked(false);
                    mRbCategoryVideo.setChecked(true);

                    mFlag = 0;
                    checkTypeFlag();
                    if (mType == TYPE_NATIVE) {
                        checkPlusStar();
                    }

                    mFlag |= FLAG_VIDEO;
                    mUri.setFlag(mFlag);
                    mUri.setKeywordChange(false);
                    mUri.setSearchTypeChange(true);

                    mRawRecommendList = mUri.getVideoRecommendList();
                    if (mRawRecommendList != null) {
                        fillShowRecommendList();
                        mRecommendAdapter.setAdapterData(mShowRecommendList);
                        mRecommendAdapter.notifyDataSetChanged();
                    }

                    if (mUri.isSearch()) {
                        searchTypeChange();
                    }
                }

            }
        };

        mRbCategoryApp.setOnClickListener(mListener);
        mRbCategoryGame.setOnClickListener(mListener);
        mRbCategoryVideo.setOnClickListener(mListener);
        mRbCategoryPicture.setOnClickListener(mListener);

    }

    /**
     * Overwrites mFlag with the scope bits only and drops any category bit, so callers add the
     * category afterwards. For example, TYPE_ALL gives 1 | 2 = 3.
     */
    protected void checkTypeFlag() {
        if (mType == TYPE_ALL) {
            mFlag = FLAG_NATIVE | FLAG_NETWORK;
        } else if (mType == TYPE_NETWORK) {
            mFlag = FLAG_NETWORK;
        } else if (mType == TYPE_NATIVE) {
            mFlag = FLAG_NATIVE;
        }
    }

    /**
     * Overwrites mFlag with the single category bit and drops the scope bits; onSelectChanged ORs
     * the scope in afterwards.
     */
    protected void checkSubTypeFlag() {
        if (mSubType == CATEGORY_APP) {
            mFlag = FLAG_APP;
        } else if (mSubType == CATEGORY_GAME) {
            mFlag = FLAG_GAME;
        } else if (mSubType == CATEGORY_VIDEO) {
            mFlag = FLAG_VIDEO;
        } else if (mSubType == CATEGORY_PICTURE) {
            mFlag = FLAG_PICTURE;
        }
    }

    /**
     * Resets paging to page 1 and clears the counts and items, both here and on the uri, before
     * calling loadData, so the new query starts from an empty first page. The total count text
     * stays hidden until showView shows it again.
     */
    private void searchTypeChange() {
        Log.d("XXX","*************search type changed, reload data***************");
        mTvTotalCount.setVisibility(View.GONE);
        mPageNo = 1;
        mUri.setPageNo(mPageNo);

        mNativeCount = 0;
        mUri.setNativeCount(mNativeCount);

        mNetworkCount = 0;
        mUri.setNetworkCount(mNetworkCount);

        mNativeItems = null;
        mUri.setNativeItems(mNativeItems);

        mNetworkItems = null;
        mUri.setNetworkItems(mNetworkItems);

        Log.d("XXX", "*****search new type data*********");
        mUriFilter.loadData();
    }

    /**
     * init and setAdapter
     */
    private void initAdapter() {
        // Adapters are created for the current category; setSearchData creates them again when the
        // category has changed, and the later casts rely on them matching mSubType.
        mAdapterSubType = mSubType;
        if (mSubType == CATEGORY_APP || mSubType == CATEGORY_GAME) {
            mNetworkAdapter = new SearchResultsApplicationAdapter(mContext, mProxy);
            mNetworkAdapter.setKeyword(mUri.getSearchKey());
            mNetworkAdapter.setNotifyOnChange(false);
        } else if (mSubType == CATEGORY_VIDEO) {
            mNetworkAdapter = new SearchResultsVideoAdapter(mContext);
            mNetworkAdapter.setKeyword(mUri.getSearchKey());
            mNetworkAdapter.setNotifyOnChange(false);
        } else if (mSubType == CATEGORY_PICTURE) {
            mNetworkAdapter = new SearchResultsPhotoAdapter(mContext);
            mNetworkAdapter.setKeyword(mUri.getSearchKey());
            mNetworkAdapter.setNotifyOnChange(false);
        }
        mGvNetwork.setAdapter(mNetworkAdapter);

        if (mSubType == CATEGORY_APP || mSubType == CATEGORY_GAME) {
            mNativeAdapter = new SearchNativeResultsAdapter(mContext);
        } else if (mSubType == CATEGORY_VIDEO) {
            mNativeAdapter = new NativeVideoOrPicAdapter(mContext);
        } else if (mSubType == CATEGORY_PICTURE) {
            mNativeAdapter = new NativeVideoOrPicAdapter(mContext);
        }
        mGvNative.setAdapter(mNativeAdapter);

        // The recommend adapter is rebuilt each time too, and it stays empty until
        // fillDetailRecommend gives it words.
        mRecommendAdapter = new SearchRecommendAdapter(mContext);
        mGvRecommend.setAdapter(mRecommendAdapter);
    }

    /**
     * Fills the recommend grid and both result adapters, then reports the search with its keyword,
     * category string and scope string. The scope string is all unless mType is native or network.
     * Finally it reports the result list view for the uri.
     */
    private void fillAdatper() {
        fillRecommendData();
        fillSearchData();

        String keyWord = mUri.getSearchKey();
        String type = "soft";
        String nativeType = SEARCH_TYPE_ALL;
        if (mSubType == CATEGORY_GAME) {
            type = "game";
        } else if (mSubType == CATEGORY_PICTURE) {
            type = "picture";
        } else if (mSubType == CATEGORY_VIDEO) {
            type = "video";
        }

        if (mType == TYPE_NATIVE) {
            nativeType = SEARCH_TYPE_NATIVE;
        } else if (mType == TYPE_NETWORK) {
            nativeType = SEARCH_TYPE_NETWORK;
        }

        //report search
        DralaLix.search(mContext, keyWord, type, nativeType);

        //report search result list view
        DralaLix.searchListView(mContext, mUri, true);
    }

    /**
     * Swaps the recommend spinner back for the grid, re-derives the category and its recommend
     * list from mFlag and the uri, then fills the grid. Besides being public, it runs on every
     * setSearchData through fillAdatper.
     */
    public void fillRecommendData() {
        Log.d("XXX", "**************check sub type to fill raw recommend list********************");
        removeRecommendProgressBar();
        checkSearchSubType();
        this.fillDetailRecommend();
    }

    private void fillDetailRecommend() {
        // Words reach the adapter only when at least one is shown; with an empty list the adapter
        // keeps its previous words.
        if (mRawRecommendList != null) {
            fillShowRecommendList();
            if (mShowRecommendList != null && mShowRecommendList.size() > 0) {
                Log.d("XXX","********mShowRecommendList'count****************" + mShowRecommendList.size() + "*******show gridview****");
                mRecommendAdapter.setAdapterData(mShowRecommendList);
                mRecommendAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * fill show recommend list
     */
    private void fillShowRecommendList() {
        Log.d("XXX", "**************fill show recommend list********************");
        int size = 0;
        if (mRawRecommendList != null) {
            size =  mRawRecommendList.size();
        }

        // The grid keeps three rows of words: six columns and up to 18 words in portrait, twelve
        // columns and up to 36 in landscape. With 25 raw words, portrait shows the first 18 and
        // landscape shows all 25. Any other orientation leaves the column count and the shown list
        // untouched.
        mOrientation = mContext.getResources().getConfiguration().orientation;
        switch (mOrientation) {
        case Configuration.ORIENTATION_PORTRAIT :
            mGvRecommend.setNumColumns(6);
            if (mShowRecommendList != null) {
                mShowRecommendList.clear();
            }
            if (size >= 18) {
                for (int i = 0; i < 18; i++) {
                    mShowRecommendList.add(mRawRecommendList.get(i));
                }
            } else {
                for (int i = 0; i < size; i++) {
                    mShowRecommendList.add(mRawRecommendList.get(i));
                }
            }
            break;
        case Configuration.ORIENTATION_LANDSCAPE:
            mGvRecommend.setNumColumns(12);
            if (mShowRecommendList != null) {
                mShowRecommendList.clear();
            }
            if (size >= 36) {
                for (int i = 0; i < 36; i++) {
                    mShowRecommendList.add(mRawRecommendList.get(i));
                }
            } else {
                for (int i = 0; i < size; i++) {
                    mShowRecommendList.add(mRawRecommendList.get(i));
                }
            }
            break;
        }
    }

    private void fillSearchData() {
        //fill native data
        Log.d("XXX", "*************fill search data***************");
        // Moves mNativeItems into the native adapter. The casts assume the adapter was built for
        // the current category, which setSearchData ensures by calling initAdapter whenever the
        // category changed.
        if (mNativeItems != null && mNativeItems.size() >= 0) {
            Log.d("XXX", "*************mNativeItems is not null***************");
            if (mSubType == CATEGORY_APP || mSubType == CATEGORY_GAME) {
                ((SearchNativeResultsAdapter) mNativeAdapter).clear();
            } else if (mSubType == CATEGORY_VIDEO) {
                ((NativeVideoOrPicAdapter) mNativeAdapter).clear();
            } else if (mSubType == CATEGORY_PICTURE) {
                ((NativeVideoOrPicAdapter) mNativeAdapter).clear();
            }
            mNativeAdapter.notifyDataSetChanged();
            if (mSubType == CATEGORY_APP || mSubType == CATEGORY_GAME) {
                ((SearchNativeResultsAdapter) mNativeAdapter).setData(mNativeItems);
            } else if (mSubType == CATEGORY_VIDEO) {
                ((NativeVideoOrPicAdapter) mNativeAdapter).setData(mNativeItems);
            } else if (mSubType == CATEGORY_PICTURE) {
                ((NativeVideoOrPicAdapter) mNativeAdapter).setData(mNativeItems);
            }
            mNativeAdapter.notifyDataSetChanged();
        } else {
            Log.d("XXX","*************mNativeItems is null***************");
        }

        //fill network data
        if (mNetworkItems != null && mNetworkItems.getTotalCount() >= 0) {
            Log.d("XXX", "*************mNetworkItems is not null***************");
            // Change notifications are off while items are added one by one, and a single
            // notifyDataSetChanged follows the loop. When the data list is null or empty, the
            // adapter stays cleared.
            mNetworkAdapter.setNotifyOnChange(false);
            mNetworkAdapter.clear();
            mNetworkAdapter.notifyDataSetChanged();
            List<ListItem> dataList =  mNetworkItems.getDataList();
            if (dataList != null && dataList.size() > 0) {
                for(ListItem listItem : dataList) {
                    ThumbAdapterListItem item = new ThumbAdapterListItem(listItem);
                    // Each wrapped item goes through Helper.checkResourceStatus, then gets a
                    // thumbnail width and height from integer resources chosen by category.
                    Helper.checkResourceStatus(item, mContext);
                    if (mSubType == CATEGORY_APP || mSubType == CATEGORY_GAME) {
                        item.setThumbSize(getContext().getResources().getInteger(R.integer.thumbnail_soft_width), getContext().getResources().getInteger(R.integer.thumbnail_soft_height));
                    } else if (mSubType == CATEGORY_VIDEO) {
                        item.setThumbSize(getContext().getResources().getInteger(R.integer.thumbnail_video_width), getContext().getResources().getInteger(R.integer.thumbnail_video_height));
                    }
                    if (mSubType == CATEGORY_PICTURE) {
                        item.setThumbSize(getContext().getResources().getInteger(R.integer.thumbnail_picture_width), getContext().getResources().getInteger(R.integer.thumbnail_picture_height));
                    }

                    mNetworkAdapter.add(item);
                }

                mNetworkAdapter.notifyDataSetChanged();
            }
        } else {
            Log.d("XXX", "*************mNetworkItems is null***************");
        }
    }

    /**
     * Lays out the page for the current state. Before any search it shows the selector and
     * recommend words and hides both grids. After a search it shows the counts, sets container
     * visibility first from the adapter counts and then per scope. On page 1 it may show a toast
     * for empty results when the uri's isUseStart is true.
     */
    private void showView() {
      Log.d("XXX", "*****total page****" + mUri.getTotalPage() + "****show view*********pageNo******" + mPageNo);
      //check orientation
      this.checkOrientation();

      // A single page of results turns off paging in both directions on the proxy.
      if (1 == mPageNo && null != mUri && 1 == mUri.getTotalPage()) {
          mProxy.setCanLoadPrePage(false);
          mProxy.setCanLoadNextPage(false);
      }

      if (null != mUri && mUri.isAlreadySearch()) {
           Log.d("XXX","*************is already search ?***************"+mUri.isAlreadySearch());
                int nativeItemCount;
                int networkItemCount;

                Log.d("XXX", "*************show native or network data***************");
                mLlRecommendContainer.setVisibility(View.GONE);
                mTvTotalCount.setVisibility(View.VISIBLE);
                this.showCountView(mNativeCount, mNetworkCount);

                // The range selector shows only on page 1; pages 2 to mTotalPage hide it.
                if (mPageNo == 1) {
                      mRgTypeContainer.setVisibility(View.VISIBLE);
                      mLlRecommendContainer.setVisibility(View.GONE);
                   } else if (mPageNo > 1 && mPageNo <= mTotalPage) {
                      mRgTypeContainer.setVisibility(View.GONE);
                      mLlRecommendContainer.setVisibility(View.GONE);
                   }

                // These general rules run first, and the scope switch below overrides them.
                if(mNativeAdapter.getCount() > 0) {
                      mLlNativeContainer.setVisibility(View.VISIBLE);
                      mGvNative.setVisibility(View.VISIBLE);
                      mTvNativeNoData.setVisibility(View.GONE);
                   } else {
                      mLlNativeContainer.setVisibility(View.GONE);
                  }
                if(mNetworkAdapter.getCount() > 0) {
                      mLlNetworkContainer.setVisibility(View.VISIBLE);
                      mGvNetwork.setVisibility(View.VISIBLE);
                      mTvNetworkNoData.setVisibility(View.GONE);
                   } else {
                      mLlNetworkContainer.setVisibility(View.GONE);
                   }

                 switch (mType) {
                       case TYPE_ALL:
                          Log.d("XXX", "***********TYPE_ALL*********");
                          mGvNative.setVisibility(View.VISIBLE);
                          mGvNetwork.setVisibility(View.VISIBLE);

                          if (mPageNo == 1) {
                                mLlNativeContainer.setVisibility(View.VISIBLE);
                                nativeItemCount = mNativeAdapter.getCount();
                                Log.d("XXX", "*******nativeItemCount********************" + nativeItemCount);
                                // In all scope the native block follows the total native count,
                                // not the adapter count.
                                if (mNativeCount > 0){
                                      mGvNative.setVisibility(View.VISIBLE);
                                      mTvNativeNoData.setVisibility(View.GONE);
                                 } else {
                                      mGvNative.setVisibility(View.GONE);
                                      mLlNativeContainer.setVisibility(View.GONE);
                                 }
                                // The network block needs a positive count from the filter for the
                                // current native count and at least one item in the adapter.
                                int networkTotal = mUriFilter.getNetworkShownCountWithNativeItems(mUri.getNativeCount());
                                if (networkTotal > 0) {
                                      mLlNetworkContainer.setVisibility(View.VISIBLE);
                                      networkItemCount = mNetworkAdapter.getCount();
                                      Log.d("XXX", "*******networkItemCount********************" + networkItemCount);
                                      if (networkItemCount > 0){
                                            mGvNetwork.setVisibility(View.VISIBLE);
                                            mTvNetworkNoData.setVisibility(View.GONE);
                                       } else {
                                            mGvNetwork.setVisibility(View.GONE);
                                            mLlNetworkContainer.setVisibility(View.GONE);
                                       }
                                 }else {
                                         mLlNetworkContainer.setVisibility(View.GONE);
                                    }


                                if (mUri.isUseStart()) {
                                      // At most one toast is shown, checked in the order: both
                                      // empty, native empty, network empty.
                                      if (mNativeCount == 0 && mNetworkCount == 0) {
                                            if (mUri.isUseStart()) {
                                                   Helper.toastMessage(mContext, getResources().getString(R.string.searchNullResultHint));
                                               }
                                          } else if (mNativeCount == 0) {
                                                if(mUri.isUseStart()) {
                                                      Helper.toastMessage(mContext, getResources().getString(R.string.searchInstalledNullResultHint));
                                                   }
                                         } else if (mNetworkCount == 0){
                                                     if (mUri.isUseStart()) {
                                                           Helper.toastMessage(mContext, getResources().getString(R.string.searchNetworkNullResultHint));
                                                        }
                                                     }
                                      }
                                }
                                // On any page before the page count that getNativePageCount gives
                                // for mNativeCount, the network block is hidden, so network
                                // results show only from that page on. For example, with a native
                                // page count of 3, pages 1 and 2 show no network block.
                                if (mPageNo < mUriFilter.getNativePageCount(mNativeCount)) {
                                      mLlNetworkContainer.setVisibility(View.GONE);
                                }
                         break;
                       case TYPE_NATIVE:
                          Log.d("XXX", "***********TYPE_NATIVE*********");
                          // Native scope hides the network grid. On page 1 an empty adapter hides
                          // the native block and may show the installed-empty toast.
                          mGvNative.setVisibility(View.VISIBLE);
                          mGvNetwork.setVisibility(View.GONE);
                          if (mPageNo == 1) {
                                mLlNativeContainer.setVisibility(View.VISIBLE);
                                nativeItemCount = mNativeAdapter.getCount();
                                Log.d("XXX","*******nativeItemCount********************"+nativeItemCount);
                                if (nativeItemCount > 0) {
                                      mGvNative.setVisibility(View.VISIBLE);
                                      mTvNativeNoData.setVisibility(View.GONE);
                                 } else {
                                      mGvNative.setVisibility(View.GONE);
                                      mLlNativeContainer.setVisibility(View.GONE);
                                      if (mUri.isUseStart()){
                                            Helper.toastMessage(mContext, getResources().getString(R.string.searchInstalledNullResultHint));
                                        }
                                 }
                           }
                        break;
                      case TYPE_NETWORK:
                         Log.d("XXX", "***********TYPE_NETWORK*********");
                         mGvNative.setVisibility(View.GONE);
                         // Network scope hides the native grid. On page 1 an empty adapter hides
                         // the network block and may show the network-empty toast.
                         mGvNetwork.setVisibility(View.VISIBLE);
                         if (mPageNo == 1) {
                               mLlNetworkContainer.setVisibility(View.VISIBLE);
                               networkItemCount = mNetworkAdapter.getCount();
                               Log.d("XXX", "*******networkItemCount********************" + networkItemCount);
                               if (networkItemCount > 0) {
                                     mGvNetwork.setVisibility(View.VISIBLE);
                                     mTvNetworkNoData.setVisibility(View.GONE);
                                } else {
                                     mGvNetwork.setVisibility(View.GONE);
                                     mLlNetworkContainer.setVisibility(View.GONE);
                                     if (mUri.isUseStart()) {
                                           Helper.toastMessage(mContext, getResources().getString(R.string.searchNetworkNullResultHint));
                                      }
                            }
                      }
                       break;
                 }
          }else {
              // Before any search, the page shows only the selector and recommend words.
              Log.d("XXX", "*************is already search ?***************" + mUri.isAlreadySearch());
                mRgTypeContainer.setVisibility(View.VISIBLE);
                mLlRecommendContainer.setVisibility(View.VISIBLE);
                mGvNative.setVisibility(View.GONE);
                mGvNetwork.setVisibility(View.GONE);
         }
    }

    /**
     * Formats three counts into string resources, with the total as their sum; for example, 12
     * native and 30 network results give 42.
     */
    private void showCountView(int nativeCount, int networkCount) {

        Resources resources = getResources();
        mTvTotalCount.setText(resources.getString(R.string.SearchResultCount, nativeCount + networkCount));
        mTvNativeCount.setText(resources.getString(R.string.NativeSearchResultCount, nativeCount));
        mTvNetworkCount.setText(resources.getString(R.string.NetworkSearchResultCount, networkCount));
    }

    /**
     * Reads the orientation into mOrientation before sizing the grids, so the sizes follow the
     * configuration at the time of the call.
     */
    public void checkOrientation() {
        Log.d("XXX", "*************check orientation***************");
        mOrientation = mContext.getResources().getConfiguration().orientation;
        this.setGridViewsParams();
    }

    /**
     * Sets each grid's height explicitly so that all its rows fit. Portrait uses four native
     * columns and one network column; landscape uses eight and two. Rows are rounded up, so 10
     * native items in portrait take 10 / 4 = 2 rows plus one for the remainder. That gives a
     * height of 3 × mRowHeightNative plus the container padding.
     */
    private void setGridViewsParams() {
        int itemCount;
        switch (mOrientation) {
        case Configuration.ORIENTATION_PORTRAIT:
            itemCount = mNativeAdapter.getCount();
            Log.d("XXX", "****ORIENTATION_PORTRAIT*********mNativeAdapter.getCount()***************" + mNativeAdapter.getCount());
            if (itemCount > 0) {
                mGvNative.setNumColumns(4);
                ViewGroup.LayoutParams layoutParams = mGvNative.getLayoutParams();
                int row = itemCount / 4;
                row = (itemCount % 4 == 0) ? row : row + 1;
                layoutParams.height = row * mRowHeightNative + (int) mContext.getResources().getDimension(R.dimen.gridview_container_padding);
                mGvNative.setLayoutParams(layoutParams);

                try {
                    // The adapter casts follow mSubType; if the cast throws, it is logged and the
                    // adapter's row height is left unset.
                    if (mSubType == CATEGORY_APP || mSubType == CATEGORY_GAME) {
                        ((SearchNativeResultsAdapter) mNativeAdapter).setRowHeight(mRowHeightNative);
                    } else if (mSubType == CATEGORY_VIDEO) {
                        ((NativeVideoOrPicAdapter) mNativeAdapter).setRowHeight(mRowHeightNative);
                    } else if (mSubType == CATEGORY_PICTURE) {
                        ((NativeVideoOrPicAdapter) mNativeAdapter).setRowHeight(mRowHeightNative);
                    }
                } catch (Exception e) {
                    Log.d(TAG, Log.getStackTraceString(e));
                }
            } else {
                // An empty grid keeps a height of one row. Only the existing params object is
                // changed, with no setLayoutParams call.
                ViewGroup.LayoutParams params = mGvNative.getLayoutParams();
                params.height = mRowHeightNative;
            }

            itemCount = mNetworkAdapter.getCount();
            Log.d("XXX", "******ORIENTATION_PORTRAIT*******mNetworkAdapter.getCount()***************" + mNetworkAdapter.getCount());
            if (itemCount > 0) {
                mGvNetwork.setNumColumns(1);
                ViewGroup.LayoutParams layoutParams = mGvNetwork.getLayoutParams();
                // Portrait shows one network item per row, so the height is count ×
                // mRowHeightNetwork plus the bottom margin.
                layoutParams.height = itemCount * mRowHeightNetwork + (int) mContext.getResources().getDimension(R.dimen.gridview_container_bottom_margin);
                mGvNetwork.setLayoutParams(layoutParams);
                mNetworkAdapter.setRowHeight(mRowHeightNetwork);
            } else {
                ViewGroup.LayoutParams params = mGvNetwork.getLayoutParams();
                params.height = mRowHeightNetwork;
            }

            break;
        case Configuration.ORIENTATION_LANDSCAPE:
            itemCount = mNativeAdapter.getCount();
            Log.d("XXX", "****ORIENTATION_LANDSCAPE*********mNativeAdapter.getCount()***************" + mNativeAdapter.getCount());
            if (itemCount > 0) {
                mGvNative.setNumColumns(8);
                ViewGroup.LayoutParams layoutParams = mGvNative.getLayoutParams();
                int row = itemCount / 8;
                row = (itemCount % 8 == 0) ? row : row + 1;
                layoutParams.height = row * mRowHeightNative + (int) mContext.getResources().getDimension(R.dimen.gridview_container_padding);
               mGvNative.setLayoutParams(layoutParams);
               try {
                     if (mSubType == CATEGORY_APP || mSubType == CATEGORY_GAME) {
                           ((SearchNativeResultsAdapter) mNativeAdapter).setRowHeight(mRowHeightNative);
                     } else if (mSubType == CATEGORY_VIDEO) {
                           ((NativeVideoOrPicAdapter) mNativeAdapter).setRowHeight(mRowHeightNative);
                     } else if (mSubType == CATEGORY_PICTURE) {
                           ((NativeVideoOrPicAdapter) mNativeAdapter).setRowHeight(mRowHeightNative);
                    }
               } catch (Exception e) {
                    Log.d(TAG, Log.getStackTraceString(e));
               }
             } else {
                    ViewGroup.LayoutParams params = mGvNative.getLayoutParams();
                    params.height = mRowHeightNative;
             }

             itemCount =  mNetworkAdapter.getCount();
             Log.d("XXX", "******ORIENTATION_LANDSCAPE*******mNetworkAdapter.getCount()***************" + mNetworkAdapter.getCount());
             if (itemCount > 0) {
                   mGvNetwork.setNumColumns(2);
                   ViewGroup.LayoutParams layoutParams = mGvNetwork.getLayoutParams();
                   // Two columns in landscape: 5 items take 5 / 2 = 2 rows plus one for the
                   // remainder, 3 rows in all.
                   int row = itemCount / 2;
                   row = (itemCount % 2 == 0) ? row : row + 1;
                   layoutParams.height = row * mRowHeightNetwork + (int) mContext.getResources().getDimension(R.dimen.gridview_container_bottom_margin);
                   mGvNetwork.setLayoutParams(layoutParams);
                   mNetworkAdapter.setRowHeight(mRowHeightNetwork);
             } else {
                   ViewGroup.LayoutParams params = mGvNetwork.getLayoutParams();
                   params.height = mRowHeightNetwork;
               }
             break;
        default:
             // Any other orientation leaves both grids as they were.
             Log.w(TAG, "unknown orientation "+mOrientation);
             break;
         }
    }

    /**
     * update thumbnail
     */
    public void onLoadThumb() {
        // Hands the network adapter to the ThumbnailDownloader singleton; nothing happens while
        // the adapter is null or empty.
        updateThumbSync();
    }

    private void updateThumbSync() {
        if (mNetworkAdapter != null && mNetworkAdapter.getCount() > 0 ) {
            ThumbnailDownloader.getInstance().loadThumbnail(mNetworkAdapter);
        }
    }

    @Override
    public void onSelectChanged(int selectedIndex) {
        Log.d("XXX","*****************begin to change search type*******aItemIndex************"+selectedIndex);
        mSelectSearchRange.setSelectedItem(selectedIndex);
        invalidate();

        if(selectedIndex == 0) {
            mType = TYPE_ALL;
            // Leaving native scope undoes checkPlusStar's double check by keeping app checked and
            // clearing game.
            if(mRbCategoryApp.isChecked() && mRbCategoryGame.isChecked()) {
                mRbCategoryApp.setChecked(true);
                mRbCategoryGame.setChecked(false);
            }
            // checkSubTypeFlag assigns the category bit and the scope bits are ORed in after it;
            // for example, a picture search in all scope gives 0x20 | 1 | 2 = 35.
            mFlag = 0;
            checkSubTypeFlag();
            mIvPlus.setVisibility(View.GONE);
            mFlag |= FLAG_NATIVE;
            mFlag |= FLAG_NETWORK;
            mUri.setFlag(mFlag);
            mUri.setKeywordChange(false);
            mUri.setSearchTypeChange(true);
            searchTypeChange();

            // Runs after the reload request and resets the buttons and recommend list from the new
            // flag.
            checkSearchSubType();
            fillDetailRecommend();

        } else if (selectedIndex == 1) {
            mType = TYPE_NETWORK;
            if(mRbCategoryApp.isChecked() && mRbCategoryGame.isChecked()) {
                mRbCategoryApp.setChecked(true);
                mRbCategoryGame.setChecked(false);
            }
            mFlag = 0;
            checkSubTypeFlag();
            mIvPlus.setVisibility(View.GONE);
            mFlag |= FLAG_NETWORK;
            mUri.setFlag(mFlag);
            mUri.setKeywordChange(false);
            mUri.setSearchTypeChange(true);
            searchTypeChange();

            checkSearchSubType();
            fillDetailRecommend();
        } else if(selectedIndex == 2) {
            mType = TYPE_NATIVE;
            mFlag = 0;
            checkSubTypeFlag();
            // Native scope checks app and game together and shows the plus image when either was
            // checked.
            checkPlusStar();
            mFlag |= FLAG_NATIVE;
            mUri.setFlag(mFlag);
            mUri.setKeywordChange(false);
            mUri.setSearchTypeChange(true);
            searchTypeChange();
        }
    }

    /**
     * Changes only the buttons and the plus image, not mSubType or mFlag. If app or game is
     * checked, both end up checked and the plus image shows. Video or picture stays checked alone
     * with the image hidden, and with nothing checked nothing changes.
     */
    private void checkPlusStar() {
        if (mRbCategoryApp.isChecked()) {
            mRbCategoryApp.setChecked(true);
            mRbCategoryGame.setChecked(true);
            mRbCategoryVideo.setChecked(false);
            mRbCategoryPicture.setChecked(false);
            mIvPlus.setVisibility(View.VISIBLE);
        } else if (mRbCategoryGame.isChecked()) {
            mRbCategoryApp.setChecked(true);
            mRbCategoryGame.setChecked(true);
            mRbCategoryVideo.setChecked(false);
            mRbCategoryPicture.setChecked(false);
            mIvPlus.setVisibility(View.VISIBLE);
        } else if (mRbCategoryVideo.isChecked()) {
            mRbCategoryApp.setChecked(false);
            mRbCategoryGame.setChecked(false);
            mRbCategoryVideo.setChecked(true);
            mRbCategoryPicture.setChecked(false);
            mIvPlus.setVisibility(View.GONE);
        } else if (mRbCategoryPicture.isChecked()) {
            mRbCategoryApp.setChecked(false);
            mRbCategoryGame.setChecked(false);
            mRbCategoryVideo.setChecked(false);
            mRbCategoryPicture.setChecked(true);
            mIvPlus.setVisibility(View.GONE);
        }
    }

    /**
     * Entry point for loaded results. It removes every child and re-adds only the selector
     * container and the progress area, each first detached from any parent, because a view that
     * still has a parent cannot be added again. It then takes the uri and flag from the content
     * and decodes scope and category. It rebuilds the adapters if the category changed, copies
     * counts and items, and fills and shows the page.
     */
    public void setSearchData(AppSearchUri.SearchPageContent content, AppSearchUri uri) {
        Log.d("XXX", "*************set search data ***************");
        removeAllViews();
        if (mRgTypeContainer.getParent() != null) {
            ((ViewGroup) mRgTypeContainer.getParent()).removeView(mRgTypeContainer);
        }
        if (mLlProgressBarArea.getParent() != null) {
            ((ViewGroup) mLlProgressBarArea.getParent()).removeView(mLlProgressBarArea);
        }
        addView(mRgTypeContainer);
        addView(mLlProgressBarArea);


        mUri = uri;
        mFlag = content.mFlag;
        checkSearchType();
        checkSearchSubType();
        // Rebuilding only on a category change keeps the adapter casts in fillSearchData and
        // setGridViewsParams matched to mSubType.
        if (mAdapterSubType != mSubType) {
            initAdapter();
        }
        mPageNo = content.mPageNo;
        mNativeCount = content.mNativeCount;
        mNetworkCount = content.mNetworkCount;
        // This list can be replaced again in fillAdatper, where checkSearchSubType takes the uri's
        // list for the category whenever that list is non-null.
        if(mSubType == CATEGORY_APP) {
            mRawRecommendList = content.mAppRecommendList;
        } else if(mSubType == CATEGORY_GAME) {
            mRawRecommendList = content.mGameRecommendList;
        } else if(mSubType == CATEGORY_VIDEO) {
            mRawRecommendList = content.mVideoRecommendList;
        } else if (mSubType == CATEGORY_PICTURE) {
            mRawRecommendList = content.mPictureRecommendList;
        }

        mNativeItems = content.mNativeItems;
        mNetworkItems = content.mNetworkItems;
        if (mNetworkItems != null){
        Log.d("xxx","*******show mNetworkItems count*****" + mNetworkItems.getDataList().size());
        }
        fillAdatper();
        showView();
    }

    /**
     * Paging queries for SlideView.Flip. The first page is page 1 and the last is the uri's total;
     * for example, page 3 of 3 is the last.
     */
    @Override
    public boolean isFirstPage() {
        return mPageNo == 1;
    }

    @Override
    public boolean isLastPage() {
        return mPageNo == mUri.getTotalPage();
    }

    /**
     * Applies a download status to the first network item whose item type and id both match. Only
     * app and game results are searched, and the adapter is notified once for that item.
     */
    @Override
    public void updateDownloadStatus(String type, String id, int status) {
        Log.d("XXX","id****************download status changed********** ***************");
        Log.d("XXX", "id****************status ********** ***************  = " + status);
              //search notify
                 if (mSubType == CATEGORY_APP || mSubType == CATEGORY_GAME) {
                    Log.d("XXX", "id****************status changed********** ***************");
                          if (mNetworkAdapter != null) {
                                 int itemCount = mNetworkAdapter.getCount();
                           for (int position = 0; position < itemCount;position ++) {
                                ThumbAdapterListItem item = mNetworkAdapter.getItem(position);
                                if (item != null && type.equals(item.getItem().getType()) && id.equals(item.getItem().getId())) {
                                      Log.d("XXX", "id****************status changed********** ***************final set status-------");
                                      item.setDownloadFlag(status);
                                      if (mNetworkAdapter != null) {
                                           mNetworkAdapter.notifyDataSetChanged();
                                    }
                                      // The scan stops at the first match, so any later item with
                                      // the same type and id keeps its old status.
                                      break;
                              }
                       }
                    }
                }
    }

    /**
     * Same as the type-and-id version, but it matches the package of LtGameOrSoftItem entries and
     * stops at the first match.
     */
    @Override
         public void updateDownloadStatus(String packageName, int status) {
             Log.d("XXX", "without id****************download status changed*************************");
               Log.d("XXX", "without id****************status ********** ***************  = " + status);
               //search notify
                  if (mSubType == CATEGORY_APP || mSubType == CATEGORY_GAME){
                         if (mNetworkAdapter != null) {
                                int itemCount = mNetworkAdapter.getCount();
                            for (int position = 0;position < itemCount; position ++) {
                                ThumbAdapterListItem item = mNetworkAdapter.getItem(position);
                                // Items of another category, still shown while a newly chosen
                                // app or game search loads, are skipped.
                                LtGameOrSoftItem item1 = (item != null && item.getItem() instanceof LtGameOrSoftItem) ? (LtGameOrSoftItem)item.getItem() : null;
                                if (item != null && item1 != null && packageName.equals(item1.getPackage())) {
                                     Log.d("XXX", "without id****************status changed********** ***************final set status-------");
                                    item.setDownloadFlag(status);
                                    if (mNetworkAdapter != null) {
                                          mNetworkAdapter.notifyDataSetChanged();
                                    }
                                     break;
                              }
                        }
                  }
               }
      }

    /**
     * Replaces the result and recommend containers in the progress area with a new 90 by 90 pixel
     * spinner. Any earlier spinner is removed first, so only one is shown. The containers are not
     * added back here.
     */
    public void addProgressBar() {

        if (mLlProgressBarArea != null){
            if (mLlNativeContainer != null) {
                mLlProgressBarArea.removeView(mLlNativeContainer);
            }
            if (mLlNetworkContainer != null) {
                mLlProgressBarArea.removeView(mLlNetworkContainer);
            }
            if (mLlRecommendContainer != null) {
                mLlProgressBarArea.removeView(mLlRecommendContainer);
            }
            if (mProgressBar != null) {
                mLlProgressBarArea.removeView(mProgressBar);
            }
            mProgressBar = new ProgressBar(mContext);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(90,90);
            mProgressBar.setLayoutParams(layoutParams);

            // The area's minimum height comes from a dimension picked by orientation, and the
            // spinner is centered in it.
            mOrientation = mContext.getResources().getConfiguration().orientation;
            if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
                  mLlProgressBarArea.setMinimumHeight((int) this.getResources().getDimension(R.dimen.reset_progress_bar_area_height_land));
            } else {
                 mLlProgressBarArea.setMinimumHeight((int) this.getResources().getDimension(R.dimen.reset_progress_bar_area_height));
             }
           mLlProgressBarArea.setGravity(Gravity.CENTER);
           Log.d("XXX", "************mLlProgressBarArea width*********" + mLlProgressBarArea.getWidth() + "*******height************" + mLlProgressBarArea.getHeight());
           mLlProgressBarArea.addView(mProgressBar);
       }
    }

    /**
     * Swaps the recommend grid for a new spinner in the recommend area after removing any earlier
     * spinner; removeRecommendProgressBar reverses this.
     */
    public void addRecommendProgressBar() {
        if (mLlRecommendArea != null) {
            if (mRecommendProgressBar != null) {
                  mLlRecommendArea.removeView(mRecommendProgressBar);
             }
            if (mGvRecommend != null) {
                   mLlRecommendArea.removeView(mGvRecommend);
             }

            mRecommendProgressBar = new ProgressBar(mContext);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            mRecommendProgressBar.setLayoutParams(layoutParams);
            mLlRecommendArea.setMinimumHeight((int) this.getResources().getDimension(R.dimen.reset_progress_bar_recommend_height));
            mLlRecommendArea.setGravity(Gravity.CENTER);
            mLlRecommendArea.addView(mRecommendProgressBar);
        }
    }
    /**
     * Removes the spinner and re-adds the recommend grid at the same height dimension the area
     * uses while loading. Removing the grid before re-adding it keeps it from being added twice.
     */
    public void removeRecommendProgressBar() {
        if (mLlRecommendArea != null && mRecommendProgressBar != null) {
              mLlRecommendArea.removeView(mRecommendProgressBar);
        }
        if (mLlRecommendArea != null && mGvRecommend != null) {
            mLlRecommendArea.removeView(mGvRecommend);
            ViewGroup.LayoutParams layoutParams = mGvRecommend.getLayoutParams();
            layoutParams.height = (int) this.getResources().getDimension(R.dimen.reset_progress_bar_recommend_height);
            mGvRecommend.setLayoutParams(layoutParams);
             mLlRecommendArea.addView(mGvRecommend);
         }
    }
}
