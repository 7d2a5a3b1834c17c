/*
 * Holds app-wide settings in static fields backed by one private SharedPreferences file, builds
 * storage paths under a configurable root directory, and loads bundled default JSON from assets by
 * language. initConfig must run first: it stores the application context and the preferences
 * object that the setters, the asset loaders and the resource getters use, then copies each saved
 * value over its in-code default. Setters update the static field and commit to preferences at
 * once. initConfig also creates a UUID when none is stored and, when no unid is known and the
 * network is available, fetches one on a background thread.
 */
package com.syvorio.wowsearch.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.syvorio.wowsearch.R;
import com.syvorio.wowsearch.data.DataManager;
import com.syvorio.wowsearch.network.HttpUtil;

import java.util.UUID;

public class Config {
    static final String TAG = "Config";
    public static final int DEFAULT_HEAPSIZE_MB = 32;

    private static final String IMAGE_CACHE_DEL_DIR = ".del_image_cache";
    public static final String JSON_CACHE_DIR = ".json_cache";  // 数据缓存
    private static final String JSON_CACHE_DEL_DIR = ".del_json_cache";
    public static final String IMAGE_CACHE_DIR = ".image_cache";// 图片缓存
    public static final String BOOK_COVER_DIR = "book_cover";
    public static final String IMAGE_SAVE_DIR = "picture"; // 图片保存
    public static final String ROOT_DIR = "wowResource";

    private static final String CONFIG_SHARED_PREFERENCE = "wowSearchConfig";
    
    private static final String KEY_CONFIG_URL="config_url";
    private static final String KEY_INSTALL_REPLACE="install_replace";
    private static final String KEY_INSTALL_EXTERNAL="install_external";
    private static final String KEY_MAX_DOWNLOAD_THREAD = "max_download_thread";
    private static final String KEY_UNID = "unid";
    private static final String KEY_UUID = "uuid"; 
    private static final String KEY_LATEST_LOGIN_TIME = "the_latest_login_time";
    private static final String KEY_NEED_UPDATE = "need_update";
    private static final String KEY_THUMBNAIL_POOL_SIZE = "thumbnail_pool_size";
    private static final String KEY_ROOT_PATH = "root_path";
    private static final String KEY_MIN_FREE_SPACE="min_free_space";
    private static final String KEY_SEARCH_HISTORY="search_history";
    /**
     * Null until initConfig runs; initConfig also uses it as the marker that the first-run load is
     * done. Setters dereference it, so calling one earlier throws NullPointerException.
     */
    private static SharedPreferences mSettings = null;
    
    private static final String DEFAULT_API_CONFIG_FILE_EN = "wowsearch/en/apiConfig.json";
    private static final String DEFAULT_API_CONFIG_FILE_ZH = "wowsearch/zh/apiConfig.json";
    private static final String DEFAULT_API_CONFIG_FILE_TW = "wowsearch/tw/apiConfig.json";
    
    private static final String DEFAULT_HOME_FILE_EN = "wowsearch/en/home.json";
    private static final String DEFAULT_HOME_FILE_ZH = "wowsearch/zh/home.json";
    private static final String DEFAULT_HOME_FILE_TW = "wowsearch/tw/home.json";
    
    /**
     * Default of 512*1024 = 524288, replaced by the stored value in initConfig.
     */
    private static long mMinFreeSpace=512*1024;
    
    private static int mThumbnailPoolSize=200;
    
    private static String mRootPath="/mnt/sdcard";
    private static String mUuid="";
    private static int mMaxDownloadThread=1;
    private static String mUnid="";
    /**
     * Prevents a second unid fetch from starting while one is pending; it is cleared when the
     * network is unavailable or after a fetch succeeds.
     */
    private static boolean mIsUnidLoading=false;
    private static boolean mInstallExternal=false;
    private static boolean mInstallReplace=true;
    private static String mConfigUrl="http://api.config.example/search/config2";
    private static boolean mNeedUpdate=false;
    private static String mSearchHistory="";
    
    private static long mLatestLoginTime=0;
    
    /**
     * Filled from assets by loadDefaultJSON on first use; null or empty means not loaded yet, so
     * an empty asset is read again on every call.
     */
    private static String mDefaultEnJSON = null;
    private static String mDefaultZhJSON = null;
    private static String mDefaultTwJSON = null;
    
    public static String getDefaultEnJson(){
        Log.d(TAG,"getDefaultEnJson");
        loadDefaultJSON("en");
        return mDefaultEnJSON;
    }
    
    public static String getDefaultZhJson(){
        Log.d(TAG,"getDefaultZhJson");
        loadDefaultJSON("zh");
        return mDefaultZhJSON;
    }
    
    private static String mDefaultHomeEnJSON = null;
    private static String mDefaultHomeZhJSON = null;
    private static String mDefaultHomeTwJSON = null;
    /**
     * Application context saved by initConfig and replaced on each later call; getChannel, the
     * asset loaders and the resource getters read it.
     */
    private static Context sContext;
    
    /**
     * Reads the channel string from the application's manifest meta-data. A missing, empty or
     * unreadable entry leaves "Unknown". Before initConfig, sContext is null, and the resulting
     * NullPointerException is caught so the method still returns "Unknown".
     */
    public static String getChannel() {
    	String mChannel ="Unknown";
		try {
			final PackageManager mPackageManager = sContext.getPackageManager();
			final ApplicationInfo mApplicationInfo = mPackageManager.getApplicationInfo(sContext.getPackageName(), PackageManager.GET_META_DATA);
			if (mApplicationInfo != null && mApplicationInfo.metaData != null) {
				// 读取渠道号
				final Object channel = mApplicationInfo.metaData.get("LETOU_CHANNEL");
				if (channel != null && channel.toString().length() > 0) {
					mChannel = channel.toString();
				}else{
					Log.i("wowclickagent","Could not read LETOU_CHANNEL meta-data from AndroidManifest.xml.");
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return mChannel;
    }
    
    public static String getDefaultTwJson(){
        Log.d(TAG,"getDefaultTwJson");
        loadDefaultJSON("tw");
        return mDefaultTwJSON;
    }
    
    /**
     * Picks the home JSON from Helper.getLanguage(): "zh" and "tw" each get their own file, and
     * any other value, including null, falls back to English.
     */
    public static String getDefaultHomeJson(){
        String lang = Helper.getLanguage();
        if ("zh".equals(lang)){
            Log.d(TAG,"getDefaultHomeZhJson");
            loadDefaultHomeJSON("zh");
            return mDefaultHomeZhJSON;
        }
        if ("tw".equals(lang)){
            Log.d(TAG,"getDefaultHomeTwJson");
            loadDefaultHomeJSON("tw");
            return mDefaultHomeTwJSON;
        }
        Log.d(TAG,"getDefaultHomeEnJson");
        loadDefaultHomeJSON("en");
        return mDefaultHomeEnJSON;
        
    }
    
    /**
     * Starts a fetch only when none is pending and the stored unid is null or empty. The flag is
     * set before the thread starts, so a second call in the meantime does nothing.
     */
    private static void loadUnidIfNeed(){
        if (!mIsUnidLoading){
            if (mUnid==null||mUnid.equals("")){
                mIsUnidLoading=true;
                loadUnidFromNetworkInThread();
            }
        }
    }
    
	/**
	 * Synchronized so that two first calls cannot both run the load. Each preference read uses the
	 * current in-code value as its default, so a missing key keeps that default. Later calls only
	 * swap in the new application context.
	 */
	public synchronized static void initConfig(Context context){
        Context mContext = context.getApplicationContext();
	    if (mSettings==null){
	        Log.i(TAG,"Config initConfig");
	    	DurationHelper.logDuration(TAG, "initConfig");
            sContext = mContext;
            mSettings = mContext.getSharedPreferences(CONFIG_SHARED_PREFERENCE, Context.MODE_PRIVATE);
	    	DurationHelper.logDuration(TAG, "mSettings");
            mUnid=mSettings.getString(KEY_UNID, mUnid);
            mUuid=mSettings.getString(KEY_UUID, mUuid);
            mInstallReplace=mSettings.getBoolean(KEY_INSTALL_REPLACE, mInstallReplace);
            mInstallExternal=mSettings.getBoolean(KEY_INSTALL_EXTERNAL, mInstallExternal);
            mRootPath=mSettings.getString(KEY_ROOT_PATH, mRootPath);
            mNeedUpdate=mSettings.getBoolean(KEY_NEED_UPDATE, mNeedUpdate);
            mConfigUrl=mSettings.getString(KEY_CONFIG_URL, mConfigUrl);
            mMaxDownloadThread=mSettings.getInt(KEY_MAX_DOWNLOAD_THREAD, mMaxDownloadThread);
            mMinFreeSpace=mSettings.getLong(KEY_MIN_FREE_SPACE, mMinFreeSpace);
            mSearchHistory=mSettings.getString(KEY_SEARCH_HISTORY, mSearchHistory);
            mThumbnailPoolSize=mSettings.getInt(KEY_THUMBNAIL_POOL_SIZE, mThumbnailPoolSize);
            mLatestLoginTime=mSettings.getLong(KEY_LATEST_LOGIN_TIME, mLatestLoginTime);
            // Multi-touch support is probed from the device during the first-run load and is not
            // stored in preferences.
            mIsSupportMultiTouch=PlatformConstants.isSupportMultiTouch(mContext);
	    	DurationHelper.logDuration(TAG, "before initUuidIfNeed");
            // Must come after the preference reads so that a saved UUID is kept rather than
            // replaced; setUuid commits through mSettings, which is already set at this point.
            initUuidIfNeed();
	    	DurationHelper.logDuration(TAG, "before loadUnidIfNeed");
            loadUnidIfNeed();
	    	DurationHelper.logDuration(TAG, "end of initConfig");
	    }else{
	        sContext = mContext;
	    }
	}
	
	private static boolean mIsSupportMultiTouch = true;
	   
	public static boolean isSupportMultiTouch() {
		return mIsSupportMultiTouch;
	}	
   
           
	private static void initUuidIfNeed(){
	    if (mUuid==null||mUuid.equals("")){
	        // A random UUID is generated once and persisted, so later launches read the same value
	        // back.
	        setUuid(UUID.randomUUID().toString());
	    }
	}
	
	public static void setRootPath(String rootPath){
	    mRootPath=rootPath;
	    // commit() writes synchronously on the calling thread, as do the other setters.
	    mSettings.edit().putString(KEY_ROOT_PATH, rootPath).commit();
	}
	
	public static String getRootPath(){
	    return mRootPath;
	}
	
    public static String getUuid() {
        return mUuid;
    }

    public static void setUuid(String uuid) {
        Config.mUuid = uuid;
        mSettings.edit().putString(KEY_UUID, uuid).commit();
    }
    
    public static int getMaxDownloadThreads(){
        return mMaxDownloadThread;
    }
    
    private static void loadUnidFromNetworkInThread(){
        
        // When the network is unavailable the flag is cleared at once, so a later loadUnidIfNeed
        // can try again. Otherwise a named thread asks DataManager for the unid and saves it
        // through setUnid; an exception there is only printed.
        if (!HttpUtil.getNetWorkStatus(sContext)){
            Log.w(TAG,"network is not avaliable cancel to load unid form network");
            mIsUnidLoading=false;
        }else{
            new Thread("UNID loading thread"){
                @Override
                public void run() {
                    try {
                        String unid=DataManager.getInstance().getUnid();
                        Config.setUnid(unid);
                        mIsUnidLoading=false;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        }
       
    }
    
    public static void setSearchHistory(String history){
        mSearchHistory=history;
        mSettings.edit().putString(KEY_SEARCH_HISTORY, history).commit();
    }
    
    public static String getSearchHistory(){
        return mSearchHistory;
    }
    
	public static void setUpdateFlag(boolean needUpdate) {
	    mNeedUpdate=needUpdate;
	    mSettings.edit().putBoolean(KEY_NEED_UPDATE, needUpdate).commit();
    }
	
	public static boolean getUpdateFlag() {
        return mNeedUpdate;
    }
	
	public static void setUnid(String unid) {
	    mUnid=unid;
	    mSettings.edit().putString(KEY_UNID, unid).commit();
    }
	
	public static String getUnid() {
	    return mUnid;
    }
	

	public static boolean getIsInstallReplace() {
        return mInstallReplace;
    }

    public static boolean getIsInstallExternal() {
        return mInstallExternal;
    }
    
    public static String getConfigUrl(){
        return mConfigUrl;
    }
    
    public static String getImageSaveDir() {
        // With the default root this gives "/mnt/sdcard/wowResource/picture";
        // Helper.checkDirectory is called on the path before it is returned.
        String savePicPath = mRootPath + "/" + ROOT_DIR + "/" +IMAGE_SAVE_DIR;
        Helper.checkDirectory(savePicPath);
        return savePicPath;
    }
    
    public static String getResourceRootDir() {
        String dir = mRootPath + "/" + ROOT_DIR;
        Helper.checkDirectory(dir);
        return dir;
    }
    
    public static String getJsonCacheDir() {
        String dir = getResourceRootDir() + "/" + JSON_CACHE_DIR;
        Helper.checkDirectory(dir);
        return dir;
    }
    
    /**
     * "novel" maps to "book"; "app", "soft" and "game" share "app"; any other category is used as
     * its own directory name.
     */
    private static String category2LocalDir(String category){
        if("novel".equals(category)){
            return "book";
        }else if("app".equals(category)||"soft".equals(category)||"game".equals(category)){
            return "app";
        }
        return category;
    }
    
    public static String getCategoryDir(String category) {
        String dir = getResourceRootDir() + "/" + category2LocalDir(category);
        Helper.checkDirectory(dir);
        return dir;
    }
    
    public static String getFilePath(String category,String fileName) {
        return getCategoryDir(category) + "/" + fileName;
    }
    
    public static String getFilePath(String category,String saveDir,String filename) {
    	// A null or empty saveDir falls back to the two-argument form. Otherwise saveDir becomes a
    	// subdirectory: category "game" with saveDir "x" gives root/wowResource/app/x/filename.
    	if (saveDir!=null&&!"".equals(saveDir)){
    		String savePath=getCategoryDir(category) + "/" + saveDir;
    		Helper.checkDirectory(savePath);
    		return savePath + "/" + filename;
    	}
        return getFilePath(category,filename);
    }
    
    public static String getImageTempDir() {
        String dir = getResourceRootDir() + "/" + IMAGE_CACHE_DIR;
        Helper.checkDirectory(dir);
        return dir;
    }
    
    public static String getImageSaveTempDir() {
        // Nested inside the image cache directory, giving root/wowResource/.image_cache/picture.
        String dir = getResourceRootDir() + "/" + IMAGE_CACHE_DIR + "/" +IMAGE_SAVE_DIR;
        Helper.checkDirectory(dir);
        return dir;
    }
    
    public static String getImageThumnailTempDir() {
        return getImageTempDir();
    }
    
    private static void loadDefaultJSON(String lang){
        // "en" and "tw" load their own asset, and any other code falls through to the Chinese
        // file. Each string is read only while its cached value is null or empty.
        if ("en".equals(lang)){
            if (mDefaultEnJSON==null||mDefaultEnJSON.equals("")){
                mDefaultEnJSON = Helper.getStringFromAssets(sContext,
                        DEFAULT_API_CONFIG_FILE_EN);
            }
            return;
        }
        if ("tw".equals(lang)){
            if (mDefaultTwJSON==null||mDefaultTwJSON.equals("")){
                mDefaultTwJSON = Helper.getStringFromAssets(sContext,
                        DEFAULT_API_CONFIG_FILE_TW);
            }
            return;
        }
        if (mDefaultZhJSON==null||mDefaultZhJSON.equals("")){
            mDefaultZhJSON = Helper.getStringFromAssets(sContext,
                    DEFAULT_API_CONFIG_FILE_ZH);
        }
    }
    
    /**
     * Follows the same language choice and caching rule as loadDefaultJSON, applied to the
     * home-page assets.
     */
    private static void loadDefaultHomeJSON(String lang){
        if ("en".equals(lang)){
            if (mDefaultHomeEnJSON==null||mDefaultHomeEnJSON.equals("")){
                mDefaultHomeEnJSON = Helper.getStringFromAssets(sContext,
                        DEFAULT_HOME_FILE_EN);
            }
            return ;
        }
        if ("tw".equals(lang)){
            if (mDefaultHomeTwJSON==null||mDefaultHomeTwJSON.equals("")){
                mDefaultHomeTwJSON = Helper.getStringFromAssets(sContext,
                        DEFAULT_HOME_FILE_TW);
            }
            return ;
        }
        if (mDefaultHomeZhJSON==null||mDefaultHomeZhJSON.equals("")){
            mDefaultHomeZhJSON = Helper.getStringFromAssets(sContext,
                    DEFAULT_HOME_FILE_ZH);
        }
    }
    

    public static int getIntroMinHeight() {
        // getDimension returns a float pixel value, and the cast to int drops the fraction.
        return (int) sContext.getResources().getDimension(
                R.dimen.introduction_min_height);
    }

     public static int getVideoAlbumSetEachRowOfLandscape() {
         return sContext.getResources().getInteger(
                 R.integer.videoalbumset_each_row_of_landscape);
     }
     
     public static int getVideoAlbumSetEachRowOfPortrait() {
         return sContext.getResources().getInteger(
                 R.integer.videoalbumset_each_row_of_portrait);
     }
     
     public static long getMinFreeSpace(){
         return mMinFreeSpace;
     }
  
}
