/*
 * Checks that setHighLightText gives each match of the keyword, in any case, a ForegroundColorSpan
 * of the given colour.
 */
package com.syvorio.wowsearch.widget;

import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.syvorio.wowsearch.AppTestCase;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The keyword colouring of the video search results. */
public class HighLightTextViewTest extends AppTestCase {

    @Test
    public void everyOccurrenceOfTheKeywordIsColouredWhateverItsCase() {
        HighLightTextView view = new HighLightTextView(context, null);
        view.setHighLightText("Harbor Lights: harbor at night", "HARBOR", Color.RED, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        Spanned text = (Spanned) view.getText();
        ForegroundColorSpan[] spans = text.getSpans(0, text.length(), ForegroundColorSpan.class);
        // Two spans: the keyword HARBOR matches both Harbor and harbor.
        assertEquals(2, spans.length);
        assertEquals("Harbor", text.subSequence(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0])).toString());
        // The second match starts at 15, because "Harbor Lights:" takes indexes 0 to 13 and a
        // space sits at 14.
        assertEquals(15, text.getSpanStart(spans[1]));
        assertEquals(Color.RED, spans[1].getForegroundColor());
    }
}
