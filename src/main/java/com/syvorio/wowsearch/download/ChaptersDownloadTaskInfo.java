/*
 * Tracks one download made of several chapter subtasks, each with its own URL, size, finished flag
 * and per-chapter retry count. The worker calls getNextLink over and over. Each call spends one
 * attempt from a task-wide budget and keeps retrying the current chapter until it finishes or runs
 * out of tries, then moves to the first chapter still open. Chapter sizes feed an exact total once
 * only the last chapter remains, and an averaged estimate until then. save and load write and read
 * the chapter list in one fixed order, and loading rebuilds the retry budget.
 */
package com.syvorio.wowsearch.download;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The class is used for download Chapters tv videos
 * It overwrite the basic definitions of DownloadTaskInfo
 */
public class ChaptersDownloadTaskInfo extends DownloadTaskInfo {

    private static final String TAG = "wowSearch:ChaptersDownloadTaskInfo";
    List<ChapterSubTask> subTasks = null;
    /**
     * Index into subTasks of the chapter being fetched; -1 means none has been chosen yet.
     */
    int currentSubTask = -1;
    long progressSize = -1;  // Don't get enough subTask, can't estimate progress size accurately

    ChaptersDownloadTaskInfo() {
        super();
        mTaskType = 2;
    }

    @Override
    public long getProgressSize() {
        // A size of -1 means the exact total is unknown, so the averaged estimate is returned
        // instead.
        if (size == -1) {
            return progressSize;
        }
        return size;
    }

    @Override
    public String getTitle() {
        if (mTitle == null) {
            // The title is saveToName up to its last underscore, so "show_2" gives "show".
            // saveToName must contain an underscore.
            mTitle = saveToName.substring(0, saveToName.lastIndexOf('_'));
        }
        return mTitle;
    }

    @Override
    void initRetryStaff() {
        // Three attempts per chapter, matching ChapterSubTask's per-chapter limit, so 4 chapters
        // give a budget of 12.
        totalMaxRetryTimes = subTasks.size() * 3;
    }

    private String getNextSubTaskLink() {
        String link = null;
        // If current subTask is newly set or downloaded, get next subTask.
        if ((currentSubTask == -1)
                || (subTasks.get(currentSubTask).mIsTaskFinished)
                || (subTasks.get(currentSubTask).isExceedMaxTryTimes())) {
            // Scans from index 0, so the earliest chapter that is neither finished nor out of
            // tries is chosen.
            for (int i = 0; i < subTasks.size(); i++) {
                ChapterSubTask subTask = subTasks.get(i);
                if (subTask.mIsTaskFinished || subTask.isExceedMaxTryTimes()) {
                    continue;
                }
                currentSubTask = i;
                // getDownloadUrl counts an attempt, so every link handed out uses one of the
                // chapter's three tries.
                link = subTask.getDownloadUrl();
                break;
            }

            if (link == null) {
                Log.d(TAG, "Wrong status or all sub task downloaded!!!!"
                        + "Can't get next link from subtask.");
            }
        } else {
            // The current chapter is unfinished and still has tries left, so it is retried instead
            // of moving on.
            link = subTasks.get(currentSubTask).getDownloadUrl();
            if (link == null) {
                Log.e(TAG, "Wrong status, current link for subtask is null");
            }
        }

        return link;
    }

    @Override
    String getNextLink() {
        // Every call spends one unit of the task-wide budget, even when no chapter is left and
        // null comes back.
        if (totalRetrycount < totalMaxRetryTimes) {
            totalRetrycount++;
            return getNextSubTaskLink();
        } else {
            return null;
        }
    }

    @Override
    boolean isExceedMaxRetryTimes() {
        // True only when every chapter is finished or out of tries, which includes an empty list.
        boolean ret = true;
        for (ChapterSubTask subTask : subTasks) {
            if (subTask.mIsTaskFinished || subTask.isExceedMaxTryTimes()) {
                continue;
            }
            ret = false;
            break;
        }
        return ret;
    }

    boolean isAllSubTaskDownloadFinished() {
        boolean ret = true;
        for (ChapterSubTask subTask : subTasks) {
            if (subTask.mIsTaskFinished) {
                continue;
            }

            ret = false;
            break;
        }

        return ret;
    }

    @Override
    void clearRetryCounter() {
        Log.d(TAG, "Clear retry counters");
        // Resetting both the task budget and each chapter's count makes chapters that had run out
        // eligible again. The budget cap is unchanged.
        totalRetrycount = 0;
        for (ChapterSubTask subTask : subTasks) {
            subTask.mTaskRetryCount = 0;
        }
    }

    void setTotalSizeIfLastSubTask(long curSize) {
        // Sums the sizes of all other chapters, and stops if any of them is unfinished, which
        // leaves size unknown. For example, others finished at 100 and 200 with current 300 give
        // size 600.
        boolean hasFinished = true;
        long total = 0;
        for (int i = 0; i < subTasks.size(); i++) {
            if (currentSubTask != i) {
                ChapterSubTask subTask = subTasks.get(i);
                if(subTask.mIsTaskFinished) {
                    total += subTask.size;
                    continue;
                } else {
                    hasFinished = false;
                    break;
                }
            }
        }

        if(hasFinished) {
            size = total + curSize;
        }
    }

    void updateProgressSize() {
        long total = 0;
        int count = 0;
        for (ChapterSubTask subTask : subTasks) {
            if (subTask.size != -1) {
                count++;
                total += subTask.size;
            }
        }
        // No known sizes yet, keep the previous estimate
        if (count > 0) {
            // Average of the known sizes times the chapter count, using integer division. With 100
            // and 300 known out of 5 chapters this gives 200 * 5 = 1000.
            progressSize = total/count * subTasks.size();
        }
    }

    @Override
    void save(DataOutputStream out) throws IOException {
        // The field order must match load exactly: header, chapter count, then each chapter's
        // sequence, URL, size and finished flag, then the current index and the estimate. Retry
        // counts are not written.
        saveHeader(out);

        // Save subTask info
        out.writeInt(subTasks.size());
        for (ChapterSubTask subTask : subTasks) {
            out.writeUTF(subTask.mSequenceNum);
            out.writeUTF(subTask.mUrl);
            out.writeLong(subTask.size);
            out.writeBoolean(subTask.mIsTaskFinished);
        }

        // Save current status for subTasks
        out.writeInt(currentSubTask);

        // Save progress size
        out.writeLong(progressSize);
    }

    @Override
    void load(DataInputStream in) throws IOException {
        loadHeader(in);

        // Load subTask info
        int taskCount = in.readInt();
        // Chapters are rebuilt with retry counts of zero, since those were not saved, and
        // initRetryStaff then recomputes the budget from the chapter count.
        subTasks = new ArrayList<ChapterSubTask>();
        for (int i = 0; i < taskCount; i++) {
            ChapterSubTask subTask = new ChapterSubTask(in.readUTF(), in.readUTF());
            subTask.size = in.readLong();
            subTask.mIsTaskFinished = in.readBoolean();
            subTasks.add(subTask);
        }

        // Load current status for subTasks
        currentSubTask = in.readInt();

        progressSize = in.readLong();

        // Init retry staff
        initRetryStaff();
    }
}
