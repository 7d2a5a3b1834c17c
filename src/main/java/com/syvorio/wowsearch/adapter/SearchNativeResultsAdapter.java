package com.syvorio.wowsearch.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvorio.wowsearch.R;
import com.syvorio.wowsearch.service.packsync.NativeAppInfo;

import java.util.List;

/**
 * Installed apps that match the search: icon and name per cell. Taps are handled by the search
 * page's grid, which launches the tapped app.
 */
public class SearchNativeResultsAdapter extends ArrayAdapter<NativeAppInfo> {
    static final String TAG = "SearchNativeResultsAdapter";

    /**
     * Stays 0 until setRowHeight is called, so cells get no minimum height beyond their content.
     */
    private int mRowHeight;

    public SearchNativeResultsAdapter(Context context) {
        // Resource id 0 is never used, since getView inflates its own cells.
        super(context, 0);
    }

    /**
     * Appends the items; the search page clears the adapter first.
     */
    public void setData(List<NativeAppInfo> data) {
        // Calling this twice without clearing in between shows both lists, one after the other.
        addAll(data);
    }

    public void setRowHeight(int rowHeight) {
        mRowHeight = rowHeight;
    }

    /**
     * Keeps the cell's views, so rebinding a recycled cell skips findViewById.
     */
    static class ViewHolder {
        ImageView icon;
        TextView name;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(
                        R.layout.search_native_result_item, null);
                holder = new ViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.native_result_icon);
                holder.name = (TextView) convertView.findViewById(R.id.native_result_name);
                convertView.setTag(holder);
            } else {
                // The tag was set when this cell was first inflated.
                holder = (ViewHolder) convertView.getTag();
            }

            NativeAppInfo info = getItem(position);
            if (info.getAppIcon() == null) {
                holder.icon.setImageResource(getDefaultIcon());
            } else {
                holder.icon.setImageDrawable(info.getAppIcon());
            }
            holder.name.setText(info.getAppName());

            // Applied on every bind, so a later setRowHeight reaches recycled cells too.
            convertView.setMinimumHeight(mRowHeight);
            return convertView;
        } catch (Exception e) {
            // A failure while binding is logged, and null is returned in place of a view.
            Log.e(TAG, Log.getStackTraceString(e));
            return null;
        }
    }

    /**
     * Shown for an item without an icon of its own.
     */
    protected int getDefaultIcon() {
        return R.drawable.ic_launcher_applications_default;
    }
}
