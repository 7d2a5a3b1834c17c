/*
 * An eager singleton that relays a parameterless add-item event to at most one observer.
 * Registering replaces the previous observer, and removeObserver clears it regardless of its
 * argument.
 */
package com.syvorio.wowsearch.observer;

public class LocalResourceObservable {

    private static LocalResourceObservable sInstance = new LocalResourceObservable();
    
    private LocalResourceObserver mObserver = null;
    
    private LocalResourceObservable(){}
    
    public static LocalResourceObservable getInstance(){
        return sInstance;
    }
    
    public void addItem(){
        if(null!= mObserver){
            mObserver.addItem();
        }
    }
    
    public void registerObserver(LocalResourceObserver observer){
        mObserver = observer;
    }
    
    public void removeObserver(LocalResourceObserver observer){
        mObserver = null;
    }
    
    
}
