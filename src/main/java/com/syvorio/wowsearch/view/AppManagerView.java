/*
 * Shows the installed apps a page at a time in a grid, with buttons on each cell to uninstall,
 * launch, upgrade or move the app. The view registers itself for local app change callbacks. Those
 * callbacks edit the list held by mMgrUri, cast to AppLocalResourceManagerUri, and call handleUri
 * to redraw; deletes, refreshes and upgrade requests first pass through mHandler. An upgrade goes
 * from the handler to an UpgradeTask, which fetches details in the background and posts each
 * result back to the handler. The handler then saves the item and queues a download. fillAdapter
 * fills the adapter that initAdapter creates and clears.
 */
package com.syvorio.wowsearch.view;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvorio.wowsearch.R;
import com.syvorio.wowsearch.WowSearchMain;
import com.syvorio.wowsearch.WowSearchMainProxy;
import com.syvorio.wowsearch.data.DataManager;
import com.syvorio.wowsearch.data.ListItem;
import com.syvorio.wowsearch.local.InstalledAppDetailOperation;
import com.syvorio.wowsearch.local.LocalDataManager;
import com.syvorio.wowsearch.local.ResourceOperation;
import com.syvorio.wowsearch.observer.LocalAppChangeObservable;
import com.syvorio.wowsearch.observer.LocalAppChangeObserver;
import com.syvorio.wowsearch.service.install.InstallManager;
import com.syvorio.wowsearch.service.packsync.InstalledApplicationInfo;
import com.syvorio.wowsearch.service.uninstall.UninstallManager;
import com.syvorio.wowsearch.uri.impl.AppLocalResourceManagerUri;
import com.syvorio.wowsearch.utils.AppInfoUtil;
import com.syvorio.wowsearch.utils.Helper;
import com.syvorio.wowsearch.utils.WoLog;
import com.syvorio.wowsearch.utils.DralaLix;
import com.syvorio.wowsearch.widget.GrapeGridview;

import java.util.ArrayList;
import java.util.List;

public class AppManagerView extends ManagerPageView implements LocalAppChangeObserver{

	/**
	 * Codes for mHandler's switch; each code sets what msg.obj must hold: an
	 * InstalledApplicationInfo, a list of them, a package name String, a ListItem or nothing.
	 */
	private static final int MSG_RESOURCE_DELETE = 0;
	private static final int MSG_RESOURCE_REQUEST = 1;
	private static final int MSG_RESOURCE_MOVE = 2;
	private static final int MSG_RESOURCE_UPGRADE = 3;
	private static final int MSG_REFRESH_DATA = 4;

	public AppManagerView(WowSearchMainProxy proxy) {
		super(proxy);
	}

	/**
	 * Fetches detail data for each app off the main thread and posts each result back as
	 * MSG_RESOURCE_UPGRADE, so the download and toast run on the handler's thread. An AsyncTask
	 * can execute only once, so the handler builds a new task for each request.
	 */
	class UpgradeTask extends AsyncTask<Integer,Integer,Integer> {

		private List<InstalledApplicationInfo> mApps;

		/**
		 * The list must be stored before execute, because doInBackground reads mApps rather than
		 * its params; the 0 passed in is ignored.
		 */
		public void start(List<InstalledApplicationInfo> apps){
			this.mApps = apps;
			this.execute(0);
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			// A null detail result for one app is only logged, and the loop goes on to the next
			// app.
			for(InstalledApplicationInfo app:mApps){
				ListItem item = DataManager.getInstance().getResDetailData(app.type, app.resId);
				if(item != null){
					Message msg = mHandler.obtainMessage();
					msg.what = MSG_RESOURCE_UPGRADE;
					msg.obj = item;
					mHandler.sendMessage(msg);
				}else{
					WoLog.d("wowSearch:ManagerPageView","Resource request failed.");
				}
			}
			return 0;
		}
	}

	@Override
	void initAdapter() {
		// notifyRemoved undoes this registration.
		LocalAppChangeObservable.getInstance().registerObserver(this);
		// The adapter is kept across calls and then cleared, so fillAdapter always starts the page
		// from an empty adapter.
		if (mLocalAppAdapter == null)
			mLocalAppAdapter = new AppManagerAdapter(mProxy.getContext());
		mManagerGv.setAdapter(mLocalAppAdapter);
		mLocalAppAdapter.clear();
	}

	@Override
	protected void fillAdapter() {
		mProxy.changeSidePromotion("home");
		AppLocalResourceManagerUri appMgrUri = ((AppLocalResourceManagerUri)mMgrUri);
		// A null uri or a null list adds nothing, so the grid stays empty.
		boolean noLocalApps = (appMgrUri == null) || (appMgrUri.getAppLocalResource() == null);
		if (!noLocalApps) {
			// When deletions have shrunk the list below the current page, for example page 3 of
			// what is now 2 pages, it steps back a page instead of filling.
			if (mMgrUri.getCurrentPage() > getTotalPage()) {
				onLoadPrePage();
			} else {
				int currentPage = mMgrUri.getCurrentPage();
				if (!isLastPage()) {
					// A full page covers indices (page-1)*n up to page*n-1; for example page 2
					// with 8 per page adds items 8 to 15.
					for (int idx = (currentPage-1)*getNumberOfEachPage();
							  idx < (currentPage*getNumberOfEachPage()); idx++) {
						mLocalAppAdapter.add(appMgrUri.getAppLocalResource().get(idx));
					}
				} else {
					// The last page stops at the list size; for example 19 apps at 8 per page
					// makes page 3 add items 16 to 18.
					for (int idx = (currentPage-1)*getNumberOfEachPage();
									idx < appMgrUri.getAppLocalResource().size(); idx++) {
						mLocalAppAdapter.add(appMgrUri.getAppLocalResource().get(idx));
					}
				}
				DralaLix.appManageListView(getContext(), appMgrUri, false);
				mLocalAppAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	protected void fillContentArea() {
		// Expects mMgrUri to be an AppLocalResourceManagerUri with a non-null list, since it is
		// cast and read without checks.
		int count = ((AppLocalResourceManagerUri)mMgrUri).getAppLocalResource().size();
		//lets the user upgrade all apps at once
		mUpgradeAll.setVisibility(View.VISIBLE);
		mUpgradeAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				upgradeAll();

			}
		});

		// The title gets two numbers: the total app count and the number of apps the uri lists as
		// upgradable.
		mManagerTitle.setText(mProxy.getContext().getString(R.string.manager_app_title,count,((AppLocalResourceManagerUri)mMgrUri).getUpgradeApps().size()));

		//check for existence
		if (count == 0) {
			// An empty list hides both the grid and its container and shows the empty prompt
			// instead.
			mPrompt.setText(R.string.manager_app_empty_str);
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
	protected int analyseColumns() {
		// Stays 0 for any orientation other than portrait or landscape.
		int col = 0;
		int orient = mProxy.getContext().getResources().getConfiguration().orientation;

		if (orient == Configuration.ORIENTATION_PORTRAIT) {
			col = mProxy.getContext().getResources().getInteger(R.integer.gridview_portrait_numcolumns_appmanager_page);
		}
		else if (orient == Configuration.ORIENTATION_LANDSCAPE) {
			col = mProxy.getContext().getResources().getInteger(R.integer.gridview_landscape_numcolumns_appmanager_page);
		}
		return col;
	}

	private int getTotalPage() {
		// Ceiling division: 19 apps at 8 per page gives 2 + 1 = 3 pages, and 16 apps gives exactly
		// 2.
		int pageCount =
				((AppLocalResourceManagerUri)mMgrUri).getAppLocalResource().size() / getNumberOfEachPage()
						+ ((((AppLocalResourceManagerUri)mMgrUri).getAppLocalResource().size() % getNumberOfEachPage()) == 0 ? 0 : 1);
		return pageCount;
	}


	@Override
	protected int analyseRows() {
		int cols = analyseColumns();
		// Counts rows only for the items on the current page: 5 items in 4 columns gives 1 + 1 = 2
		// rows.
		int rows = mLocalAppAdapter.getCount() / cols + ((mLocalAppAdapter.getCount() % cols) == 0 ? 0: 1);

		return rows;
	}

	@Override
	public boolean isLastPage() {
		// Same ceiling as getTotalPage. An empty list gives 0 pages and counts as the last page,
		// so fillAdapter takes the bounded loop and adds nothing.
		int pageCount =
				((AppLocalResourceManagerUri)mMgrUri).getAppLocalResource().size() / getNumberOfEachPage()
						+ ((((AppLocalResourceManagerUri)mMgrUri).getAppLocalResource().size() % getNumberOfEachPage()) == 0 ? 0 : 1);
		if (pageCount != 0) {
			return (mMgrUri.getCurrentPage() == pageCount);
		} else {
			return true;
		}
	}

	/**
	 * Removes the given app from the local list and reloads the page.
	 * @param info
	 */
	private void deleteNativeAppItem(InstalledApplicationInfo info) {
		// Removal matches by equals. A null info skips the removal but the page is still redrawn.
		if(info != null){
			((AppLocalResourceManagerUri)mMgrUri).getAppLocalResource().remove(info);
		}
		handleUri(mMgrUri);
	}

	@Override
	public void addOrUpdateAppItems(List<InstalledApplicationInfo> infos) {
		if(infos != null){
			// Each item goes through addOrUpdateAppItem, so the page is redrawn once per item.
			for(InstalledApplicationInfo info : infos){
				addOrUpdateAppItem(info);
			}
		}
	}
	/**
	 * Runs on the handler for MSG_REFRESH_DATA. It rebuilds the uri's list in place from
	 * LocalDataManager's full app list; a null result leaves the list empty.
	 */
	private void refreshData(){
		AppLocalResourceManagerUri localResourceUri = (AppLocalResourceManagerUri) mMgrUri;
		localResourceUri.getAppLocalResource().clear();
		List<InstalledApplicationInfo> installedApps = LocalDataManager.getInstance().getLocalAllAppList();
		if(installedApps != null)localResourceUri.getAppLocalResource().addAll(installedApps);
		handleUri(mMgrUri);
	}
	@Override
	public void deleteAppItems(List<InstalledApplicationInfo> infos) {
		// removeAll drops every entry equal to any of the given infos, duplicates included.
		if(infos != null){
			((AppLocalResourceManagerUri)mMgrUri).getAppLocalResource().removeAll(infos);
		}
		handleUri(mMgrUri);
	}

	public void upgradeAll(){
		// Posts the uri's current upgradable apps. The handler ignores an empty list and only logs
		// a null one.
		List<InstalledApplicationInfo> apps = ((AppLocalResourceManagerUri)mMgrUri).getUpgradeApps();
		Message msg = mHandler.obtainMessage();
		msg.what = MSG_RESOURCE_REQUEST;
		msg.obj= apps;
		mHandler.sendMessage(msg);
	}

	@Override
	public void addOrUpdateAppItem(InstalledApplicationInfo info) {

		if(info != null){
			List<InstalledApplicationInfo> localResourceList = ((AppLocalResourceManagerUri)mMgrUri).getAppLocalResource();
			// An existing equal entry is removed and the new one appended, so an updated app moves
			// to the end of the list and onto the last page.
			int index = localResourceList.indexOf(info);
			if(index != -1)localResourceList.remove(info);
			localResourceList.add(info);
			((AppLocalResourceManagerUri)mMgrUri).setAppLocalResource(localResourceList);
			handleUri(mMgrUri);
		}
	}

	@Override
	public void deleteAppItem(InstalledApplicationInfo item) {
		// item must be non-null, because its packageName is read here for the log.
		WoLog.d("wowSearch:ManagerPageView","Uninstall Success." + item.packageName);
		Message msg = mHandler.obtainMessage();
		msg.what = MSG_RESOURCE_DELETE;
		msg.obj = item;
		// Pending deletes are dropped before posting, so when several arrive before the handler
		// runs, only the newest one is applied.
		mHandler.removeMessages(MSG_RESOURCE_DELETE);
		mHandler.sendMessage(msg);
	}

	@Override
	public void notifyRemoved() {
		LocalAppChangeObservable.getInstance().removeObserver(this);
	}

	@Override
	public void refreshAllAppsData() {
		// Coalesces repeated refresh requests into a single queued refreshData.
		mHandler.removeMessages(MSG_REFRESH_DATA);
		mHandler.sendEmptyMessage(MSG_REFRESH_DATA);
	}

	class AppManagerAdapter extends ArrayAdapter<InstalledApplicationInfo> {
		/**
		 * Binds InstalledApplicationInfo entries to grid cells. The context passed in must be a
		 * WowSearchMain, because it is cast and used to start activities and dialogs.
		 */
		private static final String TAG = "wowSearch:AppManagerAdapter";

		private WowSearchMain mMainActivity = null;

		public AppManagerAdapter(Context context) {
			// The resource id is 0 because getView inflates its own layout.
			super(context, 0);
			mMainActivity = (WowSearchMain)context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder = null;
			      
			try {
				// ViewHolder pattern: a recycled cell reuses the child views stored in its tag
				// instead of looking them up again.
				if (convertView == null) {
					convertView = LayoutInflater.from(getContext()).inflate(R.layout.app_uninstall_item, null);
					holder = new ViewHolder();
					holder.mDelete = (Button)convertView.findViewById(R.id.delete);
					holder.mIcon = (ImageView)convertView.findViewById(R.id.appicon);
					holder.mName = (TextView)convertView.findViewById(R.id.appname);
					holder.mUpdate = (Button)convertView.findViewById(R.id.update);
					holder.mMove = (Button)convertView.findViewById(R.id.move);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder)convertView.getTag();
				}

				final InstalledApplicationInfo item = getItem(position);
				final String pkgName = item.packageName;

				if(item.icon != null)holder.mIcon.setImageDrawable(item.icon);

				holder.mName.setText(item.title);
				
				// status 1 means an upgrade is available
				if(item.status != 1){
					// INVISIBLE keeps the button's space in the cell, while the move button below
					// uses GONE and gives up its space.
					holder.mUpdate.setEnabled(false);
					holder.mUpdate.setVisibility(View.INVISIBLE);
				}else{
					holder.mUpdate.setEnabled(true);
					holder.mUpdate.setVisibility(View.VISIBLE);
					holder.mUpdate.setBackgroundResource(R.drawable.btn_upgrade);
				}

				if (item.isDisableMove) {
					holder.mMove.setVisibility(View.GONE);
				} else {
					holder.mMove.setVisibility(View.VISIBLE);
				}
				
				// Listeners are set again on every bind, so a recycled cell's buttons act on the
				// item now shown rather than the earlier one.
				holder.mDelete.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// false opens the system uninstall screen for the package: URI; true shows
						// a confirmation dialog and then uninstalls through UninstallManager.
						boolean delCommand = InstallManager.getInstance().checkSignature();

						if (delCommand == false) {
							// direct target to uninstall app 

							Uri packageURI = Uri.parse("package:" + item.packageName);
							final Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
							uninstallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							mMainActivity.startActivity(uninstallIntent);	
							
							// For client logging
							DralaLix.deleteRes(mMainActivity, item);
						} else {
							// direct target to silent uninstall app
							AlertDialog confirmDlg = new AlertDialog.Builder(mMainActivity)
							.setTitle(mMainActivity.getString(R.string.uninstall)).setPositiveButton(mMainActivity.getString(R.string.confirm),
									
									new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// The check runs at confirm time, so a package removed while
									// the dialog was open gets a toast instead of an uninstall
									// call.
									if (AppInfoUtil.isPackageAlreadyInstalled(mMainActivity, pkgName)) {
										UninstallManager.getInstance(mMainActivity).unInstall(pkgName);
									} else {
										Helper.toastMessage(mMainActivity, R.string.str_is_not_installed);
									}
									// For client logging
									DralaLix.deleteRes(mMainActivity, item);
								}

							})
							.setNegativeButton(mMainActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									return;
								}
							})
									.setMessage(String.format(mMainActivity.getString(R.string.confirm_delete_app), item.title))
							.create();
							confirmDlg.show();

						}						
					}
				});
				
				
				// Tapping the icon launches the app.
				holder.mIcon.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						openApp(item.packageName);

						//for user client logging
						DralaLix.runRes(mMainActivity,item,null);
					}
				});
				
				holder.mUpdate.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The logging call runs first. upgrade then wraps the item in a
						// one-element list and sends it down the same handler path as upgradeAll.
						DralaLix.updateRes(mMainActivity, item, null);
						
						WoLog.d(TAG, (item == null) + "");
						upgrade(item);
					}
				});

				holder.mMove.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						DralaLix.moveRes(mMainActivity, item);
						// Each click builds a fresh ResourceOperation to perform the move.
						ResourceOperation resvOp = new ResourceOperation(mMainActivity,mProxy);
						resvOp.moveAppLocation(item);						
					}
				});
				
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}		
			// Uses the same dimension that setGridViewParam multiplies by the row count, so the
			// cells and the grid height agree.
			convertView.setMinimumHeight((int)mMainActivity.getResources().getDimension(R.dimen.grid_item_default_height));
			return convertView;
		}

		/**
		 * Starts the first launcher activity that the package declares. A package with no launcher
		 * activity is only logged, and an uninstalled one throws NameNotFoundException, which is
		 * printed.
		 */
		private void openApp(String packageName) {

			PackageManager pm = mMainActivity.getPackageManager();
			PackageInfo pi;
			try {
				pi = pm.getPackageInfo(packageName, 0);

				Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null); 
				resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);  
				resolveIntent.setPackage(pi.packageName);  

				List<ResolveInfo> apps = pm.queryIntentActivities(resolveIntent, 0);
				if (apps.size() != 0) {
					ResolveInfo ri = apps.iterator().next();			            
					if (ri != null ) {			            	  
						String className = ri.activityInfo.name;			    
						Intent intent = new Intent(Intent.ACTION_MAIN);
						intent.addCategory(Intent.CATEGORY_LAUNCHER);
						ComponentName cn = new ComponentName(packageName, className);
						intent.setComponent(cn);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						mMainActivity.startActivity(intent);
					}
				}
				else {
					WoLog.d(TAG, "App size." + apps.size());
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}        
		}

		class ViewHolder {
			Button mDelete;
			ImageView mIcon;
			TextView mName;
			Button mUpdate;
			Button mMove;
		}
	}
	
	/**
	 * Runs for MSG_RESOURCE_MOVE. It re-checks the stored location of the list entry equal to info
	 * and then redraws the page whether or not a match was found.
	 */
	private void move(InstalledApplicationInfo info){
		List<InstalledApplicationInfo> appList =  ((AppLocalResourceManagerUri)mMgrUri).getAppLocalResource();
		
		int index = appList.indexOf(info);
		WoLog.d("wowSearch:ManagerPageView","index." + index);
		if(index != -1){
			WoLog.d("wowSearch:ManagerPageView","Check application.");
			new InstalledAppDetailOperation(mProxy.getContext()).checkAppLocation(appList.get(index));
		}
		
		((AppLocalResourceManagerUri)mMgrUri).setAppLocalResource(appList);			
		handleUri(mMgrUri);
	}

	//-----------------------Handlers --------------------------------
	
	 private Handler mHandler = new Handler() {
		 
	        @Override
	        public void handleMessage(Message msg) {
	            switch(msg.what) {
	                case MSG_RESOURCE_DELETE:				
					deleteNativeAppItem((InstalledApplicationInfo)msg.obj);
	                break;
	                case MSG_RESOURCE_REQUEST:
	                	// msg.obj is the list built by upgrade or upgradeAll.
	                	List<InstalledApplicationInfo> apps = (List<InstalledApplicationInfo>)msg.obj;
	                	if (apps != null) {
			                if (apps.size() != 0) {
		    	                WoLog.d("wowSearch:ManagerPageView", "REQ." + apps.size());
		    	                UpgradeTask task = new UpgradeTask();
		    	                task.start(apps);
			                }
	                	} else {
	    	                WoLog.d("wowSearch:ManagerPageView", "REQ resource error");
	                	}
					break;
	                case MSG_RESOURCE_MOVE:
						WoLog.d("wowSearch:ManagerPageView","MOVE SUCCESS");
																		
						// For this code msg.obj must be a package name String, which is looked up
						// in LocalDataManager before moving.
						String pkgName = (String)msg.obj;
											
						InstalledApplicationInfo appInfo = LocalDataManager.getInstance().getLocalAppItem(pkgName);
						if(appInfo != null){
							move(appInfo);
						}else{
							WoLog.d("wowSearch:ManagerPageView","Application is NULL");
						}
					break;	
	                case MSG_RESOURCE_UPGRADE:
	                	ListItem item = (ListItem)msg.obj;
	                	if (item != null) {
		                	WoLog.d("wowSearch:ManagerPageView","UGD " + item.getType());
		                	// The item is saved locally before the download is queued, and then a
		                	// toast names the resource.
		                	LocalDataManager.getInstance().saveLocalItem(item.getType(), item);	
		                	mProxy.getDownloadService().addDownloadTask(item.getType(),item);
		                	
		                	String message = String.format(mProxy.getContext().getString(R.string.res_start_download_toast),item.getName());
		                	Helper.toastMessage(mProxy.getContext(), message);
	                	} else {
	    	                WoLog.d("wowSearch:ManagerPageView", "UGD RESOURCE ERROR");
	                	}
						break;
	                case MSG_REFRESH_DATA:
	                	refreshData();
	                	break;
	            }
	        }
	    };

	    private AppManagerAdapter mLocalAppAdapter;

		@Override
		protected void setGridViewParam(int cols ,int rows) {
			// The grid gets an explicit height of item height times rows; for example 2 rows make
			// it twice the item height.
			mManagerGv.setNumColumns(cols);
			((GrapeGridview)mManagerGv).setHeight((int)mProxy.getContext().getResources().getDimension(R.dimen.grid_item_default_height)*analyseRows());
		}


	    public void upgrade(InstalledApplicationInfo app){
			// A single app goes down the same request path as upgradeAll, as a one-element list.
			List<InstalledApplicationInfo> apps = new ArrayList<InstalledApplicationInfo>();
			apps.add(app);
			Message msg = mHandler.obtainMessage();
			msg.what = MSG_RESOURCE_REQUEST;
			msg.obj= apps;
			mHandler.sendMessage(msg);
	    }

}
