/*
 * Detail page for a picture album, showing a header with icon, name and intro, a "more" toggle for
 * the intro, a download button, and a thumbnail grid. The constructor inflates the layout, reads
 * the grid resources, wires the listeners, creates the adapter and fills the header. setData then
 * supplies the items for the current page: it computes row counts and refills the adapter, which
 * in turn sizes the grid. setTotalData supplies the full item list, which becomes the ImageData
 * list for the gallery and the input for download. Every layout pass schedules a delayed check
 * that decides whether the "more" button is shown.
 */
package com.syvorio.wowsearch.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvorio.wowsearch.ImageGalleryActivity;
import com.syvorio.wowsearch.R;
import com.syvorio.wowsearch.WowSearchMainProxy;
import com.syvorio.wowsearch.adapter.PictureDetailAdapter;
import com.syvorio.wowsearch.adapter.PictureThumbAdapterListItem;
import com.syvorio.wowsearch.data.SourcesPartItem;
import com.syvorio.wowsearch.data.letou.LtPictureItem;
import com.syvorio.wowsearch.network.ThumbnailDownloader;
import com.syvorio.wowsearch.uri.impl.PictureDetailUri;
import com.syvorio.wowsearch.uri.impl.PictureDownloadUri;
import com.syvorio.wowsearch.utils.Config;
import com.syvorio.wowsearch.utils.Helper;
import com.syvorio.wowsearch.utils.DralaLix;
import com.syvorio.wowsearch.widget.SlideView;
import com.syvorio.wowsearch.widget.image.ImageData;

import java.util.ArrayList;
import java.util.List;

public class PictureDetailPageView extends LinearLayout implements SlideView.Flip {
    private Context mContext;
    private WowSearchMainProxy mProxy;
    private PictureDetailAdapter mAdapter;

    private LtPictureItem mItem;
    private PictureDetailUri mUri;
    private LinearLayout mDetailItemContainer;
    private String mCategory;
    private TextView mAlbumName;
    private TextView mIntroduce;
    private Button mMoreBtn;
    private static final String TAG = "PictureDetailPageView";
    private GridView mGridView;
    /**
     * Pixel height of one grid row; the grid's height is this value times the row count.
     */
    private int mGridViewRowHeight;
    /**
     * Item count per page from resources; a page with fewer items is still sized for a full page.
     */
    private int mPerPageItems;
    private int mColumnsNum;
    private int mRowsNum;
    /**
     * Row counts per orientation, computed by calcRowNum and picked by checkOrientation.
     */
    private int mLandRowNum;
    private int mPortRowNum;
    private int mPortColumns;
    private int mLandColumns;
    private int mTotalCount;
    public static final int MSG_CHECK_BUTTON_AND_STARRING = 1;
    private Button mDownload;
    private ImageView mIcon;
    /**
     * Items on the current page, which back the grid and its click positions.
     */
    private List<SourcesPartItem> mSourcesPartItems;
    /**
     * Full item list, used for download and for building mImageDatas.
     */
    private List<SourcesPartItem> mTotalSourcesPartItems;

    /**
     * Gallery data built from the full list; the whole list is handed to the gallery on each tap.
     */
    private ArrayList<ImageData> mImageDatas = new ArrayList<ImageData>();

    public PictureDetailPageView(Context context, PictureDetailUri uri, LtPictureItem item, WowSearchMainProxy proxy) {
        super(context);
        mContext = context;
        mProxy = proxy;
        mUri = uri;

        mItem = item;
        mCategory = "picturedetail";

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.picturedetail_view, this, true);

        mDetailItemContainer = (LinearLayout) findViewById(R.id.content_detail_layout);
        mIcon = (ImageView) mDetailItemContainer.findViewById(R.id.content_detail_icon_img);

        mMoreBtn = (Button) findViewById(R.id.more_detail_btn);
        mDownload = (Button) findViewById(R.id.download_btn);
        mAlbumName = (TextView) findViewById(R.id.detail_albumname_tv);
        mIntroduce = (TextView) findViewById(R.id.detail_introduce_tv);
        mGridView = (GridView) findViewById(R.id.thumb_gv);

        // init reads resources and attaches listeners to the views found above, and initAdapter
        // must run before setData fills the adapter.
        init();
        initAdapter();
        setContentWidget();

    }

    /**
     * Rows are computed before fillAdapter, because fillAdapter ends in checkOrientation, which
     * applies those row counts to the grid.
     */
    public void setData(List<SourcesPartItem> sourcesPartItems) {
        mSourcesPartItems = sourcesPartItems;
        mTotalCount = sourcesPartItems.size();
        calcRowNum(mTotalCount);
        fillAdapter();
    }

    /**
     * Grid taps and the download button read the lists set here, so this should run before either
     * is used.
     */
    public void setTotalData(List<SourcesPartItem> totalSourcesPartItems) {
        mTotalSourcesPartItems = totalSourcesPartItems;
        initImageDatas(mTotalSourcesPartItems);
    }

    /**
     * init params
     */
    private void init() {

        mPerPageItems = getContext().getResources()
                .getInteger(R.integer.picture_detail_number);
        mGridViewRowHeight = getContext().getResources().getDimensionPixelSize(R.dimen.picturedetail_thumb_gv_row_height);
        mPortColumns = getContext().getResources().getInteger(R.integer.picture_detail_each_row_portrait);
        mLandColumns = getContext().getResources().getInteger(R.integer.picture_detail_each_row_landscape);

        // The gallery receives the whole ImageData list with the tapped grid position as its start
        // index, while the browse record uses the item at that position in the current page list.
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Intent intent = new Intent();
                intent.putExtra("image_datas", mImageDatas);
                intent.putExtra("image_position", position);

                intent.setClass(mContext, ImageGalleryActivity.class);

                mContext.startActivity(intent);
                SourcesPartItem item_s = mSourcesPartItems.get(position);
                DralaLix.pictureBrowse(mContext, mItem, item_s);

            }
        });

        mMoreBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The button label decides the state: if it shows the "last" text, the intro
                // expands to wrap its content; otherwise it collapses to the minimum height
                // dimension, and the label flips each time.
                if (mMoreBtn.getText().equals(getResources().getString(R.string.last_update_description))) {
                    mIntroduce.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    mMoreBtn.setText(getResources().getString(R.string.less_update_description));
                } else {
                    ViewGroup.LayoutParams llp = mIntroduce.getLayoutParams();
                    llp.height = (int) getResources().getDimension(R.dimen.min_update_description_height);
                    mMoreBtn.setText(getResources().getString(R.string.last_update_description));
                }
            }
        });

        mDownload.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Download covers the full item list, not just the current page.
                PictureDownloadUri uri = new PictureDownloadUri(mItem, mTotalSourcesPartItems);
                mProxy.dispatchUri(uri);

            }
        });

    }

    /**
     * set content widget
     */
    public void setContentWidget() {
        // The header is shown only for a non-null item whose top-visibility flag is set.
        if ((mItem != null) && mItem.isVisibleTop()) {
            mDetailItemContainer.setVisibility(View.VISIBLE);
            if (mItem.getThumbLink() != null) {
                int width = this.getContext().getResources().getInteger(R.integer.picture_detail_grid_width);
                int height = this.getContext().getResources().getInteger(R.integer.picture_detail_grid_height);
                // The size suffix is appended directly to the link, for example width 200 and
                // height 150 give link + "200x150".
                String urlThumb = mItem.getThumbLink() + width + "x" + height;
                Drawable draw = Helper.getDrawable(urlThumb);
                mIcon.setImageDrawable(draw);
            } else {
                mIcon.setImageResource(R.drawable.btn_nopic);
            }

        } else {
            mDetailItemContainer.setVisibility(View.GONE);
        }
        mAlbumName.setText(mItem.getName());
        String introText = "";
        // The intro is stripped of HTML and trimmed before display.
        if (Html.fromHtml(mItem.getIntro()).toString().trim() == null) {
            introText = "";
        } else {
            introText = Html.fromHtml(mItem.getIntro()).toString().trim();

        }
        Log.d("cwwql", "introText:" + introText);
        // An intro whose text is the literal word null hides the intro view.
        if (!introText.equals("null")) {
            mIntroduce.setVisibility(View.VISIBLE);
            mIntroduce.setText(mContext.getString(R.string.detail_introduce_tv, introText));
            mIntroduce.setGravity(View.GONE);
        } else {
            mIntroduce.setVisibility(View.GONE);
        }
    }

    /**
     * Synchronized so that refills do not interleave; any old items are cleared before one list
     * item per page item is added.
     */
    private synchronized void fillAdapter() {
        if (mAdapter != null) {
            // Remove old items from the array adapter,but don't delete them
            mAdapter.clear();

            // Inform the adapter that the data set changed
            mAdapter.notifyDataSetChanged();
        }

        for (int i = 0; i < mSourcesPartItems.size(); i++) {
            PictureThumbAdapterListItem listItem = new PictureThumbAdapterListItem(
                    null, mSourcesPartItems.get(i));
            // Each thumbnail requests the same grid size resources used for the header icon.
            listItem.setThumbSize(getContext().getResources().getInteger(R.integer.picture_detail_grid_width), getContext().getResources().getInteger(R.integer.picture_detail_grid_height));
            mAdapter.add(listItem);
            mAdapter.setNotifyOnChange(true);
        }
        // Applies the grid shape for the current orientation after filling; the result is always
        // true and is passed on to the page-view record.
        boolean result = checkOrientation();
        DralaLix.detailPageView(mContext, mItem, mUri, result);
    }

    /**
     * Rebuilds mImageDatas from scratch; null entries are skipped, and a null or empty list leaves
     * it empty.
     */
    private void initImageDatas(List<SourcesPartItem> totalSourcesPartItems) {
        Log.d(TAG, "initImageDatas " + totalSourcesPartItems);
        Log.d(TAG, "mItem.getCategory() = " + mItem.getCategory());
        if (mItem != null) {

            String topicName = mItem.getName();
            String srcUrl = mItem.getSrcUrl();
            String category = mItem.getCategory();
            // clear the old data
            mImageDatas.clear();

            if (totalSourcesPartItems != null && totalSourcesPartItems.size() > 0) {
                for (int i = 0; i < totalSourcesPartItems.size(); i++) {
                    SourcesPartItem sourceItem = totalSourcesPartItems.get(i);
                    if (sourceItem != null) {
                        String name = sourceItem.getName();
                        String thumbUrl = sourceItem.getThumb();
                        String desc = sourceItem.getDesc();
                        String downloadUrl = sourceItem.getDownLoadUrl();
                        long size = sourceItem.getFileSize();
                        ImageData imageData = new ImageData(false);
                        imageData.setDesc(desc);
                        imageData.setDownloadUrl(downloadUrl);
                        imageData.setThumbUrl(thumbUrl);
                        imageData.setName(name);
                        // Topic name, source URL and category come from the album item and are the
                        // same for every image.
                        imageData.setTopicName(topicName);
                        imageData.setSize(size);
                        imageData.setSrc(srcUrl);
                        imageData.setCategory(category);
                        mImageDatas.add(imageData);
                    }
                }
            }

        }

    }

    /**
     * Turning notify-on-change off keeps the grid from refreshing on every add during a fill.
     */
    private void initAdapter() {
        try {
            mAdapter = new PictureDetailAdapter(mContext);
            mGridView.setAdapter(mAdapter);
            mAdapter.setNotifyOnChange(false);
        } catch (Exception e) {
        }
    }

    /**
     * Picks the column and row counts for the current orientation; any other orientation keeps the
     * previous values. The method always returns true.
     */
    public boolean checkOrientation() {
        int tmp = mContext.getResources().getConfiguration().orientation;
        if (tmp == Configuration.ORIENTATION_LANDSCAPE) {
            mColumnsNum = getCategoryColumnsLand();
            mRowsNum = mLandRowNum;
        } else if (tmp == Configuration.ORIENTATION_PORTRAIT) {
            mColumnsNum = getCategoryColumnsPort();
            mRowsNum = mPortRowNum;
        }
        setGridViewsParams(mColumnsNum, mRowsNum);
        return true;
    }

    private int getCategoryColumnsLand() {
        return mLandColumns;
    }

    private int getCategoryColumnsPort() {
        return mPortColumns;
    }

    /**
     * For example, a 120 px row height and 3 rows give a 360 px grid. The cast requires the grid's
     * parent to be a LinearLayout.
     */
    private void setGridViewsParams(int col, int row) {
        mGridView.setNumColumns(col);
        android.widget.LinearLayout.LayoutParams lp = (LayoutParams) mGridView.getLayoutParams();
        lp.height = mGridViewRowHeight * row;
        Log.d(TAG, "lp height----------------------" + lp.height);
        if (mAdapter != null) {
            // The adapter gets the same row count and height so that its cells match the grid.
            mAdapter.setRowsNum(row);
            mAdapter.setRowHeight(mGridViewRowHeight);
        }
    }

    /**
     * Zero items give zero rows. Fewer items than a page are sized for a full page by integer
     * division: 12 per page and 3 columns give 4 rows even for 5 items. Otherwise rows round up:
     * 13 items in 3 columns give 4 rows plus 1, so 5.
     */
    private void calcRowNum(int num) {
        if (num == 0) {
            mPortRowNum = 0;
            mLandRowNum = 0;
        } else if (num < getPerPageItems()) {
            mPortRowNum = getPerPageItems() / getCategoryColumnsPort();
            mLandRowNum = getPerPageItems() / getCategoryColumnsLand();

        } else {
            mPortRowNum = num / getCategoryColumnsPort();
            mLandRowNum = num / getCategoryColumnsLand();
            if (num % getCategoryColumnsPort() != 0) {
                mPortRowNum++;
            }
            if (num % getCategoryColumnsLand() != 0) {
                mLandRowNum++;
            }
        }
    }

    public void loadIcon() {
        // Thumbnail loading for the current adapter items goes through the shared downloader.
        ThumbnailDownloader.getInstance().loadThumbnail(mAdapter);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Dropping the pending message first collapses layout passes that come close together into
        // one check, which runs 100 ms after the last one, once the line count is known.
        mVideoHandler.removeMessages(MSG_CHECK_BUTTON_AND_STARRING);
        Message msg = Message.obtain();
        msg.what = MSG_CHECK_BUTTON_AND_STARRING;
        mVideoHandler.sendMessageDelayed(msg, 100);
    }

    private void checkReadMoreInfoButtonAndStarring() {
        int numLines = mIntroduce.getLineCount();
        int perLineHeight = mIntroduce.getLineHeight();

        // The button shows when the text height exceeds the configured minimum by more than 5 px,
        // for example 4 lines of 20 px give 80, which is above 60 plus 5.
        int tmpHeight = numLines * perLineHeight;
        if (tmpHeight > Config.getIntroMinHeight() + 5) {
            mMoreBtn.setVisibility(View.VISIBLE);

        } else {
            mMoreBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Created without a Looper argument, the handler runs on the thread that constructs the view.
     */
    private Handler mVideoHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case MSG_CHECK_BUTTON_AND_STARRING:
                    checkReadMoreInfoButtonAndStarring();
                    break;
            }
        }
    };

    public int getPerPageItems() {
        return mPerPageItems;
    }

    @Override
    public boolean isFirstPage() {
        // This page never reports itself as first, so backward paging is never offered.
        return true;
    }

    @Override
    public boolean isLastPage() {
        // Last page when the current page number equals the page count.
        return mUri.getPages() == mUri.getPage();
    }

    /**
     * Plain holder for subscription fields, with getters and setters for most of them.
     */
    public static class SubscribeItem {
        private String mId;
        private String mType;
        private String mName;
        private String mCategory;
        private String mIntro;
        private String mThumb;
        private String mThumbId;
        private String mThumbCategory;
        private String mLastAlbumId;
        private String mLastSeq;
        private String mLastName;
        private String mSourceId;
        private boolean mShow;

        /**
         * Both indexes are -1 until they are set, or until the full constructor supplies them.
         */
        private int mFirstIndex = -1;
        private int mSecondIndex = -1;

        public SubscribeItem() {

        }

        public SubscribeItem(String id, String type, String name,
                             String category, String intro, String thumb, String thumbId, String thumbCategory,
                             String lastAlbumId, String lastSeq, String lastName, String sourceId,
                             boolean show, int firstIndex, int secondIndex) {

            mId = id;
            mType = type;
            mName = name;
            mCategory = category;
            mIntro = intro;
            mThumb = thumb;
            mThumbId = thumbId;
            mThumbCategory = thumbCategory;
            mLastAlbumId = lastAlbumId;
            mLastSeq = lastSeq;
            mLastName = lastName;
            mSourceId = sourceId;
            mShow = show;
            mFirstIndex = firstIndex;
            mSecondIndex = secondIndex;
        }

        public String getId() {
            return mId;
        }

        public String getType() {
            return mType;
        }

        public String getName() {
            return mName;
        }

        public String getCategory() {
            return mCategory;
        }

        public String getIntro() {
            return mIntro;
        }

        public String getThumb() {
            return mThumb;
        }

        public void setThumb(String thumb) {
            this.mThumb = thumb;
        }

        public String getThumbId() {
            return mThumbId;
        }

        public void setThumbId(String mThumbId) {
            this.mThumbId = mThumbId;
        }

        public String getThumbCategory() {
            return mThumbCategory;
        }

        public void setThumbCategory(String mThumbCategory) {
            this.mThumbCategory = mThumbCategory;
        }

        public String getLastAlbumId() {
            return mLastAlbumId;
        }

        public String getLastSeq() {
            return mLastSeq;
        }

        public void setLastSeq(String mLastSeq) {
            this.mLastSeq = mLastSeq;
        }

        public String getLastName() {
            return mLastName;
        }

        public void setLastName(String mLastName) {
            this.mLastName = mLastName;
        }

        public String getSourceId() {
            return mSourceId;
        }

        public void setSourceId(String mSourceId) {
            this.mSourceId = mSourceId;
        }

        public boolean isShow() {
            return mShow;
        }

        public void setShow(boolean mShow) {
            this.mShow = mShow;
        }

        public void setFirstIndex(int firstIndex) {
            mFirstIndex = firstIndex;
        }

        public int getFirstIndex() {
            return mFirstIndex;
        }

        public void setSecondIndex(int secondIndex) {
            mSecondIndex = secondIndex;
        }

        public int getSecondIndex() {
            return mSecondIndex;
        }

        @Override
        public String toString() {
            // Lists every field, including both indexes.
            return "SubscribeItem [mId=" + mId + ", mType=" + mType
                    + ", mName=" + mName + ", mCategory=" + mCategory
                    + ", mIntro=" + mIntro + ", mThumb=" + mThumb
                    + ", mThumbId=" + mThumbId + ", mThumbCategory="
                    + mThumbCategory + ", mLastAlbumId=" + mLastAlbumId
                    + ", mLastSeq=" + mLastSeq + ", mLastName=" + mLastName
                    + ", mSourceId=" + mSourceId + ", mShow=" + mShow
                    + ", mFirstIndex=" + mFirstIndex + ", mSecondIndex="
                    + mSecondIndex + "]";
        }

    }

}
