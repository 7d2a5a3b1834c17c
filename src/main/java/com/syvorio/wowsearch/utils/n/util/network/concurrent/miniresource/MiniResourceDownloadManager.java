/*
 * Runs mini-resource download tasks on a fixed pool of three low-priority threads. It also keeps
 * its own queue of submitted tasks so that they can be cancelled together. execute and
 * cancelAllTask hold the same lock, so submitting a batch and cancelling never interleave.
 */
package com.syvorio.wowsearch.utils.n.util.network.concurrent.miniresource;

import com.syvorio.wowsearch.utils.n.util.LogUtils;

import java.util.Collection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class MiniResourceDownloadManager {
    private static final String TAG = "MiniResourceDownloadManager";
    private static final int POOL_SIZE = 3;
    /**
     * Records every task handed to the pool; only cancelAllTask removes entries from it.
     */
    private volatile BlockingQueue<IMiniResourceDownloadable> mWorkQueue = new LinkedBlockingQueue<IMiniResourceDownloadable>();
    private ReentrantLock mWorkQueueLock = new ReentrantLock();
    private ThreadPoolExecutor mPool;

    public MiniResourceDownloadManager() {
        LogUtils.d(TAG, "init MiniResourceDownloadManager");
        // Core and maximum size are both three, so the zero keep-alive has no effect and extra
        // tasks wait in the unbounded queue.
        mPool = new ThreadPoolExecutor(POOL_SIZE, POOL_SIZE, 0, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                final Thread thread = new Thread(r);
                // Lowest priority, so downloads yield the processor to other threads.
                thread.setPriority(Thread.MIN_PRIORITY);
                return thread;
            }
        });
    }

    public void execute(Collection<? extends IMiniResourceDownloadable> miniResourceDownloadables) {
        // Null or empty input returns before the lock is taken.
        if (miniResourceDownloadables == null || miniResourceDownloadables.size() <= 0) {
            return;
        }

        // Declared outside the loop so the catch blocks can log the URL of the task that was being
        // added.
        String downloadUrl = "";
        mWorkQueueLock.lock();
        try {
            for (IMiniResourceDownloadable miniResourceDownloadable : miniResourceDownloadables) {
                if (miniResourceDownloadable == null) {
                    LogUtils.e(TAG, "miniResourceDownloadable is null");
                    continue;
                }

                downloadUrl = miniResourceDownloadable.getDownloadUrl();
                // Tasks already cancelled, such as an icon whose file may not be overwritten, are
                // skipped and never reach the pool.
                if (miniResourceDownloadable.isCancelled()) {
                    LogUtils.e(TAG, "task is cancelled " + downloadUrl);
                    continue;
                }

                if (mPool.isShutdown()) {
                    LogUtils.e(TAG, "mPool is shutdown cancel to execute new task " + downloadUrl);
                    // With the pool shut down, the task is cancelled so its listener hears that it
                    // failed.
                    miniResourceDownloadable.cancel();
                    continue;
                }

                miniResourceDownloadable.onAddToDownloadPool();
                // Recorded before execution so cancelAllTask can find the task even while it runs.
                mWorkQueue.put(miniResourceDownloadable);
                mPool.execute(miniResourceDownloadable);
            }
        } catch (InterruptedException e) {
            // Any exception ends the loop, so the rest of the batch is not submitted.
            LogUtils.e(TAG, "got a exception when put task " + downloadUrl, e);
        } catch (Exception e) {
            LogUtils.e(TAG, "got a exception " + downloadUrl, e);
        } finally {
            mWorkQueueLock.unlock();
        }
    }

    public void cancelAllTask() {
        mWorkQueueLock.lock();
        try {
            IMiniResourceDownloadable miniResourceDownloadable = null;
            // Drains every recorded task, including finished ones, on which
            // IconResourceDownload.cancel does nothing.
            while ((miniResourceDownloadable = mWorkQueue.poll()) != null) {
                miniResourceDownloadable.cancel();
                // remove only drops a task still waiting in the pool queue; a task already running
                // keeps running.
                mPool.remove(miniResourceDownloadable);
            }
            // purge removes cancelled Future entries left in the pool queue.
            mPool.purge();
        } catch (Exception e) {
            LogUtils.e(TAG, "got a exception", e);
        } finally {
            mWorkQueueLock.unlock();
        }
    }
}
