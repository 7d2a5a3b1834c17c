/*
 * Abstract base for first-level manager pages: it inflates a shared layout with a title, an
 * "upgrade all" button, a grid and a prompt, and subclasses supply the adapter, the content and
 * the grid sizing. handleUri runs a fixed order: create the adapter, fill it, fill the content
 * area, then compute columns and rows and apply them to the grid. SlideView paging callbacks move
 * the page number on the shared ManagerUri, rerun handleUri, and ask the proxy to re-add this view
 * with an up/down animation. An orientation change reruns only the sizing step.
 */
package com.syvorio.wowsearch.view;

import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvorio.wowsearch.R;
import com.syvorio.wowsearch.WowSearchMainProxy;
import com.syvorio.wowsearch.uri.IUri;
import com.syvorio.wowsearch.uri.impl.ManagerUri;
import com.syvorio.wowsearch.utils.Config;
import com.syvorio.wowsearch.widget.SlideView;

/**
 * 一级页面管理类父类
 *
 */
public abstract class ManagerPageView extends LinearLayout implements ViewWrapper, SlideView.IPageLoadListener {
	protected static final String TAG = "wowSearch:" + ManagerPageView.class.getSimpleName();

	protected WowSearchMainProxy mProxy;
	protected ManagerUri mMgrUri;

	protected LinearLayout mManagerContainer;
	protected TextView mManagerTitle;
	protected Button mUpgradeAll;
	protected GridView mManagerGv;
	protected TextView mPrompt;

	abstract void initAdapter();

	protected abstract void fillAdapter();

	protected abstract void setGridViewParam(int col, int row);

	protected abstract int analyseColumns();

	protected abstract int analyseRows();

	public abstract void notifyRemoved();

	public ManagerPageView(WowSearchMainProxy proxy) {
		// The proxy's context is used both for the view itself and for every resource lookup
		// below, so the proxy must not be null.
		super(proxy.getContext());
		mProxy = proxy;

		LayoutInflater inflater = (LayoutInflater) mProxy
				.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Attaching to this view makes the inflated children this view's own, so initView has to
		// run after inflation to find them.
		inflater.inflate(R.layout.manager_page_view, this, true);

		initView();

	}

	private void initView() {
		mManagerContainer = (LinearLayout) this
				.findViewById(R.id.manager_container_layout);

		mManagerTitle = (TextView) this.findViewById(R.id.manager_title);
		// The title starts formatted with two zeros until a subclass sets real text.
		mManagerTitle.setText(String.format(mProxy.getContext().getString(
				R.string.manager_apk_desc), 0, 0));

		mUpgradeAll = (Button) this.findViewById(R.id.upgrade_all_tv);
		// Clicking "upgrade all" currently does nothing
		mUpgradeAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}

		});

		mManagerGv = (GridView) this.findViewById(R.id.manager_gv);

		mPrompt = (TextView) this.findViewById(R.id.prompt_tv);
	}

	/**
	 * Callers must pass a ManagerUri, because the cast throws for any other IUri. Sizing runs last
	 * so that the column and row counts see the freshly filled data. The method is synchronized on
	 * this view, while the paging methods also hold the uri's lock.
	 */
	public synchronized void handleUri(IUri uri) {
		mMgrUri = (ManagerUri) uri;

		initAdapter();
		fillAdapter();

		fillContentArea();

		int col = analyseColumns();
		int row = analyseRows();
		setGridViewParam(col, row);
	}

	/**
	 * 进行一些相关的拼接工作
	 *
	 */
	protected abstract void fillContentArea();

	/**
	 * 获取每页要显示的项
	 */
	protected int getNumberOfEachPage() {
		// Multiplies the per-row count from Config by the row resource for the current
		// orientation, for example 4 per row times 3 rows gives 12. Any orientation other than
		// landscape or portrait returns 0.
		int number = 0;
		int orientation = mProxy.getContext().getResources().getConfiguration().orientation;
		if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
			number = Config.getVideoAlbumSetEachRowOfLandscape()
					* mProxy
					.getContext()
					.getResources()
					.getInteger(R.integer.video_album_set_number_landscape_management);
		} else if (Configuration.ORIENTATION_PORTRAIT == orientation) {
			number = Config.getVideoAlbumSetEachRowOfPortrait()
					* mProxy
					.getContext()
					.getResources()
					.getInteger(R.integer.video_album_set_number_portrait_management);
		}
		return number;
	}

	@Override
	public boolean isFirstPage() {
		// Pages are numbered from 1.
		return mMgrUri.getCurrentPage() == 1 ? true : false;

	}

	@Override
	public abstract boolean isLastPage();

	/**
	 * Only the grid shape is recomputed here; the adapter and its data stay as they are.
	 */
	public void onOrientationChanged() {
		int col = analyseColumns();
		int row = analyseRows();
		setGridViewParam(col, row);
	}

	@Override
	public void onLoadPrePage() {
		// Holding the uri's lock keeps the page change and the reload together against another
		// paging call.
		synchronized (mMgrUri) {
			if (!isFirstPage()) {
				if (mMgrUri != null) {
					mMgrUri.setCurrentPage(mMgrUri.getCurrentPage() - 1);
				}
				// The view is rebuilt for the new page before the proxy re-adds it with animation.
				this.handleUri(mMgrUri);
				mProxy.addDynamicViewWithUpOrDownAnimation(this);
			}
		}
	}

	@Override
	public void onLoadNextPage() {
		synchronized (mMgrUri) {
			if (!isLastPage()) {
				if (mMgrUri != null) {
					// Moves forward one page; this runs only when the subclass says this is not
					// the last page.
					mMgrUri.setCurrentPage(mMgrUri.getCurrentPage() + 1);
				}
				this.handleUri(mMgrUri);
				mProxy.addDynamicViewWithUpOrDownAnimation(this);
			}
		}
	}

	@Override
	public void onLoadThumb() {

	}

}
