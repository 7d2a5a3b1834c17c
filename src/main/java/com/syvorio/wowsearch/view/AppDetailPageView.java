/*
 * Shows one app or game in full and keeps the view in step with later loads and download changes.
 * The constructor inflates the layout, finds the views and wires their clicks, fills the fixed
 * fields from the loaded item, registers for download status and asks the filter for the icon. The
 * filter later pushes images, related apps and comments into the public fill methods. The download
 * flag on mAdapterItem decides how the install button looks, and updateDownloadStatus changes it.
 * mParentId links a reply tap to the next submit until resetMyComment clears it. Screenshots open
 * in one shared overlay that the proxy attaches and removes.
 */
package com.syvorio.wowsearch.view;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvorio.wowsearch.R;
import com.syvorio.wowsearch.WowSearchMainProxy;
import com.syvorio.wowsearch.adapter.SoftOrGameAdapter;
import com.syvorio.wowsearch.adapter.ThumbAdapterListItem;
import com.syvorio.wowsearch.data.Comments;
import com.syvorio.wowsearch.data.DataList;
import com.syvorio.wowsearch.data.ListItem;
import com.syvorio.wowsearch.data.letou.LtGameOrSoftItem;
import com.syvorio.wowsearch.local.ResourceOperation;
import com.syvorio.wowsearch.network.ThumbnailDownloader;
import com.syvorio.wowsearch.observer.DownloadStatusObservable;
import com.syvorio.wowsearch.observer.DownloadStatusObserver;
import com.syvorio.wowsearch.share.ShareMain;
import com.syvorio.wowsearch.share.utils.ConfigUtil;
import com.syvorio.wowsearch.uri.filter.impl.AppDetailUriFilter;
import com.syvorio.wowsearch.uri.impl.AppDetailUri;
import com.syvorio.wowsearch.utils.DralaLix;
import com.syvorio.wowsearch.utils.Helper;
import com.syvorio.wowsearch.widget.StarLevel;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * App or game detail page. AppDetailUriFilter builds it once the item is loaded, then fills the
 * related apps, comments, demo video shot and screenshots as they arrive, and calls back after a
 * comment or rating is sent. It registers itself for download status; the filter unregisters it.
 */
public class AppDetailPageView extends LinearLayout implements DownloadStatusObserver {
    /**
     * Tag for the log line that openIntent writes when no app can handle an intent.
     */
    private static final String TAG = "wowSearch:AppDetailPageView";

    // Download flags as Helper.checkResourceStatus sets them.
    private static final int FLAG_INSTALLED = 4;
    private static final int FLAG_UPGRADE = 5;
    private static final int FLAG_INSTALLING = 6;

    private Context mContext;
    private WowSearchMainProxy mProxy;
    private AppDetailUri mUri;
    private AppDetailUriFilter mFilter;
    /**
     * Detail data for the page: name, sizes, demo links, package and share link. Taken from the
     * uri, so the uri must already hold the loaded item or setContentWidget throws on the first
     * getter.
     */
    private LtGameOrSoftItem mItem;
    /**
     * The entry whose download flag drives checkInstallButton; the install click hands this same
     * object to ResourceOperation.
     */
    private ThumbAdapterListItem mAdapterItem;

    private ImageView mIvIcon;
    private TextView mTvRatingCount;
    private Button mBtnInstall;
    private HorizontalScrollView mHsvGallery;
    private LinearLayout mLlGallery;
    private FrameLayout mFlDemo;
    private ImageView mIvDemoShot;
    private LinearLayout mLlRelated;
    private GridView mGvRelated;
    private SoftOrGameAdapter mRelatedAdapter;
    /**
     * Row height in pixels, read once; both the adapter and showView use it, so the grid's height
     * matches its rows.
     */
    private int mRelatedRowHeight;
    private RatingBar mRbMyStar;
    private EditText mEtMyName;
    private EditText mEtMyComment;

    /**
     * Starts at the item's rating count and grows only through changeStarCount; it is never read
     * from the server again.
     */
    private int mRatingCount;
    // The comment the user replies to; "" for a new comment.
    private String mParentId = "";

    // The comment area, which the filter rebuilds from the three parts below after a comment.
    public LinearLayout mLlAllUserComment;
    public LinearLayout mLlUserDynamicComments;
    public RelativeLayout mRlStarAndBtn;
    public RelativeLayout mRlMyComment;

    // The full-screen screenshot, attached over the main view; mLlTemp is its loading mark, which
    // the filter removes when the big screenshot arrives in mIvShow.
    public RelativeLayout rlDynamicView;
    public ImageView mIvShow;
    public LinearLayout mLlTemp;

    /**
     * The steps run in order: initView must set mTvRatingCount and mBtnInstall before
     * setContentWidget writes to them, and mRelatedAdapter must exist before a download callback
     * can walk it.
     */
    public AppDetailPageView(Context context, AppDetailUri uri, AppDetailUriFilter filter,
            WowSearchMainProxy proxy) {
        super(context);
        mContext = context;
        mUri = uri;
        mFilter = filter;
        mProxy = proxy;
        mItem = uri.getGameOrSoftItem();
        mAdapterItem = uri.getItem();

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the inflated children become children of this layout and
        // findViewById in initView finds them.
        inflater.inflate(R.layout.app_detail_page, this, true);

        initView();
        initPreView();
        setContentWidget();

        // The comment box must stay visible above the soft keyboard; the filter resets the mode
        // when the page stops.
        mProxy.getContext().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // From here on, either updateDownloadStatus can arrive and change the install button or
        // the related grid.
        DownloadStatusObservable.getInstance().registerObserver(this);
        // The icon is the only image the filter does not load by itself.
        mFilter.loadBitmaps(mItem.getThumbLink(), null, true);
        DralaLix.detailPageView(mContext, mItem, mUri, true);
    }

    /**
     * Caches the views the page writes to later and sets every click handler, including the
     * related grid's adapter.
     */
    private void initView() {
        mIvIcon = (ImageView) findViewById(R.id.app_detail_icon);
        mTvRatingCount = (TextView) findViewById(R.id.app_detail_rating_count);
        mBtnInstall = (Button) findViewById(R.id.app_detail_install);
        mHsvGallery = (HorizontalScrollView) findViewById(R.id.app_detail_gallery_scroll);
        mLlGallery = (LinearLayout) findViewById(R.id.app_detail_gallery);
        mFlDemo = (FrameLayout) findViewById(R.id.app_detail_demo);
        mIvDemoShot = (ImageView) findViewById(R.id.app_detail_demo_shot);
        mLlRelated = (LinearLayout) findViewById(R.id.app_detail_related);
        mGvRelated = (GridView) findViewById(R.id.app_detail_related_grid);
        mLlAllUserComment = (LinearLayout) findViewById(R.id.app_detail_all_comments);
        mLlUserDynamicComments = (LinearLayout) findViewById(R.id.app_detail_comments);
        mRlStarAndBtn = (RelativeLayout) findViewById(R.id.app_detail_star_and_btn);
        mRlMyComment = (RelativeLayout) findViewById(R.id.app_detail_my_comment);
        mRbMyStar = (RatingBar) findViewById(R.id.app_detail_my_star);
        mEtMyName = (EditText) findViewById(R.id.app_detail_my_name);
        mEtMyComment = (EditText) findViewById(R.id.app_detail_my_text);

        mBtnInstall.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                DralaLix.operate(mContext, mAdapterItem);
                // A new ResourceOperation is made on each click; the click passes mAdapterItem,
                // whose flag the button reflects.
                new ResourceOperation(mContext, mProxy).resourceDownload(mAdapterItem, mContext);
            }
        });

        findViewById(R.id.app_detail_share).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareMain shareMain = new ShareMain(mContext, mProxy.getContext());
                // The share page key is set on the shared ConfigUtil before the window opens.
                ConfigUtil.getInstance().setCurrentSharePage("appdetail");
                shareMain.setCurrentApkName(mItem.getName());
                shareMain.setCurrentShareUrl(mItem.getShareUr());
                shareMain.showShareWindow(v);
                DralaLix.weiboShareClick(mContext, mItem, null);
            }
        });

        mFlDemo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A local demo plays in a video player; otherwise its web page opens.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The same flag picks the URL in fillDemoVideoSs, so the slot only becomes visible
                // when this click has a target.
                if (mItem.getDemoLocalPlay()) {
                    intent.setDataAndType(Uri.parse(mItem.getDemoUrl()), "video/*");
                } else {
                    intent.setData(Uri.parse(mItem.getDemoWebplayUrl()));
                }
                // A missing player or browser is only logged.
                openIntent(intent);
                DralaLix.demoVideoClick(mContext, mItem, null);
            }
        });

        mRelatedRowHeight = getResources().getDimensionPixelSize(R.dimen.app_detail_related_row_height);
        // An anonymous subclass, so that operations started from the related grid report through
        // relatedOperate with their grid position.
        mRelatedAdapter = new SoftOrGameAdapter(mContext, mProxy) {
            @Override
            protected void reportOperate(ThumbAdapterListItem item, int position) {
                DralaLix.relatedOperate(getContext(), item, position);
            }
        };
        mRelatedAdapter.setRowHeight(mRelatedRowHeight);
        mGvRelated.setAdapter(mRelatedAdapter);
        mGvRelated.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ThumbAdapterListItem item = mRelatedAdapter.getItem(position);
                // A tap on a related app opens another detail page through the proxy, built from
                // that app's category and id.
                mProxy.dispatchUri(new AppDetailUri(item.getCategory(), item.getId()));
            }
        });

        findViewById(R.id.app_detail_submit).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                submitMyComment();
            }
        });
    }

    /**
     * Builds the screenshot overlay once; showBigScreenshot reuses it for every screenshot.
     */
    private void initPreView() {
        rlDynamicView = new RelativeLayout(mContext);
        rlDynamicView.setBackgroundColor(Color.BLACK);
        rlDynamicView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Children are removed before detaching, so the next showBigScreenshot can add
                // mIvShow and mLlTemp again; a view that still has a parent cannot be added to
                // another.
                rlDynamicView.removeAllViews();
                mProxy.removeAttachedPreView(rlDynamicView);
            }
        });
        mIvShow = new ImageView(mContext);
        mLlTemp = new LinearLayout(mContext);
        // mLlTemp holds only a spinner, centred over the screenshot while the big image loads.
        mLlTemp.addView(new ProgressBar(mContext));
    }

    /**
     * Fills the fixed text from mItem, then sets the install button from the freshly checked
     * download status.
     */
    private void setContentWidget() {
        ((TextView) findViewById(R.id.app_detail_name)).setText(mItem.getName());
        ((TextView) findViewById(R.id.app_detail_version)).setText(
                mContext.getString(R.string.app_detail_version, mItem.getVName()));
        TextView size = (TextView) findViewById(R.id.app_detail_size);
        // With no data size, only the file size shows; otherwise both sizes go into one string.
        if (isEmpty(mItem.getDataSize())) {
            size.setText(mContext.getString(R.string.app_detail_size, mItem.getFileSize()));
        } else {
            size.setText(mContext.getString(R.string.app_detail_data_size, mItem.getFileSize(), mItem.getDataSize()));
        }
        ((StarLevel) findViewById(R.id.app_detail_stars)).setStar(mItem.getRating());
        // Kept in a field so changeStarCount can count up from it.
        mRatingCount = mItem.getRatingCnt();
        mTvRatingCount.setText(mContext.getString(R.string.app_detail_rating_count, mRatingCount));

        TextView editorWord = (TextView) findViewById(R.id.app_detail_editor_word);
        if (isEmpty(mItem.getEditorWord())) {
            editorWord.setVisibility(View.GONE);
        } else {
            editorWord.setText(mContext.getString(R.string.app_detail_editor_word, mItem.getEditorWord()));
        }
        ((TextView) findViewById(R.id.app_detail_description)).setText(
                Html.fromHtml(mItem.getIntro()).toString().trim());

        List<LtGameOrSoftItem.VideoTutorial> tutorials = mItem.getVideoTutorial();
        // The tutorial section is made visible only when the item has a tutorial list; otherwise
        // it keeps its state from the layout.
        if (tutorials != null) {
            LinearLayout llTutorials = (LinearLayout) findViewById(R.id.app_detail_tutorials);
            // Each tutorial is final, so each row's listener opens its own review URL.
            for (final LtGameOrSoftItem.VideoTutorial tutorial : tutorials) {
                TextView tv = new TextView(mContext);
                tv.setText(tutorial.getReviewsTitle() + "\n" + tutorial.getReviewsSummary());
                tv.setTextColor(getResources().getColor(R.color.text_highlight));
                tv.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(tutorial.getReviewsUrl())));
                        DralaLix.appDetailTutorialClick(mContext, mItem, null);
                    }
                });
                llTutorials.addView(tv);
            }
            llTutorials.setVisibility(View.VISIBLE);
        }

        // Sets the download flag on mAdapterItem; checkInstallButton reads it on the next line.
        Helper.checkResourceStatus(mAdapterItem, mContext);
        checkInstallButton();
    }

    private void openIntent(Intent intent) {
        // Starting an activity from a Context that is not an Activity needs a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.d(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * The literal "null" counts as empty too: a field sent as "null" hides the editor word, just
     * as a missing one does.
     */
    private static boolean isEmpty(String s) {
        return s == null || s.equals("") || s.equals("null");
    }

    /**
     * Flags 4, 5 and 6 show open, upgrade and installing; any other flag shows install.
     */
    private void checkInstallButton() {
        // The button is enabled again on each call, so a button disabled while installing recovers
        // once the flag moves on.
        mBtnInstall.setEnabled(true);
        switch (mAdapterItem.getDownloadFlag()) {
        case FLAG_INSTALLED:
            mBtnInstall.setText(mContext.getString(R.string.search_results_open));
            mBtnInstall.setBackgroundResource(R.drawable.theme_ts_button_open_s);
            break;
        case FLAG_UPGRADE:
            mBtnInstall.setText(mContext.getString(R.string.search_results_upgrade));
            mBtnInstall.setBackgroundResource(R.drawable.theme_ts_button_bg_s);
            break;
        case FLAG_INSTALLING:
            mBtnInstall.setText(mContext.getString(R.string.search_results_installing));
            mBtnInstall.setEnabled(false);
            mBtnInstall.setBackgroundResource(R.drawable.theme_ts_button_bg_n);
            break;
        default:
            mBtnInstall.setText(mContext.getString(R.string.search_results_install));
            mBtnInstall.setBackgroundResource(R.drawable.theme_ts_button_bg_s);
            break;
        }
    }

    /**
     * Filled later by the filter from the icon load that the constructor requested.
     */
    public void fillIcon(Bitmap bm) {
        mIvIcon.setImageBitmap(bm);
    }

    /**
     * The demo slot shows only when there is a demo to play, with the default image if its shot
     * failed to load.
     */
    public void fillDemoVideoSs(Bitmap bm) {
        // Same choice as in the demo click: local play uses the demo URL, else the web play URL.
        String playUrl = mItem.getDemoLocalPlay() ? mItem.getDemoUrl() : mItem.getDemoWebplayUrl();
        if (isEmpty(playUrl)) {
            return;
        }
        // A null bitmap leaves the image set in the layout in place.
        if (bm != null) {
            mIvDemoShot.setImageBitmap(bm);
        }
        mFlDemo.setVisibility(View.VISIBLE);
        // Both the scroller and the demo slot become visible here, and fillGallery shows the
        // scroller too, so either call alone reveals it.
        mHsvGallery.setVisibility(View.VISIBLE);
    }

    /**
     * bitmaps holds the loaded screenshots in order; bitmap2Url maps their gallery slots, in the
     * same order, to the screenshot URLs.
     */
    public void fillGallery(List<Bitmap> bitmaps, Map<Integer, String> bitmap2Url) {
        // Sorted slot keys pair with the bitmaps by index. For keys {2, 0, 1}, the sort gives 0,
        // 1, 2, so bitmaps[0] gets slot 0's URL.
        List<Integer> slots = new ArrayList<Integer>(bitmap2Url.keySet());
        Collections.sort(slots);
        // Each image has this fixed height; its width wraps, and adjustViewBounds keeps the aspect
        // ratio.
        int height = getResources().getDimensionPixelSize(R.dimen.app_detail_item_height);
        int space = getResources().getDimensionPixelSize(R.dimen.space_normal);
        // The loop stops at the shorter list, so extra bitmaps or extra slots are left out.
        for (int i = 0; i < bitmaps.size() && i < slots.size(); i++) {
            final Bitmap bm = bitmaps.get(i);
            final String url = bitmap2Url.get(slots.get(i));
            ImageView iv = new ImageView(mContext);
            iv.setAdjustViewBounds(true);
            // Right padding puts a gap between screenshots in the horizontal row.
            iv.setPadding(0, 0, space, 0);
            iv.setImageBitmap(bm);
            // bm and url are final, so each thumbnail opens its own screenshot.
            iv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showBigScreenshot(bm, url);
                }
            });
            mLlGallery.addView(iv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height));
        }
        if (bitmaps.size() > 0) {
            mHsvGallery.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the small screenshot full screen with the loading mark until the big one arrives. A
     * tap on it closes it.
     */
    private void showBigScreenshot(Bitmap small, String url) {
        // A parent means an overlay is already open; a second tap is ignored until the overlay's
        // own tap detaches it.
        if (rlDynamicView.getParent() != null) {
            return;
        }
        rlDynamicView.removeAllViews();
        // The small bitmap fills the screen until the filter puts the big one into mIvShow.
        mIvShow.setImageBitmap(small);
        rlDynamicView.addView(mIvShow, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        rlDynamicView.addView(mLlTemp, lp);
        // Attached through the proxy before the big image is requested; the filter then fills
        // mIvShow and removes mLlTemp.
        mProxy.attachPreView(rlDynamicView);
        mFilter.loadBigScreenshot(url);
    }

    /**
     * Replaces the grid's contents; a null list or a list with no data leaves it empty and hides
     * the section.
     */
    public void fillRelatedApp(DataList dataList) {
        mRelatedAdapter.clear();
        if (dataList != null && dataList.getDataList() != null) {
            for (ListItem listItem : dataList.getDataList()) {
                ThumbAdapterListItem item = new ThumbAdapterListItem(listItem);
                // Thumbnail size comes from integer resources and is set on each item before it is
                // added.
                item.setThumbSize(getResources().getInteger(R.integer.soft_game_thumb_width),
                        getResources().getInteger(R.integer.soft_game_thumb_height));
                // Each related item gets its download flag before it is shown, so its button
                // matches its state.
                Helper.checkResourceStatus(item, mContext);
                mRelatedAdapter.add(item);
            }
        }
        mLlRelated.setVisibility(mRelatedAdapter.getCount() > 0 ? View.VISIBLE : View.GONE);
        // Resizes the grid for the new count before the thumbnails load.
        showView();
        ThumbnailDownloader.getInstance().loadThumbnail(mRelatedAdapter);
    }

    /**
     * Sizes the related apps grid to hold all its rows for the current orientation.
     */
    public void showView() {
        int columns;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            columns = getResources().getInteger(R.integer.app_detail_related_columns_land);
        } else {
            columns = getResources().getInteger(R.integer.app_detail_related_columns_port);
        }
        // Ceiling division: 7 apps in 4 columns give (7 + 3) / 4 = 2 rows, and no apps give 0 rows
        // and a height of 0.
        int rows = (mRelatedAdapter.getCount() + columns - 1) / columns;
        mGvRelated.setNumColumns(columns);
        ViewGroup.LayoutParams lp = mGvRelated.getLayoutParams();
        // The height is set to rows times row height, so every row fits without the grid scrolling
        // on its own.
        lp.height = mRelatedRowHeight * rows;
        mGvRelated.setLayoutParams(lp);
    }

    /**
     * Lists the comments, each followed by its replies, indented.
     */
    public void fillComment(List<Comments> comments) {
        // Clears the old rows first; a null or empty list leaves a single no-comment line.
        mLlUserDynamicComments.removeAllViews();
        if (comments == null || comments.size() == 0) {
            TextView tv = new TextView(mContext);
            tv.setText(R.string.app_detail_no_comment);
            mLlUserDynamicComments.addView(tv);
            return;
        }
        for (Comments comment : comments) {
            addComment(comment);
        }
    }

    /**
     * Adds one row, then its replies right after it, recursively, so each thread stays together in
     * depth-first order.
     */
    private void addComment(final Comments comment) {
        View row = LayoutInflater.from(mContext).inflate(R.layout.app_detail_comment_item,
                mLlUserDynamicComments, false);
        if (!isEmpty(comment.getParentId())) {
            // Any comment with a parent id gets the same single indent, however deep it is nested.
            row.setPadding(getResources().getDimensionPixelSize(R.dimen.app_detail_reply_indent), 0, 0, 0);
        }
        ((TextView) row.findViewById(R.id.app_detail_comment_name)).setText(
                comment.getName() + "  " + comment.getUpdatedAt());
        ((TextView) row.findViewById(R.id.app_detail_comment_text)).setText(comment.getComment());
        row.findViewById(R.id.app_detail_comment_reply).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The next submit sends this id as the parent; resetMyComment clears it.
                mParentId = comment.getId();
                mEtMyComment.setHint(mContext.getString(R.string.app_detail_reply_to, comment.getName()));
                mEtMyComment.requestFocus();
                DralaLix.commentReply(mContext, mItem, null);
            }
        });
        mLlUserDynamicComments.addView(row);
        if (comment.getReplyComments() != null) {
            for (Comments reply : comment.getReplyComments()) {
                addComment(reply);
            }
        }
    }

    /**
     * Sends the stars and the text, each only when given. The flags on the uri tell the filter
     * which was sent: a comment reloads the list, a rating counts one more rating.
     */
    private void submitMyComment() {
        // The rating is cut to an int, so 3.5 stars send 3; 0 means no rating.
        int star = (int) mRbMyStar.getRating();
        String content = mEtMyComment.getText().toString().trim();
        // With neither stars nor text, only a toast shows and nothing is sent.
        if (star == 0 && content.length() == 0) {
            showToast(mContext.getString(R.string.app_detail_comment_empty));
            return;
        }
        String name = mEtMyName.getText().toString().trim();
        if (name.length() == 0) {
            // A blank name is sent as the default name string.
            name = mContext.getString(R.string.app_detail_default_name);
        }
        // Only what was given is flagged: stars alone send rating true and comment false.
        mUri.setRatingBarSubmit(star != 0);
        mUri.setCommentSubmit(content.length() > 0);
        // The server API puts the text and name into the URL as they are.
        mFilter.submitComment(mUri.getCategory(), mUri.getCurrentId(), mParentId, star,
                URLEncoder.encode(content), URLEncoder.encode(name), mItem.getVCode());
        // mParentId is not cleared here; resetMyComment clears it.
        DralaLix.comment(mContext, mItem, null, name);
    }

    public void showToast(String msg) {
        Helper.toastMessage(mContext, msg);
    }

    public void addUserCommentProgressBar() {
        mLlAllUserComment.removeAllViews();
        // The spinner replaces the whole comment area until the filter rebuilds it.
        mLlAllUserComment.addView(new ProgressBar(mContext));
    }

    /**
     * After a rating is sent: one more rating is counted.
     */
    public void changeStarCount() {
        // Adds to the local count only; the stars shown by StarLevel are not recalculated.
        mRatingCount++;
        mTvRatingCount.setText(mContext.getString(R.string.app_detail_rating_count, mRatingCount));
    }

    /**
     * Clears stars, text, hint and parent id, so the next submit is a new top-level comment; the
     * name field is kept.
     */
    public void resetMyComment() {
        mRbMyStar.setRating(0);
        mEtMyComment.setText("");
        mEtMyComment.setHint(R.string.app_detail_comment_hint);
        mParentId = "";
    }

    @Override
    public void updateDownloadStatus(String category, String id, int flag) {
        // The page's own item is checked first by category and id; on a match, only the install
        // button changes.
        if (category.equals(mAdapterItem.getCategory()) && id.equals(mAdapterItem.getId())) {
            mAdapterItem.setDownloadFlag(flag);
            checkInstallButton();
            return;
        }
        // Otherwise only the first related item with the same category and id is updated, and the
        // grid is redrawn.
        for (int i = 0; i < mRelatedAdapter.getCount(); i++) {
            ThumbAdapterListItem item = mRelatedAdapter.getItem(i);
            if (category.equals(item.getCategory()) && id.equals(item.getId())) {
                item.setDownloadFlag(flag);
                mRelatedAdapter.notifyDataSetChanged();
                return;
            }
        }
    }

    @Override
    public void updateDownloadStatus(String pkgName, int flag) {
        // Matched against mItem's package, but the flag goes on mAdapterItem, which drives the
        // button.
        if (pkgName.equals(mItem.getPackage())) {
            mAdapterItem.setDownloadFlag(flag);
            checkInstallButton();
            return;
        }
        for (int i = 0; i < mRelatedAdapter.getCount(); i++) {
            ThumbAdapterListItem item = mRelatedAdapter.getItem(i);
            // Each related entry's wrapped item must be an LtGameOrSoftItem, or this cast throws.
            if (pkgName.equals(((LtGameOrSoftItem) item.getItem()).getPackage())) {
                item.setDownloadFlag(flag);
                mRelatedAdapter.notifyDataSetChanged();
                return;
            }
        }
    }
}
