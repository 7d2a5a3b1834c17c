/*
 * Turns download events, which may arrive on any thread, into messages for a Handler on the main
 * looper. handleMessage then updates the shared DownloadTaskManagerObservable singleton and shows
 * a toast. Each interface method posts one message: its what code picks the branch, and its obj
 * carries the task or list. Finished and server-error tasks get the same observer call and differ
 * only in the toast text, while a full disk only shows a toast.
 */
package com.syvorio.wowsearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.syvorio.wowsearch.download.DownloadHandler;
import com.syvorio.wowsearch.download.DownloadTaskInfo;
import com.syvorio.wowsearch.observer.DownloadTaskManagerObservable;
import com.syvorio.wowsearch.utils.Helper;

import java.util.List;

/**
 * The activity's side of the download service: ServiceDownloadHandler passes each download event
 * on from the download threads, and this hands it to the download task page through
 * DownloadTaskManagerObservable and tells the user, both on the main thread.
 */
public class ClientDownloadHandler implements DownloadHandler {
    private static final String TAG = "wowSearch:ClientDownloadHandler";

    /**
     * These codes are matched in handleMessage; any other code is ignored by the default branch.
     */
    private static final int MSG_TASK_FINISHED = 0;
    private static final int MSG_DOWNLOADING_LIST = 1;
    private static final int MSG_SERVER_ERROR = 2;
    private static final int MSG_DISK_FULL = 3;

    private Context mContext;

    /**
     * Bound to the main looper, so observers and toasts run on the main thread whichever thread
     * calls the methods below.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            DownloadTaskInfo task;
            switch (msg.what) {
            case MSG_TASK_FINISHED:
                // The cast must match the obj that downloadTaskFinished passes with
                // MSG_TASK_FINISHED.
                task = (DownloadTaskInfo) msg.obj;
                DownloadTaskManagerObservable.getInstance().notifyTaskDownloadFinished(task);
                Helper.toastMessage(mContext,
                        mContext.getString(R.string.download_task_finished_toast, task.getTitle()));
                break;
            case MSG_DOWNLOADING_LIST:
                // Message.obj holds the caller's list itself, so changes the caller makes after
                // posting are seen here.
                DownloadTaskManagerObservable.getInstance().notify((List<DownloadTaskInfo>) msg.obj);
                break;
            case MSG_SERVER_ERROR:
                // The download manager has dropped the task for good, so it leaves the task page
                // as a finished one does.
                task = (DownloadTaskInfo) msg.obj;
                DownloadTaskManagerObservable.getInstance().notifyTaskDownloadFinished(task);
                Helper.toastMessage(mContext,
                        mContext.getString(R.string.download_server_error_toast, task.getTitle()));
                break;
            case MSG_DISK_FULL:
                // No task comes with this event, so the toast takes a resource id with no title.
                Helper.toastMessage(mContext, R.string.download_disk_full_toast);
                break;
            default:
                break;
            }
        }
    };

    public ClientDownloadHandler(Context context) {
        mContext = context;
    }

    @Override
    public void downloadTaskFinished(DownloadTaskInfo task) {
        // task must not be null: getTitle is called here and again in handleMessage.
        Log.d(TAG, "finished: " + task.getTitle());
        mHandler.obtainMessage(MSG_TASK_FINISHED, task).sendToTarget();
    }

    @Override
    public void updateDownloadingList(List<DownloadTaskInfo> list) {
        mHandler.obtainMessage(MSG_DOWNLOADING_LIST, list).sendToTarget();
    }

    @Override
    public void notifyServerError(DownloadTaskInfo task) {
        Log.d(TAG, "server error: " + task.getTitle());
        mHandler.obtainMessage(MSG_SERVER_ERROR, task).sendToTarget();
    }

    @Override
    public void diskFullError() {
        Log.d(TAG, "disk full");
        // Nothing needs to be carried, so an empty message with only the code is enough.
        mHandler.sendEmptyMessage(MSG_DISK_FULL);
    }
}
