/*
 * Forwards installed-application changes to one observer at a time: single or batched
 * add-or-update, single or batched delete, and a full refresh. Registering replaces any previous
 * observer, and each forward does nothing while no observer is registered.
 */
package com.syvorio.wowsearch.observer;

import com.syvorio.wowsearch.service.packsync.InstalledApplicationInfo;

import java.util.List;

public class LocalAppChangeObservable {
    private static LocalAppChangeObservable sInstance = new LocalAppChangeObservable();
    
    private LocalAppChangeObserver mObserver = null;
    
    public static LocalAppChangeObservable getInstance(){
        return sInstance;
    }
    
    public void registerObserver(LocalAppChangeObserver observer){
        mObserver = observer;
    }
    
    /**
     * Clears the current observer whatever argument is passed.
     */
    public void removeObserver(LocalAppChangeObserver observer){
        mObserver = null;
    }
    
    public void addOrUpdateAppItem(InstalledApplicationInfo item){
        if(null != mObserver){
            mObserver.addOrUpdateAppItem(item);
        }
    }
    
    public void deleteAppItem(InstalledApplicationInfo item){
        if(null != mObserver){
            mObserver.deleteAppItem(item);
        }
    }
    
    public void addOrUpdateAppItems(List<InstalledApplicationInfo> items){
        if(null != mObserver){
            mObserver.addOrUpdateAppItems(items);
        }
    }
    
    public void refreshAllAppsData(){
        if(null != mObserver){
            mObserver.refreshAllAppsData();
        }
    }
    
    public void deleteAppItems(List<InstalledApplicationInfo> items){
        if(null != mObserver){
            mObserver.deleteAppItems(items);
        }
    }
}
