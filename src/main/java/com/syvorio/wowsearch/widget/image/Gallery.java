/*
 * Keeps the paged view's selected position across a saved state. The position goes into a
 * Parcelable wrapped around the superclass's state, and on restore it is handed to the
 * superclass's sync fields, so the next layout pass selects it.
 */
package com.syvorio.wowsearch.widget.image;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;

import com.syvorio.android.widget.PagedAdapterView;

/**
 * Horizontal gallery of full-screen images: one image at a time, swipes and flings page, and the
 * selected position survives a saved state.
 */
public class Gallery extends PagedAdapterView {

    public Gallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        SavedState ss = new SavedState(super.onSaveInstanceState());
        // With nothing selected this is INVALID_POSITION, and restore then skips the sync.
        ss.position = getSelectedItemPosition();
        return ss;
    }

    /**
     * The saved position is selected at the next layout.
     */
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // The cast holds only for state this class produced in onSaveInstanceState.
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        if (ss.position != INVALID_POSITION) {
            // Setting both superclass fields and then requesting layout makes the layout pass
            // select the saved position.
            mSyncPosition = ss.position;
            mDataChanged = true;
            requestLayout();
        }
    }

    static class SavedState extends BaseSavedState {
        int position;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            // The read order must match writeToParcel: the super state first, then the position.
            position = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(position);
        }

        /**
         * Parcelable needs this static CREATOR to rebuild the state from a parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
