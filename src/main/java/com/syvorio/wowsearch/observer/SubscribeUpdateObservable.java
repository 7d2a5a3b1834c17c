/*
 * A lazily created singleton that sends a parameterless subscription-update signal to each
 * registered observer in registration order. Registration ignores an observer that is already
 * present by equals.
 */
package com.syvorio.wowsearch.observer;

import java.util.ArrayList;
import java.util.List;

public class SubscribeUpdateObservable {
	final static String TAG = "SubscribeUpdateObservable";
    private static SubscribeUpdateObservable sInstance = null;
    
    private List<SubscribeUpdateObserver> mObservers = new ArrayList<SubscribeUpdateObserver>();
    
    private SubscribeUpdateObservable(){}
    
    public static SubscribeUpdateObservable getInstance(){
       if(sInstance  == null){
           sInstance  = new SubscribeUpdateObservable();
       }
       return sInstance;
    }
    
    public void registerObserver(SubscribeUpdateObserver observer){
        if(mObservers.indexOf(observer) == -1){
            mObservers.add(observer);
        }
    }
    
    public void unregisterObserver(SubscribeUpdateObserver observer){
        // Observers that were never registered are ignored; only the first equal entry is removed.
        if(mObservers.indexOf(observer) != -1){
            mObservers.remove(observer);
        }
    }
    
    public void subscribeUpdate(){
        for(SubscribeUpdateObserver observer : mObservers){
            observer.subscribeUpdate();
        }
    }
}
