package com.syvorio.wowsearch.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.syvorio.wowsearch.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/** What the list page tests do on the screen: find texts, read a grid's names, pull a page up. */
public final class Pages {
    private Pages() {
    }

    /** The shown text view that reads the text, or null. */
    public static TextView find(View v, String text) {
        if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString())) {
            return (TextView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The right-hand panel of the main screen: its category buttons, side promotion and board. */
    public static View rightPanel(View decor) {
        return decor.findViewById(R.id.image_parent);
    }

    /** The view of that id when it is on the screen, or null. */
    public static View shown(View decor, int id) {
        View v = decor.findViewById(id);
        return v != null && v.isShown() ? v : null;
    }

    /** The texts of the given view in each item of a grid or list (none before it is shown), as its adapter makes them. */
    public static List<String> names(AdapterView<?> list, int textId) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View item = list.getAdapter().getView(i, null, list);
            names.add(((TextView) item.findViewById(textId)).getText().toString());
        }
        return names;
    }

    /** Taps the item at that position as a user does. */
    public static void tapItem(AdapterView<?> list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** The content requests that reached the server and hold every one of the parts. */
    public static List<String> requests(String... parts) {
        List<String> found = new ArrayList<String>();
        for (String request : StubServer.requests()) {
            boolean all = true;
            for (String part : parts) {
                all &= request.contains(part);
            }
            if (all) {
                found.add(request);
            }
        }
        return found;
    }

    /**
     * Drags the page up past its bottom and lets go, as a user asks for the next page, and draws
     * the frames of the bounce that follows (the host's part: Robolectric draws no frames itself).
     */
    public static void pullToNextPage(View decor) {
        View scroll = ((ViewGroup) decor.findViewById(R.id.slideview)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 500, 0));
        for (int y = 480; y >= 100; y -= 20) {
            scroll.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 100, 0));
        Bitmap frame = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            decor.draw(new Canvas(frame));
        }
    }

    /** Holds the app's background tasks queued from now on, as a busy device does, until the latch is counted down. */
    public static CountDownLatch holdTheTasks() {
        final CountDownLatch held = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                held.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        return held;
    }
}
