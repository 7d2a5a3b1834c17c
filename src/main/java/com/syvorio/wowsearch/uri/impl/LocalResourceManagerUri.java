/*
 * Base for local-resource manager uris: adds a sort string to ManagerUri's classification and
 * defines equality on that pair. compareUri turns the equality result into 1 for a match and 0
 * otherwise.
 */
package com.syvorio.wowsearch.uri.impl;

import com.syvorio.wowsearch.uri.IUri;

public abstract class LocalResourceManagerUri extends ManagerUri {
	public static final String LOCAL_RESOURCE_MANAGER_SORT_APPLICATION = "application";
	public static final String LOCAL_RESOURCE_MANAGER_SORT_VIDEO = "video";
	public static final String LOCAL_RESOURCE_MANAGER_SORT_PICTURE = "picture";
	private String mSort;
	public LocalResourceManagerUri(){super();}
	public LocalResourceManagerUri(int classification){super();mCurrentMgrClassification=classification;}
	public LocalResourceManagerUri(int classification,String sort){super();mCurrentMgrClassification=classification;mSort = sort;}
	public String getSort() {return mSort;}
	public int compareUri(IUri topUri) {
		if(equals(topUri))return 1;
		return 0;
	}
	/**
	 * The same instance is equal at once. Otherwise both must be LocalResourceManagerUri objects
	 * with the same classification and the same sort object under !=, so two uris built from the
	 * same sort constant match, and so do two with a null sort.
	 */
	public boolean equals(Object obj) {
		if(obj!=null&&obj == this)return true;
		if(obj!=null && obj instanceof  LocalResourceManagerUri){
			LocalResourceManagerUri tmpUri = (LocalResourceManagerUri)obj;
			if(mCurrentMgrClassification!=tmpUri.getCurrentMgrClassification() || mSort!=tmpUri.getSort())return false;
			return true;
		}
		return false;
	}
}
