package com.syvorio.wowsearch.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.syvorio.wowsearch.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The hot words recommended on the search page, one word per cell. Taps are handled by the search
 * page's grid, which searches the tapped word.
 */
public class SearchRecommendAdapter extends BaseAdapter {
    static final String TAG = "SearchRecommendAdapter";

    private Context mContext;
    /**
     * Starts empty, so getCount is 0 until setAdapterData is called.
     */
    private List<String> mWords = new ArrayList<String>();

    public SearchRecommendAdapter(Context context) {
        mContext = context;
    }

    /**
     * Keeps the list itself, not a copy: the search page refills that list and then notifies.
     */
    public void setAdapterData(List<String> words) {
        // words must not be null: getCount reads its size outside any catch.
        mWords = words;
    }

    @Override
    public int getCount() {
        return mWords.size();
    }

    @Override
    public String getItem(int position) {
        return mWords.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they don't follow a word when the list is refilled.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            TextView word;
            if (convertView == null) {
                word = (TextView) LayoutInflater.from(mContext).inflate(
                        R.layout.search_recommend_item, null);
            } else {
                word = (TextView) convertView;
            }
            word.setText(getItem(position));
            return word;
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            return null;
        }
    }
}
