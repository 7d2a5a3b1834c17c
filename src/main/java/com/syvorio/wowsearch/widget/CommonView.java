package com.syvorio.wowsearch.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvorio.wowsearch.R;
import com.syvorio.wowsearch.adapter.ThumbAdapterListItem;
import com.syvorio.wowsearch.adapter.ThumbUpdateAdapter;
import com.syvorio.wowsearch.data.letou.LtGameOrSoftItem;
import com.syvorio.wowsearch.observer.DownloadStatusObserver;

import java.util.HashMap;

/**
 * One block of the home page: a title, a "more" button and a grid of its adapter's items. It
 * keeps the download flags of its items up to date while it is a registered observer.
 */
public class CommonView extends LinearLayout implements DownloadStatusObserver {

    private TextView mTitle;
    private Button mMoreBtn;
    private GrapeGridview mGridView;
    private ThumbUpdateAdapter<ThumbAdapterListItem> mAdapter;

    /**
     * Layout values by name: "columns" is the grid's column count, "major_view_height" its height
     * in px.
     */
    public static class Attributes {
        /**
         * Putting a key again replaces its value.
         */
        private HashMap<String, Integer> mValues = new HashMap<String, Integer>();

        public void putInt(String key, int value) {
            mValues.put(key, value);
        }

        /**
         * A key never put reads as 0, so a missing "columns" or "major_view_height" reaches the
         * grid as 0.
         */
        int getInt(String key) {
            Integer value = mValues.get(key);
            return value != null ? value : 0;
        }
    }

    public interface OnMoreListener {
        void onClick();
    }

    public interface OnItemClickListener {
        void onClick(AdapterView<?> parent, View view, int position, long id);
    }

    public CommonView(Context context) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.common_view, this, true);
        mTitle = (TextView) findViewById(R.id.common_view_title);
        mMoreBtn = (Button) findViewById(R.id.common_view_more);
        mGridView = (GrapeGridview) findViewById(R.id.common_view_grid);
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    /**
     * View.VISIBLE shows the button; any other value hides it.
     */
    public void setMoreBtnVisible(int visibility) {
        mMoreBtn.setVisibility(visibility == View.VISIBLE ? View.VISIBLE : View.GONE);
    }

    /**
     * A later call replaces the earlier listener on the button.
     */
    public void setOnMoreListener(final OnMoreListener listener) {
        mMoreBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick();
            }
        });
    }

    /**
     * The adapter is kept here as well, so the download updates below can walk its items.
     */
    public void setAdapter(ThumbUpdateAdapter<ThumbAdapterListItem> adapter) {
        mAdapter = adapter;
        mGridView.setAdapter(adapter);
    }

    public ThumbUpdateAdapter<ThumbAdapterListItem> getAdapter() {
        return mAdapter;
    }

    public void setOnItemClickListener(final OnItemClickListener listener) {
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listener.onClick(parent, view, position, id);
            }
        });
    }

    /**
     * The values are read at once, so one Attributes can be refilled for the next view.
     */
    public void setMajorAttributes(Attributes attrs) {
        mGridView.setNumColumns(attrs.getInt("columns"));
        mGridView.setHeight(attrs.getInt("major_view_height"));
    }

    /**
     * Sets the download flag of the first item of that category and id, and refreshes the grid.
     */
    @Override
    public void updateDownloadStatus(String category, String id, int status) {
        // Until an adapter is set, updates are dropped.
        if (mAdapter != null) {
            int size = mAdapter.getCount();
            for (int i = 0; i < size; i++) {
                ThumbAdapterListItem item = mAdapter.getItem(i);
                // Items match on both type and id. A later item with the same type and id keeps
                // its old flag.
                if (item != null && category.equals(item.getItem().getType())
                        && id.equals(item.getItem().getId())) {
                    item.setDownloadFlag(status);
                    // There is one refresh per update, and only when an item changed.
                    mAdapter.notifyDataSetChanged();
                    return;
                }
            }
        }
    }

    /**
     * Sets the download flag of the first app item of that package, and refreshes the grid.
     */
    @Override
    public void updateDownloadStatus(String pkgName, int status) {
        if (mAdapter != null) {
            int size = mAdapter.getCount();
            for (int i = 0; i < size; i++) {
                ThumbAdapterListItem item = mAdapter.getItem(i);
                // Every item of this adapter is cast to LtGameOrSoftItem, so this update suits
                // only blocks of app items.
                LtGameOrSoftItem gsItem = (LtGameOrSoftItem) item.getItem();
                if (gsItem != null && pkgName.equals(gsItem.getPackage())) {
                    item.setDownloadFlag(status);
                    mAdapter.notifyDataSetChanged();
                    return;
                }
            }
        }
    }
}
