/*
 * Reads up to three custom XML attributes (text colour, text size in px and maximum line count)
 * and applies them over the TextView's own, then sets an end ellipsis, so text that runs past the
 * line limit is cut with an ellipsis.
 */
package com.syvorio.wowsearch.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.syvorio.wowsearch.R;

/**
 * A TextView whose text is cut with an ellipsis after the number of lines its attributes give.
 */
public class EllipsizeTextView extends TextView {

    public EllipsizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.EllipsizeTextView);
        // Only attributes set in the XML are visited.
        final int N = array.getIndexCount();
        for (int i = 0; i < N; i++) {
            int index = array.getIndex(i);
            switch (index) {
                case R.styleable.EllipsizeTextView_et_textColor:
                    setTextColor(array.getColor(index, getCurrentTextColor()));
                    break;
                case R.styleable.EllipsizeTextView_et_textSize:
                    // The size is set in px because getDimension has already turned the XML value
                    // into pixels; the default unit would scale it a second time.
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, array.getDimension(index, getTextSize()));
                    break;
                case R.styleable.EllipsizeTextView_et_textMaxLine:
                    // With no et_textMaxLine attribute this case never runs, and the TextView's
                    // own line limit decides where the ellipsis falls.
                    setMaxLines(array.getInt(index, Integer.MAX_VALUE));
                    break;
            }
        }
        // The array must not be read after recycle, so every attribute is taken in the loop above.
        array.recycle();
        setEllipsize(TextUtils.TruncateAt.END);
    }
}
