/*
 * Builds a vertical panel of two children: a container rebuilt with one TextView and one divider
 * per history entry, and a fixed container holding the clear button. Styling is read once from XML
 * attributes into fields and reused on each rebuild. Every change to the list (setHistory,
 * addHistory, a click on clear) is followed by updateViews, which rebuilds all rows and enables
 * the button only when the list has entries. Clicks on rows and on clear go to the single
 * listener, if one is set.
 */
package com.syvorio.wowsearch.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvorio.wowsearch.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Search history of the right-hand panel: one line per search key, newest first, and a button
 * that clears them all. With no history the button shows its hint instead of its text.
 */
public class HistoryContainer extends LinearLayout {

    /**
     * Style values from the attributes; an absent resource id or dimension reads as 0, and a 0
     * background id is skipped for both containers.
     */
    private int mClearContainerBgResId;
    private int mClearBgResId;
    private float mClearTextSize;
    private ColorStateList mClearTextColor;
    private CharSequence mClearText;
    private CharSequence mClearHint;
    private ColorStateList mClearHintColor;
    private ColorStateList mTextColor;
    private float mTextSize;
    private int mTextMarginLeft;
    private int mDividerResId;
    private int mDividerMarginTop;
    private int mDividerMarginBottom;

    /**
     * Entries in display order, index 0 the newest; setHistory replaces this list with a copy of
     * the caller's.
     */
    private List<String> mHistory = new ArrayList<String>();
    private LinearLayout mItemsContainer;
    private Button mClearButton;
    private OnItemClickListener mOnItemClickListener;

    public interface OnItemClickListener {
        void onHistoryItemClick(String history);

        void onHistoryCleared();
    }

    public HistoryContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Sizes come from getDimension as px floats, margins from getDimensionPixelSize as whole
        // px.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.HistoryContainer);
        mClearContainerBgResId = array.getResourceId(R.styleable.HistoryContainer_clear_btn_container_background, 0);
        mClearBgResId = array.getResourceId(R.styleable.HistoryContainer_clear_btn_background, 0);
        mClearTextSize = array.getDimension(R.styleable.HistoryContainer_clear_btn_textSize, 0);
        mClearTextColor = array.getColorStateList(R.styleable.HistoryContainer_clear_btn_textColor);
        mClearText = array.getText(R.styleable.HistoryContainer_clear_btn_text);
        mClearHint = array.getText(R.styleable.HistoryContainer_clear_btn_hint);
        mClearHintColor = array.getColorStateList(R.styleable.HistoryContainer_clear_btn_hint_textColor);
        mTextColor = array.getColorStateList(R.styleable.HistoryContainer_text_textColor);
        mTextSize = array.getDimension(R.styleable.HistoryContainer_text_textSize, 0);
        mTextMarginLeft = array.getDimensionPixelSize(R.styleable.HistoryContainer_text_marginLeft, 0);
        mDividerResId = array.getResourceId(R.styleable.HistoryContainer_h_divider, 0);
        mDividerMarginTop = array.getDimensionPixelSize(R.styleable.HistoryContainer_h_divider_margin_top, 0);
        mDividerMarginBottom = array.getDimensionPixelSize(R.styleable.HistoryContainer_h_divider_margin_bottom, 0);
        array.recycle();
        // initViews must come after every style field is read, since it applies them to the button
        // and to the first rebuild.
        initViews();
    }

    private void initViews() {
        setOrientation(LinearLayout.VERTICAL);
        mItemsContainer = new LinearLayout(getContext());
        mItemsContainer.setOrientation(LinearLayout.VERTICAL);
        // Added before the clear container, so the history rows sit above the button.
        addView(mItemsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout clearContainer = new LinearLayout(getContext());
        if (mClearContainerBgResId != 0) {
            clearContainer.setBackgroundResource(mClearContainerBgResId);
        }
        mClearButton = new Button(getContext());
        if (mClearBgResId != 0) {
            mClearButton.setBackgroundResource(mClearBgResId);
        }
        mClearButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, mClearTextSize);
        mClearButton.setTextColor(mClearTextColor);
        // The hint shows only while the button's text is empty, which updateViews sets for an
        // empty history.
        mClearButton.setHint(mClearHint);
        mClearButton.setHintTextColor(mClearHintColor);
        mClearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list is emptied and the rows rebuilt before the listener hears of it, so the
                // listener sees an empty panel.
                mHistory.clear();
                updateViews();
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onHistoryCleared();
                }
            }
        });
        clearContainer.addView(mClearButton, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(clearContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // The first rebuild runs on an empty list: the button is blank, so its hint shows, and
        // disabled.
        updateViews();
    }

    private void updateViews() {
        // Every change rebuilds all rows from scratch, two views per entry.
        mItemsContainer.removeAllViews();
        // The loop variable is final so each row's click listener keeps its own entry.
        for (final String history : mHistory) {
            TextView text = new TextView(getContext());
            text.setText(history);
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
            text.setTextColor(mTextColor);
            text.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onHistoryItemClick(history);
                    }
                }
            });
            LayoutParams textParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            textParams.leftMargin = mTextMarginLeft;
            mItemsContainer.addView(text, textParams);

            // A divider follows every entry, the last one included.
            ImageView divider = new ImageView(getContext());
            divider.setBackgroundResource(mDividerResId);
            LayoutParams dividerParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            dividerParams.topMargin = mDividerMarginTop;
            dividerParams.bottomMargin = mDividerMarginBottom;
            mItemsContainer.addView(divider, dividerParams);
        }
        // Example: after the clear click the list is empty, so the text is "" (the hint shows) and
        // the button is disabled until an entry is added.
        boolean empty = mHistory.isEmpty();
        mClearButton.setText(empty ? "" : mClearText);
        mClearButton.setEnabled(!empty);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public void setHistory(List<String> history) {
        mHistory = new ArrayList<String>(history);
        updateViews();
    }

    /**
     * The key goes first; an earlier entry of the same key is dropped.
     */
    public void addHistory(String history) {
        // remove(Object) drops the first equal entry by equals; example: [b, a] plus "a" gives [a,
        // b].
        mHistory.remove(history);
        mHistory.add(0, history);
        updateViews();
    }

    public List<String> getHistory() {
        // Returns the live list; edits made through it are not shown until the next call that runs
        // updateViews.
        return mHistory;
    }
}
