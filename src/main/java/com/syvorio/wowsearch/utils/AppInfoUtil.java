/*
 * Looks up installed packages through a context's PackageManager to report their label, version
 * code or presence, compares an installed version with a wanted one, checks whether an APK file
 * can be parsed, and launches a package's first launcher activity. checkPackageInSystem builds on
 * isPackageAlreadyInstalled and getInstalledAppVersionCode, so a package that is not installed
 * never reaches the version comparison. The three lookup methods turn a failed lookup into null,
 * -1 or false instead of throwing.
 */
package com.syvorio.wowsearch.utils;

import android.app.ActivityThread;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.Iterator;
import java.util.List;

public class AppInfoUtil {
    public static String getInstalledAppName(Context context,String pkgName){
    	
    	Context mContext = context.getApplicationContext();
    	 try {
 		   PackageManager pm = mContext.getPackageManager();
 		   // The label comes from the ApplicationInfo inside the returned PackageInfo; a package
 		   // that isn't installed throws NameNotFoundException, which yields null.
 		   PackageInfo pi = pm.getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES);
 		   if (pi!=null){
 			   ApplicationInfo appinfo =pi.applicationInfo;
		       return pm.getApplicationLabel(appinfo).toString();
 		   }
 		}catch (NameNotFoundException e) {
 			return null;
 		}
    	return null;
    }
    public static int getInstalledAppVersionCode(Context context,String pkgName){
    	
    	Context mContext = context.getApplicationContext();
    	int versionCode=-1;
    	 try {
 		   PackageManager pm = mContext.getPackageManager();
 		   PackageInfo pi = pm.getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES);
 		   if (pi==null){
 			   return -1;
 		   }else{
 			  // A version code of zero or less becomes -1, the same value returned for a missing
 			  // package or a failed lookup, so callers can't tell those cases apart.
 			  versionCode=pi.versionCode>0?pi.versionCode:-1;
 		   }
 		}catch (Exception e) {
 		    return -1;
 		}
    	return versionCode;
    }
    
    
    public static boolean isPackageAlreadyInstalled(Context context,String pkgName){
    	
    	Context mContext = context.getApplicationContext();
    	
    	boolean isInstalled=false;
    	 // Any exception from getPackageInfo, including not found, leaves isInstalled false and
    	 // returns it.
    	 try {
 		   PackageManager pm = mContext.getPackageManager();
 		   PackageInfo pi = pm.getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES);
 		   if (pi==null){
 			   isInstalled=false;
 		   }else {
 			   isInstalled=true;
 		   }
 		}catch (Exception e) {
 		    return isInstalled;
 		}
    	return isInstalled;
    }
    
    /**
     * 返回状态3-此包未安装，4-此包已安装,且版本更大或相等, 5-此包已安装,但版本小
     */
    public static int checkPackageInSystem(Context context, String packageName, int versionCode) {
    	Context mContext = context.getApplicationContext();
		
    	if (AppInfoUtil.isPackageAlreadyInstalled(mContext, packageName)) {
        	int tmpVersionCode=getInstalledAppVersionCode(mContext, packageName);
        	// Example: wanted 12 with 10 installed gives 5, and wanted 10 with 10 installed gives
        	// 4. If the version lookup gives -1, any wanted code of 0 or more gives 5.
        	if (versionCode>tmpVersionCode){
        		return 5;//应用已安装，但版本小
        	}else{
        		return 4;//应用已安装且版本号大或相等
        	}
		} else {
			return 3;//此包未安装
		}
	}
    /*判断Apk包的可用性*/
    public static boolean hasPackageInfo(Uri uri){
    	try{
    		String apkFilePath = uri.getPath();
    		// The platform's archive parser, reached through this app's package manager.
    		PackageManager pm = ActivityThread.currentApplication().getPackageManager();
    		return pm.getPackageArchiveInfo(apkFilePath, 0) != null;
    	}catch(Exception e){
    		e.printStackTrace();
    		// A file the parser can't read gives false; any other failure surfaces as an unchecked
    		// RuntimeException with no cause attached.
    		throw new RuntimeException();
    	}
    }
    
    /**
     * 根据包名,打开应用中找到的第一个启动Activity
     * @param pkg 应用程序的包名
     * @param mContext 应用的context
     */ 
	public static void runApp(String pkg, Context mContext) {
		PackageManager pm = mContext.getPackageManager();
		try {
			// An unknown pkg throws NameNotFoundException here; it is printed and swallowed, so
			// the method then starts nothing.
			PackageInfo pi = pm.getPackageInfo(pkg, 0);
			Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
			resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			resolveIntent.setPackage(pi.packageName);
			List<ResolveInfo> apps = pm.queryIntentActivities(resolveIntent, 0);
	
			// The query is limited to launcher activities of this package; when there are none,
			// the method returns without starting anything.
			if (apps.size() == 0) {
				return;
			}
	
			Iterator<ResolveInfo> it = apps.iterator();
			// 只打开找到的第一个activityInfo
			ResolveInfo ri = it.next();
			if (ri != null) {
				// This holds the activity's class name, which together with pkg forms the explicit
				// component to start.
				String packageName = ri.activityInfo.name;
				
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				ComponentName cn = new ComponentName(pkg, packageName);
				intent.setComponent(cn);
				// NEW_TASK lets startActivity work when mContext is not an Activity, such as the
				// application context.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);// 加上要启动的目标的Activity所在的栈的标志位
				mContext.startActivity(intent);
			}
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
	}

}
