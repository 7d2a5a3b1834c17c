/*
 * Started, unbound service that checks subscribed video albums for new content. Each start command
 * launches a background task unless one is already running. The task reads the stored
 * subscriptions and sends each album id and last-seen id to DataManager. It writes every returned
 * update back to the subscription table, then notifies SubscribeUpdateObservable.
 */
package com.syvorio.wowsearch.service.subscribe;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import com.syvorio.wowsearch.data.DataManager;
import com.syvorio.wowsearch.data.VideoUpdateData;
import com.syvorio.wowsearch.db.DBHelper;
import com.syvorio.wowsearch.observer.SubscribeUpdateObservable;
import com.syvorio.wowsearch.view.PictureDetailPageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SubscribeService extends Service {
    private static final String TAG = "SubscribeService";

    /**
     * Prevents overlapping checks. It is set in onStartCommand and cleared in onPostExecute, and
     * both run on the main thread.
     */
    private boolean mLoading;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public Context getContext() {
        // Lets the inner task pass the service as the Context needed by DBHelper.
        return this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        if(mLoading == false){
            mLoading = true;
            new InitTask().execute();
        }
        // If the process is killed, the service is not recreated until it is started again.
        return Service.START_NOT_STICKY;
    }

    private class InitTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            Log.d(TAG, "InitTask doInBackground start");
            checkSubscribeUpdate();
            Log.d(TAG, "InitTask doInBackground end");
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            mLoading = false;
        }

        private void checkSubscribeUpdate(){
            List<Map<String, String>> videoInfos = new ArrayList<Map<String, String>>();
            List<PictureDetailPageView.SubscribeItem> list = DBHelper.getInstance(getContext()).getSubscribeDBHelper().getSubscribe();
            // With no subscriptions, videoInfos stays empty and is still sent to DataManager.
            if(list!=null){
                int count = list.size();
                for(int i = 0 ; i < count ; i++){
                    PictureDetailPageView.SubscribeItem item = list.get(i);
                    Log.d(TAG, "sub name:"+item.getName() + "---sub id:"+item.getId() + "---sub lastid"+item.getLastAlbumId());
                    Map<String, String> map = new HashMap<String, String>();
                    // Each subscription becomes a map keyed VideoAlbumId (its thumb id) and
                    // VideoAlbumLastGather (its last album id).
                    map.put("VideoAlbumId", item.getThumbId());
                    map.put("VideoAlbumLastGather", item.getLastAlbumId());
                    videoInfos.add(map);
                }
            }
            List<VideoUpdateData> updateList = DataManager.getInstance().getVideoUpdateList(videoInfos);
            Log.d(TAG, "updateList"+updateList);
            if(updateList!=null){
                Log.d(TAG, "updateList.size = "+updateList.size());
                for(VideoUpdateData item:updateList){
                    // A fresh item carries only the update fields plus the show flag. The update's
                    // id goes into the thumb id, which ties it to the stored subscription.
                    PictureDetailPageView.SubscribeItem itemUpdate = new PictureDetailPageView.SubscribeItem();
                    itemUpdate.setShow(true);
                    itemUpdate.setLastSeq(item.getLastSeq());
                    itemUpdate.setLastName(item.getLastName());
                    itemUpdate.setSourceId(item.getSourceId());
                    itemUpdate.setThumbId(item.getId());
                    DBHelper.getInstance(getContext()).getSubscribeDBHelper().update(itemUpdate);
                }
                // Fires once after all rows are written, even when the list is empty; a null list
                // skips it.
                SubscribeUpdateObservable.getInstance().subscribeUpdate();
            }
        }
    }
}
