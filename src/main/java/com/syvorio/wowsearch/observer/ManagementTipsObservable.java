/*
 * A lazily created singleton that broadcasts a tips string to every registered observer in
 * registration order. Each equal observer is kept only once.
 */
package com.syvorio.wowsearch.observer;

import java.util.ArrayList;
import java.util.List;

public class ManagementTipsObservable {

    private static ManagementTipsObservable sInstance = null;
    
    private List<ManagementTipsObserver> mObservers = new ArrayList<ManagementTipsObserver>();
    
    private ManagementTipsObservable(){}
    
    public static ManagementTipsObservable getInstance(){
       // The instance is created on the first call rather than when the class loads.
       if(sInstance  == null){
           sInstance  = new ManagementTipsObservable();
       }
       return sInstance;
    }
    
    public void registerObserver(ManagementTipsObserver observer){
        if(mObservers.indexOf(observer) == -1){
            mObservers.add(observer);
        }
    }
    
    public void unregisterObserver(ManagementTipsObserver observer){
        if(mObservers.indexOf(observer) != -1){
            mObservers.remove(observer);
        }
    }
    
    public void setManagementTips(String tips){
        for(ManagementTipsObserver observer : mObservers){
            observer.setManagementTips(tips);
        }
    }
}
