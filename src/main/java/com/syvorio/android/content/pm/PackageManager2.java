/*
 * Wraps the system package service for deleting and installing packages, exposed as one lazily
 * created shared instance. Deletion goes straight to the package service binder. Its result comes
 * back through an in-process stub that turns the numeric return code into a success flag.
 * Installation instead copies an APK file into a PackageInstaller session and commits it, then
 * learns the outcome from a one-shot broadcast receiver keyed to the session id. Both paths call
 * the caller's observer only when one is given, so a null observer is allowed.
 */
package com.syvorio.android.content.pm;

import android.app.ActivityThread;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.IPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.UserHandle;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PackageManager2 {
    public interface PackageDeleteObserver {
        void onPackageDeleted(String packageName, boolean success);
    }

    public interface PackageInstallObserver {
        void onPackageInstalled(String packageName, int returnCode);
    }

    /**
     * Return code that the delete stub treats as success; any other value is reported as failure.
     */
    public static final int DELETE_SUCCEEDED = 1;

    /**
     * The install flags that choose the storage; a session always replaces an installed package,
     * so the replace flag (2) needs nothing.
     */
    private static final int INSTALL_EXTERNAL = 0x8;
    private static final int INSTALL_INTERNAL = 0x10;

    /**
     * Each session's status comes back as a broadcast of this action followed by the session id.
     */
    private static final String ACTION_INSTALL_STATUS = "com.syvorio.android.content.pm.INSTALL_STATUS.";

    /**
     * The holder class delays creating the instance until getInstance first touches it, and JVM
     * class initialization makes that creation happen once.
     */
    static class PackageManager2Holder {
        static PackageManager2 INSTANCE = new PackageManager2();
    }

    public static PackageManager2 getInstance() {
        return PackageManager2Holder.INSTANCE;
    }

    private PackageManager2() {
    }

    /**
     * Looks the binder up again on every call rather than keeping it.
     */
    private IPackageManager getPackageManager() {
        return IPackageManager.Stub.asInterface(ServiceManager.getService("package"));
    }

    public void deletePackage(String packageName, PackageDeleteObserver observer, int flags) throws RemoteException {
        // Asks the service to remove the highest version of the package for the calling user; the
        // caller's flags are passed through unchanged.
        getPackageManager().deletePackageAsUser(packageName, PackageManager.VERSION_CODE_HIGHEST,
                new InternalPackageDeleteObserver(packageName, observer), UserHandle.myUserId(), flags);
    }

    /**
     * Writes the APK into a PackageInstaller session of this app and commits it. The callback
     * arrives on the main thread with the session's status broadcast, carrying the
     * PackageManager.INSTALL_* code the system reports; an APK that can't be written into the
     * session is reported at once as INSTALL_FAILED_INTERNAL_ERROR.
     */
    public void installPackage(Uri packageURI, PackageInstallObserver observer, int flags, String installerPackageName) throws RemoteException {
        Context context = ActivityThread.currentApplication();
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        // Only the path of the URI is used, so the URI must name a local file.
        File apk = new File(packageURI.getPath());

        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // The session is sized to the file up front; a file that does not exist reports length 0
        // here.
        params.setSize(apk.length());
        // External is checked first, so flags holding both bits (for example 0x18) prefer external
        // storage. With neither bit set, no location is set and the session keeps its default.
        if ((flags & INSTALL_EXTERNAL) != 0) {
            params.setInstallLocation(PackageInfo.INSTALL_LOCATION_PREFER_EXTERNAL);
        } else if ((flags & INSTALL_INTERNAL) != 0) {
            params.setInstallLocation(PackageInfo.INSTALL_LOCATION_INTERNAL_ONLY);
        }
        if (installerPackageName != null) {
            params.setInstallerPackageName(installerPackageName);
        }

        PackageInstaller.Session session = null;
        try {
            int sessionId = installer.createSession(params);
            session = installer.openSession(sessionId);
            InputStream in = new FileInputStream(apk);
            // The write is declared with the file's full length, matching the size given to the
            // session.
            OutputStream out = session.openWrite("base.apk", 0, apk.length());
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                // fsync forces the copied bytes to storage before the streams are closed and the
                // session committed.
                session.fsync(out);
            } finally {
                in.close();
                out.close();
            }

            String action = ACTION_INSTALL_STATUS + sessionId;
            // The receiver is registered before commit, so a status broadcast sent right after
            // commit finds it waiting.
            context.registerReceiver(new InternalPackageInstallObserver(observer), new IntentFilter(action));
            // The session id serves as request code and as the action suffix, so each session gets
            // its own PendingIntent and its own receiver match.
            session.commit(PendingIntent.getBroadcast(context, sessionId, new Intent(action), 0).getIntentSender());
        } catch (IOException e) {
            if (session != null)
                session.abandon();
            if (observer != null)
                observer.onPackageInstalled(null, PackageManager.INSTALL_FAILED_INTERNAL_ERROR);
        } finally {
            // Closing drops only this process's handle; a committed session goes on installing.
            if (session != null)
                session.close();
        }
    }

    /**
     * Hears the status of one session, once.
     */
    private static class InternalPackageInstallObserver extends BroadcastReceiver {
        PackageInstallObserver mObserver;

        public InternalPackageInstallObserver(PackageInstallObserver observer) {
            mObserver = observer;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Unregistering first makes the receiver handle one broadcast and leaves nothing
            // registered for a finished session.
            context.unregisterReceiver(this);
            // A broadcast without a status counts as failure.
            int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
            // The system adds the old return code; without it success reads as INSTALL_SUCCEEDED
            // and any other status as INSTALL_FAILED_INTERNAL_ERROR.
            int returnCode = intent.getIntExtra(PackageInstaller.EXTRA_LEGACY_STATUS,
                    status == PackageInstaller.STATUS_SUCCESS ? PackageManager.INSTALL_SUCCEEDED
                            : PackageManager.INSTALL_FAILED_INTERNAL_ERROR);
            if (mObserver != null)
                mObserver.onPackageInstalled(intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME), returnCode);
        }
    }

    /**
     * Binder stub that the package service calls back when a deletion ends.
     */
    private static class InternalPackageDeleteObserver extends IPackageDeleteObserver.Stub {
        String mPackageName;
        PackageDeleteObserver mObserver;

        public InternalPackageDeleteObserver(String packageName, PackageDeleteObserver observer) {
            mPackageName = packageName;
            mObserver = observer;
        }

        @Override
        public void packageDeleted(String packageName, int returnCode) throws RemoteException {
            // The package name comes from the service callback; returnCode 1 maps to true,
            // anything else to false.
            if (mObserver != null)
                mObserver.onPackageDeleted(packageName, returnCode == DELETE_SUCCEEDED);
        }
    }
}
