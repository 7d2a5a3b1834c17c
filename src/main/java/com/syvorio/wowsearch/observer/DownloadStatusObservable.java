/*
 * A single process-wide instance that passes download status changes to every registered observer,
 * in registration order. Each observer is kept once. The two updateDownloadStatus overloads
 * forward either a category-and-id key or a package-name key to the matching observer method.
 */
package com.syvorio.wowsearch.observer;

import java.util.ArrayList;
import java.util.List;

public class DownloadStatusObservable {

    private static DownloadStatusObservable sInstance = new DownloadStatusObservable();
    
    private List<DownloadStatusObserver> mObservers = new ArrayList<DownloadStatusObserver>();
    
    private DownloadStatusObservable(){}
    
    public static DownloadStatusObservable getInstance(){
        return sInstance;
    }
    
    public void registerObserver(DownloadStatusObserver observer){
        // The duplicate check goes through indexOf, which uses equals, so an equal observer
        // registered twice is stored only once.
        if(mObservers.indexOf(observer) == -1){
            mObservers.add(observer);
        }
    }
    
    public void unregisterObserver(DownloadStatusObserver observer){
        // Unknown observers are ignored; only the first equal entry is removed.
        if(mObservers.indexOf(observer) != -1){
            mObservers.remove(observer);
        }
    }
    
    public void updateDownloadStatus(String category, String id, int status){
        for(DownloadStatusObserver observer : mObservers){
            observer.updateDownloadStatus(category, id, status);
        }
    }
    public void updateDownloadStatus(String pkgName, int status){
        for(DownloadStatusObserver observer : mObservers){
            observer.updateDownloadStatus(pkgName, status);
        }
    }
}
