/*
 * Drives a home-screen app widget. The standard widget lifecycle broadcasts go to the
 * AppWidgetProvider base class, which calls onEnabled, onUpdate and onDisabled here. Any other
 * broadcast either asks the shared WowSearchAppWidgetDataManager to reload its data or redraws
 * every instance from that manager's adapters. onUpdate draws the main layout with its top-bar
 * click targets and starts a load. onWowSearchUpdate rebuilds the content layout, filling the
 * button row and up to twelve item slots, and the refresh icon sends a broadcast back to this
 * provider.
 */
package com.syvorio.wowsearch.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.RemoteViews;

import com.syvorio.wowsearch.R;
import com.syvorio.wowsearch.WowSearchCoreReceiver;
import com.syvorio.wowsearch.WowSearchMain;
import com.syvorio.wowsearch.network.ApiConfig;
import com.syvorio.wowsearch.service.install.InstallManager;
import com.syvorio.wowsearch.service.uninstall.UninstallManager;
import com.syvorio.wowsearch.utils.Config;
import com.syvorio.wowsearch.utils.DurationHelper;
import com.syvorio.wowsearch.utils.Helper;

public class WowSearchAppWidgetProvider extends AppWidgetProvider
{
	
	static final String TAG = "WowSearchAppWidgetProvider";
	/**
	 * Intent extra giving the highlighted index: 0 makes onWowSearchUpdate show topics, and any
	 * other value shows widgets.
	 */
	public static final String WOWSEARCH_APPWIDGET_EXTRA_HL_INDEX = "com.syvorio.wowsearch.appwidget.EXTRA_HL_INDEX";
	/**
	 * When true, onReceive starts a forced reload instead of redrawing.
	 */
	public static final String WOWSEARCH_APPWIDGET_EXTRA_REFRESH = "com.syvorio.wowsearch.appwidget.EXTRA_REFRESH";
	/**
	 * False shows the loading indicator in place of the refresh icon; when the extra is absent,
	 * onReceive treats it as true.
	 */
	public static final String WOWSEARCH_APPWIDGET_EXTRA_REFRESH_FINISH = "com.syvorio.wowsearch.appwidget.EXTRA_REFRESH_FINISH";
	private final int BUTTONS_CONTAINER_RES_ID = R.id.button_layout;
	private final int REFRESH_CONTAINER_RES_ID = R.id.top_refresh;
	/**
	 * Item slots in layout order; the array length of twelve caps how many adapter entries are
	 * shown.
	 */
	private final int[] ITEMS_CONTAINER_RES_ID = new int[]{
			R.id.item_0,
			R.id.item_1,
			R.id.item_2,
			R.id.item_3,
			R.id.item_4,
			R.id.item_5,
			R.id.item_6,
			R.id.item_7,
			R.id.item_8,
			R.id.item_9,
			R.id.item_10,
			R.id.item_11,
			};
	
	/**
	 * Stores the screen size in ApiConfig once, as "long x short", so orientation does not matter.
	 * A display 1080 wide and 1920 high gives w=1920, h=1080 and "1920x1080". Rotated to 1920 by
	 * 1080, it gives w=1080, h=1920, and the else branch yields the same string.
	 */
	private void initResolutionStr(Context context) {
		
		// resolution
		if (ApiConfig.getResolutionStr() == null || ApiConfig.getResolutionStr().equals("")) {
			WindowManager winMgr = (WindowManager) context.getApplicationContext()
					.getSystemService(Context.WINDOW_SERVICE);
			Display disp = winMgr.getDefaultDisplay();
			int w = 0, h = 0;
			w = disp.getHeight();
			h = disp.getWidth();

			if (w > h) {
				ApiConfig.setResolutionStr(w+"x"+h);
			} else {
				ApiConfig.setResolutionStr(h+"x"+w);
			}
		}
	}
	
	/**
	 * Runs the startup setup in a fixed order, logging a timing mark through DurationHelper after
	 * each step.
	 */
	private void baseInit(Context context) {
		DurationHelper.logDuration(TAG, "baseInit begin");
		Helper.checkLanguage();
		DurationHelper.logDuration(TAG, "baseInit end checkLanguage");
		
		initResolutionStr(context);
		DurationHelper.logDuration(TAG, "baseInit end initResolutionStr");
		
		Config.initConfig(context);
		DurationHelper.logDuration(TAG, "baseInit end Config.initConfig");
		
		ApiConfig.getInstance();
		DurationHelper.logDuration(TAG, "baseInit end ApiConfig.getInstance");
	}
	
	/**
	 * Called when the first instance is placed. It sets up the install and uninstall managers and
	 * the base config, notifies WowSearchCoreReceiver, and obtains the data manager early.
	 */
	@Override
	public void onEnabled(Context context)
	{
		Log.d(TAG, "AppWidget onEnabled");
		// 管理应用列表订阅管理
		InstallManager.init(context);
		UninstallManager.init(context);
		// 基础配置信息
		baseInit(context);
		// 各种配置项初始化
		context.sendBroadcast(new Intent(context, WowSearchCoreReceiver.class));
		
		WowSearchAppWidgetDataManager.getInstance(context);
	}

	@Override
	public void onDisabled(Context context)
	{
		// Called when the last instance is removed; it tears down the data manager.
		WowSearchAppWidgetDataManager.getInstance(context).destory();
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		Log.d(TAG, "onReceive action[" + action + "]");

		// These four actions go to the base class, which dispatches them to the lifecycle
		// callbacks; any other action is handled as this widget's own broadcast.
		if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)
				|| AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)
				|| AppWidgetManager.ACTION_APPWIDGET_ENABLED.equals(action)
				|| AppWidgetManager.ACTION_APPWIDGET_DISABLED.equals(action))
		{
			super.onReceive(context, intent);
		}
		else
		{
			boolean refresh = intent.getBooleanExtra(WOWSEARCH_APPWIDGET_EXTRA_REFRESH, false);
			// Defaults to true, so a plain redraw shows the tappable refresh icon.
			boolean refreshFinish = intent.getBooleanExtra(WOWSEARCH_APPWIDGET_EXTRA_REFRESH_FINISH, true);
			
			// A refresh request only asks for a forced load and does not redraw here.
			if (refresh) {
				WowSearchAppWidgetDataManager.getInstance(context).loadData(context, true);
			} else {
				int hlIndex = intent.getIntExtra(WOWSEARCH_APPWIDGET_EXTRA_HL_INDEX, -1);
				Log.d(TAG, "hlIndex[" + hlIndex + "]");
				// -1 is the default when the extra is absent, so only an explicit index changes
				// the highlight.
				if (hlIndex > -1) {
					WowSearchAppWidgetDataManager.getInstance(context).setHlIndex(hlIndex);
				}
				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
				// Collects every placed instance of this provider, so that one update redraws all
				// of them.
				int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, getClass()));
				if (appWidgetIds != null) {
					onWowSearchUpdate(context, appWidgetManager, appWidgetIds, refreshFinish);
				}
			}
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		Log.d(TAG, "onUpdate AppWidgetUpdate");
		RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.appwidget_layout_main);
		
		setTopLogoPendingIntent(context, rv);
		setTopSearchPendingIntent(context, rv);
		// The refresh icon starts out idle, and a non-forced load follows once the skeleton layout
		// is shown.
		setTopRefreshPendingIntent(context, rv, true);
		appWidgetManager.updateAppWidget(appWidgetIds, rv);

		WowSearchAppWidgetDataManager.getInstance(context).loadData(context, false);
	}
	
	public void onWowSearchUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, boolean refreshFinish)
	{
		Log.d(TAG, "onWowSearchUpdate");
		
		// Icon and thumbnail sizes come from integer resources and are handed to the manager
		// before its adapters build any views.
		WowSearchAppWidgetDataManager.getInstance(context).setIconSize(
				context.getResources().getInteger(R.integer.wowsearch_appwidget_icon_width_int),
				context.getResources().getInteger(R.integer.wowsearch_appwidget_icon_height_int));
		WowSearchAppWidgetDataManager.getInstance(context).setThumbSize(
				context.getResources().getInteger(R.integer.wowsearch_appwidget_thumb_width_int),
				context.getResources().getInteger(R.integer.wowsearch_appwidget_thumb_height_int));
		
		RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.appwidget_layout_hl_container);
		
		
		
		
		// container
		rv.removeAllViews(BUTTONS_CONTAINER_RES_ID);
		// Empties all twelve slots, last to first, so that slots beyond the current item count
		// keep no stale entries.
		for (int i=ITEMS_CONTAINER_RES_ID.length; i>0; i--) {
			rv.removeAllViews(ITEMS_CONTAINER_RES_ID[i-1]);
		}
		
		WowSearchAppWidgetDataManager manager = WowSearchAppWidgetDataManager.getInstance(context);
		
		// button
		WowSearchAppWidgetDataButtonsAdapter buttonsAdapter = manager.getButtonsAdapter();
		// A null adapter leaves the button row empty, and null views are skipped.
		if (buttonsAdapter != null) {
			int count = buttonsAdapter.getCount();
			for (int i=0; i<count; i++) {
				RemoteViews rv1 = buttonsAdapter.getRemoteViews(i);
				if (rv1 != null) {
					rv.addView(BUTTONS_CONTAINER_RES_ID, buttonsAdapter.getRemoteViews(i));
				}
			}
		}


		
		
		
		
		
		
		int hlIndex = manager.getHlIndex();
		// Index 0 shows the topics list; any other index shows the widget list for the manager's
		// category.
		if (hlIndex == 0) {
			
			// topic
			WowSearchAppWidgetDataTopicsAdapter topicsAdapter = manager.getTopicsAdapter();
			if (topicsAdapter != null) {
				int count = topicsAdapter.getCount();
				// With 15 topics, count becomes 12 and the last three topics are not shown.
				count = Math.min(count, ITEMS_CONTAINER_RES_ID.length);
				for (int i=0; i<count; i++) {
					rv.removeAllViews(ITEMS_CONTAINER_RES_ID[i]);
					RemoteViews rv1 = topicsAdapter.getRemoteViews(i);
					if (rv1 != null) {
						rv.addView(ITEMS_CONTAINER_RES_ID[i], rv1);
					}
				}
			}
			// For topics, the More button carries an empty URI extra.
			setMorePendingIntent(context, rv, "");
		} else {
			
			// widget
			WowSearchAppWidgetDataWidgetsAdapter widgetAdapter = manager.getWidgetAdapter();
			if (widgetAdapter != null) {
				// The More target is set only when a widget adapter exists, and it carries the
				// manager's category as its URI extra.
				setMorePendingIntent(context, rv, manager.getCategory());
				int count = widgetAdapter.getCount();
				count = Math.min(count, ITEMS_CONTAINER_RES_ID.length);
				Log.d(TAG, "widgetAdapter size[" + count + "]");
				for (int i=0; i<count; i++) {
					RemoteViews rv1 = widgetAdapter.getRemoteViews(i);
					if (rv1 != null) {
						rv.addView(ITEMS_CONTAINER_RES_ID[i], rv1);
					}
				}
			}
		}
		// The top-bar targets are set again on every redraw because this RemoteViews replaces the
		// whole widget layout.
		setTopLogoPendingIntent(context, rv);
		setTopSearchPendingIntent(context, rv);
		setTopRefreshPendingIntent(context, rv, refreshFinish);
		appWidgetManager.updateAppWidget(appWidgetIds, rv);
	}
	
	private void setTopLogoPendingIntent(Context context, RemoteViews rv) {
		Intent intent = new Intent(context, WowSearchMain.class);
		// The action is set to the nanosecond clock so that each intent differs, even those built
		// in the same millisecond. Otherwise PendingIntent.getActivity with request code 0 and
		// flags 0 would hand back the cached intent, along with its stale extras.
		intent.setAction("" + System.nanoTime());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
		rv.setOnClickPendingIntent(R.id.top_icon, pendingIntent);
	}
	
	/**
	 * Opens the main activity with the given URI in the EXTRA_URI extra.
	 */
	private void setMorePendingIntent(Context context, RemoteViews rv, String uri) {
		Intent intent = new Intent(context, WowSearchMain.class);
		intent.setAction("" + System.nanoTime());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("com.syvorio.wowsearch.EXTRA_URI", uri);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        rv.setOnClickPendingIntent(R.id.top_more, pendingIntent);
	}
	
	/**
	 * Opens the main activity with "search" as the URI extra.
	 */
	private void setTopSearchPendingIntent(Context context, RemoteViews rv) {
		Intent intent = new Intent(context, WowSearchMain.class);
		intent.setAction("" + System.nanoTime());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("com.syvorio.wowsearch.EXTRA_URI", "search");
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        rv.setOnClickPendingIntent(R.id.top_search, pendingIntent);
	}
	
	/**
	 * Empties the refresh slot, then fills it with either the clickable icon or the loading
	 * layout. The loading layout gets no click target, so no reload can start while it is shown.
	 */
	private void setTopRefreshPendingIntent(Context context, RemoteViews rv, boolean refreshFinish) {
		rv.removeAllViews(REFRESH_CONTAINER_RES_ID);
		
		if (refreshFinish) {
			Log.d(TAG, "refresh finish");
			RemoteViews ri = new RemoteViews(context.getPackageName(), R.layout.appwidget_layout_refresh);
			Intent intent = new Intent(context, WowSearchAppWidgetProvider.class);
			// A fresh nanosecond action keeps each broadcast PendingIntent distinct, as for the
			// logo intent.
			intent.setAction("" + System.nanoTime());
	        intent.putExtra(WOWSEARCH_APPWIDGET_EXTRA_REFRESH, true);
	        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
	        ri.setOnClickPendingIntent(R.id.refresh_icon, pendingIntent);
			rv.addView(REFRESH_CONTAINER_RES_ID, ri);	
		} else {
			Log.d(TAG, "refresh ing");
			RemoteViews ri = new RemoteViews(context.getPackageName(), R.layout.appwidget_layout_refresh_loading);	
			rv.addView(REFRESH_CONTAINER_RES_ID, ri);	
		}
	}
}
