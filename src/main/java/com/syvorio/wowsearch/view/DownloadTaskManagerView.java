/*
 * Shows the download tasks held in a DownloadTaskManagerUri as a paged grid, one cell per task
 * with icon, title, progress bar, a tap-to-pause/resume area and a delete button. initAdapter
 * registers the view with DownloadTaskManagerObservable, which then pushes task lists into
 * updateDownloadingTaskStatus and finished tasks into notifyTaskDownloadFinished. Both paths
 * change the shared task list in mMgrUri and then go through handleUri, after which fillAdapter
 * copies one page of that list into the adapter and fillContentArea chooses between the grid and
 * an empty prompt. notifyRemoved undoes the registration, so it should run once the view is
 * discarded.
 */
package com.syvorio.wowsearch.view;

import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvorio.wowsearch.R;
import com.syvorio.wowsearch.WowSearchMain;
import com.syvorio.wowsearch.WowSearchMainProxy;
import com.syvorio.wowsearch.data.letou.LtGameOrSoftItem;
import com.syvorio.wowsearch.download.DownloadTaskInfo;
import com.syvorio.wowsearch.local.LocalDataManager;
import com.syvorio.wowsearch.local.LocalItem;
import com.syvorio.wowsearch.observer.DownloadStatusObservable;
import com.syvorio.wowsearch.observer.DownloadTaskManagerObservable;
import com.syvorio.wowsearch.observer.DownloadTaskManagerObserver;
import com.syvorio.wowsearch.service.download.DownloadService;
import com.syvorio.wowsearch.uri.impl.DownloadTaskManagerUri;
import com.syvorio.wowsearch.utils.AppInfoUtil;
import com.syvorio.wowsearch.utils.Helper;
import com.syvorio.wowsearch.utils.WoLog;
import com.syvorio.wowsearch.utils.DralaLix;
import com.syvorio.wowsearch.widget.GrapeGridview;

import java.util.List;

public class DownloadTaskManagerView extends ManagerPageView implements
		DownloadTaskManagerObserver {

	/**
	 * Both message codes lead to the same handleUri call; only the sender differs.
	 */
	private static final int MSG_REFRESH_DOWNLOAD_TASK_LIST = 0;
	private static final int MSG_TASK_DOWNLOAD_FINISHED = 1;

	/**
	 * Built with the no-argument constructor, so messages are handled on the looper of the thread
	 * that created this view; status updates are posted here so that handleUri runs on that
	 * thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case MSG_REFRESH_DOWNLOAD_TASK_LIST:
				handleUri((DownloadTaskManagerUri) msg.obj);
				break;
			case MSG_TASK_DOWNLOAD_FINISHED:
				handleUri((DownloadTaskManagerUri) msg.obj);
				break;
			}
		}

	};

	/**
	 * Created once in initAdapter and reused; its contents are cleared there before each fill.
	 */
	private DownloadTaskManagerAdapter mDownloadTaskAdapter;

	public DownloadTaskManagerView(WowSearchMainProxy proxy) {
		super(proxy);
		// 埋点
		DralaLix.downloadTaskManageListView(getContext(), mMgrUri, false);
	}

	@Override
	protected void fillAdapter() {

		// The side promotion is switched on every fill, including the early return below.
		mProxy.changeSidePromotion("home");

		DownloadTaskManagerUri dltMgrUri = (DownloadTaskManagerUri) mMgrUri;
		if (dltMgrUri == null || dltMgrUri.getDownloadTaskList() == null) {
			return;
		}
		WoLog.d(TAG, "Curr." + mMgrUri.getCurrentPage() + "&Total."
				+ getTotalPage());
		// When tasks were removed and the current page no longer exists, for example page 3 while
		// only 2 pages remain, the previous page is loaded instead of filling an empty slice.
		if (mMgrUri.getCurrentPage() > getTotalPage()) {
			onLoadPrePage();
		} else {
			int currentPage = mMgrUri.getCurrentPage();
			WoLog.d(TAG, "Current page." + currentPage);
			if (!isLastPage()) {
				// Copies only the slice of the current page: with 4 per page and page 2 this is
				// indices 4 to 7, also capped by the list size.
				for (int i = ((currentPage - 1) * getNumberOfEachPage()); i < getNumberOfEachPage()
						* currentPage
						&& i < dltMgrUri.getDownloadTaskList().size(); i++) {
					WoLog.d(TAG, "[size]"
							+ dltMgrUri.getDownloadTaskList().size() + "[index]"
							+ i);
					mDownloadTaskAdapter.add(dltMgrUri.getDownloadTaskList()
							.get(i));
				}
			} else {
				// On the last page the slice runs to the end of the list; with 10 tasks, 4 per
				// page and page 3 this adds indices 8 and 9.
				for (int i = ((currentPage - 1) * getNumberOfEachPage()); i < dltMgrUri
						.getDownloadTaskList().size(); i++) {
					WoLog.d(TAG, "[size]"
							+ dltMgrUri.getDownloadTaskList().size() + "[index]"
							+ i);
					mDownloadTaskAdapter.add(dltMgrUri.getDownloadTaskList()
							.get(i));
				}
			}
			// Re-registered on each fill so the pause/resume/delete-all menu always acts on this
			// view.
			mProxy.setOnMgrDownloadTaskListener(new WowSearchMainProxy.OnMgrDownloadTaskListener() {

				@Override
				public void onClick(int which) {
					// 0: pause all, 1: resume all, 2: delete all
					switch (which) {
					case 0:
						onPauseAllClick();
						break;
					case 1:
						onResumeAllClick();
						break;
					case 2:
						onDeleteAllClick();
						break;
					}
				}
			});

			// Adds already notify because setNotifyOnChange(true) was set in the adapter; this
			// final call covers a page that added nothing.
			mDownloadTaskAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void fillContentArea() {

		// refresh title context
		int taskCount = mDownloadTaskAdapter.getCount();
		// 隐藏“全部更新”
		mUpgradeAll.setVisibility(View.GONE);

		mManagerTitle.setText(mProxy.getContext().getResources()
				.getString(R.string.label_download_manager));

		// With no tasks on the page the grid and its container are hidden and only the "no
		// download task" prompt is shown.
		if (taskCount == 0) {
			mPrompt.setText(mProxy.getContext().getResources()
					.getString(R.string.label_no_download_task));
			mPrompt.setVisibility(View.VISIBLE);
			mManagerGv.setVisibility(View.GONE);
			mManagerContainer.setVisibility(View.GONE);
		} else {
			mPrompt.setVisibility(View.GONE);
			mManagerContainer.setVisibility(View.VISIBLE);
			mManagerGv.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean isLastPage() {
		// An empty list gives zero pages, and that case counts as the last page.
		boolean result = true;
		int totalPage = getTotalPage();
		if (totalPage != 0) {
			Log.d(TAG, "isLastPage: >>>>>" + mMgrUri.getCurrentPage());
			// Only an exact match counts as last, so a current page beyond the total is not
			// treated as last here.
			if (mMgrUri.getCurrentPage() != totalPage) {
				result = false;
			}
		}
		return result;
	}

	private int getTotalPage() {
		// Ceiling division of the task count by the page size: 10 tasks with 4 per page gives 2 +
		// 1 = 3 pages, 8 tasks gives exactly 2.
		int totalPage = ((DownloadTaskManagerUri) mMgrUri)
				.getDownloadTaskList().size()
				/ getNumberOfEachPage()
				+ (((DownloadTaskManagerUri) mMgrUri).getDownloadTaskList()
						.size() % getNumberOfEachPage() == 0 ? 0 : 1);
		Log.d(TAG, "getTotalPage: >>>>>" + totalPage);
		return totalPage;
	}

	@Override
	void initAdapter() {
		// Registration happens before the adapter exists, so it must stay paired with the
		// unregister in notifyRemoved.
		DownloadTaskManagerObservable.getInstance().registerObserver(this);
		if (mDownloadTaskAdapter == null) {
			mDownloadTaskAdapter = new DownloadTaskManagerAdapter(mProxy);
			// The adapter is attached to the grid only the first time; later calls reuse it.
			mManagerGv.setAdapter(mDownloadTaskAdapter);
		}
		// Clearing here stops fillAdapter from appending a second copy of the page.
		mDownloadTaskAdapter.clear();
	}

	@Override
	protected int analyseColumns() {
		// Stays 0 when the orientation is neither portrait nor landscape.
		int columns = 0;
		int ori = mProxy.getContext().getResources().getConfiguration().orientation;
		// 竖屏
		if (ori == Configuration.ORIENTATION_PORTRAIT) {

			columns = mProxy.getContext().getResources()
					.getInteger(R.integer.manager_page_grid_num_column_port);

		}
		// 横屏
		else if (ori == Configuration.ORIENTATION_LANDSCAPE) {

			columns = mProxy.getContext().getResources()
					.getInteger(R.integer.manager_page_grid_num_column_land);
		}
		return columns;
	}

	@Override
	protected int analyseRows() {
		int columns = analyseColumns();
		int rows = 0;
		// Ceiling division of the cell count by the column count: 7 tasks in 3 columns gives 2 + 1
		// = 3 rows.
		rows = mDownloadTaskAdapter.getCount() / columns
				+ (mDownloadTaskAdapter.getCount() % columns == 0 ? 0 : 1);
		return rows;
	}

	@Override
	public void updateDownloadingTaskStatus(List<DownloadTaskInfo> taskArrayList) {
		// 更新
		if (mMgrUri != null) {
			// Elapsed time since the last accepted refresh; with the last refresh at 1000 ms an
			// update at 2500 ms (1500 ms) is dropped and one at 3500 ms (2500 ms) is accepted.
			long time = System.currentTimeMillis()
					- ((DownloadTaskManagerUri) mMgrUri).getLastRefreshTime();
			// refresh the list at most every 2 seconds
			if (2000L < time) {
				((DownloadTaskManagerUri) mMgrUri).setLastRefreshTime(System.currentTimeMillis());

				// Refresh time is stamped before the list is replaced, so updates arriving during
				// this work are dropped.
				DownloadTaskManagerUri taskMgrUri = (DownloadTaskManagerUri) mMgrUri;
				if (taskMgrUri.getDownloadTaskList() != null) {
					int lastCount = taskMgrUri.getDownloadTaskList().size();
					int currentCount = 0;

					if (taskArrayList != null && taskArrayList.size() > 0) {

						// The incoming list replaces the stored one; an empty or null update
						// instead clears the stored list in place.
						taskMgrUri.setDownloadTaskList(taskArrayList);
						currentCount = taskArrayList.size();

					} else {
						taskMgrUri.getDownloadTaskList().clear();
					}
					// The slide view page is only updated when the number of tasks changes, not on
					// progress changes.
					if (lastCount != currentCount) {
						mProxy.updateSlideViewPage();
					}
				}

				// Posted through the handler so the grid is rebuilt on the handler's thread rather
				// than the observer's.
				Message msg = mHandler.obtainMessage();
				msg.obj = taskMgrUri;
				msg.what = MSG_REFRESH_DOWNLOAD_TASK_LIST;
				mHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * The service is asked to resume only when the list holds at least one task, and nothing
	 * happens when no service is available.
	 */
	private synchronized void onResumeAllClick() {
		WoLog.d(TAG, "onResumeAll.");
		List<DownloadTaskInfo> allTask = ((DownloadTaskManagerUri) mMgrUri)
				.getDownloadTaskList();
		if (allTask != null && !allTask.isEmpty()) {
			DownloadService dowService = mProxy.getDownloadService();
			if (dowService != null) {
				dowService.resumeAllTask();
			}
		}
	}

	private synchronized void onPauseAllClick() {
		WoLog.d(TAG, "onPauseAll.");
		List<DownloadTaskInfo> allTask = ((DownloadTaskManagerUri) mMgrUri)
				.getDownloadTaskList();
		if (allTask != null && !allTask.isEmpty()) {
			DownloadService dowService = mProxy.getDownloadService();
			if (dowService != null) {
				dowService.pauseAllTask();
			}
		}
	}

	/**
	 * Unlike pause and resume, deletion does not check whether any tasks are listed.
	 */
	private synchronized void onDeleteAllClick() {
		WoLog.d(TAG, "onDeleteAll.");
		DownloadService dowService = mProxy.getDownloadService();
		if (dowService != null) {
			dowService.deleteAllTask();
		}
	}

	@Override
	protected void setGridViewParam(int numColumns, int numRows) {
		// The grid height is set explicitly as the per-row height times the row count, for example
		// 3 rows of 120 give 360.
		mManagerGv.setNumColumns(numColumns);
		((GrapeGridview) mManagerGv).setHeight(mProxy
				.getContext()
				.getResources()
				.getInteger(
						R.integer.manager_page_grid_layout_height_per_row)
				* analyseRows());
	}

	@Override
	public void notifyRemoved() {
		// Stops status callbacks after the view is removed; pairs with the registration in
		// initAdapter.
		DownloadTaskManagerObservable.getInstance().unregisterObserver(this);
	}

	@Override
	public void notifyTaskDownloadFinished(DownloadTaskInfo task) {

		// The finished task is dropped from the shared list and the grid is rebuilt at once,
		// without the 2-second throttle used for status updates.
		if (mMgrUri != null
				&& ((DownloadTaskManagerUri) mMgrUri).getDownloadTaskList() != null) {
			((DownloadTaskManagerUri) mMgrUri).getDownloadTaskList()
					.remove(task);
			handleUri(mMgrUri);
		}
	}

	/**
	 * Holds the tasks of the current page only; fillAdapter adds them one by one.
	 */
	class DownloadTaskManagerAdapter extends ArrayAdapter<DownloadTaskInfo> {

		final static int VIEW_TYPE_APP = 0;
		final static int VIEW_TYPE_PHOTO = VIEW_TYPE_APP + 1;
		final static int VIEW_TYPE_VIDEO = VIEW_TYPE_APP + 2;
		/**
		 * Must equal the number of distinct values getItemViewType can return (0, 1, 2) so
		 * recycled rows are pooled by layout.
		 */
		final static int VIEW_TYPE_COUNT = VIEW_TYPE_APP + 3;

		private WowSearchMain mContext;
		private WowSearchMainProxy mProxy;

		public DownloadTaskManagerAdapter(WowSearchMainProxy proxy) {
			super(proxy.getContext(), 0);
			mContext = proxy.getContext();
			mProxy = proxy;
			// With this set, each add() triggers a data-set change notification.
			this.setNotifyOnChange(true);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = null;
			try {

				int type = getItemViewType(position);
				ViewHolder viewHolder = new ViewHolder();
				// New rows are inflated per view type and carry their holder as a tag; recycled
				// rows reuse that holder, which is safe because recycling is per type.
				if (convertView == null) {
					rowView = getViewByType(type, viewHolder);
				} else {
					rowView = convertView;
					viewHolder = (ViewHolder) rowView.getTag();
				}

				final DownloadTaskInfo task = getItem(position);

				// The size suffix is appended to the page URL to form the key used to fetch the
				// icon drawable.
				String appScreenShotSize = getSize(task.getCategory());
				Drawable iconDrawable = null;
				if (task != null) {
					iconDrawable = Helper.getDrawable(task.getPageUrl()
							+ appScreenShotSize);
				}
				viewHolder.mIcon.setImageDrawable(iconDrawable);
				// 在右下角绘制按钮
				viewHolder.mFg.setForeground(handleTaskIconFg(task.getStatus()));
				viewHolder.mName.setText(task.getTitle());
				// Progress as a percentage of the progress size: an offset of 512 of 2048 gives
				// 25.
				int progress = (int) (((float) task.getOffset() / (float) task
						.getProgressSize()) * 100);
				viewHolder.mProgressBar.setIndeterminate(false);
				viewHolder.mProgressBar.setMax(100);
				viewHolder.mProgressBar.setProgress(progress);
				viewHolder.mBg.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						DownloadService service = mProxy.getDownloadService();
						if (service != null) {
							// Status values 2, 8 or 6 resume the task; every other status pauses
							// it.
							if (task.getStatus() == 2
									|| task.getStatus() == 8
									|| task.getStatus() == 6) {
								service.resumeTask(task);
							} else {
								service.pauseTask(task);
							}
						}
					}
				});

				viewHolder.mCancelBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The task is deleted first; for categories other than video its local
						// item is then looked up to report a new status.
						mProxy.getDownloadService().deleteTask(task);
						// 删除下载的条目
						if (!"video".equals(task.getCategory())) {
							String category = task.getCategory();
							String id = task.getId();
							LocalItem item = LocalDataManager.getInstance()
									.getLocalItem(category, id);
							if (item != null) {
								LtGameOrSoftItem appItem = (LtGameOrSoftItem) item
										.getListItem();
								String pkgName = appItem.getPackage();
								int versionCode = appItem.getVCode();
								// The installed state of the package at that version code becomes
								// the status published for this item, before the local item is
								// removed.
								int status = AppInfoUtil.checkPackageInSystem(
										mContext, pkgName, versionCode);
								DownloadStatusObservable.getInstance()
										.updateDownloadStatus(category, id,
												status);
								// Delete localItem
								LocalDataManager.getInstance().deleteLocalItem(
										category, id);
							}
						}
					}
				});

				rowView.setMinimumHeight((int) mProxy.getContext()
						.getResources()
						.getDimension(R.dimen.manager_page_grid_min_height));

			} catch (Exception e) {
				e.printStackTrace();
				rowView = null;
			}

			return rowView;
		}

		/**
		 * 在图标右下角绘制正确的图标
		 */
		private Drawable handleTaskIconFg(int status) {
			Drawable foreground;
			// Status 1 gets the pause icon, 8 the resume icon, 0 or 7 the retry icon, and all
			// other values a fourth icon.
			if (status == 1) {
				foreground = mProxy.getContext().getResources()
						.getDrawable(R.drawable.ic_list_dlt_pause);
			} else if (status == 8) {
				foreground = mProxy.getContext().getResources()
						.getDrawable(R.drawable.ic_list_dlt_resume);
			} else if (status == 0
					|| status == 7) {
				foreground = mProxy.getContext().getResources()
						.getDrawable(R.drawable.ic_list_dlt_retry);
			} else {
				foreground = mProxy.getContext().getResources()
						.getDrawable(R.drawable.ic_list_dlt_disorder);
			}
			return foreground;
		}

		private String getSize(String category) {
			StringBuffer sb = new StringBuffer();
			// Builds a "widthxheight" string from the category's screenshot dimensions, for
			// example "160x120"; unknown categories get nothing appended.
			if ("app".equals(category)
					|| "game".equals(category)
					|| "soft".equals(category)) {
				sb.append((int) mProxy
						.getContext()
						.getResources()
						.getDimension(R.dimen.manager_app_grid_screenshot_width))
						.append("x")
						.append((int) mProxy
								.getContext()
								.getResources()
								.getDimension(
										R.dimen.manager_app_grid_screenshot_hight));
			} else if ("picture".equals(category)) {
				sb.append((int) mProxy
						.getContext()
						.getResources()
						.getDimension(
								R.dimen.manager_photo_grid_screenshot_width))
						.append("x")
						.append((int) mProxy
								.getContext()
								.getResources()
								.getDimension(
										R.dimen.manager_photo_grid_screenshot_hight));
			} else if ("video".equals(category)) {
				sb.append((int) mProxy
						.getContext()
						.getResources()
						.getDimension(
								R.dimen.manager_video_grid_screenshot_width))
						.append("x")
						.append((int) mProxy
								.getContext()
								.getResources()
								.getDimension(
										R.dimen.manager_video_grid_screenshot_hight));
			}
			return sb.toString();
		}

		@Override
		public int getItemViewType(int position) {
			int result = 0;
			DownloadTaskInfo info = getItem(position);
			// 根据分类，获取不同视图类型
			if ("app".equals(info.getCategory())
					|| "game".equals(info
							.getCategory())
					|| "soft".equals(info
							.getCategory())) {
				result = VIEW_TYPE_APP;
			} else if ("picture".equals(info.getCategory())) {
				result = VIEW_TYPE_PHOTO;
			} else if ("video".equals(info.getCategory())) { // VIDEO
				result = VIEW_TYPE_VIDEO;
			}
			return result;
		}

		@Override
		public int getViewTypeCount() {
			return VIEW_TYPE_COUNT;
		}

		private View getViewByType(int type, ViewHolder viewHolder) {
			View rowView = null;
			switch (type) {
			case VIEW_TYPE_APP:
				rowView = LayoutInflater.from(mContext).inflate(
						R.layout.app_download_task_manager_item, null);
				viewHolder.mFg = (FrameLayout) rowView
						.findViewById(R.id.app_task_fg);
				viewHolder.mBg = (LinearLayout) rowView
						.findViewById(R.id.app_task_bg);
				viewHolder.mIcon = (ImageView) rowView
						.findViewById(R.id.icon_iv);
				viewHolder.mName = (TextView) rowView
						.findViewById(R.id.task_name);
				viewHolder.mProgressBar = (ProgressBar) rowView
						.findViewById(R.id.task_progress_bar);
				viewHolder.mCancelBtn = (Button) rowView
						.findViewById(R.id.delete_task);
				break;
			case VIEW_TYPE_PHOTO:
				rowView = LayoutInflater.from(mContext).inflate(
						R.layout.photo_download_task_manager_item, null);
				viewHolder.mFg = (FrameLayout) rowView
						.findViewById(R.id.photo_task_fg);
				viewHolder.mBg = (LinearLayout) rowView
						.findViewById(R.id.photo_task_bg);
				viewHolder.mIcon = (ImageView) rowView
						.findViewById(R.id.photo_iv);
				viewHolder.mName = (TextView) rowView
						.findViewById(R.id.task_name);
				viewHolder.mProgressBar = (ProgressBar) rowView
						.findViewById(R.id.task_progress_bar);
				viewHolder.mCancelBtn = (Button) rowView
						.findViewById(R.id.delete_task);
				break;
			// Every type other than app or photo is inflated with the video layout.
			default:// VIEW_TYPE_VIDEO
				rowView = LayoutInflater.from(mContext).inflate(
						R.layout.video_download_task_manager_item, null);
				viewHolder.mFg = (FrameLayout) rowView
						.findViewById(R.id.video_task_fg);
				viewHolder.mBg = (LinearLayout) rowView
						.findViewById(R.id.video_task_bg);
				viewHolder.mIcon = (ImageView) rowView
						.findViewById(R.id.video_iv);
				viewHolder.mName = (TextView) rowView
						.findViewById(R.id.task_name);
				viewHolder.mProgressBar = (ProgressBar) rowView
						.findViewById(R.id.task_progress_bar);
				viewHolder.mCancelBtn = (Button) rowView
						.findViewById(R.id.delete_task);
				break;
			}
			// The holder is stored on the row so getView can reuse it when the row is recycled.
			rowView.setTag(viewHolder);
			return rowView;
		}

		/**
		 * Caches the child views of one row so recycled rows skip findViewById.
		 */
		class ViewHolder {
			FrameLayout mFg;
			LinearLayout mBg;
			ImageView mIcon;
			TextView mName;
			ProgressBar mProgressBar;
			Button mCancelBtn;
		}
	}
}
