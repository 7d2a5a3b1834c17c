/*
 * Sets the manager's update flag on any content change, so the manager's polling task sends a
 * widget refresh; manager must be assigned first.
 */
package com.syvorio.wowsearch.appwidget;

class UpdateFlagListener implements
		WowSearchAppWidgetDataManager.OnDataContentChangedListener {
	WowSearchAppWidgetDataManager manager;

	@Override
	public void onDataContentChanged() {
		this.manager.mUpdateFlag = true;
	}
}
