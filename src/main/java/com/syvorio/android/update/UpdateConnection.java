package com.syvorio.android.update;

/**
 * Connection to the update service.
 */
public interface UpdateConnection {

    /**
     * Called when update service is setup.
     */
    void onConnected(UpdateManager um);

    /**
     * Identifies the installed package that the update service checks.
     */
    String getPackageName();

    String getEdition();

    int getVersionCode();
}
