/*
 * Queues downloaded packages and installs them one at a time through InstallService. install()
 * adds an item to mInstallList and, when unknown-source installs are allowed and nothing is
 * running, dispatchInstall() starts the service for the head item's file path. The service reports
 * back by posting to mInstallHandler, which updates the download status, removes the head and
 * dispatches the next item, stopping the service once the list is empty. Before each start, two
 * signature checks choose the install style and decide whether an installed copy must be
 * uninstalled first.
 */
package com.syvorio.wowsearch.service.install;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.syvorio.wowsearch.R;
import com.syvorio.wowsearch.data.letou.LtGameOrSoftItem;
import com.syvorio.wowsearch.local.LocalDataManager;
import com.syvorio.wowsearch.local.LocalItem;
import com.syvorio.wowsearch.observer.DownloadStatusObservable;
import com.syvorio.wowsearch.observer.LocalResourceObservable;
import com.syvorio.wowsearch.utils.AppInfoUtil;
import com.syvorio.wowsearch.utils.Config;
import com.syvorio.wowsearch.utils.Helper;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class InstallManager {

	private static final String TAG = "wowSearch:InstallManager";

	public static final int INSTALL_MSG_WHAT = 1;

	public static final String BUNDLE_PATH_KEY = "path";
	public static final String BUNDLE_STYLE_KEY = "style";
	public static final String BUNDLE_SIGNATURES_KEY = "signatures";
	public static final String BUNDLE_UNINSTALL_PACKAGE_NAME = "UninstallPkgName";

	public static final int MSG_ACTION_CALL_SYSTEM_INSTALLER = -1;
	public static final int MSG_ACTION_PACKAGE_ADDED = -2;

	private static final String INSTALL_SERVICE = "com.syvorio.wowsearch.service.installservice";

	/**
	 * Set only by init; getInstance returns null until init has run, and InstallService checks for
	 * that.
	 */
	private static InstallManager mInstance = null;

	private Context mContext;
	/**
	 * Set when dispatching begins and cleared only in stopInstallService on an empty queue;
	 * install() dispatches only while it is false, so later items wait for the handler to reach
	 * them.
	 */
	private boolean mIsInstalling = false;

	private boolean mIsInstallSettingFlag = false;
	// -1 means not checked yet, 1 means true, 0 means false.
	private int mIsSameSignature = -1;

	/**
	 * Items waiting to install, in order; index 0 is the item currently handed to the service. The
	 * list is also the lock shared by install callers and the main-thread handler.
	 */
	private List<LocalItem> mInstallList = new ArrayList<LocalItem>();

	private InstallManager(Context ctx) {
		mContext = ctx;
	}

	// Use this method to initialize a InstallManager object before you use it's
	// other methods.
	public static void init(Context ctx) {
		if (null == mInstance) {
			mInstance = new InstallManager(ctx);
		}
	}

	/**
	 * Unlike init(ctx), forceInit replaces the stored context even when the instance already
	 * exists; that context is used for dialogs, toasts, settings and service starts.
	 */
	public static void init(Context ctx, boolean forceInit) {
		if (null == mInstance) {
			mInstance = new InstallManager(ctx);
		}
		if (forceInit) {
			mInstance.mContext = ctx;
		}
	}

	public static synchronized InstallManager getInstance() {
		return mInstance;
	}

	/**
	 * Offers either opening application settings or discarding the head item of the queue.
	 */
	private void showUnknowAppsInstallSetting() {
		if (!mIsInstallSettingFlag) {
			mIsInstallSettingFlag = false;
			AlertDialog.Builder ab = new AlertDialog.Builder(mContext);
			ab.setTitle(mContext.getString(R.string.alert_title));
			ab.setMessage(mContext.getString(R.string.alert_content));
			ab.setPositiveButton(mContext.getString(R.string.open),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							setInstallSetting();

						}
					}).setNegativeButton(
					mContext.getString(R.string.download_not_install),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Declining discards the head item: its file and local record are
							// deleted, its status is set to 3 and it leaves the queue. No dispatch
							// follows, so remaining items wait for the next install() call.
							LocalItem l = mInstallList.get(0);
							String category = l.getCategory();
							String id = l.getId();
							Helper.deleteFile(Config.getFilePath(category,
									l.getFilename()));
							LocalDataManager.getInstance().deleteLocalItem(
									category, id);
							DownloadStatusObservable.getInstance()
									.updateDownloadStatus(
											category,
											id,
											3);
							mIsInstallSettingFlag = false;
							mInstallList.remove(0);
							dialog.dismiss();
						}
					}).setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Cancelling only closes the dialog; the item stays at the head of the
							// queue.
							dialog.dismiss();
						}
					});
			ab.create().show();
		}
	}

	/**
	 * A null or already-queued item is not added, but the permission check and dispatch still run,
	 * so install(null) retries the existing queue.
	 */
	public synchronized void install(LocalItem item) {
		try {
			synchronized (mInstallList) {
				if (!mInstallList.contains(item) && item != null) {
					mInstallList.add(item);
				}
				if (!isInstallingUnknownAppsAllowed()) {
					showUnknowAppsInstallSetting();
				} else {
					// Only an idle manager starts dispatching; otherwise the handler picks up the
					// new item after the current one finishes.
					if (!mIsInstalling) {
						mIsInstalling = true;
						dispatchInstall();
					}
				}
			}
		} catch (Exception e) {
			Log.d(TAG, " install exception in InstallManager "
					+ e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Runs on the main looper. arg1 1 is success, 0 is failure and a negative value means the
	 * package went to a system screen; obj is the path and arg2 is only logged.
	 */
	private Handler mInstallHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			try {
				synchronized (mInstallList) {
					int result = msg.arg1;
					int detail = msg.arg2;
					String packagePath = (String) msg.obj;
					String message = null;
					boolean result_bool = true;
					// The result is always attributed to the head item. With an empty queue this
					// throws, the exception is logged and the dispatch below is skipped.
					LocalItem tmpLocalItem = mInstallList.get(0);
					String pkgCategroy = tmpLocalItem.getCategory();
					String id = tmpLocalItem.getId();
					String pkgName = null;
					// pkgName is known only when the item carries a list item, which is cast to
					// LtGameOrSoftItem.
					if(tmpLocalItem.getListItem() != null){
						LtGameOrSoftItem letouItem = (LtGameOrSoftItem)tmpLocalItem.getListItem();
						pkgName = letouItem.getPackage();
					}
					if (result == 1) {
						Log.d(TAG, packagePath + " ================ "
								+ "install success!");
						message = mContext
								.getString(R.string.install_apk_suc);
						DownloadStatusObservable.getInstance()
								.updateDownloadStatus(pkgCategroy, id,
										4);
						LocalResourceObservable.getInstance().addItem();
					} else if (result == 0) {
						Log.d(TAG, packagePath + " ================ "
								+ "install failed!");
						message = mContext
								.getString(R.string.install_apk_failed);
						LtGameOrSoftItem letouItem = (LtGameOrSoftItem)tmpLocalItem.getListItem();
						// On failure the status is not fixed; it comes from checking the package
						// in the system against the item's version code.
						int status = AppInfoUtil.checkPackageInSystem(mContext, pkgName, letouItem.getVCode());
						DownloadStatusObservable.getInstance()
								.updateDownloadStatus(pkgCategroy, id,
										status);
					} else if (result < 0){
						Log.d(TAG, packagePath + " ================ "
								+ "install by System !");
						DownloadStatusObservable.getInstance().updateDownloadStatus(pkgCategroy, id, 3);
						// For the system-screen case the apk is kept and no toast is shown, since
						// that screen still reads the file; the local record is still deleted
						// below.
						result_bool = false;
					}
					LocalDataManager.getInstance().deleteLocalItem(
							tmpLocalItem.getCategory(), tmpLocalItem.getId());
					Log.d(TAG, "install detail ======================== "
							+ detail);
					if (result_bool) {
						Helper.deleteFile(Config.getFilePath(pkgCategroy,
								tmpLocalItem.getFilename()));
						Toast.makeText(mContext,
								tmpLocalItem.getFilename() + message, 8000)
								.show();
					}
					mInstallList.remove(0);
				}
				// Runs outside the lock; dispatchInstall takes it again itself.
				dispatchInstall();
			} catch (Exception e) {
				Log.d(TAG, " on receive exception in InstallManager "
						+ e.getMessage());
				e.printStackTrace();
			}
		}
	};

	public Handler getInstallHandler() {
		return mInstallHandler;
	}

	/**
	 * Reads the INSTALL_NON_MARKET_APPS secure setting and treats a missing value as 0, meaning
	 * not allowed.
	 */
	public boolean isInstallingUnknownAppsAllowed() {
		return Settings.Secure.getInt(mContext.getContentResolver(),
				Settings.Secure.INSTALL_NON_MARKET_APPS, 0) > 0;
	}

	/**
	 * Only opens the settings screen; nothing here resumes the queue afterwards.
	 */
	public void setInstallSetting() {
		try {
			Intent mIntent = new Intent();
			mIntent.setAction("android.settings.APPLICATION_SETTINGS");
			if (mContext != null) {
				mContext.startActivity(mIntent);
			}
		} catch (Exception e) {
			Log.d(TAG, " set install setting exception in InstallManager "
					+ e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * With an empty queue it stops the service and clears mIsInstalling so a later install()
	 * dispatches again. Otherwise it starts the service for the head item's path.
	 */
	private void dispatchInstall() {
		try {
			synchronized (mInstallList) {
				Log.d(TAG,
						"InstallManager install list remain ================== "
								+ mInstallList.size());
				if (mInstallList.size() == 0) {
					Log.d(TAG, "InstallManager ================== install finish");
					stopInstallService();
				} else {
					LocalItem tmpLocalItem = mInstallList.get(0);
					startInstallService(Config.getFilePath(
							tmpLocalItem.getCategory(),
							tmpLocalItem.getFilename()));
				}
			}
		} catch (Exception e) {
			Log.d(TAG, "dispatch install exception in InstallManager "
					+ e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Lets InstallService confirm that a start request still matches the head of the queue; null
	 * when the queue is empty.
	 */
	public String getPendingInstallPath() {
		synchronized (mInstallList) {
			if (mInstallList.isEmpty()) {
				return null;
			}
			LocalItem tmpLocalItem = mInstallList.get(0);
			return Config.getFilePath(tmpLocalItem.getCategory(),
					tmpLocalItem.getFilename());
		}
	}

	private void startInstallService(String path) {
		try {
			Intent i = new Intent(INSTALL_SERVICE);
			i.setClass(mContext, InstallService.class);
			Bundle b = new Bundle();
			b.putString(BUNDLE_PATH_KEY, path);
			// true installs through InstallThread, false hands the apk to the system installer.
			b.putBoolean(BUNDLE_STYLE_KEY, checkSignature());
			// False only when an installed copy has different signatures. The archive's package
			// name is then passed so the service can uninstall that copy first.
			boolean isSameSign = checkPkgSignUninstall(path);
			if (isSameSign == false) {
				b.putString(BUNDLE_UNINSTALL_PACKAGE_NAME, mContext
						.getPackageManager().getPackageArchiveInfo(path, 0).packageName );
			}
			b.putBoolean(BUNDLE_SIGNATURES_KEY, isSameSign);
			i.putExtras(b);
			if (mContext != null) {
				mContext.startService(i);
			}
		} catch (Exception e) {
			Log.d(TAG, " start service exception in InstallManager "
					+ e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * True when this app's signatures match those of the settings provider package. The result is
	 * cached in mIsSameSignature, so the PackageManager lookups run only on the first call.
	 */
	public boolean checkSignature() {
		boolean isSameSign = true;

		try {
			Log.d(TAG,"mIsSameSignature : "+mIsSameSignature +",1-->true,0-->false.");
			if (mIsSameSignature == 1) {
				isSameSign = true;
			} else if (mIsSameSignature == 0) {
				isSameSign = false;
			} else {
				PackageInfo pinfo = mContext.getPackageManager()
						.getPackageInfo(mContext.getPackageName(),
								PackageManager.GET_SIGNATURES);
				Signature[] signatures_wow = pinfo.signatures;
				Signature[] signatures_sys = mContext.
						getPackageManager().
						getPackageInfo("com.android.providers.settings", 
								PackageManager.GET_SIGNATURES).
						signatures;
				// Do the comparison.
				isSameSign = IsSignaturesSame(signatures_wow, signatures_sys);
				Log.d(TAG, "signatures are =============== " + isSameSign);
				if (isSameSign) {
					mIsSameSignature = 1;
				} else {
					mIsSameSignature = 0;
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			// If either package is not found, false is cached and every later call returns false.
			mIsSameSignature = 0;
			isSameSign = false;
		}

		return isSameSign;
	}


	/** Match the signatures. */
	private boolean IsSignaturesSame(Signature[] s1, Signature[] s2) {
		
		// Compares as sets, so order and duplicates are ignored: [A, B] matches [B, A, A]. A null
		// array on either side gives false.
		boolean result = false;
		
		if (s1 == null || s2 == null) {
			return result;
		}

		HashSet<Signature> set1 = new HashSet<Signature>();
		for (Signature sig : s1) {
			set1.add(sig);
		}
		HashSet<Signature> set2 = new HashSet<Signature>();
		for (Signature sig : s2) {
			set2.add(sig);
		}

		if (set1.equals(set2)) {
			result = true;
		}

		return result;
	}

	private void stopInstallService() {
		try {
			Intent i = new Intent(INSTALL_SERVICE);
			i.setClass(mContext, InstallService.class);
			if (mContext != null) {
				mContext.stopService(i);
			}
			mIsInstalling = false;
		} catch (Exception e) {
			Log.d(TAG, " stop service exception in InstallManager "
					+ e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * True when the installed copy has the same signatures or reports none. Any exception also
	 * gives true, including NameNotFoundException when the package is not installed. If the
	 * archive's certificates cannot be read while a copy is installed, the comparison yields
	 * false.
	 */
	public boolean checkPkgSignUninstall(String packagePath) {
		boolean isNeedUninstall = true;
		try {
			PackageManager pm = mContext.getPackageManager();
			String pkgName = pm.getPackageArchiveInfo(packagePath, 0).packageName;
			
			// Get the package uninstall signature.
			Signature[] signatures_uninstall = collectCertificates(packagePath);
			 
			// Get the package install signature.
			PackageInfo pinfo =pm.getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);
			Signature[] signatures_install = pinfo.signatures;
			if (signatures_install == null) {
				// If package install signature is null, it means no such package installed .
				isNeedUninstall = true; 
				Log.d(TAG, "checkPkgSignUninstall : "+pkgName+" not install !!!");
			}else{
				// Compare the package signature.
				isNeedUninstall = IsSignaturesSame(
						signatures_uninstall,
						signatures_install);
				Log.d(TAG, "checkPkgSignUninstall signatures are ===== "
						+ isNeedUninstall);
			}
		} catch (Exception e) {
			Log.d(TAG, "checkPkgSignUninstall =====" + Log.getStackTraceString(e));
			isNeedUninstall = true;
		}
		return isNeedUninstall;
	}

	/**
	 * Returns null when reading fails; readBuffer is scratch space and its contents are discarded.
	 */
	private Certificate[] loadCertificates(JarFile jarFile, JarEntry je,
			byte[] readBuffer) {

		Certificate[] localCerts = null;
		try {
			InputStream is = new BufferedInputStream(jarFile.getInputStream(je));
			while (is.read(readBuffer, 0, readBuffer.length) != -1) {
				// The entry must be read completely before its certificates are available.
			}
			is.close();
			localCerts = (je != null) ? je.getCertificates() : null;
		} catch (IOException e) {
			Log.w(TAG, "Exception reading " + je.getName() + " in "
					+ jarFile.getName(), e);
		} catch (RuntimeException e) {
			Log.w(TAG, "Exception reading " + je.getName() + " in "
					+ jarFile.getName(), e);
		}
		return localCerts;
	}

	/**
	 * @param apkPath
	 *            The package path.
	 */
	public Signature[] collectCertificates(String apkPath) {
		try {
			// The single-argument JarFile constructor verifies signed entries, so entry
			// certificates come from the META-INF signature files.
			JarFile jarFile = new JarFile(apkPath);
			Certificate[] certs = null;

			final Enumeration<JarEntry> entries = jarFile.entries();
			JarEntry je;
			// Only the first entry outside META-INF is checked.
			do {
				// An archive holding only directories and META-INF entries has no entry to check,
				// so the result is null.
				if (!entries.hasMoreElements()) {
					return null;
				}
				je = entries.nextElement();
			} while (je.isDirectory() || je.getName().startsWith("META-INF/"));

			byte[] readBuffer = new byte[8192];
			Certificate[] localCerts = loadCertificates(jarFile, je,
					readBuffer);
			Log.i(TAG, "File " + apkPath + " entry " + je.getName()
					+ ": certs=" + certs + " ("
					+ ((certs != null) ? certs.length : 0) + ")");
			if (localCerts == null) {
				Log.e(TAG, "Package " + apkPath
						+ " has no certificates at entry " + je.getName()
						+ "; ignoring!");
				jarFile.close();
				return null;
			} else if (certs != null && certs.length > 0) {
				for (int i = 0; i < certs.length; i++) {
					boolean found = false;
					for (int j = 0; j < localCerts.length; j++) {
						if (certs[i] != null && certs[i].equals((localCerts[j]))) {
							found = true;
							break;
						}
					}
					if (found && (certs.length == localCerts.length)) {
						continue;
					} else {
						Log.e(TAG, "Package " + apkPath
								+ " has mismatched certificates at entry "
								+ je.getName() + "; ignoring!");
						jarFile.close();
						return null;
					}
				}
			} else {
				certs = localCerts;
			}
			// Each certificate's encoded form becomes a Signature, so the array can be compared
			// with PackageInfo.signatures of an installed package.
			if (certs != null && certs.length > 0) {
				final int N = certs.length;
				Signature[] mSignatures = new Signature[certs.length];
				for (int i = 0; i < N; i++) {
					mSignatures[i] = new Signature(certs[i].getEncoded());
				}
				return mSignatures;
			} else {
				Log.e(TAG, "Package " + apkPath + " has no certificates; ignoring!");
				return null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (CertificateEncodingException e) {
			e.printStackTrace();
		}
		// Reached after an IOException or CertificateEncodingException, which are only printed.
		return null;
	}
}
