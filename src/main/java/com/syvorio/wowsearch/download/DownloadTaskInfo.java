/*
 * Holds the state of one download: its source URLs, save location, progress fields and status,
 * plus a retry budget that spreads connection attempts across the URLs. getNextLink hands out the
 * next URL to try, counting each attempt against both a per-link and a per-task limit, and returns
 * null once either runs out. save and load write and read the same fields in the same order
 * through Data streams, with the task type written first. loadHeader does not read that type back,
 * so the stream must already be past it when load starts.
 */
package com.syvorio.wowsearch.download;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DownloadTaskInfo {
	public static final int STATUS_WAITTING = 0;
	public static final int STATUS_DOWNLOADING = 1;
	public static final int STATUS_PAUSED = 2;
	public static final int STATUS_DOWNLOAD_FINISHED = 4;
	public static final int STATUS_DOWNLOAD_FAILED = 5;
	public static final int STATUS_DEAD_LINK = 6;
	public static final int STATUS_CONNECTING = 7;
	public static final int STATUS_WAITTING_START_TIME = 8;

	private static final String TAG = "wowSearch:DownloadTaskInfo";
	// 一个下载地址最大的重复连接次数
	static final int MAX_RETRY_TIMES_PER_LINK = 3;
	// 一个下载任务最大的重复连接次数
	static final int MAX_RETRY_TIMES = 15;
	/**
	 * Fixed length of the mark buffer that load allocates and fills when a saved task has one.
	 */
	static final int MARK_BUFFER_LENGTH = 20;

	static final int TASK_TYPE_NORMAL = 0;
	static final int TASK_TYPE_VIDEO_PARTS = 1;
	static final int TASK_TYPE_CHAPTERS = 2;

	String category;
	String id;

	String saveToName;
	String mSaveToPath;
	String pageUrl;
	long size = -1;
	long offset = 0;
	int status = 0;
	byte[] mark = null;

	List<String> resourceUrls;
	/**
	 * One attempt counter per entry of resourceUrls, indexed like currentUrl; rebuilt and zeroed
	 * by initRetryStaff.
	 */
	private int[] retryCounters = null;
	/**
	 * Index into resourceUrls of the link in use, or -1 once every link has used up its per-link
	 * budget; a new task starts at 0, so the first link is tried first.
	 */
	int currentUrl;
	int maxRetryTimesPerLink;
	protected int totalMaxRetryTimes;
	int totalRetrycount = 0;

	Map<String, String> dHeader = null;

	String mTitle = null;
	int mTaskType = TASK_TYPE_NORMAL;

	long downloadSpeed = 0;
	long mStartRunClock = 0;

	/**
	 * Maps a stored task type to an instance of the matching class; unknown values fall back to a
	 * plain task.
	 */
	static DownloadTaskInfo getDownloadTask(int type) {
		DownloadTaskInfo task = null;
		switch (type) {
		case TASK_TYPE_VIDEO_PARTS:
			task = new VideoPartsDownloadTaskInfo();
			break;
		case TASK_TYPE_CHAPTERS:
			task = new ChaptersDownloadTaskInfo();
			break;
		case TASK_TYPE_NORMAL:
		default:
			task = new DownloadTaskInfo();
		}
		return task;
	}
	
	DownloadTaskInfo() {
	}

	public DownloadTaskInfo(List<String> resourceUrls, String pageUrl,
			String category, String id, String saveToName) {
		this();
		this.resourceUrls = resourceUrls;
		this.pageUrl = pageUrl;
		this.category = category;
		this.id = id;
		this.saveToName = saveToName;
		this.mSaveToPath = "";
		initRetryStaff();
	}
	
	public DownloadTaskInfo(List<String> resourceUrls, String pageUrl,
			String category, String id, String saveToName, String saveToPath) {
		this();
		this.resourceUrls = resourceUrls;
		this.pageUrl = pageUrl;
		this.category = category;
		this.id = id;
		this.saveToName = saveToName;
		this.mSaveToPath = saveToPath;
		initRetryStaff();
	}

	public String getSaveToName() {
		return saveToName;
	}

	public String getSaveToPath() {
		return mSaveToPath;
	}

	/**
	 * Derives the title once from the save name by dropping the last extension, e.g.
	 * "clip.part1.mp4" gives "clip.part1", then caches it in mTitle.
	 */
	public String getTitle() {
		if (mTitle == null) {
			if (saveToName.contains(".")) {
				mTitle = saveToName.substring(0, saveToName.lastIndexOf('.'));
			} else {
				mTitle = saveToName;
			}
		}
		return mTitle;
	}

	public String getCategory() {
		return category;
	}

	public String getId() {
		return id;
	}

	public long getProgressSize() {
		return size;
	}

	public long getOffset() {
		return offset;
	}

	public int getStatus() {
		return status;
	}

	public String getPageUrl() {
		return pageUrl;
	}

	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("DownloadTask: " + pageUrl + "\n")
				.append("Size[" + size + "] Offset[" + offset + "] Status["
						+ status + "] Save to[" + saveToName + "]");
		return buf.toString();
	}

	public Map<String, String> getDHeaders() {
		return dHeader;
	}

	public void setDHeaders(Map<String, String> dHeader) {
		this.dHeader = dHeader;
	}

	/**
	 * Splits the task-wide budget of MAX_RETRY_TIMES evenly over the links: 4 URLs give 15/4 = 3
	 * tries each and 12 in total. With more than 15 URLs integer division yields 0, so each link
	 * gets 2 instead, e.g. 20 URLs allow 40 tries.
	 */
	void initRetryStaff() {
		retryCounters = new int[resourceUrls.size()];
		maxRetryTimesPerLink = MAX_RETRY_TIMES / resourceUrls.size();
		if (maxRetryTimesPerLink == 0) {
			maxRetryTimesPerLink = 2;
		}
		totalMaxRetryTimes = maxRetryTimesPerLink * retryCounters.length;
	}

	private String getNextLinkInternal() {
		String link = null;
		int flag = -1;
		if (currentUrl == -1
				|| retryCounters[currentUrl] >= maxRetryTimesPerLink) {
			currentUrl = -1;
			// Picks the link with the most tries that still has budget, so a partly tried link
			// wins over fresh ones and ties go to the lowest index: counters [3,1,0] with a limit
			// of 3 select index 1. If none qualify, currentUrl stays -1 and null is returned.
			for (int i = 0; i < retryCounters.length; i++) {
				if (retryCounters[i] < maxRetryTimesPerLink) {
					if (retryCounters[i] > flag) {
						flag = retryCounters[i];
						currentUrl = i;
					}
				}
			}
			if (currentUrl >= 0) {
				retryCounters[currentUrl]++;
				link = resourceUrls.get(currentUrl);
			}
		} else {
			retryCounters[currentUrl]++;
			link = resourceUrls.get(currentUrl);
		}
		return link;
	}

	String getNextLink() {
		String link = null;
		// Each call consumes one try from the task-wide budget before the per-link choice, so null
		// means either budget is spent.
		if (totalRetrycount < totalMaxRetryTimes) {
			totalRetrycount++;
			link = getNextLinkInternal();
		}
		return link;
	}

	String getCurrentLink() {
		return currentUrl != -1 ? resourceUrls.get(currentUrl) : null;
	}

	boolean isExceedMaxRetryTimes() {
		Log.d(TAG, "Max retry times test made");
		return !(totalRetrycount < totalMaxRetryTimes);
	}

	/**
	 * Resets both budgets but keeps currentUrl, so the next getNextLink continues on the same
	 * link.
	 */
	void clearRetryCounter() {
		Log.d(TAG, "Clear retry counters");
		this.totalRetrycount = 0;
		for (int i = 0; i < retryCounters.length; i++) {
			retryCounters[i] = 0;
		}
	}

	/**
	 * Save infomation to localcache. Such as offset, status etc
	 */
	void saveHeader(DataOutputStream writer) throws IOException {
		// Written here but not read by loadHeader; the reader must consume this int before calling
		// load.
		writer.writeInt(mTaskType);
		writer.writeUTF(category);
		writer.writeUTF(id);
		writer.writeUTF(saveToName);
		writer.writeUTF(mSaveToPath);
		writer.writeUTF(pageUrl);
		writer.writeLong(size);
		writer.writeLong(offset);
		writer.writeInt(status);
		writer.writeLong(mStartRunClock);
	}

	void save(DataOutputStream writer) throws IOException {
		saveHeader(writer);
		writer.writeInt(resourceUrls.size());
		for (String str : resourceUrls) {
			writer.writeUTF(str);
		}
		// currentUrl is stored, but load calls initRetryStaff afterwards, so a reloaded task
		// restarts with all counters at zero.
		writer.writeInt(currentUrl);
		if (mark != null) {
			writer.writeBoolean(true);
			writer.write(mark);
		} else {
			writer.writeBoolean(false);
		}
	}

	void loadHeader(DataInputStream reader) throws IOException {
		category = reader.readUTF();
		id = reader.readUTF();
		saveToName = reader.readUTF();
		mSaveToPath = reader.readUTF();
		pageUrl = reader.readUTF();
		size = reader.readLong();
		offset = reader.readLong();
		status = reader.readInt();
		mStartRunClock = reader.readLong();
	}

	void load(DataInputStream reader) throws IOException {
		loadHeader(reader);
		int urlSize = reader.readInt();
		resourceUrls = new ArrayList<String>();
		for (int i = 0; i < urlSize; i++) {
			resourceUrls.add(reader.readUTF());
		}
		currentUrl = reader.readInt();
		boolean hasMark = reader.readBoolean();
		if (hasMark) {
			mark = new byte[MARK_BUFFER_LENGTH];
			reader.read(mark);
		}
		initRetryStaff();
	}

	/**
	 * Tasks are identified by category, id and save name, since the parts of one picture set share
	 * the item's id; URLs and paths are ignored.
	 */
	public boolean equals(Object o) {
		boolean result = false;
		if (o != null) {
			if (o == this) {
				result = true;
			} else if (o instanceof DownloadTaskInfo) {
				DownloadTaskInfo task = (DownloadTaskInfo) o;
				if (category.equals(task.getCategory()) && id.equals(task.getId())
						&& saveToName.equals(task.getSaveToName())) {
					result = true;
				}
			}
		}
		return result;
	}
}
