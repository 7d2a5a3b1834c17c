/*
 * Carries a picture item and its list of source parts into the picture download page. Both are set
 * only by the two-argument constructor, and the no-argument one leaves them null. compareUri
 * returns 0 for every argument and release does nothing, so the data stays until the object is
 * dropped.
 */
package com.syvorio.wowsearch.uri.impl;

import com.syvorio.wowsearch.data.SourcesPartItem;
import com.syvorio.wowsearch.data.letou.LtPictureItem;
import com.syvorio.wowsearch.uri.IUri;
import com.syvorio.wowsearch.uri.SimpleUri;

import java.util.List;

public class PictureDownloadUri extends SimpleUri {
	static final String TAG = "PictureDownloadUri";
	public final String PICTURE_DOWNLOAD = "picture";
	private final String mCurrentPageName = "picture_download";
	private LtPictureItem mLtPictureItem;
	private List<SourcesPartItem> mListSourcePart;

	public PictureDownloadUri(){}
	public PictureDownloadUri(LtPictureItem ltPictureItem,List<SourcesPartItem> listSourcePart) {
		super();
		mLtPictureItem = ltPictureItem;
		mListSourcePart = listSourcePart;
	}

	public int compareUri(IUri nextUri) {
		if(nextUri != null&&nextUri instanceof PictureDownloadUri){
		}
		return 0;
	}
	
	public void release() {
		
	}
	
	public LtPictureItem getLtVideoItem(){
		return mLtPictureItem;
	}
	
	/**
	 * Returns the list passed to the constructor as it is, not a copy; it is null after the
	 * no-argument constructor.
	 */
	public List<SourcesPartItem> getPicturePartItems(){
		return mListSourcePart;
	}
}
