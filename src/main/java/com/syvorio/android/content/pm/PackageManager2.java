package com.syvorio.android.content.pm;

import android.content.pm.IPackageDeleteObserver;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.IPackageManager;
import android.net.Uri;
import android.os.RemoteException;
import android.os.ServiceManager;

/**
 * Singleton facade over the system package service; install and delete results come back through
 * the plain observer interfaces below instead of the binder stubs.
 */
public class PackageManager2 {
    public interface PackageDeleteObserver {
        void onPackageDeleted(String packageName, boolean success);
    }

    public interface PackageInstallObserver {
        void onPackageInstalled(String packageName, int returnCode);
    }

    /**
     * Only a delete return code equal to this value is reported as success; every other code maps
     * to false.
     */
    public static final int DELETE_SUCCEEDED = 1;


    /**
     * Holder idiom: INSTANCE is created on the first getInstance call, and class initialization
     * makes that creation happen once.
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
     * Looked up on every call rather than cached, so each request uses whatever binder the service
     * manager returns at that moment.
     */
    private IPackageManager getPackageManager() {
        return IPackageManager.Stub.asInterface(ServiceManager.getService("package"));
    }

    /**
     * The callback arrives on a binder thread, not the caller's thread. A null observer is
     * accepted and the result is then dropped.
     */
    public void deletePackage(String packageName, PackageDeleteObserver observer, int flags) throws RemoteException {
        getPackageManager().deletePackage(packageName, new InternalPackageDeleteObserver(packageName, observer), flags);
    }

    public void installPackage(Uri packageURI, PackageInstallObserver observer, int flags, String installerPackageName) throws RemoteException {
        getPackageManager().installPackage(packageURI, new InternalPackageInstallObserver(observer), flags, installerPackageName);
    }

    private static class InternalPackageInstallObserver extends IPackageInstallObserver.Stub {
        PackageInstallObserver mObserver;

        public InternalPackageInstallObserver(PackageInstallObserver observer) {
            mObserver = observer;
        }

        @Override
        public void packageInstalled(String packageName, int returnCode) throws RemoteException {
            // Observer may be null when the caller wants no callback.
            if (mObserver != null)
                mObserver.onPackageInstalled(packageName, returnCode);
        }
    }

    private static class InternalPackageDeleteObserver extends IPackageDeleteObserver.Stub {
        String mPackageName;
        PackageDeleteObserver mObserver;

        public InternalPackageDeleteObserver(String packageName, PackageDeleteObserver observer) {
            mPackageName = packageName;
            mObserver = observer;
        }

        @Override
        public void packageDeleted(String packageName, int returnCode) throws RemoteException {
            // Reports the package name sent by the service, not the stored mPackageName.
            if (mObserver != null)
                mObserver.onPackageDeleted(packageName, returnCode == DELETE_SUCCEEDED);
        }
    }
}
