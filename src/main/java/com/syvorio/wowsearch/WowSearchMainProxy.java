/*
 * Acts as the controller behind the main activity's screen. It loads the main layout, wires the
 * title bar, slide view, navigation arrow and right-hand panel, and turns user choices into IUri
 * objects passed to the activity's dispatchUri. Background AsyncTasks fetch promotion,
 * publicity-board, logo, update and secondary-category data, then post message codes to one
 * main-thread Handler that redraws the affected views. The right-hand panel is rebuilt from
 * scratch by updateCategoryContent whenever the tab or selection changes, using the category lists
 * and side-promotion map those tasks fill. It also binds the download service, observes
 * management-tip and subscription changes, and saves the search history on destroy.
 */
package com.syvorio.wowsearch;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvorio.android.update.UpdateConnection;
import com.syvorio.android.update.UpdateManager;
import com.syvorio.wowsearch.adapter.ThumbAdapterListItem;
import com.syvorio.wowsearch.data.AttentionData;
import com.syvorio.wowsearch.data.DataManager;
import com.syvorio.wowsearch.data.ListItem;
import com.syvorio.wowsearch.data.PromotionInfoData;
import com.syvorio.wowsearch.data.PromotionInfoItem;
import com.syvorio.wowsearch.data.SecondaryCategory;
import com.syvorio.wowsearch.db.DBHelper;
import com.syvorio.wowsearch.local.ResourceOperation;
import com.syvorio.wowsearch.network.ApiConfig;
import com.syvorio.wowsearch.network.HttpUtil;
import com.syvorio.wowsearch.network.ThumbnailDownloader;
import com.syvorio.wowsearch.observer.ManagementTipsObservable;
import com.syvorio.wowsearch.observer.ManagementTipsObserver;
import com.syvorio.wowsearch.observer.SubscribeUpdateObservable;
import com.syvorio.wowsearch.observer.SubscribeUpdateObserver;
import com.syvorio.wowsearch.promotion.PublicityBoard;
import com.syvorio.wowsearch.promotion.SidePromotion;
import com.syvorio.wowsearch.service.download.DownloadService;
import com.syvorio.wowsearch.service.packsync.SyncPackageManager;
import com.syvorio.wowsearch.uri.IUri;
import com.syvorio.wowsearch.uri.filter.UriFilterManager;
import com.syvorio.wowsearch.uri.filter.impl.AlbumUriFilter;
import com.syvorio.wowsearch.uri.filter.impl.AppDetailUriFilter;
import com.syvorio.wowsearch.uri.filter.impl.AppSearchUriFilter;
import com.syvorio.wowsearch.uri.filter.impl.HomeViewUriFilter;
import com.syvorio.wowsearch.uri.filter.impl.ManagerUriFilter;
import com.syvorio.wowsearch.uri.filter.impl.PictureDetailUriFilter;
import com.syvorio.wowsearch.uri.filter.impl.PictureDownloadUriFilter;
import com.syvorio.wowsearch.uri.filter.impl.PictureUriFilter;
import com.syvorio.wowsearch.uri.filter.impl.SoftOrGameUriFilter;
import com.syvorio.wowsearch.uri.filter.impl.SubscribeUriFilter;
import com.syvorio.wowsearch.uri.filter.impl.TopicDetailUriFilter;
import com.syvorio.wowsearch.uri.filter.impl.TopicUriFilter;
import com.syvorio.wowsearch.uri.filter.impl.VideoDetailUriFilter;
import com.syvorio.wowsearch.uri.filter.impl.VideoDownloadUriFilter;
import com.syvorio.wowsearch.uri.filter.impl.VideoUriFilter;
import com.syvorio.wowsearch.uri.impl.AlbumUri;
import com.syvorio.wowsearch.uri.impl.AppLocalResourceManagerUri;
import com.syvorio.wowsearch.uri.impl.AppSearchUri;
import com.syvorio.wowsearch.uri.impl.DownloadTaskManagerUri;
import com.syvorio.wowsearch.uri.impl.FileLocalResourceManagerUri;
import com.syvorio.wowsearch.uri.impl.HomeViewUri;
import com.syvorio.wowsearch.uri.impl.ManagerUri;
import com.syvorio.wowsearch.uri.impl.PictureUri;
import com.syvorio.wowsearch.uri.impl.SoftOrGameUri;
import com.syvorio.wowsearch.uri.impl.SubscribeUri;
import com.syvorio.wowsearch.uri.impl.TopicUri;
import com.syvorio.wowsearch.uri.impl.VideoUri;
import com.syvorio.wowsearch.utils.Config;
import com.syvorio.wowsearch.utils.DurationHelper;
import com.syvorio.wowsearch.utils.Helper;
import com.syvorio.wowsearch.utils.ImageDownloader;
import com.syvorio.wowsearch.utils.DralaLix;
import com.syvorio.wowsearch.utils.n.util.LogUtils;
import com.syvorio.wowsearch.view.ManagerViewFactory;
import com.syvorio.wowsearch.view.PictureDetailPageView;
import com.syvorio.wowsearch.view.UpdateDialog;
import com.syvorio.wowsearch.voice.VoiceRecognition;
import com.syvorio.wowsearch.widget.ButtonGroup;
import com.syvorio.wowsearch.widget.HistoryContainer;
import com.syvorio.wowsearch.widget.NavArrowView;
import com.syvorio.wowsearch.widget.NavScrollBar;
import com.syvorio.wowsearch.widget.SlideView;
import com.syvorio.wowsearch.widget.TitleView;
import com.syvorio.wowsearch.widget.TouchScrollView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WowSearchMainProxy implements ManagementTipsObserver, SubscribeUpdateObserver,
        ButtonGroup.OnActionListener, TitleView.OnBackEventListener, TitleView.OnSearchEventListener,
        TitleView.OnTitleClickListener, TitleView.OnVoiceSearchButtonClickListener, TouchScrollView.OnArrowListener {
    public static final String EXTRAL_VOICE_SEARCH_WORDS = "voice_search_words";
    /**
     * Request code passed to startActivityForResult in voiceSearch; the activity's result handling
     * must use the same value to pick out the VoiceRecognition reply.
     */
    public static final int VOICE_SEARCH_REQUEST_CODE = 1000;

    private static final String TAG = WowSearchMainProxy.class.getName();
    /**
     * Message codes handled by mHandler's switch on msg.what, so each must stay distinct from
     * every other code here; MSG_INIT is only logged.
     */
    private static final int MSG_INIT = 0x13;
    private static final int MSG_MOVE_NAV = 0xd6;
    private static final int MSG_EXIT = 0x57;

    /**
     * MSG_INIT_FINISH reaches the handler through InitTask.onProgressUpdate; the other codes are
     * posted directly by background tasks, listeners or observer callbacks.
     */
    private static final int MSG_INIT_FINISH = 0x7dc;
    private static final int MSG_UPDATE_MTIP = 0x7db;
    private static final int MSG_UPDATE_SUBSCRIBE = 0x7dd;
    private static final int MSG_UPDATE_WOWSEARCH = 0x7de;
    private static final int MSG_UPDATE_SLIDE_LOGO = 0x7df;
    private static final int MSG_UPDATE_SIDE_PUBLICITY_BORAD = 0x7e0;
    private static final int MSG_UPDATE_CATEGORY_CONTENT = 0x7e1;
    private static final int MSG_DOWNLOAD_VOICE_SEARCH_PLUGIN = 0x7e2;

    /**
     * These values must match the ids "0" to "4" that createCategoryHomeContent gives the home
     * top-level entries, because the home click listener parses that id with Integer.valueOf and
     * switches on these constants.
     */
    public static final int CATEGORY_ID_SOFT = 0;
    public static final int CATEGORY_ID_GAME = 1;
    public static final int CATEGORY_ID_VIDEO = 2;
    public static final int CATEGORY_ID_PICTURE = 3;
    public static final int CATEGORY_ID_TOPIC = 4;

    /**
     * Pixel left margins for the navigation arrow under the home, manager and search tabs. They
     * are read from dimension resources in initViews and stay 0 until then.
     */
    private int NAV_ARROW_MARGIN_LEFT_1;
    private int NAV_ARROW_MARGIN_LEFT_2;
    private int NAV_ARROW_MARGIN_LEFT_3;

    private WowSearchMain mWowSearchMain;
    private UriFilterManager mUriFilterManager;
    private TitleView mTitleView;
    private SlideView mSlideView;
    private ButtonGroup mRightButtonGroup;
    private NavArrowView mNavArrowView;
    private LinearLayout mRightContain;
    private NavScrollBar mNavScrollBar;
    private FrameLayout mMainRootFl;
    private TouchScrollView mTouchScrollView;
    private View mTouchDownArrow;
    private View mTouchUpArrow;
    /**
     * Side promotion items currently shown; changeSidePromotion swaps it and initAllPromotionData
     * sets it to the "home" entry. It stays null until that data arrives, and the null is handed
     * to createSidePromotion as is.
     */
    private List<PromotionInfoItem> mSidePromotionDataList;
    /**
     * Filled on InitTask's thread by initPublicityBoard and read on the main thread whenever the
     * panel is built, so both threads share this list.
     */
    private List<String> mPublicityBoardIconUrls = new ArrayList<String>();
    /**
     * Once this holds a non-empty URL, initSlideLogo does not ask DataManager for it again.
     */
    private String mSlideLogo = null;
    private IconDownloadManager mIconDownloadManager;

    /**
     * Side promotion lists keyed by category name ("home", "game", "soft", "picture", "video",
     * "topic"), written on InitTask's thread; a key can map to null when DataManager returned no
     * data.
     */
    private Map<String, List<PromotionInfoItem>> mSidePromotionDataMap = new HashMap<String, List<PromotionInfoItem>>();

    /**
     * Set only when a reload started by a network change has finished; after that,
     * networkStatusChanged starts no more reloads.
     */
    private boolean mReloadApiconfigFlag = false;

    // Side promotion
    private SidePromotion mSidePromotion;
    private LinearLayout mSidePromotionLayout;

    // Side publicity board
    private PublicityBoard mPublicityBoard;
    private LinearLayout mPublicityBoardLayout;

    // search history
    private HistoryContainer mHistoryContainer;

    // category data
    private List<ButtonGroup.Water> mCategoryManager;
    /**
     * Created together with mCategoryManager in createCategoryManagerContent and attached to each
     * manager ButtonGroup that createCategory inflates.
     */
    private ButtonGroup.OnButtonClickListener mCategoryManagerButtonClickListener;
    /**
     * Home tab's top-level entries, each holding a sub-list that a SecondaryCategoryUpdateTask
     * fills later; the whole list is replaced on every createCategoryHomeContent call.
     */
    private List<ButtonGroup.Water> mCategoryHome;
    private ButtonGroup.OnButtonClickListener mCategoryHomeButtonClickListener;
    /**
     * Started in initOther; destroy cancels it.
     */
    private InitTask mInitTask;
    /**
     * Set just before bindService so unbindDownloadService only unbinds a connection that was
     * actually requested.
     */
    private boolean mIsUnbindable;

    /*
     * Download
     */

    // Service
    private DownloadService mDownloadService;
    /**
     * On connect it keeps the service and registers a ClientDownloadHandler built on the activity;
     * on disconnect the reference is cleared, so mDownloadService is null both before the first
     * connect and after a disconnect.
     */
    private ServiceConnection mDownloadServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "download service disconnected!");
            mDownloadService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "download service connected!");
            DownloadService.DownloadServiceBinder mBinder = (DownloadService.DownloadServiceBinder) service;
            mDownloadService = mBinder.getService();
            mDownloadService.registerClientDownloadHandler(new ClientDownloadHandler(getContext()));
        }
    };

    /**
     * Returns null until the service has connected, and again after it disconnects.
     */
    public DownloadService getDownloadService() {
        return mDownloadService;
    }

    /**
     * The connected argument is only logged; the decision uses HttpUtil.getNetWorkStatus. When
     * online and no network-triggered reload has finished yet, the API config is reloaded with
     * true, and its callback rebuilds both category lists and posts a panel refresh. The flag is
     * set only inside that callback, not when the reload starts.
     */
    public void networkStatusChanged(boolean connected) {
        Log.d(TAG, "networkStatusChanged networkConnected[" + connected + "]");
        if (HttpUtil.getNetWorkStatus(mWowSearchMain)) {
            if (!mReloadApiconfigFlag) {
                ApiConfig.getInstance().reload(true, new ApiConfig.IConfigChangeListener() {
                    @Override
                    public void reloadFinish() {
                        createCategoryHomeContent();
                        createCategoryManagerContent();
                        mHandler.sendEmptyMessage(MSG_UPDATE_CATEGORY_CONTENT);
                        mReloadApiconfigFlag = true;
                    }
                });
                // Refreshes the panel at once with the current lists; the reload callback posts a
                // second refresh when the new lists are built.
                mHandler.sendEmptyMessage(MSG_UPDATE_CATEGORY_CONTENT);
            }
        }
    }

    public void hidePageArrow() {
        mSlideView.hidePageArrow();
    }

    public void updateSlideViewPage() {
        mSlideView.updatePageStatus();
    }

    /**
     * BIND_AUTO_CREATE creates the service if it is not running. The connection callbacks arrive
     * later on the main thread, so mDownloadService is still null right after this returns.
     */
    private void bindDownloadService() {
        Log.d(TAG, "bind download service");
        mIsUnbindable = true;
        Intent intent = new Intent(mWowSearchMain, DownloadService.class);
        mWowSearchMain.bindService(intent, mDownloadServiceConnection, mWowSearchMain.BIND_AUTO_CREATE);
    }

    /**
     * Clears the handler that onServiceConnected registered before unbinding, when the service is
     * connected; nothing is unbound if bindDownloadService never ran.
     */
    private void unbindDownloadService() {
        if (mIsUnbindable) {
            if (mDownloadService != null) {
                mDownloadService.clearRegisterClientDownHandler();
            }
            mWowSearchMain.unbindService(mDownloadServiceConnection);
        }
    }

    // Loading state
    private boolean sLoading = false;

    // UI MSG handler
    private Handler mHandler = new Handler() {
        // The no-argument Handler is tied to the looper of the thread that built the proxy, the
        // main thread, since the constructor sets the content view. Background tasks post here so
        // every view change runs on the UI thread.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_INIT:
                Log.d(TAG, "init");
                break;
            case MSG_MOVE_NAV:
                // arg1 carries the arrow's left margin in pixels, one of the NAV_ARROW_MARGIN_LEFT
                // values chosen by moveArrowTo or onClick.
                int margin = msg.arg1;
                mNavArrowView.moveTo(margin);
                break;
            case MSG_EXIT:
                mWowSearchMain.exit();
                break;
            case MSG_UPDATE_MTIP:
                mTitleView.setManagerTip(msg.arg1);
                break;
            case MSG_INIT_FINISH:
                Log.d(TAG, "init finish");
                // Redraws the side promotion from the list InitTask has just chosen from the
                // loaded map.
                mSidePromotion.createSidePromotion(mSidePromotionLayout, mSidePromotionDataList);
                break;
            case MSG_UPDATE_SLIDE_LOGO:
                Log.d(TAG, "init update logo");
                // Helper.getDrawable works from the URL that initSlideLogo prefetched; a null
                // drawable leaves the current logo in place.
                Drawable d = Helper.getDrawable(mSlideLogo);
                if (d != null) {
                    updateLogo(d);
                }
                break;
            case MSG_UPDATE_SIDE_PUBLICITY_BORAD:
                Log.d(TAG, "init publicity board");
                mPublicityBoard.createPublicityBoard(mPublicityBoardLayout, mPublicityBoardIconUrls);
                break;
            case MSG_UPDATE_SUBSCRIBE:
                notifycationSubscribe();
                break;
            case MSG_UPDATE_WOWSEARCH:
                // Only checkWowSearchUpdateMsg sends this code, with the UpdateManager in obj;
                // anything else in obj is ignored.
                if (null != msg.obj && msg.obj instanceof UpdateManager) {
                    showWowSearchUpdateDialog((UpdateManager) msg.obj);
                }
                break;
            case MSG_UPDATE_CATEGORY_CONTENT:
                // mRightButtonGroup is null until a home or manager panel has been built. The
                // refresh keeps the current tab and its first and second selections while using
                // the latest category lists.
                if (null != mRightButtonGroup) {
                    updateCategoryContent(mTitleView.getSelected(), mRightButtonGroup.getFirstSelected(),
                            mRightButtonGroup.getSecondSelected());
                }
                break;
            case MSG_DOWNLOAD_VOICE_SEARCH_PLUGIN:
                // obj holds the plugin detail fetched by the download dialog's background task; it
                // is wrapped as a ThumbAdapterListItem and downloaded through ResourceOperation.
                ListItem voicePlugin = (ListItem) msg.obj;
                if (null != voicePlugin) {
                    ResourceOperation resourceOperation = new ResourceOperation(getContext(),
                            WowSearchMainProxy.this);
                    resourceOperation.resourceDownload(new ThumbAdapterListItem(voicePlugin), getContext());
                }
                break;
            default:
                break;
            }
        }
    };

    /**
     * Must run on the main thread, since it sets the content view and inflates layouts. Messages
     * that the tasks started in initOther post to mHandler are handled only after this constructor
     * returns, so mSidePromotion and mPublicityBoard, created afterwards, exist by the time the
     * handler uses them.
     */
    public WowSearchMainProxy(WowSearchMain main, UriFilterManager filterManager) {
        DurationHelper.logDuration(TAG, "constructor");
        mIconDownloadManager = new IconDownloadManager();
        mWowSearchMain = main;
        // The main layout must be set before initViews looks up its views.
        mWowSearchMain.setContentView(R.layout.main);
        mUriFilterManager = filterManager;

        DurationHelper.logDuration(TAG, "befor initViews");
        initViews();
        DurationHelper.logDuration(TAG, "befor initOther");
        initOther();
        DurationHelper.logDuration(TAG, "end of constructor");

        // side promotion
        mSidePromotion = new SidePromotion(mWowSearchMain, this);
        mSidePromotionLayout = inflateSidePromotion();

        // publicity board
        mPublicityBoard = new PublicityBoard(mWowSearchMain, this);
        mPublicityBoardLayout = inflatePublicityBoard();

        addVersionAtSlideView();
    }

    /**
     * Shows the installed versionName in the slide view; any failure in the package lookup is
     * logged and leaves the version unset.
     */
    private void addVersionAtSlideView() {
        LogUtils.td(TAG, "version addVersionAtSlideView");
        try {
            PackageInfo packageInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            int versionCode = packageInfo.versionCode;
            LogUtils.td(TAG, "version code : " + versionCode);
            String versionName = packageInfo.versionName;
            LogUtils.td(TAG, "version name : " + versionName);
            mSlideView.setVersion(versionName);
        } catch (Exception e) {
            LogUtils.e(TAG, "", e);
        }
    }

    /**
     * Registers this proxy with both observables, starts InitTask, builds the home and manager
     * category lists (each home category starts its own fetch task), registers the URI filters and
     * binds the download service.
     */
    private void initOther() {
        SyncPackageManager.init(getContext().getApplicationContext());
        ManagerViewFactory.getInstance().bindContext(this);

        // register management tips observer
        SubscribeUpdateObservable.getInstance().registerObserver(this);
        ManagementTipsObservable.getInstance().registerObserver(this);

        mInitTask = new InitTask();
        mInitTask.execute();

        createCategoryHomeContent();
        createCategoryManagerContent();
        initUriFilters();
        bindDownloadService();
    }

    /**
     * Tear-down counterpart of the constructor: cancels InitTask, hides notifications, saves the
     * search history as one comma-joined string if the search panel was ever built, unbinds the
     * service, unregisters this proxy as an observer and stops the thumbnail downloader.
     */
    public void destroy() {
        if (mInitTask != null) {
            // cancel(true) also interrupts the worker thread; InitTask and its helpers check
            // isCancelled between steps and inside their loops.
            mInitTask.cancel(true);
        }
        Helper.hideAllNotification(getContext());

        if (mHistoryContainer != null) {
            saveHistories(mHistoryContainer.getHistory());
        }
        unbindDownloadService();

        ManagementTipsObservable.getInstance().unregisterObserver(this);
        SubscribeUpdateObservable.getInstance().unregisterObserver(this);
        ManagementTipsObservable.getInstance().unregisterObserver(this);

        ThumbnailDownloader.getInstance().quit();
        mSidePromotionDataMap.clear();
    }

    public Resources getResources() {
        return mWowSearchMain.getResources();
    }

    /**
     * Returns the activity itself; dialogs, intents and resource lookups in this class use it as
     * their context.
     */
    public WowSearchMain getContext() {
        return mWowSearchMain;
    }

    public View findViewById(int id) {
        return mWowSearchMain.findViewById(id);
    }

    /**
     * Index -1 means no category: the home tab is selected through TitleView's own invokeSelected.
     * Otherwise the home panel is rebuilt with that first-level index and no second-level one, and
     * the new button group re-dispatches its selection event.
     */
    public void forwardTo(int index) {
        Log.d(TAG, "forward to index = " + index);
        if (-1 != index) {
            mTitleView.changeToSelected(TitleView.HOME, false, "");
            updateCategoryContent(TitleView.HOME, index, -1);
            if (null != mRightButtonGroup) {
                mRightButtonGroup.updateSelected(index, -1);
                mRightButtonGroup.redispatchSelectEvent();
            }
        } else {
            mTitleView.invokeSelected(TitleView.HOME, false, "", false);
        }
    }

    /**
     * Rebuilds the home panel with both indices, then marks them in the button group and
     * re-dispatches its selection event; the title tab is not changed here.
     */
    public void invokeCategory(int firstCategoryIndex, int secondCategoryIndex) {
        updateCategoryContent(TitleView.HOME, firstCategoryIndex, secondCategoryIndex);
        if (null != mRightButtonGroup) {
            mRightButtonGroup.updateSelected(firstCategoryIndex, secondCategoryIndex);
            mRightButtonGroup.redispatchSelectEvent();
        }
    }

    public void invokeTitleView(int which, boolean showSoftInput, String key, boolean search) {
        mTitleView.invokeSelected(which, showSoftInput, key, search);
    }

    public void back() {
        mWowSearchMain.back();
    }

    /**
     * Inflates with a null parent, so the root element's XML layout params are ignored until the
     * view is added with params of its own.
     */
    public View inflate(int id) {
        return mWowSearchMain.getLayoutInflater().inflate(id, null);
    }

    /**
     * Replaces the slide view's content with a full-size loading view and turns paging off in both
     * directions until a caller turns it back on.
     */
    public void showLoading() {
        mSlideView.addViewWithNoAnimationAndMatchParent(inflateLoadingView());
        mSlideView.setCanLoadNextPage(false);
        mSlideView.setCanLoadPrePage(false);
        mSlideView.hidePageArrow();
    }

    /**
     * Same as showLoading but with the no-data layout.
     */
    public void showNoData() {
        mSlideView.addViewWithNoAnimationAndMatchParent(inflateNoDataView());
        mSlideView.setCanLoadNextPage(false);
        mSlideView.setCanLoadPrePage(false);
        mSlideView.hidePageArrow();
    }

    /**
     * Any exception while creating or showing the update dialog is printed and not rethrown.
     */
    private void showWowSearchUpdateDialog(UpdateManager updateManager) {
        try {
            UpdateDialog dlg = new UpdateDialog(mWowSearchMain, updateManager);
            dlg.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Snapshots the title state, arrow offset and right-panel selection into a ProxyTag;
     * setProxyTag takes the same object back to restore them.
     */
    public Object getProxyTag() {
        ProxyTag tag = new ProxyTag();
        tag.mTitleTag = mTitleView.getTitleTag();
        tag.mOffset = mNavArrowView.getOffset();
        tag.mRightTag = getRightTag();
        Log.d(TAG, "PTL_ getProxyTag[" + tag + "]");
        return tag;
    }

    /**
     * Null or other object types are ignored. Restoring the right tag rebuilds the panel for the
     * saved tab and indices.
     */
    public void setProxyTag(Object o) {
        Log.d(TAG, "PTL_ setProxyTag object[" + o + "]");
        if (null != o && o instanceof ProxyTag) {
            ProxyTag tag = (ProxyTag) o;
            mTitleView.setTitleTag(tag.mTitleTag);
            mNavArrowView.moveTo(tag.mOffset);
            setRightTag(tag.mRightTag);
        }
    }

    /**
     * If no button group has been built yet, both selection fields keep their default of 0.
     */
    private Object getRightTag() {
        RightTag tag = new RightTag();
        tag.mWhich = mTitleView.getSelected();
        if (null != mRightButtonGroup) {
            tag.mFirstSelected = mRightButtonGroup.getFirstSelected();
            tag.mSecondSelected = mRightButtonGroup.getSecondSelected();
        }
        Log.d(TAG, "PTL_ getRightTag[" + tag + "]");
        return tag;
    }

    private void setRightTag(Object o) {
        Log.d(TAG, "PTL_ setRightTag[" + o + "]");
        if (null != o && o instanceof RightTag) {
            RightTag tag = (RightTag) o;
            updateCategoryContent(tag.mWhich, tag.mFirstSelected, tag.mSecondSelected);
        }
    }

    /**
     * Inflate view
     */
    private View inflateLoadingView() {
        return inflate(R.layout.loading);
    }

    private View inflateNoDataView() {
        return inflate(R.layout.loading_no_data);
    }

    /**
     * These casts assume each layout's root element is that widget type; a different root would
     * throw ClassCastException.
     */
    private ButtonGroup inflateCategory() {
        return (ButtonGroup) inflate(R.layout.right_category_explore);
    }

    private TextView inflateWeibo() {
        return (TextView) inflate(R.layout.weibo);
    }

    private LinearLayout inflateSidePromotion() {
        return (LinearLayout) inflate(R.layout.side_promotion);
    }

    private LinearLayout inflatePublicityBoard() {
        return (LinearLayout) inflate(R.layout.publicity_board);
    }

    private HistoryContainer inflateHistoryContainer() {
        return (HistoryContainer) inflate(R.layout.right_search);
    }

    public IconDownloadManager getIconDownloadManager() {
        return mIconDownloadManager;
    }

    /**
     * For any URI other than home, manager, app search or album, the title keeps its current tab
     * but switches on its background flag before the URI is passed on; a null URI is still
     * forwarded to the activity.
     */
    public void dispatchUri(IUri uri) {
        if (null != uri) {
            if (!(uri instanceof HomeViewUri || uri instanceof ManagerUri || uri instanceof AppSearchUri || uri instanceof AlbumUri)) {
                mTitleView.changeToSelected(mTitleView.getSelected(), false, "", true);
            }
        }
        mWowSearchMain.dispatchUri(uri);
    }

    /**
     * Selects the tab, queues the arrow move, rebuilds the right panel by index and then
     * dispatches, so the panel already matches the target when the URI is handled.
     */
    public void dispatchUri(IUri uri, int tabId, boolean showSoftInput, String key, int firstCategoryIndex,
            int secondCategoryIndex) {
        mTitleView.changeToSelected(tabId, showSoftInput, key);
        moveArrowTo(tabId);
        updateCategoryContent(tabId, firstCategoryIndex, secondCategoryIndex);
        mWowSearchMain.dispatchUri(uri);
    }

    /**
     * Same as the previous overload, but passes changeToBg through to the title bar.
     */
    public void dispatchUri(IUri uri, int tabId, boolean showSoftInput, String key, int firstCategoryIndex,
            int secondCategoryIndex, boolean changeToBg) {
        mTitleView.changeToSelected(tabId, showSoftInput, key, changeToBg);
        moveArrowTo(tabId);
        updateCategoryContent(tabId, firstCategoryIndex, secondCategoryIndex);
        mWowSearchMain.dispatchUri(uri);
    }

    /**
     * Same steps, but the panel locates its selection from id strings, which the button group
     * turns into indices through getFirstIndex and getSelectedIndex.
     */
    public void dispatchUri(IUri uri, int tabId, boolean showSoftInput, String titleSearchKey, String mainKey,
            String subKey, boolean changeToBg) {
        mTitleView.changeToSelected(tabId, showSoftInput, titleSearchKey, changeToBg);
        moveArrowTo(tabId);
        updateCategoryContent(tabId, mainKey, subKey);
        mWowSearchMain.dispatchUri(uri);
    }

    /**
     * Looks up the fixed views of the main layout and registers this proxy as title, search, back,
     * voice and touch-arrow listener. getDimensionPixelSize turns the arrow margins into whole
     * pixels for the current screen.
     */
    private void initViews() {
        mMainRootFl = (FrameLayout) findViewById(R.id.main_root);
        mTitleView = (TitleView) findViewById(R.id.title);
        mTitleView.setOnTitleClickListener(this);
        mTitleView.setOnSearchEventListener(this);
        mTitleView.setOnBackButtonClickListener(this);
        mTitleView.setOnVoiceSearchButtonClickListener(this);
        mSlideView = (SlideView) findViewById(R.id.slideview);

        mNavScrollBar = (NavScrollBar) findViewById(R.id.nav_scroll_bar);
        mNavScrollBar.setNavScrollBarResource(R.drawable.nav_scroll_bar);

        mNavArrowView = (NavArrowView) findViewById(R.id.nav_arrow);
        NAV_ARROW_MARGIN_LEFT_1 = getResources().getDimensionPixelSize(R.dimen.nav_arrow_margin_left_1);
        NAV_ARROW_MARGIN_LEFT_2 = getResources().getDimensionPixelSize(R.dimen.nav_arrow_margin_left_2);
        NAV_ARROW_MARGIN_LEFT_3 = getResources().getDimensionPixelSize(R.dimen.nav_arrow_margin_left_3);

        mRightContain = (LinearLayout) findViewById(R.id.image_parent);

        mTouchScrollView = (TouchScrollView) findViewById(R.id.touch_scroll_bar);
        mTouchScrollView.setOnArrowListener(this);
        mTouchDownArrow = findViewById(R.id.touch_arrow_down);
        mTouchUpArrow = findViewById(R.id.touch_arrow_up);
    }

    public void hideNavScrollbar() {
        mNavScrollBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Makes the bar visible only if it is not already, then passes the page position and count
     * straight to it.
     */
    public void showNavScrollbar(int firstPos, int pageCount) {
        if (mNavScrollBar.getVisibility() != View.VISIBLE) {
            mNavScrollBar.setVisibility(View.VISIBLE);
        }
        mNavScrollBar.setNavScroll(firstPos, pageCount);
    }

    /**
     * Overlays a view across the whole root frame; removeAttachedPreView must get the same view
     * instance to take it off again.
     */
    public void attachPreView(View v) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        mMainRootFl.addView(v, params);
    }

    public void removeAttachedPreView(View v) {
        mMainRootFl.removeView(v);
    }

    private HistoryContainer createHistoryContainer(HistoryContainer.OnItemClickListener listener) {
        HistoryContainer hc = inflateHistoryContainer();
        hc.setOnItemClickListener(listener);
        return hc;
    }

    /**
     * Builds the weibo entry. A click opens the URL from ApiConfig in a new task when it is
     * non-empty and only logs otherwise; DralaLix.sinaWeiboClick is called in both cases.
     */
    private View createWeibo() {
        View.OnClickListener l = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = ApiConfig.getInstance().getWeiBoUrl();
                if (null == url || "".equals(url)) {
                    Log.d(TAG, "illegal url");
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    intent.addFlags(intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(intent);
                }
                DralaLix.sinaWeiboClick(mWowSearchMain);
            }
        };

        TextView weibo = inflateWeibo();
        weibo.setOnClickListener(l);
        return weibo;
    }

    /**
     * Builds a SecondaryCategory from id, name and tag and hands it with both indices to
     * AttentionData; the callers here pass the sub-category's content as both name and tag.
     */
    private void addAttention(String mainCategoryId, String id, String name, String tag, int firstCategoryIndex,
            int secondCategoryIndex) {
        SecondaryCategory sc = new SecondaryCategory(id, name, tag);
        AttentionData.getInstance().addAttentionItem(mWowSearchMain, mainCategoryId, sc, firstCategoryIndex,
                secondCategoryIndex);
    }

    /**
     * Each call inflates a new ButtonGroup, so the previous group is dropped when the panel is
     * rebuilt; this proxy also listens for its touch actions.
     */
    private ButtonGroup createCategory(List<ButtonGroup.Water> subCategoryList,
            ButtonGroup.OnButtonClickListener buttonClickListener) {
        ButtonGroup category = inflateCategory();
        category.setContent(subCategoryList);
        category.setOnButtonClickListener(buttonClickListener);
        category.setOnActionListener(this);
        return category;
    }

    /**
     * String-key version of the panel rebuild. The panel is emptied, then the tab's own section is
     * added: a button group for home or manager, or the shared history container for search. The
     * side promotion, weibo entry and publicity board are appended under it for every tab,
     * including unknown ones.
     */
    private void updateCategoryContent(int tabId, String firstCategoryId, String secondCategoryId) {
        mRightContain.removeAllViews();
        switch (tabId) {
        case TitleView.HOME:
            // A list with one entry or none logs an error and shows no button group, while
            // mRightButtonGroup keeps pointing at the previous group.
            if (null != mCategoryHome && mCategoryHome.size() > 1) {
                mRightButtonGroup = createCategory(mCategoryHome, mCategoryHomeButtonClickListener);
                int fisrtIndex = mRightButtonGroup.getFirstIndex(firstCategoryId);
                int secondIndex = mRightButtonGroup.getSelectedIndex(secondCategoryId);
                mRightButtonGroup.updateSelected(fisrtIndex, secondIndex);
                mRightContain.addView(mRightButtonGroup);
            } else {
                Log.e(TAG, "mCategoryHome[" + mCategoryHome + "] is not avaliable for category");
            }
            break;
        case TitleView.MANAGER:
            if (null != mCategoryManager && mCategoryManager.size() > 1) {
                mRightButtonGroup = createCategory(mCategoryManager, mCategoryManagerButtonClickListener);
                int fisrtIndex = mRightButtonGroup.getFirstIndex(firstCategoryId);
                int secondIndex = mRightButtonGroup.getSelectedIndex(secondCategoryId);
                mRightButtonGroup.updateSelected(fisrtIndex, secondIndex);
                mRightContain.addView(mRightButtonGroup);
            } else {
                Log.e(TAG, "mCategoryManager[" + mCategoryManager + "] is not avaliable for category");
            }
            break;
        case TitleView.SEARCH:
            // The history container is created once and reused on every rebuild; the first time,
            // it is loaded from the saved comma-separated history.
            if (mHistoryContainer == null) {
                mHistoryContainer = createHistoryContainer(new HistoryContainer.OnItemClickListener() {
                    @Override
                    public void onHistoryItemClick(String history) {
                        Log.d(TAG, "onHistoryItemClick history = " + history);
                        if (mTitleView != null) {
                            // A null history item becomes an empty key, and the search mode is set
                            // to text before the key goes into the title bar.
                            if (history == null) {
                                history = "";
                            }
                            DralaLix.updateSearchMode(DralaLix.SearchMode.TEXT);
                            mTitleView.setSearchKey(history);
                        }
                    }

                    @Override
                    public void onHistoryCleared() {
                        Log.d(TAG, "onHistoryCleared");
                    }
                });
                mHistoryContainer.setHistory(getHistories());
            }
            LinearLayout.LayoutParams paramsHis = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // Raw pixel margin, not converted from dp.
            paramsHis.bottomMargin = 23;
            mRightContain.addView(mHistoryContainer, paramsHis);
            break;
        default:
            break;
        }

        mRightContain.addView(mSidePromotion.createSidePromotion(mSidePromotionLayout, mSidePromotionDataList));
        mRightContain.addView(createWeibo());
        mRightContain.addView(mPublicityBoard.createPublicityBoard(mPublicityBoardLayout, mPublicityBoardIconUrls));
    }

    /**
     * With update true the key is also added to history, which needs the search panel to have been
     * built at least once so that mHistoryContainer exists.
     */
    public void setTitleSearchKey(String key, boolean update) {
        mTitleView.setSearchKey(key);
        if (update) {
            mHistoryContainer.addHistory(key);
        }
    }

    public void hideTitleSoftInput() {
        mTitleView.setCursor(false);
    }

    /**
     * Index version used by tab clicks, tag restores and invokeCategory. Indices such as -1 pass
     * straight to updateSelected; the size checks, the history handling and the common tail match
     * the string version.
     */
    private void updateCategoryContent(int tabId, int mainCategoryIndex, int subCategoryIndex) {
        mRightContain.removeAllViews();
        switch (tabId) {
        case TitleView.HOME:
            if (null != mCategoryHome && mCategoryHome.size() > 1) {
                mRightButtonGroup = createCategory(mCategoryHome, mCategoryHomeButtonClickListener);
                mRightButtonGroup.updateSelected(mainCategoryIndex, subCategoryIndex);
                mRightContain.addView(mRightButtonGroup);
            } else {
                Log.e(TAG, "mCategoryHome[" + mCategoryHome + "] is not avaliable for category");
            }
            break;
        case TitleView.MANAGER:
            if (null != mCategoryManager && mCategoryManager.size() > 1) {
                mRightButtonGroup = createCategory(mCategoryManager, mCategoryManagerButtonClickListener);
                mRightButtonGroup.updateSelected(mainCategoryIndex, subCategoryIndex);
                mRightContain.addView(mRightButtonGroup);
            } else {
                Log.e(TAG, "mCategoryManager[" + mCategoryManager + "] is not avaliable for category");
            }
            break;
        case TitleView.SEARCH:
            if (mHistoryContainer == null) {
                mHistoryContainer = createHistoryContainer(new HistoryContainer.OnItemClickListener() {
                    @Override
                    public void onHistoryItemClick(String history) {
                        Log.d(TAG, "onHistoryItemClick history = " + history);
                        if (mTitleView != null) {
                            if (history == null) {
                                history = "";
                            }
                            DralaLix.updateSearchMode(DralaLix.SearchMode.TEXT);
                            mTitleView.setSearchKey(history);
                        }
                    }

                    @Override
                    public void onHistoryCleared() {
                        Log.d(TAG, "onHistoryCleared");
                    }
                });
                mHistoryContainer.setHistory(getHistories());
            }
            LinearLayout.LayoutParams paramsHis = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            paramsHis.bottomMargin = 23;
            mRightContain.addView(mHistoryContainer, paramsHis);
            break;
        default:
            break;
        }

        mRightContain.addView(mSidePromotion.createSidePromotion(mSidePromotionLayout, mSidePromotionDataList));
        mRightContain.addView(createWeibo());
        mRightContain.addView(mPublicityBoard.createPublicityBoard(mPublicityBoardLayout, mPublicityBoardIconUrls));
    }

    /**
     * A null logo or a missing slide view is only logged.
     */
    public void updateLogo(Drawable logo) {
        if (null != mSlideView && null != logo) {
            mSlideView.updateLogo(logo);
        } else {
            Log.d(TAG, "Update Logo Failed, Logo is null!!! SlideView: [" + mSlideView + "");
        }
    }

    public void addDynamicViewWithNoAnimation(View v) {
        mSlideView.addViewWithNoAnimation(v);
    }

    public void addDynamicViewWithRightInAnimation(View v) {
        mSlideView.addViewWithRightInAnimation(v);
    }

    public void scrollDynamicViewToBottom() {
        mSlideView.scrollToBottom();
    }

    public void scrollDynamicViewToTop() {
        mSlideView.scrollToTop();
    }

    public void addDynamicViewWithUpOrDownAnimation(View v) {
        mSlideView.addViewWithUpOrDownAnimation(v);
    }

    public void setPageLoadListener(SlideView.IPageLoadListener l) {
        mSlideView.setPageLoadListener(l);
    }

    public void setCanLoadPrePage(boolean canLoad) {
        mSlideView.setCanLoadPrePage(canLoad);
    }

    public void setCanLoadNextPage(boolean canLoad) {
        mSlideView.setCanLoadNextPage(canLoad);
    }

    /**
     * Registers fifteen filters with the manager that was passed to the constructor.
     */
    private void initUriFilters() {
        Log.d(TAG, "initUriFilters");
        mUriFilterManager.addUriFilter(new SoftOrGameUriFilter());
        mUriFilterManager.addUriFilter(new HomeViewUriFilter());
        mUriFilterManager.addUriFilter(new TopicUriFilter());
        mUriFilterManager.addUriFilter(new ManagerUriFilter());
        mUriFilterManager.addUriFilter(new TopicDetailUriFilter());
        mUriFilterManager.addUriFilter(new AppDetailUriFilter());
        mUriFilterManager.addUriFilter(new AppSearchUriFilter());
        mUriFilterManager.addUriFilter(new VideoDetailUriFilter());
        mUriFilterManager.addUriFilter(new VideoUriFilter());
        mUriFilterManager.addUriFilter(new PictureUriFilter());
        mUriFilterManager.addUriFilter(new PictureDetailUriFilter());
        mUriFilterManager.addUriFilter(new AlbumUriFilter());
        mUriFilterManager.addUriFilter(new SubscribeUriFilter());
        mUriFilterManager.addUriFilter(new VideoDownloadUriFilter());
        mUriFilterManager.addUriFilter(new PictureDownloadUriFilter());
    }

    /**
     * Refreshes the panel at once with the old lists and hands the new configuration to the title,
     * slide view and filters. The API config reload, started with true, later rebuilds both
     * category lists and posts a second refresh.
     */
    public void configChange(Configuration config) {
        Log.d(TAG, "configChange");

        ApiConfig.getInstance().reload(true, new ApiConfig.IConfigChangeListener() {
            @Override
            public void reloadFinish() {
                createCategoryHomeContent();
                createCategoryManagerContent();
                mHandler.sendEmptyMessage(MSG_UPDATE_CATEGORY_CONTENT);
            }
        });

        mTitleView.configChange(config);
        mHandler.sendEmptyMessage(MSG_UPDATE_CATEGORY_CONTENT);
        mSlideView.configChange(config);
        mUriFilterManager.configChange(config);
    }

    /**
     * Runs on InitTask's thread. A null or empty id falls back to "home". The side-ad list comes
     * from DataManager and each item's image is prefetched at the side decoration size. The list,
     * null included, is stored under the id unless the task is cancelled first, in which case the
     * map is left untouched.
     */
    private void initPromotionData(InitTask task, String catterId) {
        if (catterId == null || catterId.length() == 0) {
            catterId = "home";
        }
        List<PromotionInfoItem> list = null;
        PromotionInfoData data = DataManager.getInstance().getPromotionInfoData(catterId);
        if (data != null) {
            if (task.isCancelled()) {
                return;
            }
            list = data.getSideAdList();
        }

        if (!task.isCancelled()) {
            ImageDownloader downloader = null;
            // Size string in width-x-height form, e.g. 200 and 300 pixel dimensions give
            // "200x300".
            String size = mWowSearchMain.getResources().getDimensionPixelSize(R.dimen.w_side_decortion_width) + "x"
                    + mWowSearchMain.getResources().getDimensionPixelSize(R.dimen.w_side_decortion_height);
            if (null != list) {
                if (task.isCancelled()) {
                    return;
                }
                for (PromotionInfoItem item : list) {
                    if (!task.isCancelled()) {
                        if (item != null) {
                            downloader = new ImageDownloader();
                            downloader.loadImageWithSize(item.getImgUrl(), size);
                        }
                    } else {
                        return;
                    }
                }
            }
            // A null list is stored too, so changeSidePromotion later falls back to "home" for
            // this id.
            mSidePromotionDataMap.put(catterId, list);
        }
    }

    /**
     * Clears the URL list and adds the side decoration URL if DataManager has one, so the list
     * ends with zero or one entry. That image is then prefetched at the board's pixel size unless
     * the task was cancelled.
     */
    private void initPublicityBoard(InitTask task) {
        mPublicityBoardIconUrls.clear();
        String url = DataManager.getInstance().getSideDecorationUrl();
        if (null != url) {
            if (task.isCancelled()) {
                return;
            }
            mPublicityBoardIconUrls.add(url);
        }

        if (!task.isCancelled()) {
            ImageDownloader downloader = null;
            String size = mWowSearchMain.getResources().getDimensionPixelSize(R.dimen.w_side_publicity_board_width)
                    + "x"
                    + mWowSearchMain.getResources().getDimensionPixelSize(R.dimen.w_side_publicity_board_height);
            if (null != mPublicityBoardIconUrls && mPublicityBoardIconUrls.size() > 0) {
                if (!task.isCancelled()) {
                    for (String iconUrl : mPublicityBoardIconUrls) {
                        if (!task.isCancelled()) {
                            downloader = new ImageDownloader();
                            downloader.loadImageWithSize(iconUrl, size);
                        } else {
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Loads the six category lists in turn; each call returns early once the task is cancelled.
     * The "home" list then becomes the one shown, and it may be null.
     */
    private void initAllPromotionData(InitTask task) {
        initPromotionData(task, "home");
        initPromotionData(task, "game");
        initPromotionData(task, "soft");
        initPromotionData(task, "picture");
        initPromotionData(task, "video");
        initPromotionData(task, "topic");
        if (mSidePromotionDataMap != null && mSidePromotionDataMap.size() > 0) {
            mSidePromotionDataList = mSidePromotionDataMap.get("home");
        }

    }

    /**
     * Asks DataManager for the logo URL only when none is cached, then prefetches the image at the
     * slide-logo size with an ImageDownloader built with true.
     */
    private void initSlideLogo(InitTask task) {
        if (null == mSlideLogo || "".equals(mSlideLogo)) {
            mSlideLogo = DataManager.getInstance().getSlideLogoUrl();
        }
        String size = mWowSearchMain.getResources().getDimensionPixelSize(R.dimen.w_slide_logo_width) + "x"
                + mWowSearchMain.getResources().getDimensionPixelSize(R.dimen.w_slide_logo_height);
        if (null != mSlideLogo && !task.isCancelled()) {
            ImageDownloader downloader = new ImageDownloader(true);
            downloader.loadImageWithSize(mSlideLogo, size);
        }
    }

    /**
     * Loads side promotions, the publicity board, the slide logo, the update check and the manager
     * tip count in that order, checking for cancellation between steps. Each result is posted to
     * mHandler as soon as it is ready, so the screen fills in piece by piece.
     */
    private class InitTask extends AsyncTask<Void, Integer, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // sLoading makes a second InitTask return at once while one is running; onPostExecute
            // or onCancelled on the main thread clears it again.
            if (!sLoading) {
                sLoading = true;
            } else {
                return null;
            }

            if (isCancelled()) {
                return null;
            }
            initAllPromotionData(InitTask.this);
            if (isCancelled()) {
                return null;
            }
            // Goes through publishProgress so onProgressUpdate posts the code from the main
            // thread; by then the promotion map and the current list have been filled.
            publishProgress(MSG_INIT_FINISH);
            if (isCancelled()) {
                return null;
            }

            initPublicityBoard(InitTask.this);
            if (isCancelled()) {
                return null;
            }
            mHandler.sendEmptyMessage(MSG_UPDATE_SIDE_PUBLICITY_BORAD);

            if (isCancelled()) {
                return null;
            }
            initSlideLogo(InitTask.this);

            if (isCancelled()) {
                return null;
            }
            mHandler.sendEmptyMessage(MSG_UPDATE_SLIDE_LOGO);

            if (isCancelled()) {
                return null;
            }
            checkWowSearchUpdateMsg();

            if (isCancelled()) {
                return null;
            }
            // The returned count travels in arg1 and becomes the manager tab's tip through
            // setManagerTip.
            int updateableSize = SyncPackageManager.getInstance().queryUpdateableApkSize();
            if (isCancelled()) {
                return null;
            }
            // update management tips tag
            mHandler.sendMessage(Message.obtain(mHandler, MSG_UPDATE_MTIP, updateableSize, -1));

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // values[0] is the message code that doInBackground handed to publishProgress.
            mHandler.sendEmptyMessage(values[0]);
        }

        @Override
        protected void onPostExecute(Void result) {
            sLoading = false;
        }

        @Override
        protected void onCancelled() {
            sLoading = false;
        }
    }

    /**
     * Joins entries with a trailing comma, e.g. ["a", "b"] gives "a,b,"; a null or empty list
     * gives "". An entry that itself contains a comma comes back from parse as separate entries.
     */
    private String format(List<String> ary) {
        String result = "";
        if (ary != null && ary.size() >= 1) {
            for (String s : ary) {
                result += s + ",";
            }
        }
        return result;
    }

    /**
     * Inverse of format: "a,b," splits into ["a", "b"] because String.split drops trailing empty
     * strings; null or "" gives an empty list.
     */
    private List<String> parse(String str) {
        List<String> result = new ArrayList<String>();
        if (str != null && str.length() > 0) {
            String[] ary = str.split(",");
            if (ary != null) {
                Collections.addAll(result, ary);
            }
        }
        return result;
    }

    private void saveHistories(List<String> histories) {
        String str = format(histories);
        Config.setSearchHistory(str);
    }

    private List<String> getHistories() {
        String str = Config.getSearchHistory();
        return parse(str);
    }

    /**
     * Runs on InitTask's thread. The stored flag is cleared before binding, so one flag setting
     * leads to one check. When the server reports update flag 1 or 2, the UpdateManager is posted
     * to mHandler to show the update dialog.
     */
    private void checkWowSearchUpdateMsg() {
        boolean needCheck = Config.getUpdateFlag();
        if (needCheck) {
            Config.setUpdateFlag(false);
            UpdateConnection connection = new UpdateConnection() {
                @Override
                public void onConnected(UpdateManager manager) {
                    // update flag 2 or 1 means a new version is available
                    if (manager.getUpdateFlag() == 2 || manager.getUpdateFlag() == 1) {
                        Log.d(TAG, "Update needed!");
                        Log.d(TAG, "VCode: " + manager.getVersionCode() + " VName: " + manager.getVersionName());
                        mHandler.sendMessage(Message.obtain(mHandler, MSG_UPDATE_WOWSEARCH, manager));
                    } else {
                        Log.d(TAG, "Can't establish connection to update server");
                    }
                }

                @Override
                public int getVersionCode() {
                    int versionCode = -1;
                    try {
                        // The version code stays -1 if the package lookup fails, and that value is
                        // what the update connection receives.
                        PackageInfo pinfo = getContext().getPackageManager().getPackageInfo(getPackageName(), 0);
                        versionCode = pinfo.versionCode;
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    return versionCode;
                }

                @Override
                public String getPackageName() {
                    return getContext().getPackageName();
                }

                @Override
                public String getEdition() {
                    return "pad";
                }
            };
            UpdateManager.bindUpdateServer(connection);
        }
    }

    /**
     * Rebuilds the home entries from the main_category_home array: positions 0 to 4 become soft,
     * game, video, picture and topic with ids "0" to "4", and further entries are ignored. Each
     * sub-list starts empty and its own SecondaryCategoryUpdateTask fills it. Any exception is
     * logged and printed, which can leave the list partly built and the click listener from an
     * earlier call in place.
     */
    private void createCategoryHomeContent() {
        try {
            mCategoryHome = new ArrayList<ButtonGroup.Water>();
            String[] mainCategories = getResources().getStringArray(R.array.main_category_home);
            int length = mainCategories.length;
            List<ButtonGroup.Water> video_subC = null;
            for (int i = 0; i < length; i++) {
                switch (i) {
                case 0:
                    Log.d(TAG, "init application's subCategory");
                    List<ButtonGroup.Water> application_subC = new ArrayList<ButtonGroup.Water>();
                    ButtonGroup.Water application = new ButtonGroup.Water(null, mainCategories[i],
                            "0", application_subC, -1);
                    mCategoryHome.add(application);
                    // The task appends to application_subC on a background thread after the Water
                    // already holds that list, then posts a panel refresh.
                    new SecondaryCategoryUpdateTask(application_subC, "soft").execute();
                    break;
                case 1:
                    Log.d(TAG, "init game's subCategory");
                    List<ButtonGroup.Water> game_subC = new ArrayList<ButtonGroup.Water>();
                    ButtonGroup.Water game = new ButtonGroup.Water(null, mainCategories[i], "1", game_subC, -1);
                    mCategoryHome.add(game);
                    new SecondaryCategoryUpdateTask(game_subC, "game").execute();
                    break;
                case 2:
                    Log.d(TAG, "init video's subCategory");
                    video_subC = new ArrayList<ButtonGroup.Water>();
                    // Fixed first video sub-entry with id "-1"; the click listener turns that id
                    // into a SubscribeUri instead of a VideoUri.
                    video_subC.add(new ButtonGroup.Water(null, getResources().getString(
                            R.string.category_video_attention), "-1"));
                    ButtonGroup.Water video = new ButtonGroup.Water(null, mainCategories[i], "2", video_subC, -1);
                    mCategoryHome.add(video);
                    new SecondaryCategoryUpdateTask(video_subC, "video").execute();
                    break;
                case 3:
                    Log.d(TAG, "init picture's subCategory");
                    List<ButtonGroup.Water> picture_subC = new ArrayList<ButtonGroup.Water>();
                    ButtonGroup.Water picture = new ButtonGroup.Water(null, mainCategories[i], "3", picture_subC, -1);
                    mCategoryHome.add(picture);
                    new SecondaryCategoryUpdateTask(picture_subC, "picture").execute();
                    break;
                case 4:
                    Log.d(TAG, "init topic's subCategory");
                    List<ButtonGroup.Water> topic_subC = new ArrayList<ButtonGroup.Water>();
                    // Topic holds the sub-category list that the task below fills.
                    ButtonGroup.Water topic = new ButtonGroup.Water(null, mainCategories[i], "4", topic_subC, -1);
                    mCategoryHome.add(topic);
                    new SecondaryCategoryUpdateTask(topic_subC, "topic").execute();
                    break;
                }
            }
            // Maps a click in the home group to a URI. The top-level id picks the category and
            // switches the side promotion to it; a chosen sub-entry adds its id and name, is
            // passed to DralaLix.categoryClick and is recorded with addAttention, using firstFlag
            // and secondFlag as the indices. Without a sub-entry DralaLix.sideClick is called
            // instead.
            mCategoryHomeButtonClickListener = new ButtonGroup.OnButtonClickListener() {
                @Override
                public void onButtonClick(int firstFlag, ButtonGroup.WaterButton first, int secondFlag,
                        ButtonGroup.WaterButton second) {
                    Log.d(TAG, "mCategoryHomeButtonClickListener onButtonClick");
                    ButtonGroup.Water wFirst = first.getWater();
                    ButtonGroup.Water wSecond = null;
                    if (null != second) {
                        wSecond = second.getWater();
                    }

                    Log.d(TAG, "waterSecond = " + wSecond);

                    String id = null;
                    String name = null;
                    // Integer.valueOf throws NumberFormatException for a non-numeric id; the
                    // top-level ids here are the strings "0" to "4" set above.
                    switch (Integer.valueOf(wFirst.getId())) {
                    // soft the category is application, use SoftOrGameUri
                    case CATEGORY_ID_SOFT:
                        changeSidePromotion("soft");
                        IUri uri;
                        if (null == wSecond) {
                            uri = new SoftOrGameUri("soft");
                            DralaLix.sideClick(mWowSearchMain, "soft");
                        } else {
                            id = wSecond.getId();
                            name = wSecond.getContent();
                            uri = new SoftOrGameUri("soft", "" + id, name);
                            DralaLix.categoryClick(mWowSearchMain, "soft", wSecond);
                            addAttention("soft", wSecond.getId(), wSecond.getContent(),
                                    wSecond.getContent(), firstFlag, secondFlag);
                        }
                        dispatchUri(uri);
                        break;
                    // game the category is game, use SoftOrGameUri
                    case CATEGORY_ID_GAME:
                        changeSidePromotion("game");
                        IUri gameUri;
                        if (null == wSecond) {
                            gameUri = new SoftOrGameUri("game");
                            DralaLix.sideClick(mWowSearchMain, "game");
                        } else {
                            id = wSecond.getId();
                            name = wSecond.getContent();
                            gameUri = new SoftOrGameUri("game", "" + id, name);
                            DralaLix.categoryClick(mWowSearchMain, "game", wSecond);
                            addAttention("game", wSecond.getId(), wSecond.getContent(),
                                    wSecond.getContent(), firstFlag, secondFlag);
                        }
                        dispatchUri(gameUri);
                        break;
                    // video the category is video or subscribe,use VideoUri or
                    // SubscribeUri
                    case CATEGORY_ID_VIDEO:
                        changeSidePromotion("video");
                        // The subscribe entry dispatches a SubscribeUri named after its content
                        // and is not recorded with addAttention.
                        if (wSecond != null && "-1".equals(wSecond.getId())) {
                            IUri subscribeUri = new SubscribeUri(wSecond.getContent());
                            dispatchUri(subscribeUri);
                            DralaLix.categoryClick(mWowSearchMain, "video", wSecond);
                        } else {
                            if (null != wSecond) {
                                id = wSecond.getId();
                                name = wSecond.getContent();
                                DralaLix.categoryClick(mWowSearchMain, "video", wSecond);
                                addAttention("video", wSecond.getId(), wSecond.getContent(),
                                        wSecond.getContent(), firstFlag, secondFlag);
                            } else {
                                id = null;
                                DralaLix.sideClick(mWowSearchMain, "video");
                            }
                            // With no sub-entry both id and name are null, so the URI covers the
                            // whole video category.
                            IUri videoUri = new VideoUri("video", id, name, firstFlag, secondFlag);
                            dispatchUri(videoUri);
                        }
                        break;
                    // picture the category is picture,use PictureUri
                    case CATEGORY_ID_PICTURE:
                        changeSidePromotion("picture");
                        IUri pictureUri;
                        String type = "picture";
                        if (null != wSecond) {
                            id = wSecond.getId();
                            DralaLix.categoryClick(mWowSearchMain, "picture", wSecond);
                            addAttention("picture", wSecond.getId(), wSecond.getContent(),
                                    wSecond.getContent(), firstFlag, secondFlag);
                            name = wSecond.getContent();
                        } else {
                            DralaLix.sideClick(mWowSearchMain, "picture");
                        }

                        // type is always "picture"; id and name stay null when no sub-entry was
                        // chosen.
                        pictureUri = new PictureUri(type, id, name);
                        dispatchUri(pictureUri);
                        break;
                    // topic the category is topic,use TopicUri
                    case CATEGORY_ID_TOPIC:
                        changeSidePromotion("topic");
                        IUri topicUri;
                        if (null != wSecond) {
                            id = wSecond.getId();
                            // For topics the sub-entry's id itself serves as the topic URL; no
                            // sub-entry gives a null URL.
                            String url = id;
                            topicUri = new TopicUri(url);
                            DralaLix.categoryClick(mWowSearchMain, "topic", wSecond);
                            addAttention("topic", wSecond.getId(), wSecond.getContent(),
                                    wSecond.getContent(), firstFlag, secondFlag);
                        } else {
                            id = null;
                            topicUri = new TopicUri(null);
                            DralaLix.sideClick(mWowSearchMain, "topic");
                        }
                        dispatchUri(topicUri);
                        break;
                    default:
                        Log.w(TAG, "unknown water button group");
                    }
                }
            };
        } catch (Exception e) {
            Log.e(TAG, "got error Exception");
            e.printStackTrace();
        }
    }

    /**
     * Fetches the secondary categories of one type from ApiConfig off the main thread and appends
     * them to the list the parent Water already holds, then asks mHandler for a panel rebuild. The
     * refresh is posted even when the fetch returned null.
     */
    private class SecondaryCategoryUpdateTask extends AsyncTask<Void, Void, Void> {
        private List<ButtonGroup.Water> mWater;
        private String mType;

        public SecondaryCategoryUpdateTask(List<ButtonGroup.Water> water, String type) {
            mWater = water;
            mType = type;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            List<SecondaryCategory> sc = ApiConfig.getInstance().getResSecondaryCategoryItems(mType);
            if (null != sc) {
                int size = sc.size();
                Log.d(TAG, "init application's subCategory , got size = " + size);
                for (int j = 0; j < size; j++) {
                    SecondaryCategory s = sc.get(j);
                    // Entries are appended after any preset ones, so the video subscribe entry
                    // stays first.
                    mWater.add(new ButtonGroup.Water(null, s.getName(), s.getId()));
                }
            }
            mHandler.sendEmptyMessage(MSG_UPDATE_CATEGORY_CONTENT);
            return null;
        }
    }

    /**
     * Builds the manager tab from resource arrays: top-level entry 0 takes its sub-entries from
     * main_category_manager_download and entry 1 from main_category_manager_upload, and each
     * sub-entry's id is its position as a string. Download sub-entries are built with 1 as the
     * last argument and upload ones with 0.
     */
    private void createCategoryManagerContent() {
        mCategoryManager = new ArrayList<ButtonGroup.Water>();
        String[] method_downloads = getResources().getStringArray(R.array.main_category_manager);
        int length = method_downloads.length;
        for (int i = 0; i < length; i++) {
            switch (i) {
            case 0:
                List<ButtonGroup.Water> download_subC = new ArrayList<ButtonGroup.Water>();
                String[] download_sec = getResources().getStringArray(R.array.main_category_manager_download);
                int len = download_sec.length;
                for (int j = 0; j < len; j++) {
                    download_subC.add(new ButtonGroup.Water(null, download_sec[j], "" + j, 1));
                }
                ButtonGroup.Water download = new ButtonGroup.Water(null, method_downloads[i], "" + i, download_subC, -1);
                mCategoryManager.add(download);
                break;
            case 1:
                List<ButtonGroup.Water> upload_subC = new ArrayList<ButtonGroup.Water>();
                String[] upload_sec = getResources().getStringArray(R.array.main_category_manager_upload);
                int len2 = upload_sec.length;
                for (int j = 0; j < len2; j++) {
                    upload_subC.add(new ButtonGroup.Water(null, upload_sec[j], "" + j, 0));
                }
                ButtonGroup.Water upload = new ButtonGroup.Water(null, method_downloads[i], "" + i, upload_subC, 0);
                mCategoryManager.add(upload);
                break;
            }
        }

        // Indexed by the local-resource sub-entry id: "0" gives application, "1" video and "2"
        // picture, so the upload array's order must match this table.
        final String[] typeTags = { "application", "video", "picture" };
        mCategoryManagerButtonClickListener = new ButtonGroup.OnButtonClickListener() {

            @Override
            public void onButtonClick(int firstFlag, ButtonGroup.WaterButton first, int secondFlag,
                    ButtonGroup.WaterButton second) {
                Log.d(TAG, "mCategoryManagerButtonClickListener onButtonClick");
                ButtonGroup.Water wFirst = first.getWater();
                ButtonGroup.Water wSecond = null;
                if (null != second) {
                    wSecond = second.getWater();
                }
                // Top-level id 0 without a sub-entry opens the download task manager. With one,
                // its id is parsed and given to the registered OnMgrDownloadTaskListener, e.g. "2"
                // arrives as 2, the value of MGR_DOWNLOAD_TASK_ALL_DELETE. Id 1 opens local
                // applications through their own URI, and video or picture through a file URI
                // carrying that type tag.
                switch (Integer.valueOf(wFirst.getId())) {
                // download tasks: show the task manager or forward the sub action
                case 0:
                    if (second == null) {
                        Log.d(TAG, "[debug] DOWNLOAD TASK MANAGER URI");
                        IUri downloadUri = new DownloadTaskManagerUri(0);
                        dispatchUri(downloadUri);
                    } else {
                        if (mOnMgrDownloadTaskListener != null) {
                            mOnMgrDownloadTaskListener.onClick(Integer.valueOf(wSecond.getId()));
                        }
                    }
                    break;
                // local resources: applications or files of the selected type
                case 1:
                    IUri uri;
                    if ("application".equals(typeTags[Integer.valueOf(wSecond.getId())])) {
                        uri = new AppLocalResourceManagerUri(1);
                    } else {
                        uri = new FileLocalResourceManagerUri(1,
                                typeTags[Integer.valueOf(wSecond.getId())]);
                    }
                    dispatchUri(uri);
                    break;
                default:
                    Log.w(TAG, "unknown water id [" + wFirst.getId() + "]");
                }
            }
        };
    }

    /**
     * Posts the move through mHandler instead of moving the arrow directly; any tab id other than
     * home, manager or search leaves the arrow where it is.
     */
    public void moveArrowTo(int titleId) {
        switch (titleId) {
        case TitleView.HOME:
            mHandler.sendMessage(Message.obtain(mHandler, MSG_MOVE_NAV, NAV_ARROW_MARGIN_LEFT_1, -1));
            break;
        case TitleView.MANAGER:
            mHandler.sendMessage(Message.obtain(mHandler, MSG_MOVE_NAV, NAV_ARROW_MARGIN_LEFT_2, -1));
            break;
        case TitleView.SEARCH:
            mHandler.sendMessage(Message.obtain(mHandler, MSG_MOVE_NAV, NAV_ARROW_MARGIN_LEFT_3, -1));
            break;
        }
    }

    /**
     * The tag given to onClick is the position of the chosen download sub-entry, compared by value
     * against these three constants.
     */
    public interface OnMgrDownloadTaskListener {
        public static final int MGR_DOWNLOAD_TASK_ALL_PAUSE = 0;
        public static final int MGR_DOWNLOAD_TASK_ALL_RESUME = 1;
        public static final int MGR_DOWNLOAD_TASK_ALL_DELETE = 2;

        public void onClick(int tag);
    }

    /**
     * Title tab click: rebuilds the panel, moves the arrow and dispatches the tab's start URI. The
     * manager tab opens local applications with sub-entry 0 selected when the title shows a tip,
     * and otherwise the download task list. The search tab passes on the current key and whether
     * it came from voice; voice searches are also recorded through onSearchEvent.
     */
    @Override
    public void onClick(int titleId, boolean byVoiceSearch) {
        Log.d(TAG, "onTitleClickListener which = " + titleId);

        IUri uri;
        switch (titleId) {
        case TitleView.HOME:
            updateCategoryContent(TitleView.HOME, -1, -1);
            mHandler.sendMessage(Message.obtain(mHandler, MSG_MOVE_NAV, NAV_ARROW_MARGIN_LEFT_1, -1));
            uri = new HomeViewUri();
            dispatchUri(uri);
            break;
        case TitleView.MANAGER:
            mHandler.sendMessage(Message.obtain(mHandler, MSG_MOVE_NAV, NAV_ARROW_MARGIN_LEFT_2, -1));
            ManagerUri filterUri;
            if (!mTitleView.hasTip()) {
                updateCategoryContent(TitleView.MANAGER, 0, -1);
                filterUri = new DownloadTaskManagerUri(0);
            } else {
                updateCategoryContent(TitleView.MANAGER, 1, 0);
                filterUri = new AppLocalResourceManagerUri(1);
            }
            dispatchUri(filterUri);
            break;
        case TitleView.SEARCH:
            updateCategoryContent(TitleView.SEARCH, -1, -1);
            mHandler.sendMessage(Message.obtain(mHandler, MSG_MOVE_NAV, NAV_ARROW_MARGIN_LEFT_3, -1));
            uri = new AppSearchUri(false, null);
            ((AppSearchUri) uri).setSearch(byVoiceSearch);
            ((AppSearchUri) uri).setSearchKey(mTitleView.getSearchKey());
            dispatchUri(uri);
            if (byVoiceSearch) {
                // record the search key of a voice search
                onSearchEvent(true, mTitleView.getSearchKey());
            }
            break;
        }
    }

    /**
     * Switches to the search tab first, then starts VoiceRecognition for a result when the plugin
     * is detected, and otherwise offers to download the plugin.
     */
    private void voiceSearch() {
        mTitleView.invokeSelected(TitleView.SEARCH, false, "", false);
        if (Helper.detectGoogleVoiceSearchPlugin(getContext())) {
            Intent intent = new Intent(getContext(), VoiceRecognition.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            getContext().startActivityForResult(intent, VOICE_SEARCH_REQUEST_CODE);
        } else {
            showDownloadVoiceSearchPluginDialog();
        }
    }

    /**
     * The positive button fetches the plugin's details in a background task and posts them to
     * mHandler, which starts the download; a failed fetch is only logged. The negative button does
     * nothing beyond closing the dialog.
     */
    private void showDownloadVoiceSearchPluginDialog() {
        new AlertDialog.Builder(getContext())
                .setTitle(getResources().getString(R.string.voice_search_plugin_dialog_title))
                .setPositiveButton(getResources().getString(R.string.voice_search_plugin_dialog_download),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The fetch runs off the main thread and its result goes through
                                // mHandler, so the download is started on the main thread.
                                new AsyncTask<Integer, Integer, Integer>() {
                                    @Override
                                    protected Integer doInBackground(Integer... integers) {
                                        ListItem voicePlugin = DataManager.getInstance().skipToVoiceSearchPage();
                                        if (null != voicePlugin) {
                                            LogUtils.te(TAG, "get an voice search plugin detail, plugin id = "
                                                    + voicePlugin.getId());
                                            Message m = mHandler.obtainMessage(MSG_DOWNLOAD_VOICE_SEARCH_PLUGIN);
                                            m.obj = voicePlugin;
                                            mHandler.sendMessage(m);
                                        } else {
                                            LogUtils.te(TAG, "fail to get voice search plugin detail");
                                        }
                                        return 0;
                                    }
                                }.execute(0);
                            }
                        }).setNegativeButton(getResources().getString(R.string.voice_search_plugin_dialog_cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).setMessage(getResources().getString(R.string.voice_search_plugin_dialog_msg)).create()
                .show();
    }

    /**
     * Only one listener is kept; each call replaces the previous one, and with null the download
     * sub-entries do nothing.
     */
    public void setOnMgrDownloadTaskListener(OnMgrDownloadTaskListener listener) {
        mOnMgrDownloadTaskListener = listener;
    }

    private OnMgrDownloadTaskListener mOnMgrDownloadTaskListener;

    private TitleView.OnSearchEventListener mOnSearchEventListener;

    /**
     * Single target for search events, replaced on each call.
     */
    public void setOnSearchEventListener(TitleView.OnSearchEventListener l) {
        mOnSearchEventListener = l;
    }

    /**
     * A voice search with a non-null key is added to history if the history container exists;
     * every event is then passed to the registered listener, if any.
     */
    @Override
    public void onSearchEvent(boolean byVoiceSearch, String key) {
        if (true == byVoiceSearch && key != null) {
            if (null != mHistoryContainer) {
                mHistoryContainer.addHistory(key);
            }
        }

        if (null != mOnSearchEventListener) {
            mOnSearchEventListener.onSearchEvent(byVoiceSearch, key);
        }
    }

    /**
     * The tips string must be a decimal integer or Integer.valueOf throws; the count is posted so
     * the title bar is updated on the main thread.
     */
    @Override
    public void setManagementTips(String tips) {
        int tipCount = Integer.valueOf(tips);
        // update management tips tag
        mHandler.sendMessage(Message.obtain(mHandler, MSG_UPDATE_MTIP, tipCount, -1));
    }

    @Override
    public void onBack() {
        Log.d(TAG, "onBack titleview");
        back();
    }

    /**
     * Posted rather than handled here, so the database reads and notifications in
     * notifycationSubscribe run on the main thread.
     */
    @Override
    public void subscribeUpdate() {
        mHandler.sendEmptyMessage(MSG_UPDATE_SUBSCRIBE);
    }

    /**
     * Shows one notification per subscription that has updates, and only when at least one
     * subscription exists.
     */
    private void notifycationSubscribe() {
        List<PictureDetailPageView.SubscribeItem> subscribeList = DBHelper.getInstance(mWowSearchMain)
                .getSubscribeDBHelper().getSubscribe();
        if (subscribeList != null && subscribeList.size() > 0) {
            List<PictureDetailPageView.SubscribeItem> subscribeListUpdate = DBHelper.getInstance(mWowSearchMain)
                    .getSubscribeDBHelper().getAllUpdateSubscribe();
            if (subscribeListUpdate != null && subscribeListUpdate.size() > 0) {
                for (PictureDetailPageView.SubscribeItem item : subscribeListUpdate) {
                    Helper.showNotification(getContext(), item);
                }
            }
        }
    }

    /**
     * Enter is passed to the title bar only while the given URI is an app search.
     */
    void keyCodeEnter(IUri uri) {
        Log.d(TAG, "keyCodeEnter ddddddddddddd");
        if (uri != null && uri instanceof AppSearchUri) {
            if (mTitleView != null) {
                mTitleView.keyCodeEnter();
            }
        }
    }

    /**
     * Returns true when no download is running. Otherwise a dialog is shown and false returned:
     * confirming pauses every task and finishes the activity, cancelling leaves everything as it
     * was.
     */
    boolean exit() {
        boolean canExit = true;
        if (mDownloadService != null && mDownloadService.isTaskRunning()) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
            dialog.setTitle(R.string.alert);
            dialog.setMessage(R.string.download_exit_msg1);
            dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Do nothing
                }
            });
            dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // A failure while pausing is printed, and the activity finishes anyway.
                    try {
                        // just pause all task.
                        if (mDownloadService != null) {
                            mDownloadService.pauseAllTask();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    mWowSearchMain.finish();
                }
            });
            dialog.show();
            canExit = false;
        } else {
            canExit = true;
        }
        return canExit;
    }

    /**
     * Always shows the dialog and returns false; the activity finishes only if the user confirms.
     */
    boolean confirmExit() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
        dialog.setTitle(R.string.alert);
        dialog.setMessage(R.string.download_exit_msg2);
        dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Do nothing
            }
        });
        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mWowSearchMain.finish();
            }
        });
        dialog.show();
        return false;
    }

    /**
     * Opaque snapshot returned by getProxyTag and consumed by setProxyTag; its fields are read
     * only inside this class.
     */
    private static class ProxyTag {
        private Object mTitleTag;
        private int mOffset;
        private Object mRightTag;
    }

    /**
     * Tab and button-group selection saved inside a ProxyTag and replayed through
     * updateCategoryContent.
     */
    private static class RightTag {
        private int mWhich;
        private int mFirstSelected;
        private int mSecondSelected;
    }

    /**
     * Picks the list stored under id, falling back to "home" when that id has no entry or a null
     * list, and redraws the side promotion. Nothing happens while the map is still empty, before
     * InitTask has stored any list.
     */
    public void changeSidePromotion(String id) {
        if (mSidePromotionDataMap != null && mSidePromotionDataMap.size() > 0) {
            mSidePromotionDataList = mSidePromotionDataMap.get(id);
            Log.d(TAG, "changeSidePromotion " + id + " " + mSidePromotionDataList);

            if (mSidePromotionDataList == null) {
                mSidePromotionDataList = mSidePromotionDataMap.get("home");
            }

            mSidePromotion.createSidePromotion(mSidePromotionLayout, mSidePromotionDataList);
        }

    }

    @Override
    public void onVoiceButtonClick() {
        voiceSearch();
    }

    /**
     * The arrow views follow TouchScrollView's callbacks: shown as VISIBLE or taken out of layout
     * with GONE.
     */
    @Override
    public void onShowDownArrow() {
        mTouchDownArrow.setVisibility(View.VISIBLE);
    }

    @Override
    public void onHideDownArrow() {
        mTouchDownArrow.setVisibility(View.GONE);
    }

    @Override
    public void onShowUpArrow() {
        mTouchUpArrow.setVisibility(View.VISIBLE);
    }

    @Override
    public void onHideUpArrow() {
        mTouchUpArrow.setVisibility(View.GONE);
    }

    /**
     * Touch up asks the scroll view to hide its arrows if needed, and touch down asks it to show
     * them.
     */
    @Override
    public void onActionUp() {
        mTouchScrollView.hideArrowIfNeed();
    }

    @Override
    public void onActionDown() {
        mTouchScrollView.showArrowIfNeed();
    }
}
