package com.syvorio.wowsearch.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.syvorio.wowsearch.observer.DownloadStatusObservable;

import java.util.LinkedHashMap;

/**
 * The home page's column of CommonViews, one per title, in the order they were added.
 */
public class DynamicView extends LinearLayout {

    private DynamicBin mDynamicBin = new DynamicBin();

    /**
     * The CommonViews by title, in display order.
     */
    public static class DynamicBin {
        /**
         * The map's insertion order is the order the views were added, which is their order on
         * screen.
         */
        private LinkedHashMap<String, CommonView> mDynamicHeap = new LinkedHashMap<String, CommonView>();

        public LinkedHashMap<String, CommonView> getDynamicHeap() {
            return mDynamicHeap;
        }
    }

    public DynamicView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);
    }

    public DynamicBin getDynamicBin() {
        return mDynamicBin;
    }

    /**
     * The view added under this title, or a new one that is not added yet.
     */
    public CommonView getCommonView(String title) {
        CommonView view = mDynamicBin.mDynamicHeap.get(title);
        // The new view is neither stored nor shown until it is passed to addView(title, view,
        // flag).
        return view != null ? view : new CommonView(getContext());
    }

    public boolean isExist(String title) {
        return mDynamicBin.mDynamicHeap.containsKey(title);
    }

    /**
     * Adds the view below the others. The flag is not used: the only caller passes false.
     */
    public void addView(String title, CommonView view, boolean flag) {
        // Putting a title that is already there replaces its view but keeps the title's first
        // place in the map's order.
        mDynamicBin.mDynamicHeap.put(title, view);
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * The home page is gone: its views stop observing download status.
     */
    public void notifyRemoved() {
        // The views are only unregistered. They stay in the layout and in the map.
        for (CommonView view : mDynamicBin.mDynamicHeap.values()) {
            DownloadStatusObservable.getInstance().unregisterObserver(view);
        }
    }
}
