/*
 * Runs a one-off background check with the update library each time the service is started, and
 * records in Config whether an update is needed. onStartCommand launches an AsyncLoadingTask
 * unless one is already marked as running. The task builds an UpdateConnection that supplies this
 * app's package name, installed version code and a fixed edition string, then passes it to
 * UpdateManager.bindUpdateServer. When the library calls onConnected, the reported flag becomes a
 * boolean stored through updateSystemFlag.
 */
package com.syvorio.wowsearch.service.system;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import com.syvorio.android.update.UpdateConnection;
import com.syvorio.android.update.UpdateManager;
import com.syvorio.wowsearch.utils.Config;

public class SystemService extends Service{

    static final String TAG="SystemService";
    /**
     * True from the moment a task is launched until its onPostExecute runs, so repeated start
     * commands do not stack overlapping checks; both writes happen on the main thread.
     */
    private boolean mLoading = false;
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        
        if(!mLoading){  
            mLoading = true;
            new AsyncLoadingTask().execute();
        }
        // Not sticky: if the process is killed, the system does not restart the service just to
        // repeat the check.
        return START_NOT_STICKY;
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    class AsyncLoadingTask extends AsyncTask<Void, Void, Void>{

        @Override
        protected Void doInBackground(Void... arg0) {
            Log.d(TAG,"async task to check system update flag");
            UpdateConnection updateConnection=new UpdateConnection(){

                @Override
                public void onConnected(UpdateManager updateManager) {
                    boolean needUpdate=false;
                    // Flag values 2 and 1 both mean an update is needed and log the offered
                    // version; any other value stores false.
                    if(updateManager.getUpdateFlag()==2){
                         Log.d(TAG,"update needed!");
                         Log.d(TAG,"version code : "+updateManager.getVersionCode()+" ,version name: "+updateManager.getVersionName());
                         needUpdate=true;
                    }else if(updateManager.getUpdateFlag()==1){
                         Log.d(TAG,"update needed!");
                         Log.d(TAG,"version code : "+updateManager.getVersionCode()+" ,version name: "+updateManager.getVersionName());
                         needUpdate=true;
                    }else{
                        Log.d(TAG,"don't need to update");
                    }
                    updateSystemFlag(needUpdate);
                }

                @Override
                public int getVersionCode() {
                    int versionCode=-1;
                    try {
                        // this.getPackageName() resolves to the override below, so the lookup uses
                        // the service's own package; on NameNotFoundException the method returns
                        // -1.
                        PackageInfo pinfo =  getPackageManager().getPackageInfo(this.getPackageName(), 0);
                        versionCode=pinfo.versionCode;
                        
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    return versionCode;
                }

                @Override
                public String getPackageName() {
                    return SystemService.this.getPackageName();
                }

                @Override
                public String getEdition() {
                    return "pad";
                }};
            UpdateManager.bindUpdateServer(updateConnection);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
             // Runs after bindUpdateServer has returned, letting the next start command launch a
             // fresh check.
             mLoading = false;
        }
    }
    
    private void updateSystemFlag(boolean needUpdate) {
        Config.setUpdateFlag(needUpdate);
    }
}
