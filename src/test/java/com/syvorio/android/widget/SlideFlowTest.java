/*
 * Opens the main screen, waits until the home carousel holds three promotions, then drives it: a
 * fling moves the selection by one, a tap on the selected promotion opens its topic page, and time
 * passed on the main looper turns it on its own.
 */
package com.syvorio.android.widget;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.syvorio.wowsearch.AppTestCase;
import com.syvorio.wowsearch.R;

import org.junit.Test;

import java.time.Duration;

import static org.junit.Assert.assertEquals;

/** The home page's promotion carousel. */
public class SlideFlowTest extends AppTestCase {

    private SlideFlow openHomeCarousel(final View[] decor) throws Exception {
        // The decor view goes back through the array so the test and the lambda below can both
        // reach it.
        decor[0] = startMain(null).get().getWindow().getDecorView();
        waitFor("the home promotions", () -> {
            SlideFlow carousel = (SlideFlow) decor[0].findViewById(R.id.home_promotion_list);
            return carousel != null && carousel.getCount() == 3;
        });
        // Looked up again because the wait's lambda can only return a boolean.
        return (SlideFlow) decor[0].findViewById(R.id.home_promotion_list);
    }

    @Test
    public void aFlingShowsTheNextPromotionAndATapOpensIt() throws Exception {
        final View[] decor = new View[1];
        SlideFlow carousel = openHomeCarousel(decor);
        assertEquals(0, carousel.getSelectedItemPosition());

        // As the gesture detector reports a fling to the left (Robolectric's velocity tracker is not
        // reliable enough to make one from events).
        carousel.onFling(null, null, -2000f, 0f);
        // A fling to the left selects the next promotion, 0 to 1.
        assertEquals(1, carousel.getSelectedItemPosition());

        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart make a tap near the carousel's top-left
        // corner.
        carousel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        carousel.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 20, 20, 0));
        waitFor("the promoted topic", () -> {
            TextView content = (TextView) decor[0].findViewById(R.id.topic_content);
            return content != null && content.isShown()
                    && "Games to think slowly with.".equals(content.getText().toString());
        });

        // The home page is away now: its carousel stands still.
        passTime(Duration.ofSeconds(10));
        // The topic page is showing, and 10 s later the selection is still 1.
        assertEquals(1, carousel.getSelectedItemPosition());
    }

    @Test
    public void itTurnsOverByItselfAndBackFromTheLast() throws Exception {
        SlideFlow carousel = openHomeCarousel(new View[1]);
        // Each 4 s turns the carousel by one.
        passTime(Duration.ofSeconds(4));
        assertEquals(1, carousel.getSelectedItemPosition());
        passTime(Duration.ofSeconds(4));
        assertEquals(2, carousel.getSelectedItemPosition());
        passTime(Duration.ofSeconds(4));
        // From the last promotion, 2, it turns back to 1, not on to 0.
        assertEquals(1, carousel.getSelectedItemPosition());
    }
}
