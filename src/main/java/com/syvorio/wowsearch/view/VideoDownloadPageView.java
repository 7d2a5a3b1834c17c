/*
 * Builds the download page for one video or picture item. It turns the supplied source parts into
 * check-list rows, shows storage totals, and lets the user pick a resource site, toggle
 * select-all, and start an immediate or timed download. The constructor converts parts into
 * VideoDownloadListData lists and inflates the layout. It then calls init to label the page and
 * wire listeners, and initAdapter and fillAdapter to fill the list. The row lists, the adapter's
 * need-download list and the current site's part list are shared state, and the site picker swaps
 * them together. On download, checked rows are matched back to parts by name and handed to
 * DownloadManager.
 */
package com.syvorio.wowsearch.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.text.format.Time;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.syvorio.wowsearch.R;
import com.syvorio.wowsearch.WowSearchMainProxy;
import com.syvorio.wowsearch.adapter.VideoDownloadListAdapter;
import com.syvorio.wowsearch.data.SourcesItem;
import com.syvorio.wowsearch.data.SourcesPartItem;
import com.syvorio.wowsearch.data.VideoDownloadListData;
import com.syvorio.wowsearch.data.letou.LtDataItemBase;
import com.syvorio.wowsearch.data.letou.LtPictureItem;
import com.syvorio.wowsearch.data.letou.LtVideoItem;
import com.syvorio.wowsearch.download.DownloadManager;
import com.syvorio.wowsearch.network.ThumbnailAlbumDownloader;
import com.syvorio.wowsearch.uri.SimpleUri;
import com.syvorio.wowsearch.utils.Helper;
import com.syvorio.wowsearch.utils.DralaLix;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds two popups (site list and time picker) that sit outside its own layout; callers reach them
 * through getMoreUrlWindow and getSetTimeWindow.
 */
public class VideoDownloadPageView extends LinearLayout {
    private final String TAG = "wowSearch:VideoDownloadPageView";
    private TextView mVideoTitleName;
    private TextView mAllStorageSize;// 总存储空间大小
    private TextView mUsedStorageSize;// 已使用存储空间大小
    private TextView mAvailableStorageSize; // 剩余可用空间大小
    private TextView mCurrentResourceSite;// 当前资源站点
    private TextView mSelectedVideoSize;// 选中视频的大小
    /**
     * This class only ever sets it to false, on deselect-all. The download button shows the
     * not-enough-space toast whenever it is false, so it must be set true from outside before any
     * download can start.
     */
    public boolean isEnoughSpace;// 是否有足够的存储空间下载选中的内容

    private Button mSelectMoreRessiteBtn; // 选择更多资源站点
    private Button mCancelAllSelectedBtn; // 取消全选
    private Button mDownloadSelectedVideoBtn; // 下载选中的视频
    private TimePicker mTimePicker;// 选择定时下载时间window
    private TextView mTime;// 当前时间

    private LinearLayout mDownloadWaySetting; // 下载方式
    private Button mDownloadNow; // 立即下载
    private Button mDownloadTiming; // 定时下载

    private MorePopWindow mMoreUrlsPopup = null; // 更多视频资源站window
    private LinearLayout mMoreUrlsPopupView;
    private ListView mLvUrlItems;
    private MoreUrlAdapter mMoreUrlAdapter;
    private ListView mVideoDownloadListView; // 视频/图片下载列表
    private VideoDownloadListAdapter mAdapter; // 下载列表的适配器
    /**
     * Index into the per-site lists and the site-name list; starts at the constructor's
     * selectedRes and follows clicks in the site popup.
     */
    private int mSelectPos = 0;
    /**
     * Format string with one placeholder, chosen in init for video or picture; "--" is filled in
     * when nothing is selected.
     */
    private String mSelectSizeStr;
    private int mDownloadType = 1;// 下载方式的标志，1：立即下载，2：定时下载
    private final int DOWNLOAD_NOW_TYPE = 1, DOWNLOAD_TIMING_TYPE = 2;

    private Context mContext;
    private PopupWindow setTimeWindow;// 选择下载时间的弹框
    private LinearLayout mTimeView;
    private WowSearchMainProxy mProxy;
    /**
     * In the video case this is the same list object held inside mAllSourcesPartItems, and it is
     * replaced by reference when a site is picked.
     */
    private List<SourcesPartItem> mCurrentDownloadVideoPartList = new ArrayList<SourcesPartItem>();// 当前视频资源站点的所有片段列表
    private List<VideoDownloadListData> mCurrentVideoDownloadDataList = new ArrayList<VideoDownloadListData>(); // 当前视频资源站点的下载列表
    /**
     * Index-aligned with mAllSourcesPartItems: entry i holds the rows built from site i, or an
     * empty list if site i had no parts.
     */
    private List<List<VideoDownloadListData>> mAllVideoResDownloadDataList = new ArrayList<List<VideoDownloadListData>>();// 所有视频资源站点的下载列表
    private List<List<SourcesPartItem>> mAllSourcesPartItems = new ArrayList<List<SourcesPartItem>>();
    private LtVideoItem mLtVideoItem;
    private LtPictureItem mLtPicItem;
    private List<String> mMoreUrlList = new ArrayList<String>();
    private SimpleUri mUri;
    private String mCategory;

    private int mSeletedType = 4;// 当前全选或全不选的状态，3为全不选状态，4为全选状态
    /**
     * Values 3 and 4 double as Handler message codes, so they must stay distinct from
     * UPDATE_SET_TIME_WINDOW_TIME (1).
     */
    public final int ALL_SELETED_FLAG = 3;
    public final int CANCEL_ALL_SELETED_FLAG = 4;
    /**
     * Only the time window's confirm button sets this to true. The timed branch of the download
     * button refuses until it is true.
     */
    private boolean isSetDownloadTime = false;// 是否已经设定了定时下载的时间
    
    private final int UPDATE_SET_TIME_WINDOW_TIME = 1;

    /**
     * In the video case, allSourcesPartItems must have an entry at index selectedRes and ltitem
     * must be an LtVideoItem. Any other category casts ltitem to LtPictureItem and reads only
     * sourcesPartItems.
     */
    public VideoDownloadPageView(Context context, String category, LtDataItemBase ltitem,
            List<SourcesItem> morePerWebSites, List<SourcesPartItem> sourcesPartItems,
            List<List<SourcesPartItem>> allSourcesPartItems, int totalCount,
            int selectedRes, WowSearchMainProxy proxy, SimpleUri uri) {
        super(context);
        mProxy = proxy;
        mCategory = category;
        mContext = context;
        mUri = uri;
        mSelectPos = selectedRes;

        // The video category builds row lists for every site up front, so switching sites later
        // needs no rebuild.
        if (category.equals("video")) {
            mLtVideoItem = (LtVideoItem) ltitem;
            mAllSourcesPartItems = allSourcesPartItems;

            // A null or empty part list for the chosen site leaves mCurrentDownloadVideoPartList
            // as the empty list from its initializer.
            if ((allSourcesPartItems.get(selectedRes) != null) && (allSourcesPartItems.get(selectedRes).size() > 0)) {
                mCurrentDownloadVideoPartList = allSourcesPartItems.get(selectedRes);
            }

            // Must run before the next line reads mAllVideoResDownloadDataList. It appends to that
            // list, so it must run only once per view.
            setAllVideoResDownloadDataList(mAllSourcesPartItems);

            if ((mAllVideoResDownloadDataList != null) && (mAllVideoResDownloadDataList.size() > 0)) {
                mCurrentVideoDownloadDataList = mAllVideoResDownloadDataList.get(selectedRes);
            }

        } else {
            if ((sourcesPartItems != null) && (sourcesPartItems.size() > 0)) {
                mCurrentDownloadVideoPartList = sourcesPartItems;
            }
            mLtPicItem = (LtPictureItem) ltitem;
            setPictureResDownloadDataList(sourcesPartItems);
        }

        LayoutInflater inflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflate.inflate(R.layout.video_download_page, this, true);

        // Inflated without a parent so it can become the content of the separately shown time
        // popup.
        mTimeView = (LinearLayout) inflate.inflate(R.layout.setting_download_time, null);

        mVideoTitleName = (TextView) findViewById(R.id.video_title_name);
        mAllStorageSize = (TextView) findViewById(R.id.tv_all_storage_size);
        mUsedStorageSize = (TextView) findViewById(R.id.tv_used_storage_size);
        mAvailableStorageSize = (TextView) findViewById(R.id.tv_available_storage_size);
        mCurrentResourceSite = (TextView) findViewById(R.id.tv_current_resource_site);
        mSelectedVideoSize = (TextView) findViewById(R.id.tv_selected_video_size);

        mSelectMoreRessiteBtn = (Button) findViewById(R.id.btn_select_more_resource_site);
        mCancelAllSelectedBtn = (Button) findViewById(R.id.btn_cancel_all_selected);
        mDownloadSelectedVideoBtn = (Button) findViewById(R.id.btn_download_selected_video);

        mDownloadWaySetting = (LinearLayout) findViewById(R.id.ll_download_way_setting);
        mDownloadNow = (Button) findViewById(R.id.btn_download_now);
        mDownloadTiming = (Button) findViewById(R.id.btn_download_timing);

        mMoreUrlsPopupView = (LinearLayout) inflate.inflate(R.layout.setting, null);

        mLvUrlItems = (ListView) mMoreUrlsPopupView.findViewById(R.id.lv_settings);

        mVideoDownloadListView = (ListView) findViewById(R.id.lv_download_video_list);
        mTimePicker = (TimePicker) mTimeView.findViewById(R.id.timePicker);
        mTime = (TextView) mTimeView.findViewById(R.id.tv_time);
        
        // 24-hour mode matches the 0-23 hour values the Handler writes into the picker.
        mTimePicker.setIs24HourView(true);

        // Immediate download is the initial mode, matching mDownloadType's default of 1.
        mDownloadNow.setSelected(true);
        if (mMoreUrlsPopup == null) {
            mMoreUrlsPopup = new MorePopWindow(mContext, mMoreUrlsPopupView,
                    (int) getResources().getDimension(R.dimen.more_url_list_width), LayoutParams.WRAP_CONTENT, true,
                    new BodyKeyEvent());
        }

        setTimeWindow = new PopupWindow(mTimeView, 247, LayoutParams.WRAP_CONTENT);

        if (!category.equals("video")) {
            mSelectMoreRessiteBtn.setVisibility(View.GONE);// 非视频时隐藏选择更多资源站点的按钮
        }

        // init, which sets the labels and attaches every click listener, runs only when at least
        // one site is given. The name of site 0 is the one shown as the current site.
        if ((morePerWebSites != null) && (morePerWebSites.size() > 0)) {
            if (category.equals("video")) {
                fillMoreUrlList(morePerWebSites);
                init(mLtVideoItem.getName(), morePerWebSites.get(0).getName());
            } else {
                init(mLtPicItem.getName(), morePerWebSites.get(0).getName());
            }

        }

        // initAdapter must come first because fillAdapter dereferences mAdapter.
        initAdapter();
        fillAdapter(mCurrentVideoDownloadDataList);
        if ("video".equals(mCategory)) {
            DralaLix.mediaResDownloadPageView(context, mLtVideoItem, uri, false);
        } else {
            DralaLix.mediaResDownloadPageView(context, mLtPicItem, uri, false);
        }

    }

    public String getSelectSizeStr() {
        return mSelectSizeStr;
    }

    public TextView getSelectedVideoSizeTextView() {
        return mSelectedVideoSize;
    }

    public PopupWindow getSetTimeWindow() {
        return setTimeWindow;
    }

    public PopupWindow getMoreUrlWindow() {
        return mMoreUrlsPopup;
    }

    // 设置视频下载列表的数据
    private void setAllVideoResDownloadDataList(List<List<SourcesPartItem>> allSourcesPartItems) {
        // Produces one row list per site, in site order. A part becomes selectable and pre-checked
        // only if it has a non-empty source URL and getDownloadable() is true. Other parts still
        // get a row, flagged unsupported and with no URL. For example, parts [A (url,
        // downloadable), B (no url)] yield A checked and B unsupported.
        if ((allSourcesPartItems != null) && (allSourcesPartItems.size() > 0)) {

            for (int i = 0; i < allSourcesPartItems.size(); i++) {
                List<SourcesPartItem> sourceItem = allSourcesPartItems.get(i);
                List<VideoDownloadListData> videoListData = new ArrayList<VideoDownloadListData>();
                if ((sourceItem != null) && (sourceItem.size() > 0)) {
                    for (int j = 0; j < sourceItem.size(); j++) {
                        VideoDownloadListData videodata = new VideoDownloadListData();
                        videodata.setVideoName(sourceItem.get(j).getName());
                        if ((sourceItem.get(j).getSrcUrl() != null) && !"".equals(sourceItem.get(j).getSrcUrl())
                                && (sourceItem.get(j).getDownloadable())) {
                            videodata.setVideoUrl(sourceItem.get(j).getSrcUrl());
                            videodata.setSupportDownload(true);// 是否支持下载的标志
                            videodata.setChecked(true);// 是否选择的标志
                        } else {
                            videodata.setSupportDownload(false);
                        }
                        videodata.setVideoSize(sourceItem.get(j).getFileSize());
                        videoListData.add(videodata);
                    }
                }
                // Added even when empty, so that index i here always matches site i in the part
                // lists.
                mAllVideoResDownloadDataList.add(videoListData);
            }
        }
    }

    /**
     * Picture variant: it reads getDownLoadUrl instead of getSrcUrl and has no downloadable flag,
     * so any non-empty download URL makes a row selectable. Null or empty input leaves
     * mCurrentVideoDownloadDataList unchanged.
     */
    private void setPictureResDownloadDataList(List<SourcesPartItem> sourceItem) {
        if ((sourceItem != null) && (sourceItem.size() > 0)) {
            List<VideoDownloadListData> picListData = new ArrayList<VideoDownloadListData>();
            for (int j = 0; j < sourceItem.size(); j++) {
                VideoDownloadListData picdata = new VideoDownloadListData();
                picdata.setVideoName(sourceItem.get(j).getName());
                if ((sourceItem.get(j).getDownLoadUrl() != null) && !"".equals(sourceItem.get(j).getDownLoadUrl())) {
                    picdata.setVideoUrl(sourceItem.get(j).getDownLoadUrl());
                    picdata.setSupportDownload(true);// 是否支持下载的标志
                    picdata.setChecked(true);// 是否选择的标志
                } else {
                    picdata.setSupportDownload(false);
                }
                picdata.setVideoSize(sourceItem.get(j).getFileSize());
                picListData.add(picdata);
            }

            mCurrentVideoDownloadDataList = picListData;
        }
    }

    // 从视频选择列表中得到选择下载的视频片段列表
    private List<SourcesPartItem> getDownloadVideoSourcesPartList() {
        // Matches by name rather than by object. For each part of the current site, in part order,
        // it looks for a supported row with the same name in the adapter's need-download list. The
        // break adds each part at most once. With parts [P1, P2, P3] and supported rows named P3
        // and P1, the result is [P1, P3].
        List<SourcesPartItem> sourceList = new ArrayList<SourcesPartItem>();
        VideoDownloadListData needDownloadData = null;
        if ((mCurrentDownloadVideoPartList != null) && (mCurrentDownloadVideoPartList.size() > 0)) {
            for (int i = 0; i < mCurrentDownloadVideoPartList.size(); i++) {
                for (int j = 0; j < mAdapter.getNeedDownloadVideoList().size(); j++) {
                    needDownloadData = mAdapter.getNeedDownloadVideoList().get(j);
                    if (mCurrentDownloadVideoPartList.get(i).getName().equals(needDownloadData.getVideoName())
                            && needDownloadData.getSupportDownload()) {
                        sourceList.add(mCurrentDownloadVideoPartList.get(i));
                        break;
                    }
                }
            }
        }
        return sourceList;
    }

    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that creates
     * the view. Every message case here touches widgets and relies on that.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                // Shows the current time and defaults the picker to the next full hour. At 14:37
                // the label reads "14:37" and the picker 15:00. At 23:10 the next hour would be
                // 24, so the picker wraps to 00:00.
                case UPDATE_SET_TIME_WINDOW_TIME:
                    Time timeNow = new Time();
                    timeNow.setToNow();
                    Log.i(TAG, "show time window: ["+String.format("%02d", timeNow.hour) + ":" + String.format("%02d", timeNow.minute)+"]");
                    
                    mTime.setText(String.format("%02d", timeNow.hour) + ":" + String.format("%02d", timeNow.minute));
                    if (mTimePicker != null) {
                        if(timeNow.hour<23 && timeNow.hour>=0 ){
                            mTimePicker.setCurrentHour(timeNow.hour + 1);
                            mTimePicker.setCurrentMinute(Integer.valueOf(0));
                        } else {
                            mTimePicker.setCurrentHour(Integer.valueOf(0));
                            mTimePicker.setCurrentMinute(Integer.valueOf(0));
                        }
                    }
                    break;

                // Messages 3 and 4 arrive through getHandler and set the select-all label and
                // mSeletedType to the same pairs the toggle button uses.
                case ALL_SELETED_FLAG:// 全不选状态
                    mCancelAllSelectedBtn.setText(R.string.btn_cancel_all_selected);
                    mSeletedType = ALL_SELETED_FLAG;
                    break;
                case CANCEL_ALL_SELETED_FLAG:// 全选状态
                    mCancelAllSelectedBtn.setText(R.string.btn_all_selected);
                    mSeletedType = CANCEL_ALL_SELETED_FLAG;
                    break;
                default:
                    break;
            }
        }
    };
    
    /**
     * Overrides View.getHandler, so any caller asking this view for its handler gets mHandler
     * rather than the attached window's handler.
     */
    @Override
    public Handler getHandler(){
        return mHandler;
    }

    /**
     * Called once, from the constructor, so the storage labels are computed a single time and not
     * refreshed later.
     */
    private void init(String videoTitle, String videoWebSite) {
        mSelectedVideoSize.setTextColor(Color.BLACK);
        if (!mCategory.equals("video")) {
            mDownloadSelectedVideoBtn.setText(mContext.getString(R.string.download_selected_picture));
        }

        mVideoTitleName.setText(String.format(mContext.getString(R.string.title), videoTitle));
        // Totals add internal and external storage; external counts as 0 when not mounted. With 16
        // GB internal (6 free) and 32 GB external (20 free), total is 48 GB and available 26 GB.
        // Used is derived as 48 - 26 = 22 GB.
        mAllStorageSize.setText(String.format(mContext.getString(R.string.all_storage_sizes),
                Helper.unifyDataUnit(getMemorySize() + getExternalMemorySize())));
        mUsedStorageSize.setText(String.format(mContext.getString(R.string.used_storage_sizes),
                Helper.unifyDataUnit(getMemorySize() + getExternalMemorySize() - getAvailableInternalMemorySize()
                        - getAvailableExternalMemorySize())));
        mAvailableStorageSize.setText(String.format(
                mContext.getString(R.string.available_storage_sizes),
                Helper.unifyDataUnit(getAvailableInternalMemorySize() + getAvailableExternalMemorySize())));
        mCurrentResourceSite.setText(String.format(mContext.getString(R.string.current_resource_sites), videoWebSite));
        if (mCategory.equals("video")) {
            mSelectSizeStr = mContext.getString(R.string.selected_video_sizes);
        } else {
            mSelectSizeStr = mContext.getString(R.string.selected_picture_sizes);
        }
        mSelectedVideoSize.setText(String.format(mSelectSizeStr, "--"));
        mLvUrlItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The popup position is used unchanged as the site index into
                // mAllVideoResDownloadDataList and mAllSourcesPartItems.
                mSelectPos = position;
                mMoreUrlAdapter.setSelectPos(mSelectPos);
                String str = (String) mMoreUrlAdapter.getItem(position);
                mCurrentResourceSite.setText((String.format(mContext.getString(R.string.current_resource_sites), str)));
                // A site with no parts leaves the previous list, its selection and part source in
                // place; only the label changes.
                if ((mAllVideoResDownloadDataList != null)
                        && (mAllVideoResDownloadDataList.get(position).size() > 0)) {
                    // initCheckedSize resets the summed size, which fillAdapter only adds to.
                    // Without it the new site's total would stack on the old one.
                    mAdapter.getNeedDownloadVideoList().clear();
                    mAdapter.initCheckedSize();
                    fillAdapter(mAllVideoResDownloadDataList.get(position));
                    // Keeps the part list in step with the rows just shown, since
                    // getDownloadVideoSourcesPartList matches against it by name.
                    mCurrentDownloadVideoPartList = mAllSourcesPartItems.get(position);
                    // fillAdapter checks every supported row, so the toggle returns to its
                    // all-selected state.
                    mCancelAllSelectedBtn.setText(R.string.btn_all_selected);
                    mSeletedType = CANCEL_ALL_SELETED_FLAG;
                }
                mMoreUrlsPopup.dismiss();
            }

        });

        mSelectMoreRessiteBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes a popup that is already showing before showAtLocation opens it again.
                checkPopupWindow();
                mSelectMoreRessiteBtn.setSelected(true);
                mMoreUrlsPopup.setFocusable(true);
                mMoreUrlsPopup.showAtLocation(view, Gravity.CENTER, -10, 30);
                mMoreUrlsPopup.setOutsideTouchable(true);
                // A touch delivered to the content view closes the popup and is consumed by
                // returning true.
                mMoreUrlsPopup.getContentView().setOnTouchListener(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        mMoreUrlsPopup.setFocusable(false);
                        mMoreUrlsPopup.dismiss();
                        return true;
                    }
                });

                mMoreUrlsPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        mSelectMoreRessiteBtn.setSelected(false);
                    }
                });
            }
        });

        mCancelAllSelectedBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // State 4 means every supported row is checked: clicking unchecks all rows,
                // empties the selection and shows "--". In state 3, clicking rebuilds the current
                // site's rows with fillAdapter, which re-checks every supported row and recomputes
                // the size.
                if (mSeletedType == CANCEL_ALL_SELETED_FLAG) {// 取消全选
                    reSetVideoList();
                    mCancelAllSelectedBtn.setText(R.string.btn_cancel_all_selected);
                    mSeletedType = ALL_SELETED_FLAG;
                    mSelectedVideoSize.setTextColor(Color.BLACK);
                    // Nothing is selected now, so the download button blocks until isEnoughSpace
                    // becomes true again.
                    isEnoughSpace = false;
                } else if (mSeletedType == ALL_SELETED_FLAG) {// 全选
                    mAdapter.getNeedDownloadVideoList().clear();
                    mAdapter.initCheckedSize();
                    fillAdapter(mCurrentVideoDownloadDataList);
                    mCancelAllSelectedBtn.setText(R.string.btn_all_selected);
                    mSeletedType = CANCEL_ALL_SELETED_FLAG;
                }
            }

        });
        mDownloadSelectedVideoBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no DownloadManager instance nothing can be queued; the click is only
                // logged.
                DownloadManager dm = DownloadManager.getInstance();
                if (dm == null) {
                    Log.d(TAG, "DownLoadService no bind !!!");
                    return;
                }
                List<SourcesPartItem> needDownloadSourceList = getDownloadVideoSourcesPartList();
                String downloadSourceName, downloadUrl;
                int downloadSourceSize = 0;
                // An empty result covers both nothing checked and no supported parts; both show
                // the no-resource toast.
                if (needDownloadSourceList != null && needDownloadSourceList.size() > 0) {
                    downloadSourceSize = needDownloadSourceList.size();
                    for (int i = 0; i < downloadSourceSize; i++) {
                        downloadSourceName = needDownloadSourceList.get(i).getName();
                        downloadUrl = needDownloadSourceList.get(i).getDownLoadUrl();
                        Log.i(TAG, "need download source name: " + downloadSourceName + " download url:"
                                + downloadUrl);
                    }
                    // Space is checked before mode, so both immediate and timed downloads need
                    // isEnoughSpace. Timed mode also needs a confirmed time.
                    if (!isEnoughSpace) {
                        Toast.makeText(mContext, mContext.getString(R.string.tips_download_space_not_enough),
                                Toast.LENGTH_SHORT).show();
                    } else if (mDownloadType == DOWNLOAD_NOW_TYPE) {
                        // 立即下载
                        Log.i(TAG, "download now");
                        if (mCategory.equals("video")) {
                            Log.i(TAG, "download video");
                            Toast.makeText(mContext, String.format(mContext.getString(R.string.tips_download_video),
                                    "" + downloadSourceSize), Toast.LENGTH_SHORT).show();
                            // false marks the task as immediate; the picker's current hour and
                            // minute are passed along anyway.
                            dm.addDownloadTask(mLtVideoItem, needDownloadSourceList, false, mTimePicker.getCurrentHour(), mTimePicker.getCurrentMinute());
                            ThumbnailAlbumDownloader.getInstance().loadThumbnail(needDownloadSourceList);
                            DralaLix.downloadNow(mContext, mLtVideoItem, needDownloadSourceList);
                        } else {
                            Log.i(TAG, "download pic");
                            Toast.makeText(
                                    mContext,
                                    String.format(mContext.getString(R.string.tips_download_pic),
                                            "" + downloadSourceSize), Toast.LENGTH_SHORT).show();
                            dm.addDownloadTask(mCategory, mLtPicItem,
                                    needDownloadSourceList, false, mTimePicker.getCurrentHour(),mTimePicker.getCurrentMinute());
                            ThumbnailAlbumDownloader.getInstance().loadThumbnail(needDownloadSourceList);
                            DralaLix.downloadNow(mContext, mLtPicItem, needDownloadSourceList);
                        }
                    } else {// 定时下载
                        Log.i(TAG, "download timing");
                        if (isSetDownloadTime) {// 已经设定了定时下载的时间

                            if (mCategory.equals("video")) {
                                Log.i(TAG, "download video");
                                // Cleared after queueing, so each later timed video download needs
                                // the time confirmed again.
                                isSetDownloadTime = false;
                                Toast.makeText(mContext,
                                        String.format(mContext.getString(R.string.tips_download_video_at_time),
                                                "" + downloadSourceSize), Toast.LENGTH_SHORT).show();

                                dm.addDownloadTask(mLtVideoItem, needDownloadSourceList, true,mTimePicker.getCurrentHour(),mTimePicker.getCurrentMinute());
                                ThumbnailAlbumDownloader.getInstance().loadThumbnail(needDownloadSourceList);

                                // Hour and minute are not zero-padded: 9 and 5 give "9:5", unlike
                                // the "%02d" label in the Handler.
                                String time = "" +mTimePicker.getCurrentHour() + ":" + mTimePicker.getCurrentMinute();
                                DralaLix.downloadTime(mContext, mLtVideoItem, needDownloadSourceList, time);
                                if (needDownloadSourceList != null && needDownloadSourceList.size() > 0) {
                                    // Sends one DralaLix report per part, plus a batch report only
                                    // when two or more parts are queued.
                                    for (int i = 0; i < needDownloadSourceList.size(); i++) {
                                        DralaLix.videoDownload(mContext, mLtVideoItem, needDownloadSourceList.get(i), time);
                                    }
                                    if (needDownloadSourceList.size() >= 2) {
                                        DralaLix.batchDownload(mContext, mLtVideoItem, needDownloadSourceList, time);
                                    }
                                }
                            } else {
                                Log.i(TAG, "download pic");
                                Toast.makeText(
                                        mContext,
                                        String.format(mContext.getString(R.string.tips_download_pic_at_time),
                                                "" + downloadSourceSize), Toast.LENGTH_SHORT).show();
                                dm.addDownloadTask(mCategory, mLtPicItem,
                                        needDownloadSourceList, true, mTimePicker.getCurrentHour(),mTimePicker.getCurrentMinute());
                                ThumbnailAlbumDownloader.getInstance().loadThumbnail(needDownloadSourceList);
                                String time = "" + mTimePicker.getCurrentHour() + ":" + mTimePicker.getCurrentMinute();
                                DralaLix.downloadTime(mContext, mLtPicItem, needDownloadSourceList, time);
                            }
                            Log.i(TAG, "Hour:" + mTimePicker.getCurrentHour() + " " + "Minute:" + mTimePicker.getCurrentMinute());

                        } else {
                            Toast.makeText(mContext, mContext.getString(R.string.tips_set_download_time),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    Toast.makeText(mContext, mContext.getString(R.string.tips_no_download_resource),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Switching back to immediate also closes the time window if it is open; isSetDownloadTime
        // keeps its value.
        mDownloadNow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                mDownloadType = DOWNLOAD_NOW_TYPE;
                mDownloadNow.setSelected(true);
                mDownloadTiming.setSelected(false);
                if (setTimeWindow != null) {
                    setTimeWindow.dismiss();
                }
            }

        });

        mDownloadTiming.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                mDownloadType = DOWNLOAD_TIMING_TYPE;
                mDownloadNow.setSelected(false);
                mDownloadTiming.setSelected(true);
                Log.i(TAG, "mDownloadTiming");

                // Works as a toggle: tapping again while the window is showing closes it.
                if ((setTimeWindow != null) && setTimeWindow.isShowing()) {
                    setTimeWindow.dismiss();
                } else {
                    setTimeWindow.showAtLocation(arg0, Gravity.CENTER_HORIZONTAL, 0, 10);
                    
                    // Sent after showing, so the label and picker default refresh each time the
                    // window opens.
                    mHandler.sendEmptyMessage(UPDATE_SET_TIME_WINDOW_TIME);
                }
            }
        });

        // These buttons live in the popup's content, so they are looked up through it rather than
        // with this view's findViewById.
        View view = setTimeWindow.getContentView().findViewById(R.id.btn_set_time_yes);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirming counts only while the window is visible.
                if ((setTimeWindow != null) && setTimeWindow.isShowing()) {
                    isSetDownloadTime = true;
                    setTimeWindow.dismiss();
                    Toast.makeText(mContext, mContext.getString(R.string.has_set_download_time), Toast.LENGTH_SHORT)
                            .show();
                }
            }
        });

        view = setTimeWindow.getContentView().findViewById(R.id.btn_set_time_no);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel leaves timed mode entirely and returns the selector to immediate
                // download.
                mDownloadType = DOWNLOAD_NOW_TYPE;
                mDownloadNow.setSelected(true);
                mDownloadTiming.setSelected(false);
                if ((setTimeWindow != null) && setTimeWindow.isShowing()) {
                    isSetDownloadTime = false;
                    setTimeWindow.dismiss();
                }
            }
        });
    }

    /**
     * mMoreUrlList is filled before this runs, and MoreUrlAdapter keeps the same list object
     * rather than a copy.
     */
    private void initAdapter() {
        try {
            mVideoDownloadListView.setCacheColorHint(0);
            mAdapter = new VideoDownloadListAdapter(mContext, this);
            mVideoDownloadListView.setAdapter(mAdapter);
            mAdapter.setNotifyOnChange(false);

            mMoreUrlAdapter = new MoreUrlAdapter(mContext, mMoreUrlList);
            mMoreUrlAdapter.setSelectPos(mSelectPos);
            mLvUrlItems.setAdapter(mMoreUrlAdapter);
        } catch (Exception e) {
        }

    }
    
    /**
     * The constructor calls this only with a non-empty list, so the placeholder entry appears only
     * for null or empty input from other callers.
     */
    private void fillMoreUrlList(List<SourcesItem> moreUrlList) {
        if ((moreUrlList != null) && (moreUrlList.size() > 0)) {
            for (int i = 0; i < moreUrlList.size(); i++) {
                mMoreUrlList.add(moreUrlList.get(i).getName());
            }
        } else {
            mMoreUrlList.add("no more download websites");
        }

    }

    /**
     * Rebuilds the list from datalist and makes it the current list. Every row goes into the
     * adapter and the need-download list, but only supported rows are checked, counted and added
     * to the checked size. With rows A (supported, 10 MB), B (unsupported) and C (supported, 5
     * MB), canDownloadCount is 2 and 15 MB is added. With zero supported rows, both action buttons
     * are disabled and greyed.
     */
    private synchronized void fillAdapter(List<VideoDownloadListData> datalist) {
        mDownloadSelectedVideoBtn.setEnabled(true);
        mDownloadSelectedVideoBtn.setTextColor(Color.BLACK);

        mCancelAllSelectedBtn.setEnabled(true);
        mCancelAllSelectedBtn.setTextColor(Color.BLACK);

        mCurrentVideoDownloadDataList = datalist;
        mAdapter.clear();
        mAdapter.notifyDataSetChanged();
        mAdapter.getNeedDownloadVideoList().clear();

        Log.i(TAG, "fill download Adapter============");

        int item_height = (int) getResources().getDimension(R.dimen.item_height);
        VideoDownloadListData item = null;
        int canDownloadCount = 0;
        for (int i = 0; i < datalist.size(); i++) {
            item = datalist.get(i);
            mAdapter.add(item);
            mAdapter.getNeedDownloadVideoList().add(item);
            // Checking comes first, so every refill re-selects all supported rows and discards
            // earlier unchecks.
            if (item.getSupportDownload()) {
                item.setChecked(true);
                canDownloadCount++;
                if (item.getIsChecked()) {
                    mAdapter.addCheckedSize(item.getVideoSize());
                }
            }
        }
        if (canDownloadCount == 0) {
            mDownloadSelectedVideoBtn.setEnabled(false);
            mDownloadSelectedVideoBtn.setTextColor(Color.argb(255, 128, 128, 128)); // grey

            mCancelAllSelectedBtn.setEnabled(false);
            mCancelAllSelectedBtn.setTextColor(Color.argb(255, 128, 128, 128)); // grey
        } else {
            mDownloadSelectedVideoBtn.setEnabled(true);
            mDownloadSelectedVideoBtn.setTextColor(Color.BLACK);

            mCancelAllSelectedBtn.setEnabled(true);
            mCancelAllSelectedBtn.setTextColor(Color.BLACK);
        }

        mAdapter.setCanDownloadItemCount(canDownloadCount);
        int count = mAdapter.getCount();

        // Sizes the ListView tall enough to show every row at item_height: 12 rows at 60 px make
        // it 720 px.
        mVideoDownloadListView.getLayoutParams().height = item_height * count;
        mAdapter.notifyDataSetChanged();
        // Asks the adapter's own handler to refresh its checked-count display once the data is in.
        mAdapter.getHandler().sendEmptyMessage(mAdapter.MSG_UPDATE_CHECKED_COUNT);

    }

    protected void checkPopupWindow() {
        if (mMoreUrlsPopup.isShowing()) {
            mMoreUrlsPopup.dismiss();
        }
    }

    /**
     * Unchecks every row, empties the adapter's need-download list and zeroes the summed size. The
     * label is reset to "--" even when the list is empty.
     */
    private void reSetVideoList() {
        if ((mAdapter != null) && (mAdapter.getCount() > 0)) {
            for (int i = 0; i < mAdapter.getCount(); i++) {
                mAdapter.getItem(i).setChecked(false);
                mAdapter.notifyDataSetChanged();
            }
            mAdapter.getNeedDownloadVideoList().clear();
            mAdapter.initCheckedSize();
        }
        mSelectedVideoSize.setText(String.format(mSelectSizeStr, "--"));

    }

    /**
     * Free bytes on the data partition. Block size and count are held in long before multiplying,
     * so a product such as 4096 × 1,000,000 = 4,096,000,000 does not overflow int.
     */
    public long getAvailableInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return availableBlocks * blockSize;
    }

    /**
     * Returns 0 instead of querying StatFs when external storage is not mounted, so the sums in
     * init still work.
     */
    public long getAvailableExternalMemorySize() {
        long size = 0;
        if (externalMemoryAvailable()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            size = availableBlocks * blockSize;
        }
        return size;
    }

    // 内部存储的总大小
    private long getMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long blockCounts = stat.getBlockCount();
        // Uses the total block count, so the result covers all space on the partition, not just
        // free space.
        return blockSize * blockCounts;
    }

    private long getExternalMemorySize() {
        long size = 0;
        if (externalMemoryAvailable()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long blockCounts = stat.getBlockCount();
            size = blockSize * blockCounts;
        }
        return size;
    }

    /**
     * Only the read-write mounted state counts. Read-only or removed media make both external
     * sizes 0.
     */
    private boolean externalMemoryAvailable() {
        return android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
    }

    /**
     * Adapter for the site-name popup; mSelectPos, 0 by default, picks the one highlighted row.
     */
    public static class MoreUrlAdapter extends BaseAdapter {

        private Context mCtx;
        private List<String> mList;
        private int mSelectPos;

        public MoreUrlAdapter(Context context, List<String> urllist) {
            mCtx = context;
            mList = urllist;
        }

        public void setSelectPos(int pos) {
            mSelectPos = pos;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView tv = null;
            // A freshly inflated row needs no background reset. A recycled row may still carry the
            // highlight from another position, so it is made transparent before the highlight
            // test.
            if (convertView == null) {
                convertView = LayoutInflater.from(mCtx).inflate(R.layout.setting_item, null);
                tv = (TextView) convertView.findViewById(R.id.tv_settings_item);

                convertView.setTag(tv);
            } else {
                tv = (TextView) convertView.getTag();
                convertView.setBackgroundColor(Color.TRANSPARENT);
            }
            tv.setText(mList.get(position));
            if (position == mSelectPos) {
                convertView.setBackgroundColor(Color.rgb(0xFF, 0xC1, 0x25));
            }
            return convertView;
        }

    }

    /**
     * Consumes every BACK press-down, whether or not the popup is showing, and resets the view's
     * background when it closes the popup. Other keys and key-up events return false.
     */
    class BodyKeyEvent implements OnKeyListener {
        @Override
        public boolean onKey(View view, int keyCode, KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        Log.i(TAG, "KEY_BACK");
                        if (mMoreUrlsPopup.isShowing()) {
                            mMoreUrlsPopup.dismiss();
                            view.setBackgroundResource(R.drawable.wowsearch_background);
                        }
                        return true;
                }
            }
            return false;
        }

    }

}
