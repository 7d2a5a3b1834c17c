/*
 * Manager uri for local files, holding a list of directory entries and a fixed key. Equality and
 * compareUri come from LocalResourceManagerUri, so classification and sort decide whether two such
 * uris match.
 */
package com.syvorio.wowsearch.uri.impl;

import com.syvorio.wowsearch.data.DirectoryContentData;

import java.util.ArrayList;
import java.util.List;

public class FileLocalResourceManagerUri extends LocalResourceManagerUri {
	private final String mUniquelyIdentify = "MGR_LOCAL_FILE";
	private final String mCurrentPageName = "file_local_resource_manage";
	private List<DirectoryContentData> mFileLocalResource = new ArrayList<DirectoryContentData>();
	public FileLocalResourceManagerUri(){super();}
	/**
	 * The sort is stored exactly as passed, for example the video or picture constant of the
	 * parent class.
	 */
	public FileLocalResourceManagerUri(int classification,String sort){super(classification,sort);}
	public List<DirectoryContentData> getFileLocalResource() {
		return mFileLocalResource;
	}
	public void setFileLocalResource(List<DirectoryContentData> fileLocalResource) {
		this.mFileLocalResource = fileLocalResource;
	}
	@Override
	public String getUniquelyIdentify() {
		return mUniquelyIdentify;
	}
	@Override
	public void release() {
		// Empties the list in place, so callers holding it see it empty.
		if(mFileLocalResource!=null)mFileLocalResource.clear();
	} 
}
