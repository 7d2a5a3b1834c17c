package com.syvorio.wowsearch.widget;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Locale;

/**
 * A TextView that colours every occurrence of a keyword in its text, ignoring case.
 */
public class HighLightTextView extends TextView {

    public HighLightTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A null or empty keyword shows the text plain.
     */
    public void setHighLightText(String text, String keyword, int color, int spanFlags) {
        SpannableString span = new SpannableString(text);
        if (keyword != null && keyword.length() > 0) {
            // Both sides are lowered with Locale.ROOT, so matching does not depend on the device
            // language.
            String lowerText = text.toLowerCase(Locale.ROOT);
            String lowerKey = keyword.toLowerCase(Locale.ROOT);
            int start = lowerText.indexOf(lowerKey);
            while (start >= 0) {
                int end = start + lowerKey.length();
                span.setSpan(new ForegroundColorSpan(color), start, end, spanFlags);
                // The search goes on from the end of the last match, so matches never overlap.
                // "aa" in "aaa" is coloured once, at 0 to 2.
                start = lowerText.indexOf(lowerKey, end);
            }
        }
        setText(span);
    }
}
