/*
 * Keeps a bounded back stack of navigation entries, guarded by one lock so every method is atomic
 * with respect to the others. addUri lets the incoming entry rule against the current top whether
 * it is pushed, replaces the top, or is dropped; removeLastUri, clear and overriding adds call
 * release on entries as they leave the stack.
 */
package com.syvorio.wowsearch.uri;

import android.util.Log;

import java.util.Stack;

public class UriManager {

    static final String TAG = "UriManager";

    /**
     * At 20 entries the oldest (bottom) one is dropped before a push, so the stack never exceeds
     * 20.
     */
    private static final int IURI_STACK_SIZE_LIMIT = 20;

    private static final int IURI_STACK_BOTTOM = 0;

    /**
     * Minimum gap in milliseconds between two stacked adds; mTimeLastUriAdd starts at 0, so the
     * first add always passes.
     */
    private static final long URI_SPEED = 520;

    private long mTimeLastUriAdd;

    private Object mLock = new Object();

    private Stack<IUri> mUriStack = new Stack<IUri>();

    public boolean addUri(IUri uri) {
        boolean ret = false;

        synchronized (mLock) {
            if (uri == null) {
                Log.w(TAG, "uri is null , cancel to add");
            } else {

                IUri topUri = null;
                if (mUriStack.size() > 0) {
                    topUri = mUriStack.peek();
                }

                // Any return other than JUST_ADD or IGNORE is treated as OVERRIDE through the
                // default label.
                switch (uri.compareUri(topUri)) {
                case IUri.JUST_ADD:
                    long millis = System.currentTimeMillis();

                    // Example: adds at 1000 ms and 1300 ms are 300 ms apart, under 520, so the
                    // second replaces the first instead of stacking; the timestamp is reset either
                    // way, so a burst of quick adds keeps replacing the top.
                    if (millis - mTimeLastUriAdd > URI_SPEED) {
                        mTimeLastUriAdd = System.currentTimeMillis();

                        ret = true;

                        Log.d(TAG, "just add uri to stack top , return true");

                        if (mUriStack != null && mUriStack.size() >= IURI_STACK_SIZE_LIMIT) {
                            mUriStack.remove(IURI_STACK_BOTTOM);
                        }

                        mUriStack.push(uri);
                        break;
                    } else {
                        // Added too soon after the previous one: fall through and replace the top
                        Log.d(TAG, "the two uri event less than URI_SPPED , so override the topUri");
                        mTimeLastUriAdd = System.currentTimeMillis();
                    }
                case IUri.OVERRIDE:
                default:

                    Log.d(TAG, "current uri stack top be overriden with uri [" + uri
                            + "] , return true");

                    ret = true;

                    // On an empty stack there is nothing to replace and the entry is simply
                    // pushed.
                    if (topUri != null) {
                        mUriStack.remove(topUri);
                        topUri.release();
                    }

                    mUriStack.push(uri);
                    break;
                case IUri.IGNORE:
                    Log.d(TAG, "ignore the uri [" + uri + "], topUri is [" + topUri + "]");
                    break;
                }

            }

            return ret;
        }
    }

    public IUri removeLastUri() {

        synchronized (mLock) {
            IUri ret = null;
            if (mUriStack.size() > 0) {
                ret = mUriStack.pop();
                if (ret != null) {
                    ret.release();
                }
            } else {
                Log.w(TAG, "there is no more uri in stack , return null");
            }
            return ret;
        }
    }

    public IUri getLastUri() {
        synchronized (mLock) {
            IUri ret = null;
            if (mUriStack.size() > 0) {
                ret = mUriStack.peek();
            } else {
                Log.w(TAG, "there is no more uri in stack , return null");
            }
            return ret;
        }
    }

    public int getUriStackSize() {
        synchronized (mLock) {
            return mUriStack.size();
        }
    }

    public void clear() {
        synchronized (mLock) {
            for (IUri e : mUriStack) {
                if (e != null) {
                    e.release();
                }
            }
            mUriStack.clear();
        }
    }
}
