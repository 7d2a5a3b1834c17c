/*
 * Callback that receives the parameterless subscription-update signal.
 */
package com.syvorio.wowsearch.observer;

public interface SubscribeUpdateObserver {
	public void subscribeUpdate();
}
