package com.dralalix.handler;

import android.content.Context;
import android.util.Log;

import com.dralalix.util.Common;

import org.json.JSONObject;

/**
 * Posted to ProcessThread.mHandler with one prepared message; running it sends the message
 * together with the cached ones to the report server.
 */
public final class SendMessage implements Runnable {
    private Context mContext;
    private JSONObject mMessage;

    public SendMessage(Context context, JSONObject message) {
        mContext = context;
        mMessage = message;
    }

    /**
     * Runs on the handler's thread. Every exception from the post is caught and only logged, so
     * none escapes onto that thread.
     */
    public void run() {
        try {
            Common.postToServer(mContext, mMessage);
        } catch (Exception e) {
            Log.e("wowclickagent", "Exception occurred when sending message.");
            e.printStackTrace();
        }
    }
}
