package com.syvorio.wowsearch.share.utils;

import android.os.Handler;
import android.os.Looper;

import com.syvorio.wowsearch.share.view.AuthorizePopupWindow;

/**
 * Exposed as "Methods" to the authorise page shown in AuthorizePopupWindow's WebView. The page
 * calls it on the WebView's own thread, so the window is touched on the main thread.
 */
public class JavascriptInterface {

    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * The page's cancel: closes the authorise window.
     */
    @android.webkit.JavascriptInterface
    public void close() {
        mHandler.post(new Runnable() {
            public void run() {
                AuthorizePopupWindow.mInstance.dismiss();
            }
        });
    }
}
