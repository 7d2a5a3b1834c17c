package com.syvorio.android.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

/**
 * A ViewGroup whose children come from an Adapter, with one selected item and item clicks. It is
 * shared by SlideFlow and the image gallery; subclasses build and place the children.
 */
public abstract class AdapterView<T extends Adapter> extends ViewGroup {

    public static final int INVALID_POSITION = -1;
    /**
     * Returned by getSelectedItemId when nothing is selected.
     */
    public static final long INVALID_ROW_ID = Long.MIN_VALUE;

    protected T mAdapter;

    protected int mSelectedPosition = INVALID_POSITION;

    /**
     * Position to select once the adapter has items or at the next layout (a selection made
     * before the items came, a restored state); INVALID_POSITION when there is none.
     */
    protected int mSyncPosition = INVALID_POSITION;

    /**
     * Set when the adapter or its data changed, so the next layout rebuilds the children.
     */
    protected boolean mDataChanged;

    /**
     * Last position passed to the selection listener; reportSelection compares against it to skip
     * repeats.
     */
    private int mReportedPosition = INVALID_POSITION;
    private OnItemClickListener mOnItemClickListener;
    private OnItemSelectedListener mOnItemSelectedListener;
    private final DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mDataChanged = true;
            // The selection is clamped before layout, so a shrunken data set never leaves it past
            // the last item.
            checkSelection();
            requestLayout();
            invalidate();
        }

        @Override
        public void onInvalidated() {
            // Invalidated data is handled the same way as changed data.
            onChanged();
        }
    };

    public interface OnItemClickListener {
        void onItemClick(AdapterView<?> parent, View view, int position, long id);
    }

    public interface OnItemSelectedListener {
        void onItemSelected(AdapterView<?> parent, View view, int position, long id);
    }

    public AdapterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public T getAdapter() {
        return mAdapter;
    }

    /**
     * The first item is selected; the adapter's later data changes relayout the view.
     */
    public void setAdapter(T adapter) {
        // The old adapter is unregistered first, so its later changes no longer reach this view.
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataSetObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataSetObserver);
        }
        // Every position is reset, so a selection made before setAdapter is lost. Clearing
        // mReportedPosition lets the listener hear the new first selection, even when it is
        // position 0.
        mSyncPosition = INVALID_POSITION;
        mSelectedPosition = INVALID_POSITION;
        mReportedPosition = INVALID_POSITION;
        mDataChanged = true;
        checkSelection();
        requestLayout();
        invalidate();
    }

    public int getCount() {
        return mAdapter != null ? mAdapter.getCount() : 0;
    }

    public abstract View getSelectedView();

    public abstract void setSelection(int position);

    public int getSelectedItemPosition() {
        return mSelectedPosition;
    }

    public long getSelectedItemId() {
        if (mSelectedPosition == INVALID_POSITION) {
            return INVALID_ROW_ID;
        }
        // Assumes an adapter is set whenever a position is selected.
        return mAdapter.getItemId(mSelectedPosition);
    }

    /**
     * Keeps the selection inside the adapter's items: a pending mSyncPosition is taken once there
     * are items, an empty adapter selects nothing, and a view that had nothing selects the first.
     */
    protected void checkSelection() {
        int count = getCount();
        if (count == 0) {
            mSelectedPosition = INVALID_POSITION;
            return;
        }
        // A pending position replaces the current one once there are items, and is then cleared.
        if (mSyncPosition != INVALID_POSITION) {
            mSelectedPosition = mSyncPosition;
            mSyncPosition = INVALID_POSITION;
        }
        // Clamps to 0..count-1, so INVALID_POSITION (-1) becomes 0. E.g. with count 3, position 7
        // becomes 2.
        mSelectedPosition = Math.max(0, Math.min(mSelectedPosition, count - 1));
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public OnItemClickListener getOnItemClickListener() {
        return mOnItemClickListener;
    }

    public boolean performItemClick(View view, int position, long id) {
        // The click sound plays only when a listener exists. Returning false lets the caller
        // handle the tap itself.
        if (mOnItemClickListener != null) {
            playSoundEffect(SoundEffectConstants.CLICK);
            mOnItemClickListener.onItemClick(this, view, position, id);
            return true;
        }
        return false;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        mOnItemSelectedListener = listener;
    }

    /**
     * Called by subclasses once the selected view is laid out; the listener hears each new
     * selection once.
     */
    protected void reportSelection() {
        // Only changes are reported; laying out the same position again stays quiet.
        if (mSelectedPosition == mReportedPosition) {
            return;
        }
        mReportedPosition = mSelectedPosition;
        // An empty selection is recorded but not reported.
        if (mOnItemSelectedListener != null && mSelectedPosition != INVALID_POSITION) {
            mOnItemSelectedListener.onItemSelected(this, getSelectedView(), mSelectedPosition,
                    getSelectedItemId());
        }
    }
}
