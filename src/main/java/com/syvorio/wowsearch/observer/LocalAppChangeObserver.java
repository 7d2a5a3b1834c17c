/*
 * Receiver for installed-application changes, with single-item and list forms of add-or-update and
 * delete, and a request to reload all app data.
 */
package com.syvorio.wowsearch.observer;

import com.syvorio.wowsearch.service.packsync.InstalledApplicationInfo;

import java.util.List;

public interface LocalAppChangeObserver {
    public void addOrUpdateAppItem(InstalledApplicationInfo item);
    public void deleteAppItem(InstalledApplicationInfo item);
    public void addOrUpdateAppItems(List<InstalledApplicationInfo> items);
    public void deleteAppItems(List<InstalledApplicationInfo> items);
    public void refreshAllAppsData();
}
