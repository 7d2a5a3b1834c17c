/*
 * Callback told that an item was added, with no details passed.
 */
package com.syvorio.wowsearch.observer;

public interface LocalResourceObserver {
    public void addItem();
}
