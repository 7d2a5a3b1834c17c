/*
 * Shows the user's subscriptions as a grid whose height is set to hold every row, with a tips
 * message instead when the subscription table is empty. The constructor inflates the layout and
 * then runs its setup in a fixed order: init reads the column counts and row height from resources
 * and installs the click handler; initAdapter attaches the adapter; calcRowNum turns the total
 * count into row counts for each orientation; checkOrientation picks one pair and sizes the grid.
 * The outer class and the inner adapter share mList for display and clicks, and the adapter checks
 * mUpdateList to decide which tiles get a badge.
 */
package com.syvorio.wowsearch.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvorio.wowsearch.R;
import com.syvorio.wowsearch.WowSearchMainProxy;
import com.syvorio.wowsearch.db.DBHelper;
import com.syvorio.wowsearch.uri.impl.SubscribeUri;
import com.syvorio.wowsearch.uri.impl.VideoDetailUri;
import com.syvorio.wowsearch.utils.Helper;
import com.syvorio.wowsearch.utils.DralaLix;
import com.syvorio.wowsearch.widget.HdImageView;

import java.util.List;

public class SubscribePageView extends LinearLayout {
    private static final String TAG = "###SubscirbePageView";

    private Context mContext;

    private WowSearchMainProxy mProxy;

    private int mColumnsNum;

    private SubscribeAdapter mAdapter;

    private int mRowsNum;

    private GridView mGridView;

    private LinearLayout mContainer;

    private TextView mTips;

    private int mNormalRowHeight;

    private int mExtraHeight;

    private int mPortColumns;

    private int mPortRowNum;

    private int mLandColumns;

    private int mLandRowNum;

    private List<PictureDetailPageView.SubscribeItem> mList;

    private List<PictureDetailPageView.SubscribeItem> mUpdateList;

    private SubscribeUri mUri;

    public SubscribePageView(Context context, WowSearchMainProxy proxy,
            List<PictureDetailPageView.SubscribeItem> list, final int totalCount, List<PictureDetailPageView.SubscribeItem> updateList, SubscribeUri uri) {
        super(context);
        mContext = context;
        mProxy = proxy;
        mList = list;
        mUpdateList = updateList;
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.subscribe_page, this, true);
        mContainer = (LinearLayout) findViewById(R.id.subscribe_pagecontainer);
        mGridView = (GridView) findViewById(R.id.gridview_subscirbepic);
        mTips = (TextView) findViewById(R.id.tips_subscribe);
        mUri = uri;
        // This order matters: calcRowNum divides by the column counts loaded in init, and
        // checkOrientation reads the row counts that calcRowNum stores, so moving a call earlier
        // would leave these values at zero.
        init();
        initAdapter();
        calcRowNum(totalCount);
        checkOrientation();
        String type = "video";
        String category = mUri.getSubscribeName();
        // Passes the fixed type "video", the subscription name as the category, the same uri and a
        // true flag.
        DralaLix.videoListView(mContext, type, category, uri, true);
    }

    /**
     * The tips text is shown only when the subscribe table has fewer than one row; otherwise the
     * grid container is shown. This is decided once, when the view is built.
     */
    private void init() {
        if (DBHelper.getInstance(mProxy.getContext()).getSubscribeDBHelper()
                .queryCount() < 1) {
            mTips.setVisibility(View.VISIBLE);
            mContainer.setVisibility(View.GONE);
        } else {
            mTips.setVisibility(View.GONE);
            mContainer.setVisibility(View.VISIBLE);
        }
        mNormalRowHeight = getContext().getResources().getDimensionPixelSize(
                R.dimen.homehdimg_widgetheight);
        mExtraHeight = getContext().getResources().getDimensionPixelOffset(
                R.dimen.grid_view_extra_height);
        mPortColumns = getContext().getResources().getInteger(
                R.integer.subscribed_width);
        mLandColumns = getContext().getResources().getInteger(
                R.integer.subscribed_width_long);

        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                // The click position indexes mList, the same list the adapter draws, so the tapped
                // tile and the item match. The item's status and last sequence are updated and its
                // notification is removed by id before the detail uri is dispatched.
                DBHelper.getInstance(getContext()).getSubscribeDBHelper()
                        .hideShowStatus(mList.get(position));
                DBHelper.getInstance(getContext()).getSubscribeDBHelper()
                        .updateLastSeq(mList.get(position));
                Helper.hideNotificationById(getContext(), mList.get(position)
                        .getId());
                VideoDetailUri uri = new VideoDetailUri(mList.get(position));
                mProxy.dispatchUri(uri);
            }
        });
    }

    private void initAdapter() {
        mAdapter = new SubscribeAdapter(mContext);
        mGridView.setAdapter(mAdapter);
    }

    /**
     * Only landscape and portrait change anything; any other orientation value keeps the previous
     * columns and rows. The method returns true in every case.
     */
    public boolean checkOrientation() {
        int tmp = mContext.getResources().getConfiguration().orientation;
        if (tmp == Configuration.ORIENTATION_LANDSCAPE) {
            mColumnsNum = getCategoryColumnsLand();
            mRowsNum = mLandRowNum;
            setGridViewsParams(mColumnsNum, mRowsNum);
        } else if (tmp == Configuration.ORIENTATION_PORTRAIT) {
            mColumnsNum = getCategoryColumnsPort();
            mRowsNum = mPortRowNum;
            setGridViewsParams(mColumnsNum, mRowsNum);
        }
        return true;
    }

    private void setGridViewsParams(int numColumns, int rowsNum) {

        // The column count comes from the field that checkOrientation has just set, so it matches
        // the value passed in.
        mGridView.setNumColumns(mColumnsNum);
        Log.i(TAG, "---------mcolumn" + mColumnsNum);
        LinearLayout.LayoutParams lp = (LayoutParams) mGridView
                .getLayoutParams();
        // The grid is sized to its full content height. For example, a row height of 200 px, 3
        // rows and an extra height of 20 px give 200*3+20 = 620 px.
        lp.height = mNormalRowHeight * rowsNum + mExtraHeight;
        // The adapter already exists when this runs from the constructor, because initAdapter is
        // called before checkOrientation.
        if (mAdapter != null) {
            mAdapter.setRowHeight(mNormalRowHeight);
        }
        Log.d(TAG, "lp height----------------------" + lp.height);
        mGridView.setLayoutParams(lp);
    }

    // Row counts for both orientations, rounded up to fit all items
    private void calcRowNum(int totalcount) {
        // Worked example: with 7 items and 3 portrait columns, 7/3 gives 2 and the remainder of 1
        // adds a row, so there are 3 rows; with 4 landscape columns, 7/4 gives 1 plus 1, so there
        // are 2 rows.
        if (totalcount == 0) {
            mPortRowNum = 0;
            mLandRowNum = 0;
        } else {
            mPortRowNum = totalcount / getCategoryColumnsPort();
            mLandRowNum = totalcount / getCategoryColumnsLand();
            if (totalcount % getCategoryColumnsPort() != 0) {
                mPortRowNum += 1;
            }
            if (totalcount % getCategoryColumnsLand() != 0) {
                mLandRowNum += 1;
            }
        }
    }

    private int getCategoryColumnsLand() {
        return mLandColumns;
    }

    private int getCategoryColumnsPort() {
        return mPortColumns;
    }

    /**
     * Reads the outer mList and mUpdateList directly, so the list set in the constructor controls
     * the count, the items and the click positions together.
     */
    class SubscribeAdapter extends BaseAdapter {

        private Context mContext;

        private int mRowHeight;

        private String mId;

        private String mName;

        private Drawable mIcon;

        public SubscribeAdapter(Context context) {
            mContext = context;
        }

        public void setRowHeight(int rowHeight) {
            this.mRowHeight = rowHeight;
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

        /**
         * Scans the update list in order and stops at the first entry whose thumb id equals id and
         * whose show flag is set. If no entry matches, or the list is empty, it returns false.
         */
        public boolean needDrawUpdate(String id) {
            boolean tmp = false;
            int size = mUpdateList.size();
            for (int i = 0; i < size; i++) {
                if (mUpdateList.get(i).getThumbId().equals(id)
                        && mUpdateList.get(i).isShow()) {
                    tmp = true;
                    break;
                }
            }
            return tmp;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                ViewHolder holder = null;
                // Reuses recycled tiles through the holder stored in the view's tag, so the child
                // lookups run only when a view is first inflated.
                if (convertView == null) {
                    holder = new ViewHolder();
                    convertView = LayoutInflater.from(mContext).inflate(
                            R.layout.category_subscribe_item, null);
                    holder.icon = (HdImageView)convertView.findViewById(R.id.img_subscribepic);
                    holder.name = (TextView)convertView.findViewById(R.id.textview_subscibepic);
                    convertView.setTag(holder);
                } else {// Get holder from view
                    holder = (ViewHolder)convertView.getTag();
                }
                PictureDetailPageView.SubscribeItem item = mList.get(position);
                mId = item.getThumbId();
                // The lookup string is the thumb value followed by the icon width and height
                // resources, for example "120x90" when these are 120 and 90.
                String size = getContext().getResources().getInteger(R.integer.iconWidth)
                        + "x" + getContext().getResources().getInteger(R.integer.iconHeight);
                mIcon = Helper.getDrawable(item.getThumb() + size);
                mName = item.getName();
                // When no drawable is returned, a loading placeholder is shown and the update
                // badge is skipped. The badge is considered only when a real icon is present.
                if (mIcon == null) {
                    holder.icon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.subscription_loading));
                } else {
                    holder.icon.setImageDrawable(mIcon);
                    if (needDrawUpdate(mId)) {
                        holder.icon.setHdResId(R.drawable.new_content);
                    }
                }
                holder.name.setText(mName);
                // Each tile is given at least the row height that the grid's total height was
                // computed from.
                convertView.setMinimumHeight(mRowHeight);
                return convertView;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        class ViewHolder {
            HdImageView icon;
            TextView name;
        }
    }

}
