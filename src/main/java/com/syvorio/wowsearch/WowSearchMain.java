/*
 * Hosts the app's single-screen navigation: intents, back presses, Enter keys and connectivity
 * broadcasts are turned into IUri objects, which are posted as messages to the main-thread Handler
 * and then routed to filters by UriFilterManager. handleMessage keeps the history in UriManager,
 * pushing on add and reusing the top entry on back, and stops the previous filter so its saved
 * Bundle reaches the next one. Most screen work is delegated to WowSearchMainProxy, which onCreate
 * must build before any URI is dispatched. onDestroy releases the receiver, proxy, managers and
 * database that onCreate set up.
 */
package com.syvorio.wowsearch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.syvorio.wowsearch.db.DBHelper;
import com.syvorio.wowsearch.filter.NetWorkFilter;
import com.syvorio.wowsearch.network.ApiConfig;
import com.syvorio.wowsearch.network.HttpUtil;
import com.syvorio.wowsearch.service.install.InstallManager;
import com.syvorio.wowsearch.service.uninstall.UninstallManager;
import com.syvorio.wowsearch.uri.IUri;
import com.syvorio.wowsearch.uri.SimpleUri;
import com.syvorio.wowsearch.uri.UriManager;
import com.syvorio.wowsearch.uri.filter.IUriFilter;
import com.syvorio.wowsearch.uri.filter.UriFilterManager;
import com.syvorio.wowsearch.uri.impl.AppDetailUri;
import com.syvorio.wowsearch.uri.impl.AppSearchUri;
import com.syvorio.wowsearch.uri.impl.HomeViewUri;
import com.syvorio.wowsearch.uri.impl.PictureDetailUri;
import com.syvorio.wowsearch.uri.impl.PictureUri;
import com.syvorio.wowsearch.uri.impl.SoftOrGameUri;
import com.syvorio.wowsearch.uri.impl.TopicDetailUri;
import com.syvorio.wowsearch.uri.impl.TopicUri;
import com.syvorio.wowsearch.uri.impl.VideoDetailUri;
import com.syvorio.wowsearch.uri.impl.VideoUri;
import com.syvorio.wowsearch.utils.Config;
import com.syvorio.wowsearch.utils.DrawableUtil;
import com.syvorio.wowsearch.utils.DurationHelper;
import com.syvorio.wowsearch.utils.Helper;
import com.syvorio.wowsearch.utils.DralaLix;
import com.syvorio.wowsearch.view.PictureDetailPageView;
import com.syvorio.wowsearch.widget.TitleView;
import com.mobclick.android.MobclickAgent;
import com.dralalix.DralaLixAgent;

import java.util.HashSet;
import java.util.Set;

public class WowSearchMain extends Activity {
	/**
	 * Log tag; DurationHelper also uses it for the timing points logged through startup.
	 */
	public static final String TAG = WowSearchMain.class.getName();

	/**
	 * Sent by the connectivity receiver so the proxy hears about changes from inside the Handler.
	 */
	private static final int MSG_NETWORK_STATUS_CHANGED = 230;
    
    /**
     * Posted with a 10000 ms delay at the end of onCreate, so the core receiver gets its broadcast
     * about ten seconds after launch.
     */
    private static final int MSG_START_CORE_SERIVCE = 115;
    
    /**
     * Value of msg.arg1 for a new URI, which handleMessage pushes onto the history before
     * switching filters.
     */
    private static final int URI_TYPE_ADD = 0;
    
    /**
     * Value of msg.arg1 for a back step, where the URI is already on top of the history and must
     * not be pushed again.
     */
    private static final int URI_TYPE_BACK = 1;
	
	/**
	 * Fallback for messages whose obj is not an IUri; handlers are tried in set order until one
	 * returns true.
	 */
	public static interface ExternalMessageHandler{
		/**
		 * Called from Handler.handleMessage; returns true if the message was handled.
		 */
		public boolean handleMessage(Message msg);
	}

	/**
	 * Created in onCreate on the main thread, so every URI switch and network callback runs on
	 * that thread.
	 */
	private Handler mHandler;
	private UriManager mUriManager;
	private UriFilterManager mUriFilterManager;
	/**
	 * Filter that handled the most recent URI; its onStop Bundle is passed to the next filter.
	 */
	private IUriFilter mLastUriFilter;
	private WowSearchMainProxy mWowSearchMainProxy;
	
	/**
	 * Lock for mExternalHandlerCollection, held for the whole loop in handleMessage.
	 */
	private Object mExternalHandlerCollectionLock;
	private Set<ExternalMessageHandler> mExternalHandlerCollection;
	
    /**
     * Stores the screen size in ApiConfig only once; a null or empty stored string counts as not
     * set yet.
     */
    private void initResolutionStr(Context context){
    	//only init when ApiConfig has no resolution yet
        if (ApiConfig.getResolutionStr()==null || ApiConfig.getResolutionStr().equals("")){
        	WindowManager winMgr = (WindowManager)context.getApplicationContext().getSystemService(WINDOW_SERVICE);
        	Display display = winMgr.getDefaultDisplay();
        	int height = display.getHeight();
        	int width  = display.getWidth();
        	String resolutionStr = "";
        	//larger dimension first
        	if( height > width ){
        		resolutionStr = height + "x" + width;
        	}else{
        		resolutionStr = width  + "x" + height;
        	}
        	ApiConfig.setResolutionStr(resolutionStr);
        	// Density comes from this activity's window manager, while the size above came from
        	// the application context's one.
        	DisplayMetrics dm = new DisplayMetrics();  
            getWindowManager().getDefaultDisplay().getMetrics(dm);  
            int densityDpi = dm.densityDpi;
        	ApiConfig.setDensityDpi(densityDpi);
        }
    }

	/**
	 * Order of startup steps: language check, screen metrics, then Config and ApiConfig
	 * singletons. Each step is followed by a timing log.
	 */
	private void baseInit(){
		DurationHelper.logDuration(TAG, "baseInit begin");
		Helper.checkLanguage();
		DurationHelper.logDuration(TAG, "baseInit end checkLanguage");
		
		initResolutionStr(this);
		DurationHelper.logDuration(TAG, "baseInit end initResolutionStr");
		Config.initConfig(this);
		DurationHelper.logDuration(TAG, "baseInit end Config.initConfig");
		ApiConfig.getInstance();
		DurationHelper.logDuration(TAG, "baseInit end ApiConfig.getInstance");
	}
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the voice search request is handled; other request codes fall to default and do
        // nothing.
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode){
        case WowSearchMainProxy.VOICE_SEARCH_REQUEST_CODE:
            if(resultCode == RESULT_OK){
                String searchKey = data.getStringExtra(WowSearchMainProxy.EXTRAL_VOICE_SEARCH_WORDS);
                // Blank or whitespace-only results are ignored, so a cancelled recognition does
                // not start a search or change the search mode.
                if(searchKey != null && !(searchKey.trim().equals(""))){
                    DralaLix.updateSearchMode(DralaLix.SearchMode.VOICE);
                	// Opens the title bar in search mode with the spoken words as the query.
                	mWowSearchMainProxy.invokeTitleView(
                	        TitleView.SEARCH,
                			false, 
                			searchKey, 
                			true);
                }
            }
            break;
        default:
            break;
        }
    }
    
    private Context getContext(){
    	return this;
    }
    
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate" + this);
		DurationHelper.logDuration(TAG, "onCreate");
		// Install and uninstall managers are set up before anything else, ahead of the background
		// statistics task.
		InstallManager.init(this , true);
		UninstallManager.init(this , true);
		// Runs the analytics setup off the main thread, since statisticInit makes several agent
		// calls.
		new StatisticTask().execute(StatisticTask.INIT);
		DurationHelper.logDuration(TAG, "StatisticTask");
		baseInit();
		DurationHelper.logDuration(TAG, "baseInit");
		// Managers must exist before the Handler and proxy, which both read them.
		mUriManager = new UriManager();
		mUriFilterManager = new UriFilterManager();
		// Only two what codes are special-cased; any other value, such as the time-based ids from
		// dispatchUri, falls through to handleMessage(Message).
		mHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
		            case MSG_START_CORE_SERIVCE:
		                sendBroadcast(new Intent(getContext(), WowSearchCoreReceiver.class)); 
				        break;
		            case MSG_NETWORK_STATUS_CHANGED:
		                onNetworkStatusChanged();
		                break;
		            default:
		                WowSearchMain.this.handleMessage(message);
		                break;
                }
            }
        };
        DurationHelper.logDuration(TAG, "handler");
		// The lock and the set are both created before the proxy, so nothing can reach
		// handleMessage while they are still null.
		mExternalHandlerCollectionLock = new Object();
		mExternalHandlerCollection = new HashSet<ExternalMessageHandler>();
		DurationHelper.logDuration(TAG, "begin to create proxy");
		// The proxy gets the filter manager now; every URI dispatch below depends on it.
		mWowSearchMainProxy = new WowSearchMainProxy(this	,mUriFilterManager);
            // With no connection at startup, offers to open the wireless settings screen; cancel
            // and dismiss do nothing, and startup carries on either way.
            if(!HttpUtil.getNetWorkStatus(this)){
	            new AlertDialog.Builder(this)
	                    .setTitle(getString(R.string.install_hint))
	                    .setMessage(getString(R.string.need_network_prompting))
	                    .setPositiveButton(
	                            getString(R.string.confirm),
	                            new DialogInterface.OnClickListener() {
	                                public void onClick(DialogInterface dialog,
	                                        int whichButton) {
	                                    Intent intent = new Intent(
	                                            Settings.ACTION_WIRELESS_SETTINGS);
	                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
	                                    startActivity(intent);
	                                }
	                            })
	                    .setNegativeButton(getString(R.string.cancel),
	                            new DialogInterface.OnClickListener() {
	                                public void onClick(DialogInterface dialog,
	                                        int whichButton) {
	                                    // Cancel .
	                                }
	                            }).setOnCancelListener(new DialogInterface.OnCancelListener(){
	                                @Override
	                                public void onCancel(DialogInterface dialog) {
	                                    // Cancel .
	                                }
	                            }).create().show();
	            }
		DurationHelper.logDuration(TAG, "proxy created");	
        DrawableUtil.getInstance().bindContext(this);
		DurationHelper.logDuration(TAG, "begin to registerReceivers");	
        registerReceivers();
		DurationHelper.logDuration(TAG, "end of onCreate");	
        // Shows the screen asked for by the launching intent, or the home view if it names none.
        intentUriForward(getIntent());
		this.mHandler.sendEmptyMessageDelayed(MSG_START_CORE_SERIVCE, 10000);
    }
    
    /**
     * Pairs with unregisterReceivers in onDestroy; registering twice without unregistering would
     * leak the receiver.
     */
    private void registerReceivers() {
    	registerReceiver(mNetWorkStatusReceiver, NetWorkFilter.getFilter());
    }

    private void unregisterReceivers() {
        unregisterReceiver(mNetWorkStatusReceiver);
    }

    private void onNetworkStatusChanged() {
        // Reads the current state instead of parsing the broadcast, so repeated or out-of-order
        // broadcasts still give the right value.
        boolean networkConnected = HttpUtil.getNetWorkStatus(this);
        mWowSearchMainProxy.networkStatusChanged(networkConnected);
    }
    
	private BroadcastReceiver mNetWorkStatusReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "mNetWorkStatusReceiver onReceive action[" +intent.getAction()+ "]");
			// Only posts a message; the state is read later when the Handler runs
			// onNetworkStatusChanged.
			mHandler.sendEmptyMessage(MSG_NETWORK_STATUS_CHANGED);
		}
	};

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d(TAG, "onNewIntent");
        // Routes the new intent before calling super, the same way onCreate routes the launching
        // intent.
        intentUriForward(intent);
        super.onNewIntent(intent);
    }

    /**
     * Tries detail, then list, then search, and stops at the first dispatcher that returns a URI.
     * A null intent, or one none of them claims, opens the home view.
     */
    private void intentUriForward(Intent intent){
        if(intent != null){
            if (dispatchDetailUri(intent) != null) {
                Log.d(TAG, "got a newIntent msg , it's a XxxDetailUri" );
                return;
            }
            if (dispatchListUri(intent) != null) {
                Log.d(TAG, "got a newIntent msg , it's a XxxListPageUri" );
                return;
            }
            if (dispatchSearchUri(intent) != null) {
                Log.d(TAG, "got a newIntent msg , it's a AppSearchUri" );
                return;
            }
        }
        IUri uri = new HomeViewUri();
        mWowSearchMainProxy.dispatchUri(uri, 1, false, "", -1, -1);
    }

    /**
     * Only EXTRA_URI "search" matches; it opens an app search with an empty query and passes 3 and
     * true to the proxy.
     */
    private IUri dispatchSearchUri(Intent intent) {
        IUri uri = null;
        if (intent == null) {
            uri = null;
        } else {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                String extraUri = bundle.getString("com.syvorio.wowsearch.EXTRA_URI");
                if ("search".equals(extraUri)) {
                    uri = new AppSearchUri(false, "");
                    mWowSearchMainProxy.dispatchUri(uri, 3, true, "", -1, -1);
                }
                
            }
        }
        return uri;
    }

    /**
     * Each list name maps to its own URI type and category index; an unknown name dispatches
     * nothing and returns null.
     */
    private IUri dispatchListUri(Intent intent) {
        IUri uri = null;
        if (intent == null) {
            uri = null;
        } else {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                String extraUri = bundle.getString("com.syvorio.wowsearch.EXTRA_URI");
                if ("video_list".equals(extraUri)) {
                    uri = new VideoUri();
                    mWowSearchMainProxy.dispatchUri(uri, 1, false, "", 2 , -1, true);
                }
                else if ("picture_list".equals(extraUri)) {
                    uri = new PictureUri();
                    mWowSearchMainProxy.dispatchUri(uri, 1, false, "", 3 , -1, true);
                }
                else if ("game_list".equals(extraUri)) {
                    uri = new SoftOrGameUri("game");
                    mWowSearchMainProxy.dispatchUri(uri, 1, false, "", 1 , -1, true);
                }
                else if ("soft_list".equals(extraUri)) {
                    uri = new SoftOrGameUri("soft");
                    mWowSearchMainProxy.dispatchUri(uri, 1, false, "", 0 , -1, true);
                }
                else if ("topic_list".equals(extraUri)) {
                    uri = new TopicUri();
                    mWowSearchMainProxy.dispatchUri(uri, 1, false, "", 4 , -1, true);
                }
                    
            }
        }
        return uri;
    }

    /**
     * Returns the URI it dispatched, or null when nothing was dispatched so the caller tries the
     * next kind.
     */
    private IUri dispatchDetailUri(Intent intent) {
        IUri uri = null;
        if (intent == null) {
            uri = null;
        } else {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                String extraUri = bundle.getString("com.syvorio.wowsearch.EXTRA_URI");
                boolean isSubscribe = bundle.getBoolean("com.syvorio.wowsearch.EXTRA_IS_SUBSCRIBE", false);
                // Subscription intents support only video_detail, and only when EXTRA_ID is
                // non-blank and matches a stored subscription item.
                if(isSubscribe) {
                    if ("video_detail".equals(extraUri)) {
                        String id = bundle.getString("com.syvorio.wowsearch.EXTRA_ID");
                        if(id == null || "".equals(id.trim())) {
                            return null;
                        }
                        else {
                            PictureDetailPageView.SubscribeItem si = DBHelper.getInstance(this).getSubscribeDBHelper().getSingleSubscribeItem(id);
                            if(si != null) {
                                // Before opening, the stored item is marked hidden and its last
                                // sequence is updated, so the next lookup sees it as read.
                                DBHelper.getInstance(this).getSubscribeDBHelper().hideShowStatus(si);
                                DBHelper.getInstance(this).getSubscribeDBHelper().updateLastSeq(si);
                                uri = new VideoDetailUri(si);
                                Log.d(TAG, "extra is subscribe firstIndex[" + si.getFirstIndex() + "],secondIndex[" + si.getSecondIndex() + "]");
                                // Category indexes come from the stored subscription item, not
                                // from the intent extras.
                                mWowSearchMainProxy.dispatchUri(uri, 1, false, "", si.getFirstIndex(),si.getSecondIndex());
                            }
                            else {
                                return null;
                            }
                        }
                    }            
                }
                else { 
                    // Non-subscription intents carry id, type and both category ids as strings.
                    // Any of them may be null, and they are passed on unchecked.
                    String id = bundle.getString("com.syvorio.wowsearch.EXTRA_ID");
                    String type = bundle.getString("com.syvorio.wowsearch.EXTRA_TYPE");
                    String firstCategoryId = bundle.getString("com.syvorio.wowsearch.EXTRA_FIRST_CATEGORY_ID");
                    String secondCategoryId = bundle.getString("com.syvorio.wowsearch.EXTRA_SECOND_CATEGORY_ID");
                    if ("video_detail".equals(extraUri)) {
                        // Video details reuse the subscription item type as a carrier for the
                        // thumb id and category.
                        PictureDetailPageView.SubscribeItem si = new PictureDetailPageView.SubscribeItem();
                        si.setThumbId(id);
                        si.setThumbCategory(type);
                        uri = new VideoDetailUri(si);
                        mWowSearchMainProxy.dispatchUri(uri, 1, false, "", firstCategoryId,secondCategoryId, true);
                    }
                    else if ("picture_detail".equals(extraUri)) {
                        uri = new PictureDetailUri(type, id);
                        mWowSearchMainProxy.dispatchUri(uri, 1, false, "", firstCategoryId,secondCategoryId, true);
                    }
                    else if ("soft_detail".equals(extraUri)) {
                        uri = new AppDetailUri(type, id);
                        mWowSearchMainProxy.dispatchUri(uri, 1, false, "", firstCategoryId,secondCategoryId, true);
                    }
                    else if ("game_detail".equals(extraUri)) {
                        uri = new AppDetailUri(type, id);
                        mWowSearchMainProxy.dispatchUri(uri, 1, false, "", firstCategoryId,secondCategoryId, true);
                    }
                    else if ("topic_detail".equals(extraUri)) {
                        uri = new TopicDetailUri(type, id);
                        mWowSearchMainProxy.dispatchUri(uri, 1, false, "", firstCategoryId,secondCategoryId, true);
                    }
                }
            }
        }
        return uri;
    }
    
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		
		int keyCode = event.getKeyCode();
		Log.d(TAG, "dispatchKeyEvent keyCode = " + keyCode);
		switch (event.getAction()) {
	        case KeyEvent.ACTION_DOWN:
	        	Log.d(TAG, "ACTION DOWN keyCode = " + keyCode);
	        	break;
	        case KeyEvent.ACTION_UP:
	        	Log.d(TAG, "ACTION UP keyCode = " + keyCode);
	        	// On Enter release the top URI goes to the proxy. The event is still passed to
	        	// super, so other handling goes on.
	        	if(KeyEvent.KEYCODE_ENTER == keyCode && mUriManager != null){
	        	    IUri uri = mUriManager.getLastUri();
	        	    mWowSearchMainProxy.keyCodeEnter(uri);
	        	}
	        	break;
	        default:
	        	break;
	        
	    }
		
		return super.dispatchKeyEvent(event);
	}
	
	/**
	 * Runs on the Handler thread. A message whose obj is not an IUri goes to the external
	 * handlers, and if none claims it the message is dropped.
	 */
	private void handleMessage(Message msg){
		Object obj = msg.obj;
		if(null == obj || !(obj instanceof IUri)){
			Log.d(TAG, "all uri filters can't match the uri , use the external message handler to deal with");
			synchronized (mExternalHandlerCollectionLock) {
				for (ExternalMessageHandler externalHandler : mExternalHandlerCollection) {
					if(externalHandler != null && externalHandler.handleMessage(msg)){
						return;
					}
				}
			}
			return;
		}
		IUri uri = (IUri)obj;
		Bundle lastUriFilterData = null;
		Log.d(TAG,"msg.arg1 = " + msg.arg1);
		switch (msg.arg1) {
			case URI_TYPE_ADD:{
				// When addUri returns false the current filter keeps running and no switch
				// happens.
				if(!mUriManager.addUri(uri)){
					return ;
				}
				break;
			}
			case URI_TYPE_BACK:{
			    break;
			}
			default:{
				Log.w(TAG, "unknown msg.arg1["+msg.arg1+"] , only allowed URI_TYPE_ADD , URI_TYPE_BACK");
				return;
			}
		}
		
		// The old filter is stopped before the new one starts, and its returned Bundle is the only
		// state handed over.
		if (mLastUriFilter != null){
			lastUriFilterData = mLastUriFilter.onStop();
		}
		Log.d(TAG, "uri = " + uri + ",data = " + lastUriFilterData + ",mWowSearchMainProxy = " + mWowSearchMainProxy);
		
		// The returned filter becomes the one stopped on the next switch.
		mLastUriFilter = mUriFilterManager.dispatchUri(uri, lastUriFilterData,mWowSearchMainProxy);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.d(TAG, "onConfigurationChanged");
		// The proxy is told before super handles the new configuration.
		mWowSearchMainProxy.configChange(newConfig);
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onPause() {
	    super.onPause();
        // Times only the two agent calls, for the log line below.
        long time = System.currentTimeMillis();
        MobclickAgent.onPause(this);
        DralaLixAgent.onPause(this);
        Log.d(TAG, "umeng onPause " + (System.currentTimeMillis() - time) + "ms");
	}
	
	
	@Override
	protected void onResume() {
	    super.onResume();
	    DurationHelper.logDuration(TAG, "onResume");
        long time = System.currentTimeMillis();
        MobclickAgent.onResume(this);
        DurationHelper.logDuration(TAG, "MobclickAgent");
        DralaLixAgent.onResume(this);
        DurationHelper.logDuration(TAG, "DralaLixAgent");
        Log.d(TAG, "umeng onResume " + (System.currentTimeMillis() - time) + "ms");
	}


    @Override
	public void onBackPressed() {
		goToUpLevel();	
	}
	
	/**
	 * With more than one history entry and a SimpleUri on top, the back press goes to that URI's
	 * up-level index, where -2 means exit. Otherwise the proxy's back handling takes over.
	 */
	private void goToUpLevel(){
		if(mUriManager.getUriStackSize() > 1){
			Log.d(TAG, "uri stack is more than 1 operation, return the user's last operating");
			IUri uri = mUriManager.getLastUri();
			if(uri != null&&(uri instanceof SimpleUri)){
				SimpleUri suri = (SimpleUri)uri;
				int uuriIndex = suri.getUpLevelUriIndex();
				if(uuriIndex != -2){
					mWowSearchMainProxy.forwardTo(uuriIndex);
					return ;
				}else{
					exit();
					return ;
				}
			}
		}
		Log.d(TAG, "there is only one or none history operating , exit app");
		mWowSearchMainProxy.back();
	}
    
	/**
	 * Skipped while finishing so a second back press cannot run the exit sequence twice;
	 * confirmExit runs only when exit() returns true.
	 */
	void exit(){
	    if(!isFinishing()){
		    if(mWowSearchMainProxy.exit()){	    
		        mWowSearchMainProxy.confirmExit();
		    }
	    }
	}
	
	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");
		// Must match registerReceivers in onCreate.
		unregisterReceivers();
		if(mWowSearchMainProxy != null){
			mWowSearchMainProxy.destroy();
		}
		// Histories and filters are cleared after the proxy is destroyed; the shared database
		// helper is closed last.
		mUriManager.clear();
		mUriFilterManager.clear();
        DBHelper.getInstance(this).close();
		super.onDestroy();
	}
	
	synchronized void back(){
		/**
		 * remove and getLastUri may have race-conditions
		 * use synchronized to avoid that
		 */
		if(mUriManager.getUriStackSize() > 1){
			Log.d(TAG, "uri stack is more than 1 operation, return the user's last operating");
			// Drops the current screen and redispatches the one under it as a back step, so
			// handleMessage does not push it again.
			mUriManager.removeLastUri();
			IUri uri = mUriManager.getLastUri();
			dispatchUri(uri , URI_TYPE_BACK);
			return ;
		}
		Log.d(TAG, "there is only one or none history operating , exit app");
		exit();
	}
	
	/**
	 * Package-level entry for new screens; always treated as an add.
	 */
	void dispatchUri(IUri uri){
		dispatchUri(uri , URI_TYPE_ADD);
	}
	
	private void dispatchUri(IUri uri , int uriType){
	    if(uri != null){
	        // The message id is the current time cut to an int and serves only as a what code.
	        // arg1 carries the add or back type and obj the URI.
	        int id = Long.valueOf(System.currentTimeMillis()).intValue();
	        Message.obtain(mHandler, id , uriType , 0 , uri).sendToTarget();
	    }else{
	        Log.w(TAG, "uri is null , do not dispatch it");
	    }
	}

	/**
	 * Takes one Integer command; only INIT does work, and DEFAULT or a null argument (read as 0)
	 * does nothing.
	 */
	private class StatisticTask extends AsyncTask<Integer, Void, Void>
	{
		public static final int DEFAULT = 0;
		public static final int INIT  = 1;

		@Override
		protected Void doInBackground(Integer... params)
		{
			int param = 0;
			if(params[0] != null)
			{
				param = params[0];
			}
			switch(param)
			{
				case INIT:
					statisticInit();
					break;
				default:
					break;
			}
			return null;
		}

		private void statisticInit() {
            // Fetches the analytics online config, sets the report policy and turns on error
            // reporting for both agents, then logs how long it took.
            long time = System.currentTimeMillis();
            MobclickAgent.updateOnlineConfig(WowSearchMain.this);
            MobclickAgent.getConfigParams(WowSearchMain.this, "");
            MobclickAgent.setDefaultReportPolicy(WowSearchMain.this, 1);
            MobclickAgent.onError(WowSearchMain.this);
            DralaLixAgent.onError(WowSearchMain.this);
            Log.d(TAG, "umeng init " + (System.currentTimeMillis() - time) + "ms");
        }
	
	}
}
