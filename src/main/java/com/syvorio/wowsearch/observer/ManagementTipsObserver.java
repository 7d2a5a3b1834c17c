/*
 * Receives the tips text broadcast by ManagementTipsObservable.
 */
package com.syvorio.wowsearch.observer;

public interface ManagementTipsObserver {
    public void setManagementTips(String tips);
}
