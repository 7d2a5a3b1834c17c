/*
 * Keeps one shared queue of download tasks, saves it to a hidden binary cache file, and runs a
 * scheduler thread that hands ready tasks to workers in a bounded thread pool. The public add,
 * pause, resume and delete calls change task status codes under the mTaskList lock. They then set
 * needUpdateDowloadingClient and notify the schedule thread's monitor, so that it saves the list,
 * gives the handler a copy and starts workers up to the concurrency limit. Workers report back
 * through the package-private notify methods, which remove or re-mark tasks and wake the
 * scheduler. start() must run before any method that locks mScheduleThread, because synchronizing
 * on a null reference throws. The wake and Wi-Fi locks are held only while some task is in an
 * active status.
 */
package com.syvorio.wowsearch.download;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.os.StatFs;
import android.util.Log;

import com.syvorio.wowsearch.R;
import com.syvorio.wowsearch.data.ListItem;
import com.syvorio.wowsearch.data.SourcesPartItem;
import com.syvorio.wowsearch.data.letou.LtVideoItem;
import com.syvorio.wowsearch.local.LocalDataManager;
import com.syvorio.wowsearch.local.LocalItem;
import com.syvorio.wowsearch.time.TimeDownloadSetting;
import com.syvorio.wowsearch.utils.Config;
import com.syvorio.wowsearch.utils.Helper;
import com.syvorio.wowsearch.utils.WoLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DownloadManager
{
    private static final String TAG = "DownloadManager";
    /**
     * Upper bound on the "(n)" suffixes that getNextFilename tries before it gives up.
     */
    private static final int MAX_SAME_NAME_SUFIX = 256;
    /**
     * Buffer size in bytes for the streams that read and write the task cache file.
     */
    private static final int CACHE_LIST_RW_BUFFER = 2 * 1024;

    /**
     * The cache file lives in the resource root as "." + mPackageName + this suffix; the ".part"
     * name below is written first and renamed over it only after a complete write.
     */
    private static final String SUFFIX_DOWNLOADING_LIST = ".DLoadMgr.1";
    private static final String SUFFIX_DOWNLOADING_LIST_PART = SUFFIX_DOWNLOADING_LIST + ".part";

    /**
     * Written after the UUID in the cache file; loadTaskInfoList ignores the whole file when the
     * stored number differs.
     */
    private static final double VERSION = 1.0;

    private Context mContext;
    private String mPackageName = "wowSearch";

    private DownloadHandler mDownloadHandler;
    /**
     * Free-space threshold in bytes: isDiskFull reports a full disk when less than this is
     * available.
     */
    int mStepBlockSize = 8 * 1024;
    /**
     * Ten seconds, in milliseconds.
     */
    int mConnectionTimeout = 10 * 1000;

    /**
     * Number of workers the scheduler keeps busy at once; it also sizes the thread pool, so it is
     * fixed once init() has run.
     */
    private int mNumOfConcurrentThreads = 1;
    /**
     * Shared task queue, locked on the list itself. Its order matters because getNextRunningTask
     * takes the first new task it meets.
     */
    List<DownloadTaskInfo> mTaskList = new LinkedList<DownloadTaskInfo>();

    private ScheduleThread mScheduleThread = null;

    private int mThreadPriority = Thread.MIN_PRIORITY;
    /**
     * Volatile so that the worker callbacks and the schedule loop see a stop without holding a
     * lock.
     */
    private volatile boolean quit = false;
    /**
     * Set by the schedule thread after init(); setNumOfConcurrentThreads throws once it is true.
     */
    private boolean inited = false;

    /**
     * Scheduler wait in milliseconds between passes while there is work to watch.
     */
    private int mUpdateInterval = 1000;
    /**
     * Dirty flag: on its next pass the scheduler saves the list, sends a copy to the handler and
     * clears the flag.
     */
    boolean needUpdateDowloadingClient = false;

    /**
     * Created in init() and shut down when the schedule loop ends.
     */
    private ThreadPoolExecutor threadPool = null;
    private long mWorkerKeepAliveTime = 60 * 1000;
    /**
     * Workers that currently own a task, locked on the list itself; the scheduler fills it up to
     * mNumOfConcurrentThreads.
     */
    private List<DownloadWorker> workerList = new LinkedList<DownloadWorker>();

    /**
     * While true the scheduler starts no new worker; resume, add and clock events clear it.
     */
    private boolean allPaused = false;
    /**
     * True when no task could be started and no worker is running; the scheduler then waits
     * IDLE_WAITING_TIME (20 s) instead of mUpdateInterval.
     */
    private boolean isScheduleIdle = false;
    /**
     * Result of the last disk check made after a failure; getNextRunningTask checks the disk again
     * only while this is set.
     */
    private boolean isDiskFull = false;
    private static final long IDLE_WAITING_TIME = 20 * 1000;

    private long mLastCheckTime;

    /**
     * Both locks are created together in acquireLocks and cleared together in releaseLocks, so a
     * null mPowerLock means neither lock is held.
     */
    private PowerManager.WakeLock mPowerLock = null;
    private WifiManager.WifiLock mWifiLock = null;

    private String mCipherCode = "RGVzaWduZXJzIGFyZToKSmFzb25fendmQDEyNi5jb20KTGlqaW5zb25nMzMwN0AxNjMuY29tCmppYW5taW4uamltQGdtYWlsLmNvbQpwaW5nQGVlZTE2OC5jb20KeWd1YW5AZWVlMTY4LmNvbQpqbGdlbmdAZWVlMTY4LmNvbQpsaXUuc2hpc2hpQGhvdG1haWwuY29tCmNtZHVhbkBlZWUxNjguY29tCg==";
    private String mKey = "d2hvIGFtIGk/";
    
    /**
     * Device id written as the first field of the cache file; loadTaskInfoList reads past it
     * without comparing it.
     */
    private String mUUID;

    /**
     * Reuses the id stored in Config, or creates and stores a random one when it is missing or
     * blank, so saved cache files keep the same id across runs. The thread count from Config goes
     * through setNumOfConcurrentThreads, which throws IllegalArgumentException when it is below 1.
     */
    protected DownloadManager(DownloadHandler handler, Context context)
    {
        if (handler == null)
        {
            throw new IllegalArgumentException("DownloadHandler is null");
        }
        
        mUUID = Config.getUuid();
        if (mUUID == null || "".equals(mUUID.trim()))
        {
            mUUID = UUID.randomUUID().toString();
            Config.setUuid(mUUID);
        }
        
        this.setNumOfConcurrentThreads(Config.getMaxDownloadThreads());
        this.mDownloadHandler = handler;
        this.mContext = context;
        mLastCheckTime = System.currentTimeMillis();
    }

    private static DownloadManager mInstance = null;

    /**
     * Lazy singleton: later calls return the existing instance and ignore their arguments; after
     * stop() the next call builds a fresh manager.
     */
    public static synchronized DownloadManager createInstance(DownloadHandler handler, Context context)
    {
        if (mInstance == null)
        {
            mInstance = new DownloadManager(handler, context);
        }
        return mInstance;
    }

    /**
     * Returns null before createInstance and after stop().
     */
    public static synchronized DownloadManager getInstance()
    {
        return mInstance;
    }

    /**
     * Must be called before the schedule thread runs init(), since the pool and the worker limit
     * are sized from this value.
     */
    public void setNumOfConcurrentThreads(int numOfConcurrentThreads)
    {
        if (inited)
        {
            throw new RuntimeException("Should call setNumOfConcurrentThreads before the start method was called!");
        }
        if (numOfConcurrentThreads < 1)
        {
            throw new IllegalArgumentException("The NumOfConcurrentThreads must be greater than 0!");
        }

        mNumOfConcurrentThreads = numOfConcurrentThreads;
    }

    /**
     * Does nothing while a schedule thread already exists.
     */
    public synchronized void start()
    {
        startScheduleThread();
    }

    public synchronized void stop()
    {
        mInstance.stopInternal();
    }

    /**
     * quit is set together with clearing the task list, so workers quitting afterwards keep their
     * part files. The schedule thread's monitor is then notified so its wait() wakes at once and
     * the loop ends.
     */
    private synchronized void stopInternal()
    {
        // Taken as a local copy because the schedule thread sets mScheduleThread to null when its
        // loop ends.
        ScheduleThread scheduleThread = mScheduleThread;
        synchronized (mTaskList)
        {
            quit = true;
            // Only the in-memory list is cleared; the woken loop sees quit and exits without
            // saving again, so the cache file keeps the tasks for the next init().
            mTaskList.clear();
        }
        synchronized (workerList)
        {
            for (DownloadWorker worker : workerList)
            {
                worker.quit();
            }
            workerList.clear();
        }
        synchronized (scheduleThread)
        {
            quit = true;
            scheduleThread.notify();
        }
        // Clears the singleton so that a later createInstance starts over with a new manager.
        mInstance = null;

    }

    /**
     * Marks every task except clock tasks (status 8) as paused (status 2), blocks new starts
     * through allPaused, tells each running worker to quit, and wakes the scheduler to save and
     * publish the list.
     */
    public synchronized void pauseAllTask()
    {
        synchronized (mTaskList)
        {
            for (DownloadTaskInfo info : mTaskList)
            {
                if (info.status != 8)
                {// we don't change the clock download to pause download
                    info.status = 2;
                }
            }

        }
        allPaused = true;
        synchronized (workerList)
        {
            for (DownloadWorker worker : workerList)
            {
                worker.quit();
            }
        }

        synchronized (mScheduleThread)
        {
            needUpdateDowloadingClient = true;
            mScheduleThread.notify();
        }

    }
    
    /**
     * True when any task is in a status other than 6, 2 or 4; an empty list gives false. A clock
     * task waiting in status 8 counts as running, so the locks stay held until its time comes.
     */
    public boolean isTaskRunning() {
        synchronized (mTaskList)
        {
            boolean isRunning = false;
            for (DownloadTaskInfo task : mTaskList) {
                if (task.status != 6 &&
                        task.status != 2 &&
                        task.status != 4) {
                    isRunning = true;
                    break;
                }
            }
            return isRunning;
        }
    }

    /**
     * Acts only when the task is queued: it marks it paused, stops the first worker that holds
     * this exact instance, and wakes the scheduler.
     */
    public synchronized void pauseTask(DownloadTaskInfo task)
    {
        boolean found = false;
        synchronized (mTaskList)
        {
            if (mTaskList.contains(task))
            {
                found = true;
                task.status = 2;
            }
        }
        if (found)
        {
            synchronized (workerList)
            {
                for (DownloadWorker worker : workerList)
                {
                    if (worker.getTask() == task)
                    {
                        worker.quit();
                        break;
                    }
                }
            }
            synchronized (mScheduleThread)
            {
                needUpdateDowloadingClient = true;
                mScheduleThread.notify();
            }
        }
    }

    /**
     * Only paused tasks (status 2) return to status 0 with their retry counters cleared; dead
     * links, failures and clock tasks keep their status.
     */
    public synchronized void resumeAllTask()
    {
        Log.d(TAG,"resumeAllTask");
        synchronized (mTaskList)
        {
            for (DownloadTaskInfo info : mTaskList)
            {
                if (info.status == 2)
                {
                    info.status = 0;
                    info.clearRetryCounter();
                }
            }
        }
        allPaused = false;
        synchronized (mScheduleThread)
        {
            needUpdateDowloadingClient = true;
            mScheduleThread.notify();
        }
    }

    /**
     * Sets the task to status 0 whatever its current status. Clearing allPaused also lets the
     * scheduler start any other queued task that is not paused.
     */
    public synchronized void resumeTask(DownloadTaskInfo task)
    {
        allPaused = false;
        boolean found = false;
        synchronized (mTaskList)
        {
            if (mTaskList.contains(task))
            {
                task.status = 0;
                task.clearRetryCounter();
                found = true;
            }
        }
        if (found)
        {
            synchronized (mScheduleThread)
            {
                needUpdateDowloadingClient = true;
                mScheduleThread.notify();
            }
        }
    }

    /**
     * Removes the on-disk data of every task before it clears the list: video tasks lose the
     * hidden directory "." + name under their save path, other tasks lose their ".part" file and
     * their local record. Workers are stopped after the list is cleared, so their callbacks find
     * the task gone.
     */
    public synchronized void deleteAllTask()
    {
        synchronized (mTaskList)
        {
            for (DownloadTaskInfo task : mTaskList)
            {

                if (task.category.equals("video"))
                {
                    // Every task with category "video" must be a VideoPartsDownloadTaskInfo for
                    // this cast to hold.
                    VideoPartsDownloadTaskInfo videoTask = (VideoPartsDownloadTaskInfo) task;
                    String deleteDirPath = Config.getCategoryDir(videoTask.category) + "/" +
                            Helper.replaceBlank(task.getSaveToPath()) + "/" + "." +
                            Helper.replaceBlank(videoTask.getSaveToName());
                    Log.d(TAG, "#####we need to delete:  " + deleteDirPath);
                    Helper.deleteDir(deleteDirPath);
                }
                else {
                    File file = new File(Config.getFilePath(task.category, task.mSaveToPath, task.saveToName) + ".part");
                    Log.d(TAG,"@@@@delete path:" + Config.getFilePath(task.category, task.mSaveToPath, task.saveToName) + ".part");
                    if (file.exists())
                        file.delete();

                    LocalDataManager.getInstance().deleteLocalItem(task.getCategory(), task.getId());
                }
            }

            mTaskList.clear();
        }
        synchronized (workerList)
        {
            for (DownloadWorker worker : workerList)
            {
                worker.quit();
            }
        }
        synchronized (mScheduleThread)
        {
            needUpdateDowloadingClient = true;
            mScheduleThread.notify();
        }
    }

    /**
     * The task leaves the list before its worker is told to quit, so the worker's callback finds
     * it gone. Files are deleted here only when no worker held the task.
     */
    public synchronized void deleteTask(DownloadTaskInfo task)
    {
        boolean found = false;
        synchronized (mTaskList)
        {
            if (mTaskList.contains(task))
            {
                found = true;
                mTaskList.remove(task);
            }
        }
        if (found)
        {
            boolean running = false;
            synchronized (workerList)
            {

                // Every worker bound to this exact task instance is stopped, not only the first.
                Iterator<DownloadWorker> iter = workerList.iterator();
                while (iter.hasNext())
                {
                    DownloadWorker worker = iter.next();
                    if (worker.getTask() == task)
                    {
                        running = true;
                        worker.quit();
                        
                    }
                }

            }
            if (task.category.equals("video")) {

                if(!running) {
                    String deleteDirPath = Config.getCategoryDir(task.category) + "/" +
                            Helper.replaceBlank(task.getSaveToPath()) + "/" + "." +
                            Helper.replaceBlank(task.getSaveToName());
                    Log.d(TAG, "#####we need to delete:  " + deleteDirPath);
                    Helper.deleteDir(deleteDirPath);
                }
            }
            else {
                if(!running) {
                    File file = new File(Config.getFilePath(task.category, task.mSaveToPath, task.saveToName) + ".part");
                    if (file.exists())
                        file.delete();
                }
            }
                
        }

        synchronized (mScheduleThread)
        {
            // Runs even when the task was not queued, so a non-video local record is removed
            // either way.
            if(!task.category.equals("video")) {
                LocalDataManager.getInstance().deleteLocalItem(task.getCategory(), task.getId());
            }
            needUpdateDowloadingClient = true;
            mScheduleThread.notify();
        }
    }

    /**
     * Queues a single-file task unless one with the same category and id already exists. Items
     * without URLs and names that resolve outside the category directory are rejected with only a
     * log line.
     */
    public synchronized void addDownloadTask(String category, ListItem item)
    {
        if (item.getUrls().size() == 0)
        {
            Log.e(TAG, "Task for " + item.getName() + " has no url!");
            return;
        }
        if (!isInsideDir(Config.getCategoryDir(category), Config.getFilePath(category, null, item.getFilename())))
        {
            Log.e(TAG, "Task for " + item.getName() + " has an invalid file name!");
            return;
        }
        boolean found = false;
        synchronized (this.mTaskList)
        {
            for (DownloadTaskInfo task : mTaskList)
            {
                if (category.equals(task.category) && item.getId().equals(task.id))
                {
                    found = true;
                    break;
                }
            }

            if (!found)
            {
                // check if a file with the same name is currently being
                // downloaded or already exists locally
                boolean sameName = isSameNameInDownloadingList(item.getFilename());
                // A name clash is either a queued task with the same save name (any category) or a
                // file already on disk.
                if (!sameName)
                {
                    File file = new File(Config.getFilePath(category, null, item.getFilename()));
                    if (file.exists())
                    {
                        sameName = true;
                    }
                }

                String filename = null;
                if (sameName)
                {
                    // pick a free name and store it in the local record
                    filename = getNextFilename(category, null, item.getFilename());
                    LocalItem localItem = LocalDataManager.getInstance().getLocalItem(category, item.getId());
                    // With no local record the method returns without queuing anything and without
                    // waking the scheduler.
                    if (localItem == null) return;
                    localItem.setFilename(filename);
                    LocalDataManager.getInstance().updateLocalItem(category, localItem);
                }
                DownloadTaskInfo task = new DownloadTaskInfo(item.getUrls(), item.getThumbLink(), category, item.getId(), sameName ? filename
                        : item.getFilename());

                if (item.getDHeaders() != null) {
                    task.setDHeaders(item.getDHeaders());
                }
                mTaskList.add(task);

                Log.d(TAG, item.getFilename() + "add to download list" + "," + "-----tasklist size:" + mTaskList.size());
                allPaused = false;
            }
        }
        if (!found)
        {
            synchronized (mScheduleThread)
            {
                needUpdateDowloadingClient = true;
                mScheduleThread.notify();
            }
        }

    }

    /**
     * Canonical paths resolve ".." and symbolic links before the prefix test. The separator
     * appended to the base stops "/a/bc" from passing as inside "/a/b", and a path equal to the
     * base itself gives false. Any IOException also gives false.
     */
    private static boolean isInsideDir(String baseDir, String path)
    {
        try
        {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /**
     * Compares save names across every category; the callers here call it while holding
     * mTaskList's lock.
     */
    private boolean isSameNameInDownloadingList(String fileName) {
        boolean sameName = false;
        for (DownloadTaskInfo task : mTaskList) {
            if (task.saveToName.equals(fileName)) {
                sameName = true;
                break;
            }
        }
        return sameName;
    }

    /**
     * Queues one task per source part under the given type after writing a thumbnail sidecar for
     * the item. A part already queued with the same category, id and save name only has its clock
     * setting refreshed.
     */
    public synchronized void addDownloadTask(String type, ListItem item, List<SourcesPartItem> sourceList, boolean isClockTasks, int hourOfDay, int minute)
    {
        long startRunTime = 0;
        if (isClockTasks) {
            // For clock tasks the start time comes from Helper.getAlarmTime for the given hour and
            // minute; otherwise it stays 0.
            startRunTime = Helper.getAlarmTime(hourOfDay, minute).getTimeInMillis();
        }
        if (sourceList == null || sourceList.size() <= 0) {
            Log.d(TAG, "Task for " + item.getName() + " has no sourceList");
        } else {

            // Other types keep an empty size, so the thumbnail cache key is the md5 of the link
            // alone.
            String size = "";
            if (type.equals("picture")) {
                size = String.valueOf(mContext.getResources().getInteger(R.integer.thumb_pic_width_weibo)) + "x" + String.valueOf(mContext.getResources().getInteger(R.integer.thumb_pic_height_weibo));
            } else if (type.equals("video")) {
                size = String.valueOf(mContext.getResources().getInteger(R.integer.thumb_video_width)) + "x" + String.valueOf(mContext.getResources().getInteger(R.integer.thumb_video_height));
            }
            String title = item.getName();
            String srcPath = Config.getImageTempDir() + "/" + Helper.md5Encode(item.getThumbLink() + size);
            String destDir = Config.getCategoryDir(type);
            // Both sidecar names are checked before either file is written.
            if (!isInsideDir(destDir, destDir + "/" + title + ".WOWICON") || !isInsideDir(destDir, destDir + "/" + title + ".URL")) {
                Log.e(TAG, "Task for " + title + " has an invalid name!");
                return;
            }
            File srcFile = new File(srcPath);
            // A cached thumbnail is copied as title.WOWICON; without one, Helper.saveFileTo gets
            // the name title.URL and the link plus size string.
            if (srcFile.exists() && !srcFile.isDirectory()) {
                String dest = destDir + "/" + title + ".WOWICON";
                Helper.copyFileTo(srcPath, dest);
            }
            else {
                Helper.saveFileTo(title + ".URL", item.getThumbLink() + size, destDir);
            }

            for (SourcesPartItem source : sourceList) {
                // Parts without URLs or with escaping file names are skipped one by one; the
                // remaining parts are still queued.
                if (source.getDownLoadUrlList() == null || source.getDownLoadUrlList().size() == 0) {
                    Log.d(TAG, "Task for " + source + " has no url !!!");
                } else if (!isInsideDir(destDir, Config.getFilePath(type, null, source.getFileName()))) {
                    Log.e(TAG, "Task for " + source + " has an invalid file name !!!");
                } else {
                    boolean found = false;
                    synchronized (mTaskList) {
                        for (DownloadTaskInfo task : mTaskList) {
                            if (type.equals(task.category) && item.getId().equals(task.id) && source.getFileName().equals(task.saveToName)) {
                                found = true;

                                //retry to create clock task
                                setClockDownLoad(isClockTasks, task, startRunTime);
                                break;
                            }
                        }
                        if (!found) {

                            boolean sameName = isSameNameInDownloadingList(source.getFileName());
                            if (!sameName) {
                                File file = new File(Config.getFilePath(type, null, source.getFileName()));
                                if (file.exists()) {
                                    sameName = true;
                                }
                            }

                            String filename = null;
                            if (sameName) {
                                filename = getNextFilename(type, null, source.getFileName());
                            }
                            DownloadTaskInfo task = new DownloadTaskInfo(source.getDownLoadUrlList(), source.getThumb(), type, item.getId(), sameName ? filename : source.getFileName(), item.getName());
                            setClockDownLoad(isClockTasks, task, startRunTime);

                            if (item.getDHeaders() != null) {
                                task.setDHeaders(item.getDHeaders());
                            }
                            mTaskList.add(task);
                            allPaused = false;
                        }
                    }
                    // The scheduler is not woken when an existing task only had its clock
                    // refreshed; new tasks and non-clock requests wake it.
                    if (!found || !isClockTasks) {
                        synchronized (mScheduleThread) {
                            needUpdateDowloadingClient = true;
                            mScheduleThread.notify();
                        }
                    }
                }
            }
        }
    }

    /**
     * For a clock request with a new start time, the task goes to status 8, stores the time and
     * schedules an alarm; the same time again changes nothing. A non-clock request on a status 8
     * task returns it to 0 with the clock cleared. Example: a task in status 8 re-added without a
     * clock becomes status 0, so the next pass may start it.
     */
    private void setClockDownLoad(boolean isClockTasks, DownloadTaskInfo task, long startRunTime) {
        if (task != null) {
            if (isClockTasks) {
                if (task.mStartRunClock != startRunTime) {
                    task.status = 8;
                    
                    // change the startRunTime of the Download Task
                    task.mStartRunClock = startRunTime;
                    sendSetClockTime(task, startRunTime);
                }
            }
            if (task.status == 8 && !isClockTasks) {
                task.status = 0;
                task.mStartRunClock = 0;
            }

        }
    }

    /**
     * Video-part variant. Tasks here are matched by part name only, across all video tasks, and
     * the files go into a directory named after the item, without its blanks.
     */
    public synchronized void addDownloadTask(ListItem item, List<SourcesPartItem> sourceList,boolean isClockTasks, int hourOfDay, int minute)
    {
        long startRunTime = 0;
        if (isClockTasks) {
            startRunTime = Helper.getAlarmTime(hourOfDay, minute).getTimeInMillis();
        }
        if (sourceList == null || sourceList.size() <= 0) {
            Log.d(TAG, "Task for " + item.getName() + " has no sourceList");
        } else {
            String size = String.valueOf(mContext.getResources().getInteger(R.integer.thumb_video_width)) + "x" + String.valueOf(mContext.getResources().getInteger(R.integer.thumb_video_height));
            // Blanks are removed from the name, and the result names both the sidecar files and
            // the directory that holds the parts.
            String title = Helper.replaceBlank(item.getName());
            String srcPath = Config.getImageTempDir() + "/" + Helper.md5Encode(item.getThumbLink() + size);
            String destDir = Config.getCategoryDir("video");
            if (!isInsideDir(destDir, destDir + "/" + title + ".WOWICON") || !isInsideDir(destDir, destDir + "/" + title + ".URL")
                    || !isInsideDir(destDir, Config.getFilePath("video", title))) {
                Log.e(TAG, "Task for " + title + " has an invalid name!");
                return;
            }
            File srcFile = new File(srcPath);
            if (srcFile.exists() && !srcFile.isDirectory()) {
                String dest = destDir + "/" + title + ".WOWICON";
                Helper.copyFileTo(srcPath, dest);
            } else {
                Helper.saveFileTo(title + ".URL", item.getThumbLink() + size, destDir);
            }

            for (SourcesPartItem source : sourceList) {
                boolean found = false;
                synchronized (mTaskList) {
                    for (DownloadTaskInfo task : mTaskList) {
                        // The match uses only the part name against every video task, with no
                        // check of the item id.
                        if ("video".equals(task.category) && source.getName().equals(task.getSaveToName())) {
                            Log.d(TAG, "find it in the DownloadTaskInfo list!!!!");
                            found = true;
                            //retry to create clock task
                            setClockDownLoad(isClockTasks, task, startRunTime);
                            break;
                        }
                    }
                    if (!found) {
                        if (!isInsideDir(destDir, Config.getFilePath("video", title, source.getName()))) {
                            Log.e(TAG, "Task for " + source.getName() + " has an invalid name!");
                            // An invalid part name skips only this part and also skips the wake-up
                            // for it.
                            continue;
                        }
                        String videoDir = Config.getFilePath("video", title);
                        Log.d(TAG, "[videoDir:]" + videoDir);
                        Helper.checkDirectory(videoDir);
                        // The task gets an empty id and an empty sub-task list, and no request
                        // headers are copied here.
                        DownloadTaskInfo task = new VideoPartsDownloadTaskInfo(source.getThumb(), source.getSrcUrl(), "video", "", source.getName(), title, new ArrayList<VideoPartSubTask>());

                        setClockDownLoad(isClockTasks, task, startRunTime);
                        mTaskList.add(task);
                        allPaused = false;
                    }
                }
                if (!found || !isClockTasks) {
                    synchronized (mScheduleThread) {
                        needUpdateDowloadingClient = true;
                        mScheduleThread.notify();
                    }
                }
            }
        }

    }

    /**
     * Queues one video task that holds every part as a sub-task, unless a video task with the same
     * id is already queued. The directory and every part name are checked before anything is
     * created, so a single bad part rejects the whole item.
     */
    public synchronized void addDownloadTask(ListItem item, List<LtVideoItem.VideoPart> parts)
    {
        boolean found = false;
        synchronized (mTaskList)
        {
            for (DownloadTaskInfo task : mTaskList)
            {
                if ("video".equals(task.category) && item.getId().equals(task.id))
                {
                    found = true;
                    break;
                }
            }
            if (!found)
            {
                String videoDir = Config.getFilePath("video", item.getName(), item.getFilename());
                if (!isInsideDir(Config.getCategoryDir("video"), videoDir))
                {
                    Log.e(TAG, "Task for " + item.getName() + " has an invalid name!");
                    return;
                }
                for (LtVideoItem.VideoPart part : parts)
                {
                    // Part names are checked against the item directory itself, not only against
                    // the category directory.
                    if (!isInsideDir(videoDir, videoDir + "/" + part.getFileName()))
                    {
                        Log.e(TAG, "Task for " + item.getName() + " has an invalid part name!");
                        return;
                    }
                }
                Helper.checkDirectory(videoDir);

                List<VideoPartSubTask> subTasks = new ArrayList<VideoPartSubTask>();
                for (LtVideoItem.VideoPart part : parts)
                {
                    subTasks.add(new VideoPartSubTask(part.getName(), part.getFileName(), part.getUrls()));
                }
                // Unlike the per-part variant, this task has no thumbnail and an empty save path.
                DownloadTaskInfo task = new VideoPartsDownloadTaskInfo("", item.getSrcUrl(), "video", item.getId(), item.getFilename(), "",
                        subTasks);
                if (item.getDHeaders() != null)
                {
                    task.setDHeaders(item.getDHeaders());
                }
                mTaskList.add(task);
                allPaused = false;
            }
        }
        if (!found)
        {
            synchronized (mScheduleThread)
            {
                needUpdateDowloadingClient = true;
                mScheduleThread.notify();
            }
        }
    }

    /**
     * Splits the name at its last dot and tries base(0).ext through base(255).ext, returning the
     * first name that is neither on disk nor queued. Example: "movie.mp4" gives "movie(0).mp4"
     * when that name is free. A name without a dot gets no extension. When all 256 names are
     * taken, the last one tried, "movie(255).mp4", comes back. A null name returns "FileNameNULL".
     */
    private String getNextFilename(String category, String savePath, String originName)
    {
        String filename = null;
        if (originName == null) return "FileNameNULL";
        String base = null;
        String ex = null;
        if (originName != null && !originName.contains("."))
        {
            base = originName;
        }
        else
        {
            base = originName.substring(0, originName.lastIndexOf('.'));
            ex = originName.substring(originName.lastIndexOf('.'));
        }

        for (int i = 0; i < MAX_SAME_NAME_SUFIX; i++)
        {
            if (ex == null)
            {
                filename = base + "(" + i + ")";

            }
            else
            {
                filename = base + "(" + i + ")" + ex;
            }

            File file = new File(Config.getFilePath(category, savePath, filename));
            if (!file.exists () && !isSameNameInDownloadingList(filename)) break;
        }
        return filename;
    }

    /**
     * The clone is shallow: callers can iterate the list without the lock, but they share the task
     * objects.
     */
    public List<DownloadTaskInfo> getDownloadingTaskInfoList()
    {
        synchronized (mTaskList)
        {
            return (List<DownloadTaskInfo>) ((LinkedList<DownloadTaskInfo>) mTaskList).clone();
        }
    }

    /**
     * The task's hashCode is the alarm's request code, which ties each alarm to one task instance.
     */
    private void sendSetClockTime(DownloadTaskInfo task, long startRunClock) {
        TimeDownloadSetting.setTimeDownload(mContext, startRunClock, task.hashCode());
        Log.d(TAG, "Send message set clock time !!! ClockTime: [" + startRunClock + "], RequestCode: [" + task.hashCode() + "]");

    }

    /**
     * Registers again the alarm of every status 8 task loaded from the cache file; init() calls it
     * right after loading.
     */
    private void sendSetClockTimeList() {
        List<Long> clockTimeList = new ArrayList<Long>();
        for (DownloadTaskInfo task : mTaskList) {
            if (task.status == 8) {
                clockTimeList.add(task.mStartRunClock);
                TimeDownloadSetting.setTimeDownload(mContext, task.mStartRunClock, task.hashCode());
                Log.d(TAG, "Send message set clock time !!! ClockTime: [" + task.mStartRunClock + "], RequestCode: [" + task.hashCode() + "]");
            }
        }
    }

    /**
     * Called when a clock alarm fires. It starts every task in status 8, whether or not its own
     * start time has been reached, and clears allPaused.
     */
    public void notifyClockDownLoadTask() {
        // this means we can start these tasks
        Log.d(TAG, "Receiver clock download task !!!");
        synchronized (mTaskList) {
            for (DownloadTaskInfo info : mTaskList) {
                if (info.status == 8) {
                    info.status = 0;
                    info.clearRetryCounter();
                }
            }
        }
        allPaused = false;
        synchronized (mScheduleThread) {
            needUpdateDowloadingClient = true;
            mScheduleThread.notify();
        }
        Log.d(TAG, "notifyClockDownLoadTask");
    }

    /**
     * The flag is set without a notify, so the update goes out on the scheduler's next timed
     * wake-up, within mUpdateInterval.
     */
    void notifyConnecting(DownloadWorker worker)
    {
        worker.getTask().status = 7;
        this.needUpdateDowloadingClient = true;
    }

    void notifyStartDownload()
    {
        this.needUpdateDowloadingClient = true;
    }

    /**
     * Removes the finished task and its worker, marks the task status 4 and wakes the scheduler.
     * For app, soft and game tasks it marks the local record status 1, and it always tells the
     * handler last.
     */
    void notifyDownloadFinished(DownloadWorker worker)
    {
        synchronized (mTaskList)
        {
            mTaskList.remove(worker.getTask());
        }
        synchronized (workerList)
        {
            worker.getTask().status = 4;
            workerList.remove(worker);

        }
        try
        {
            synchronized (mScheduleThread)
            {
                this.needUpdateDowloadingClient = true;
                mScheduleThread.notify();
            }
        }
        catch (Exception e)
        {
            Log.d(TAG, "Download Manager stopped, but the task just finished, sync the status.");
            synchronized (mTaskList)
            {
                loadTaskInfoList();
                mTaskList.remove(worker.getTask());
                saveDownloadTaskInfoList();
                mTaskList.clear();
            }
        }
        // ///添加到本地记录
        if ("app".equals(worker.getTask().getCategory()) || "soft".equals(worker.getTask().getCategory())
                || "game".equals(worker.getTask().getCategory()))
        {
            LocalDataManager localDataManager = LocalDataManager.getInstance();
            LocalItem localItem = localDataManager.getLocalItem(worker.getTask().category, worker.getTask().id);
            WoLog.d(TAG, "LocalItem is null?" + (localItem == null));
            if (localItem != null)
            {
                localItem.setStatus(1);
                localDataManager.updateLocalItem(worker.getTask().category, localItem);
            }
        }
        mDownloadHandler.downloadTaskFinished(worker.getTask());
    }

    void notifyDownloadStep()
    {
        this.needUpdateDowloadingClient = true;
    }

    /**
     * A server error drops the task entirely instead of retrying it, with the same stopped-manager
     * fallback as the finished case.
     */
    void notifyDownloadServerError(DownloadWorker worker)
    {
        synchronized (workerList)
        {
            workerList.remove(worker);
        }
        synchronized (mTaskList)
        {
            mTaskList.remove(worker.getTask());
        }
        try
        {
            synchronized (mScheduleThread)
            {
                this.needUpdateDowloadingClient = true;
                mScheduleThread.notify();
            }
        }
        catch (Exception e)
        {
            Log.d(TAG, "Download Manager stopped, but the task just finished, sync the status.");
            synchronized (mTaskList)
            {
                loadTaskInfoList();
                mTaskList.remove(worker.getTask());
                saveDownloadTaskInfoList();
                mTaskList.clear();
            }
        }
        mDownloadHandler.notifyServerError(worker.getTask());

    }

    /**
     * When the manager is running and the task has been deleted, the part file is removed. A
     * worker that was told to quit only wakes the scheduler. Otherwise the task becomes status 5
     * to be retried, or status 6 once it has used up its retries. On a full disk it stays 5, and
     * the handler is told only when no worker is left.
     */
    void notifyDownloadFailed(DownloadWorker worker)
    {
        synchronized (workerList)
        {
            workerList.remove(worker);
        }

        synchronized (mTaskList)
        {
            // the task has been deleted, so remove its part file
            if (!this.quit && !mTaskList.contains(worker.getTask()) && mScheduleThread != null)
            {
                File file = new File(Config.getFilePath(worker.getTask().category, worker.getTask().mSaveToPath, worker.getTask().saveToName)
                        + ".part");
                if (file.exists())
                {
                    file.delete();

                }
            }

        }

        if (worker.isQuit())
        {
            ScheduleThread scheduleThread = mScheduleThread;
            if (scheduleThread != null)
            {
                synchronized (scheduleThread)
                {
                    scheduleThread.notify();
                }
            }
        }
        else
        {
            // The stored result makes getNextRunningTask check the disk again before it picks the
            // next task.
            this.isDiskFull = isDiskFull();
            if (!this.isDiskFull)
            {
                if (worker.getTask().isExceedMaxRetryTimes())
                {
                    Log.d(TAG, "Retry count exceeds the max limit, mark to dead link!");
                    worker.getTask().status = 6;
                }
                else
                {
                    worker.getTask().status = 5;
                }

            }
            else
            {
                Log.d(TAG, "Download failed due to disk full error, failed task: " + worker.getTask().saveToName);
                worker.getTask().status = 5;
                if (workerList.size() == 0)
                {
                    mDownloadHandler.diskFullError();
                }
            }
            synchronized (mScheduleThread)
            {
                this.needUpdateDowloadingClient = true;
                mScheduleThread.notify();
            }
        }
    }

    /**
     * Skipped while quitting, so that a stopped manager keeps part files for resuming. Otherwise
     * the worker leaves the list, and the part file is deleted when its task is no longer queued.
     */
    void notifyDownloadCanceled(DownloadWorker worker)
    {
        if (!this.quit) {
            boolean found = false;
            synchronized (mTaskList) {
                found = mTaskList.contains(worker.getTask());
            }

            synchronized (workerList) {
                workerList.remove(worker);
            }
            if (!found) {
                Log.d(TAG, "Task deleting, delete the part file");
                File file = new File(Config.getFilePath(worker.getTask().category, worker.getTask().mSaveToPath, worker.getTask().saveToName)
                        + ".part");
                if (file.exists()) {
                    file.delete();
                }
            }
        }
        ScheduleThread scheduleThread = mScheduleThread;
        if (scheduleThread != null)
        {
            synchronized (scheduleThread)
            {
                scheduleThread.notify();
            }
        }
    }

    /**
     * Each pass holds the thread's own monitor, so notify() calls from other threads wait until
     * the pass reaches wait() and are not lost. A pass saves and publishes the list if it is
     * dirty, fills free worker slots, then takes or releases the locks.
     */
    private class ScheduleThread extends Thread
    {

        @Override
        public void run()
        {
            // init() runs on this thread the first time only, which loads the cache and builds the
            // pool off the caller's thread.
            if (!inited)
            {
                init();
                inited = true;
            }
            do
            {
                synchronized (this)
                {
                    try
                    {
                        // save downloading the task related information
                        if (needUpdateDowloadingClient)
                        {
                            synchronized (mTaskList)
                            {
                                saveDownloadTaskInfoList();
                            }
                            WoLog.d(TAG, System.currentTimeMillis() + "  TaskList size:" + getDownloadingTaskInfoList().size());
                            mDownloadHandler.updateDownloadingList(getDownloadingTaskInfoList());
                            needUpdateDowloadingClient = false;
                        }

                        // check if need start new tasks
                        synchronized (workerList)
                        {
                            // Each new worker joins workerList before the next getNextRunningTask
                            // call, so isTaskRunning skips its task and one task never gets two
                            // workers.
                            while (workerList.size() < mNumOfConcurrentThreads)
                            {
                                if (allPaused)
                                {
                                    // all the tasks are paused, so try again later
                                    break;
                                }
                                DownloadTaskInfo task = getNextRunningTask();

                                if (task != null)
                                {
                                    isScheduleIdle = false;
                                    DownloadWorker worker = getDownloadWorker(task);
                                    workerList.add(worker);
                                    // The pool has n+1 threads and a queue of n slots, where n is
                                    // the concurrency limit.
                                    threadPool.execute(worker);
                                }
                                else
                                {
                                    if (workerList.size() == 0)
                                    {
                                        isScheduleIdle = true;
                                    }
                                    break;
                                }
                            }
                        }
                        
                        // Power and Wi-Fi locks follow the task statuses each pass: taken when any
                        // task is active, released otherwise.
                        if (isTaskRunning()) {
                            acquireLocks();
                        } else {
                            releaseLocks();
                        }
                    }
                    catch (Exception e)
                    {
                        // A failing pass is logged and the loop goes on to its wait.
                        e.printStackTrace();
                        Log.e(TAG, "Schedule error[" + e + "]");
                    }

                    if (!quit)
                    {
                        try
                        {
                            // Idle waits last 20 seconds; any notify cuts the wait short.
                            wait(isScheduleIdle ? IDLE_WAITING_TIME : mUpdateInterval);
                        }
                        catch (InterruptedException e)
                        {
                            Log.w(TAG, "The schedule thread was interrupted!");
                        }
                    }
                }
            }
            while (!quit);
            // Cleared before the pool shuts down, so that later worker callbacks can see the
            // manager has stopped.
            mScheduleThread = null;
            releaseLocks();
            threadPool.shutdown();
            Log.d(TAG, "Schedule thread quit");
        }
    }

    private class SimpleThreadFactory implements ThreadFactory
    {

        /**
         * Pool threads run at mThreadPriority, the minimum, like the schedule thread.
         */
        @Override
        public Thread newThread(Runnable r)
        {
            Thread ret = new Thread(r);
            ret.setName("SimpleThreadFactoryThread");
            ret.setPriority(mThreadPriority);
            return ret;
        }

    }

    /**
     * Resets quit so that a manager stopped earlier can be started again.
     */
    private synchronized void startScheduleThread()
    {
        if (mScheduleThread == null)
        {
            quit = false;
            mScheduleThread = new ScheduleThread();
            mScheduleThread.setName(TAG);
            mScheduleThread.setPriority(mThreadPriority);
            mScheduleThread.start();
        }
    }

    /**
     * Free space is availableBlocks × blockSize on the resource root. Example: 1 block of 4096
     * bytes gives 4096 < 8192, so the disk counts as full. If the check throws, the result is
     * false.
     */
    private boolean isDiskFull()
    {
        boolean ret = false;
        try
        {

            StatFs stat = new StatFs(Config.getResourceRootDir());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            if (availableBlocks * blockSize < mStepBlockSize)
            {
                ret = true;
            }
            else
            {
                ret = false;
            }

        }
        catch (Exception e)
        {
            Log.w(TAG, "Encouterred exception when checking available disk space!");
        }
        return ret;
    }

    /**
     * File layout: UTF id, double version, int count, then for each task an int type code followed
     * by the task's own fields, read until EOF. Tasks are added only when the count matches the
     * number read and is above 0, so a truncated file loads nothing. A directory at the cache path
     * is deleted.
     */
    private void loadTaskInfoList()
    {
        File file = new File(Config.getResourceRootDir() + '/' + '.' + this.mPackageName + SUFFIX_DOWNLOADING_LIST);
        if (!file.exists() || file.isDirectory())
        {
            if (file.isDirectory())
            {
                Log.w(TAG, "Error: Downloading info cache file is a directory!");
                file.delete();
            }
            return;
        }
        FileInputStream fileStream = null;
        DataInputStream dataStream = null;
        try
        {
            fileStream = new FileInputStream(file);
            dataStream = new DataInputStream(new BufferedInputStream(fileStream, CACHE_LIST_RW_BUFFER));
            dataStream.readUTF();
            double version = dataStream.readDouble();
            if(version == VERSION)
            {
                int count = dataStream.readInt();
                int counter = 0;
                List<DownloadTaskInfo> newTaskList = new LinkedList<DownloadTaskInfo>();
                try
                {
                    // tasks are read until the end of the file
                    while (true)
                    {
                        // The type code picks the task subclass, and that subclass reads its own
                        // fields.
                        int taskType = dataStream.readInt();
                        DownloadTaskInfo info = DownloadTaskInfo.getDownloadTask(taskType);
                        info.load(dataStream);
                        newTaskList.add(info);
                        counter++;
                    }
                }
                catch (EOFException e)
                {
                    Log.v(TAG, "Downloading task info list loading finished!");
                    if (count == counter && count > 0)
                    {
                        synchronized (mTaskList)
                        {
                            for (DownloadTaskInfo newTask : newTaskList)
                            {
                                mTaskList.add(newTask);
                            }
                        }
                    }
                    else
                    {
                        Log.w(TAG, "Downloading task info cache file damaged!");
                    }
                }
            }
            else
            {
                // Reached when the stored version differs; the file is ignored and the list stays
                // as it was.
                Log.d(TAG, "UUID is not consistent with the device's");
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "Exception happens when loading downloading info list!" + e);
        }

        finally
        {
            try
            {
                if (fileStream != null)
                {
                    fileStream.close();
                }
                if (dataStream != null)
                {
                    dataStream.close();
                }
            }
            catch (Exception e)
            {
                // ignore
            }
        }
    }

    /**
     * The list must be loaded before sendSetClockTimeList, which reads it. The pool is built last,
     * before the first scheduling pass uses it.
     */
    private void init()
    {
        // 初始化任务列表
        loadTaskInfoList();
        // Also, We need send clock download message to start download at startTime
        sendSetClockTimeList();
        this.threadPool = new ThreadPoolExecutor(mNumOfConcurrentThreads + 1, mNumOfConcurrentThreads + 1, mWorkerKeepAliveTime,
                TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(mNumOfConcurrentThreads), new SimpleThreadFactory());
        Log.d(TAG, "DownloadManager init finished");
    }

    /**
     * An empty list deletes the cache file. Otherwise the list goes to the ".part" file, is
     * flushed and synced, and is renamed over the real file only after a complete write, so a
     * failed save leaves the last good file in place. The scheduler calls it while holding
     * mTaskList's lock.
     */
    private void saveDownloadTaskInfoList()
    {
        FileOutputStream fileStream = null;
        DataOutputStream dataStream = null;
        if (mTaskList.size() == 0)
        {
            File file = new File(Config.getResourceRootDir() + '/' + '.' + this.mPackageName + SUFFIX_DOWNLOADING_LIST);
            if (file.exists())
                file.delete();
        }
        else
        {
            File file = new File(Config.getResourceRootDir() + '/' + '.' + this.mPackageName + SUFFIX_DOWNLOADING_LIST_PART);
            if (file.exists())
            {
                file.delete();
            }
            boolean saved = false;
            try
            {
                fileStream = new FileOutputStream(file);
                dataStream = new DataOutputStream(new BufferedOutputStream(fileStream, CACHE_LIST_RW_BUFFER));
                dataStream.writeUTF(mUUID);
                dataStream.writeDouble(VERSION);
                dataStream.writeInt(mTaskList.size());
                Iterator<DownloadTaskInfo> iterator = mTaskList.iterator();
                while (iterator.hasNext())
                {
                    iterator.next().save(dataStream);
                }
                saved = true;
            }
            catch (Exception e)
            {
                Log.e(TAG, "Save downloading task list failed[" + e + "]");
                e.printStackTrace();
            }
            finally
            {
                if (dataStream != null)
                {
                    try
                    {
                        dataStream.flush();

                        fileStream.getFD().sync();
                        dataStream.close();
                        if (saved)
                            file.renameTo(new File(Config.getResourceRootDir() + '/' + '.' + this.mPackageName + SUFFIX_DOWNLOADING_LIST));
                    }
                    catch (Exception e)
                    {
                        // ignore the exception
                    }
                }
            }
        }

    }

    /**
     * Matches by identity; the caller holds workerList's lock.
     */
    private boolean isTaskRunning(DownloadTaskInfo task)
    {
        boolean ret = false;
        if (workerList.size() != 0)
        {

            Iterator<DownloadWorker> iter = workerList.iterator();
            while (iter.hasNext())
            {
                DownloadWorker worker = iter.next();
                if (worker.getTask() == task)
                {
                    ret = true;
                    break;
                }
            }
        }

        return ret;

    }

    /**
     * Skips dead links (6), paused tasks (2), running tasks and clock tasks not yet due. The first
     * task with no retries wins at once; otherwise the task with the fewest retries wins, and ties
     * go to the earlier one. Example: retry counts 3, 1, 1 pick the second task, while 3, 1, 0
     * pick the third. On a full disk it returns null.
     */
    private DownloadTaskInfo getNextRunningTask()
    {
        DownloadTaskInfo task = null;

        if (isDiskFull)
        {
            isDiskFull = isDiskFull();
        }
        if (!isDiskFull)
        {
            synchronized (mTaskList)
            {
                if (mTaskList.size() > 0)
                {
                    Iterator<DownloadTaskInfo> iterator = mTaskList.iterator();
                    int counter = Integer.MAX_VALUE;
                    DownloadTaskInfo newTask = null;
                    while (iterator.hasNext())
                    {
                        task = iterator.next();
                        if (task.status == 6
                            || task.status == 2
                            || isTaskRunning(task))
                        {
                            // it is running or paused, we just skip this task
                            continue;
                        }
                        else if ( task.status == 8 && task.mStartRunClock > System.currentTimeMillis()){
                            // this task has not reach it down load time
                            continue;
                        }
                        else if (task.totalRetrycount == 0)
                        {
                            // this is a new task
                            newTask = task;
                            break;
                        }
                        else if (task.totalRetrycount < counter)
                        {
                            //this is a failed and the failed count is less, we prefer this task
                            counter = task.totalRetrycount;
                            newTask = task;
                        }
                    }
                    task = newTask;
                }
            }
        }

        return task;
    }

    private DownloadWorker getDownloadWorker(DownloadTaskInfo task)
    {
        DownloadWorker ret = null;
        // Type 1 gets a video-parts worker, type 2 a chapters worker, and any other type the
        // normal worker.
        switch (task.mTaskType)
        {
        case 1:
            ret = new VideoPartsDownloadWorker(this, task);
            break;
        case 2:
            ret = new ChaptersDownloadWorker(this, task);
            break;
        default:
            ret = new NormalDownloadWorker(this, task);
            break;
        }
        return ret;
    }

    /**
     * Both locks are created and acquired together, and only when none is held yet, so repeated
     * calls do not stack acquisitions.
     */
    private void acquireLocks()
    {
        if (mPowerLock == null)
        {
            PowerManager pManager = (PowerManager) mContext.getSystemService(mContext.POWER_SERVICE);
            mPowerLock = pManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            mPowerLock.acquire();
            WifiManager wManager = (WifiManager) mContext.getSystemService(mContext.WIFI_SERVICE);
            mWifiLock = wManager.createWifiLock(WifiManager.WIFI_MODE_FULL, TAG);
            mWifiLock.acquire();
        }
    }

    private void releaseLocks()
    {
        if (mPowerLock != null)
        {
            mPowerLock.release();
            mPowerLock = null;
        }
        if (mWifiLock != null)
        {
            mWifiLock.release();
            mWifiLock = null;
        }
    }
}
