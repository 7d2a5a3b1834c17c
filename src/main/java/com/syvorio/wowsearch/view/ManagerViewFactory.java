/*
 * Process-wide singleton that caches one manager page view per tag and creates each view lazily on
 * its first request, using the proxy stored by bindContext. Views created before bindContext is
 * called receive a null proxy. An unknown tag returns null, and onDestroy drops the cached views
 * so that later requests build new ones, while the bound proxy is kept.
 */
package com.syvorio.wowsearch.view;

import com.syvorio.wowsearch.WowSearchMainProxy;

public class ManagerViewFactory {
	private static final ManagerViewFactory mMgrViewFactory;
	private WowSearchMainProxy mContext;
	private DownloadTaskManagerView mDownloadTaskManagerView;
	private AppManagerView mAppManagerView;
	private FileManagerView mFileManagerView;

	public static final String MGR_DOWNLOAD_TASK = "MGR_DOWNLOAD_TASK";
	public static final String MGR_LOCAL_APP = "MGR_LOCAL_APP";
	public static final String MGR_LOCAL_FILE = "MGR_LOCAL_FILE";

	static {
		mMgrViewFactory = new ManagerViewFactory();
	}

	private ManagerViewFactory() {
	}

	public void bindContext(WowSearchMainProxy proxy) {
		mContext = proxy;
	}

	public static ManagerViewFactory getInstance() {
		return mMgrViewFactory;
	}

	public ManagerPageView getManagerView(String tag) {
		ManagerPageView result = null;

		// The constant is compared against the tag with equals, so a null tag matches no branch
		// and yields null.
		if (MGR_DOWNLOAD_TASK.equals(tag)) {
			if (mDownloadTaskManagerView == null) {
				mDownloadTaskManagerView = new DownloadTaskManagerView(mContext);
			}
			result = mDownloadTaskManagerView;
		} else if (MGR_LOCAL_APP.equals(tag)) {
			if (mAppManagerView == null) {
				mAppManagerView = new AppManagerView(mContext);
			}
			result = mAppManagerView;
		} else if (MGR_LOCAL_FILE.equals(tag)) {
			if (mFileManagerView == null) {
				mFileManagerView = new FileManagerView(mContext);
			}
			result = mFileManagerView;
		}
		return result;
	}

	/**
	 * The proxy reference survives this call, so new views can still be built without binding
	 * again.
	 */
	public void onDestroy() {
		mAppManagerView = null;
		mDownloadTaskManagerView = null;
		mFileManagerView = null;

	}

}
