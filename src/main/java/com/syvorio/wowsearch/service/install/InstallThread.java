/*
 * Installs one APK file off the calling thread and reports the outcome through the handler held by
 * InstallManager. run builds the install flags from Config, turns the path into a file Uri, and
 * checks through AppInfoUtil that package info can be read from it. A file that fails the check is
 * reported at once; otherwise PackageManager2 installs it and later calls back the inner observer.
 * The early failure and the observer callback send the same message shape: what 1, arg1
 * INSTALL_SUCCESS or INSTALL_FAIL, arg2 a return code and obj the original path.
 */
package com.syvorio.wowsearch.service.install;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.syvorio.android.content.pm.PackageManager2;
import com.syvorio.wowsearch.utils.AppInfoUtil;
import com.syvorio.wowsearch.utils.Config;

import java.io.File;

public class InstallThread extends Thread {
	
	private static final String TAG = "wowSearch:InstallThread";
	
	public static final int INSTALL_SUCCESS = 1;
	public static final int INSTALL_FAIL = 0;
	
	private int mInstallFlags = 0;
	/**
	 * Written by run on the early-failure path and by the observer callback, then copied into arg1
	 * of the result message.
	 */
	private int mInstallResult = INSTALL_SUCCESS;
	private String mInstallPath = null;
	private Uri mInstallFileUri = null;
	
	/**
	 * Taken from the InstallManager singleton at construction. When it is null the install still
	 * runs, but no result is ever delivered.
	 */
	private Handler mHandler = null;
	/**
	 * Set to 1 in the constructor, so receivers tell install results apart by what == 1.
	 */
	private int mMsgWhat = 0;
	
	public InstallThread(Context context, String path) {
		mInstallPath = path;
		mHandler = InstallManager.getInstance().getInstallHandler();
		mMsgWhat = 1;
		setName(TAG);
	}
	
	@Override
	public void run() {
    	try {
    		// Flags and Uri are computed before the check because checkApk reads mInstallFileUri.
    		// Reordering would pass it a null Uri.
    		mInstallFlags = getInstallFlags();
    		mInstallFileUri = getInstallFileUri(mInstallPath);
			if (!checkApk()) {
				mInstallResult = INSTALL_FAIL;
				if (mHandler != null) {
					// -100 in arg2 is the code checkInstallResult logs for a path that is not a
					// file or lacks the .apk extension, so receivers can treat it like an
					// installer parse failure.
					Message message = mHandler.obtainMessage(mMsgWhat);
					message.arg1 = mInstallResult;
					// not a valid apk file
					message.arg2 = -100;
					message.obj = mInstallPath;
					mHandler.sendMessage(message);
				}
			} else {
				PackageInstallObserver observer = new PackageInstallObserver();
				// Returns without waiting, because the result arrives later through
				// observer.onPackageInstalled. run can therefore finish before the install does.
				PackageManager2.getInstance().installPackage(mInstallFileUri, observer, mInstallFlags, null);
			}
    	} catch (Exception e) {
    		// Any exception in run is only logged, so in that case no message is sent for this
    		// path.
    		Log.d(TAG, "InstallThread run =================== " + e.getMessage());
    	}
    }
    
    private Uri getInstallFileUri(String filePath) {
    	// Wraps the path in a file-scheme Uri without checking that the file exists; checkApk
    	// handles that.
    	return Uri.fromFile(new File(filePath));
    }
    
    private boolean checkApk() {
		boolean isApk = false;
		try {
			// An exception while reading the package is treated the same as a file that is not an
			// APK.
			isApk = AppInfoUtil.hasPackageInfo(mInstallFileUri);
		} catch (Exception e) {
			Log.d(TAG, " check apk exception in install thread. " + e.getMessage());
			isApk = false;
			e.printStackTrace();
		}
		
		return isApk;
	}
	
	/**
	 * Sets bit 2 when replacing is on, then exactly one of 8 or 0x10. Example: replace on and
	 * external off gives 2 | 0x10 = 18; replace off and external on gives 8.
	 */
	private int getInstallFlags() {
		int installFlags = 0;
		boolean isReplace = Config.getIsInstallReplace();
		if (isReplace) {
			// replace an existing package
			installFlags |= 2;
		}
		boolean isExternal = Config.getIsInstallExternal();
		if (isExternal) {
			// install on external storage
			installFlags |= 8;
		} else {
			// install on internal storage
			installFlags |= 0x10;
		}
		
		return installFlags;
	}
	
	/**
	 * Carries PackageManager2's callback back into this thread's fields, so its message uses the
	 * same path and what as the early-failure message.
	 */
	private class PackageInstallObserver implements PackageManager2.PackageInstallObserver {
		
		public void onPackageInstalled(String packageName, int returnCode) {
			try {
				if (checkInstallResult(returnCode)) {
					mInstallResult = INSTALL_SUCCESS;
				} else {
					mInstallResult = INSTALL_FAIL;
				}
    			
				if (mHandler != null) {
					Message message = mHandler.obtainMessage(mMsgWhat);
					message.arg1 = mInstallResult;
					// arg2 holds the raw installer return code rather than the 0/1 result, so
					// receivers can show the specific reason.
					message.arg2 = returnCode;
					message.obj = mInstallPath;
					mHandler.sendMessage(message);
				}
			} catch (Exception e) {
				Log.d(TAG, "InstallThread PackageInstallObserver =================== " + e.getMessage());
			}
	    }
	}
	
	/**
	 * Logs a reason for the code and returns true only for 1. Every other value, listed or not,
	 * counts as a failure, and unlisted codes are logged as unknown.
	 */
	private boolean checkInstallResult(int returnCode) {
		boolean isInstallSuccess = false;
		
		Log.d(TAG, mInstallPath + " return code ==================== " + returnCode);
		
		switch(returnCode) {
		case 1:
			Log.d(TAG, mInstallPath + " ======================== install success!");
			isInstallSuccess = true;
			break;
		case -1:
			Log.d(TAG, mInstallPath + " ======================== install failed: package already exists");
			break;
		case -2:
			Log.d(TAG, mInstallPath + " ======================== install failed: invalid apk file");
			break;
		case -3:
			Log.d(TAG, mInstallPath + " ======================== install failed: passed invalid uri ");
			break;
		case -4:
			Log.d(TAG, mInstallPath + " ======================== install failed: didn't have enough space ");
			break;
		case -5:
			Log.d(TAG, mInstallPath + " ======================== install failed: already installed with the same name");
			break;
		case -6:
			Log.d(TAG, mInstallPath + " ======================== install failed: requested shared user does not exist ");
			break;
		case -7:
			Log.d(TAG, mInstallPath + " ======================== install failed: previously installed package of the same name has a different signature ");
			break;
		case -8:
			Log.d(TAG, mInstallPath + " ======================== install failed: requested a shared user which is already installed on the device and does not have matching signature ");
			break;
		case -9:
			Log.d(TAG, mInstallPath + " ======================== install failed: package uses a shared library that is not available ");
			break;
		case -10:
			Log.d(TAG, mInstallPath + " ======================== install failed: replace couldn't delete ");
			break;
		case -11:
			Log.d(TAG, mInstallPath + " ======================== install failed: optimizing and validating its dex files failed ");
			break;
		case -12:
			Log.d(TAG, mInstallPath + " ======================== install failed: current SDK version is older than that required by the package ");
			break;
		case -13:
			Log.d(TAG, mInstallPath + " ======================== install failed: a provider already installed ");
			break;
		case -14:
			Log.d(TAG, mInstallPath + " ======================== install failed: current SDK version is newer than that required by the package ");
			break;
		case -15:
			Log.d(TAG, mInstallPath + " ======================== install failed: it is a test-only package");
			break;
		case -16:
			Log.d(TAG, mInstallPath + " ======================== install failed: contains native code, but none that is compatible with the the device's CPU_ABI ");
			break;
		case -17:
			Log.d(TAG, mInstallPath + " ======================== install failed: package uses a feature that is not available ");
			break;
		case -18:
			Log.d(TAG, mInstallPath + " ======================== install failed: a secure container mount point couldn't be accessed on external media ");
			break;
		case -19:
			Log.d(TAG, mInstallPath + " ======================== install failed: the new package couldn't be installed in the specified install location ");
			break;
		case -20:
			Log.d(TAG, mInstallPath + " ======================== install failed: the media is not available ");
			break;
		case -110:
			Log.d(TAG, mInstallPath + " ======================== install failed: the system failed to install the package because of system issues ");
			break;
		// parser failures
		case -100:
			Log.d(TAG, mInstallPath + " ======================== install failed: a path that is not a file, or does not end with the expected '.apk' extension");
			break;
		case -101:
			Log.d(TAG, mInstallPath + " ======================== install failed: the parser was unable to retrieve the AndroidManifest.xml file");
			break;
		case -102:
			Log.d(TAG, mInstallPath + " ======================== install failed: the parser encountered an unexpected exception");
			break;
		case -103:
			Log.d(TAG, mInstallPath + " ======================== install failed: parser did not find any certificates in the .apk ");
			break;
		case -104:
			Log.d(TAG, mInstallPath + " ======================== install failed: parser found inconsistent certificates on the files in the .apk");
			break;
		case -105:
			Log.d(TAG, mInstallPath + " ======================== install failed: parser encountered a CertificateEncodingException");
			break;
		case -106:
			Log.d(TAG, mInstallPath + " ======================== install failed: parser encountered a bad or missing package name in the manifest ");
			break;
		case -107:
			Log.d(TAG, mInstallPath + " ======================== install failed: parser encountered a bad shared user id name in the manifest ");
			break;
		case -108:
			Log.d(TAG, mInstallPath + " ======================== install failed: parser encountered some structural problem in the manifest ");
			break;
		case -109:
			Log.d(TAG, mInstallPath + " ======================== install failed: parser did not find any actionable tags (instrumentation or application) in the manifest");
			break;
		default:
			Log.d(TAG, mInstallPath + " ======================== install failed: unknow reason ");
			break;
		}
		
		return isInstallSuccess;
	}
}
