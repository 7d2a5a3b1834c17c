package com.syvorio.wowsearch.adapter;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.syvorio.wowsearch.R;
import com.syvorio.wowsearch.WowSearchMainProxy;
import com.syvorio.wowsearch.data.AttentionData;

/**
 * The home page's most-clicked secondary categories. Each cell shows the category name and opens
 * that category when tapped; the grid shows at most rows times columns of them.
 */
public class HomeAttentionAdapter extends ArrayAdapter<AttentionData.AttentionItem> {
    static final String TAG = "HomeAttentionAdapter";

    private WowSearchMainProxy mProxy;
    private int mRowsNum;
    private int mColumnsNum;

    public HomeAttentionAdapter(WowSearchMainProxy proxy) {
        // Resource id 0 is never used, since getView inflates its own cells.
        super(proxy.getContext(), 0);
        mProxy = proxy;
    }

    /**
     * Rows and columns both start at 0, so getCount is 0 and the grid shows nothing until both
     * setters run.
     */
    public void setRowsNum(int rows) {
        mRowsNum = rows;
    }

    public void setColumnsNum(int columns) {
        mColumnsNum = columns;
    }

    /**
     * Items beyond rows times columns are not shown, since the grid is sized to that many rows.
     */
    @Override
    public int getCount() {
        // For example, 20 items in a grid of 2 rows and 4 columns show 8 cells.
        return Math.min(super.getCount(), mRowsNum * mColumnsNum);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            TextView name;
            if (convertView == null) {
                name = (TextView) LayoutInflater.from(getContext()).inflate(
                        R.layout.home_attention_item, null);
            } else {
                name = (TextView) convertView;
            }

            final AttentionData.AttentionItem item = getItem(position);
            if (item.getSubCategory() != null) {
                name.setText(item.getSubCategory().getName());
            }
            // The listener is replaced on every bind, so a recycled cell opens its current item.
            name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mProxy.invokeCategory(item.getFirstCategoryIndex(), item.getSecondCategoryIndex());
                }
            });
            return name;
        } catch (Exception e) {
            // A failure while binding is logged, and null is returned in place of a view.
            Log.e(TAG, Log.getStackTraceString(e));
            return null;
        }
    }
}
