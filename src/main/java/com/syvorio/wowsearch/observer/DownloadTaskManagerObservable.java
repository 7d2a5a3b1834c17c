/*
 * An eagerly created singleton that relays the list of downloading tasks, and the completion of
 * each single task, to every registered observer in registration order. Observers are matched by
 * equals and appear at most once.
 */
package com.syvorio.wowsearch.observer;

import com.syvorio.wowsearch.download.DownloadTaskInfo;

import java.util.ArrayList;
import java.util.List;

public class DownloadTaskManagerObservable {
	
	private static final DownloadTaskManagerObservable mObservable = new DownloadTaskManagerObservable();
	
	private List<DownloadTaskManagerObserver> mObservers = new ArrayList<DownloadTaskManagerObserver>();
	private DownloadTaskManagerObservable(){}
	
	public static DownloadTaskManagerObservable getInstance(){
		return mObservable;
	}
	
	public void registerObserver(DownloadTaskManagerObserver observer){
		if (mObservers.indexOf(observer) == -1) {
			mObservers.add(observer);
		}
	}
	public void unregisterObserver(DownloadTaskManagerObserver observer){
		if (mObservers.indexOf(observer) != -1) {
			mObservers.remove(observer);
		}
	}
	
	/**
	 * This overloads Object.notify by its parameter and has nothing to do with monitor
	 * notification; every observer receives the same list instance.
	 */
	public void notify(List<DownloadTaskInfo> list){
		for (DownloadTaskManagerObserver observer : mObservers) {
			observer.updateDownloadingTaskStatus(list);
		}
	}
	
	public void notifyTaskDownloadFinished(DownloadTaskInfo info) {
	    for (DownloadTaskManagerObserver observer : mObservers) {
	        observer.notifyTaskDownloadFinished(info);
	    }
	}
}
