/*
 * Contract for a list result that gives a total count, its items and its promotion entries.
 */
package com.syvorio.wowsearch.data;

import java.util.List;

public interface DataList {
    public int getTotalCount();
    public List<ListItem> getDataList();
    public List<PromotionInfoItem> getPromotionList();
}
