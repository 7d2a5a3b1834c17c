/*
 * Holds the state of one album page as a plain value object: the album type and chosen album name,
 * given at construction or through setters, the loaded directory contents and a page counter that
 * starts at 1. compareUri returns 0 for every argument and release frees nothing, so the object
 * keeps all its data until it is dropped.
 */
package com.syvorio.wowsearch.uri.impl;

import com.syvorio.wowsearch.local.DirectoryContents;
import com.syvorio.wowsearch.uri.IUri;
import com.syvorio.wowsearch.uri.SimpleUri;

public class AlbumUri extends SimpleUri {
	private final String mCurrentPageName = "album";
	
	//专辑类型
	private String mAlumType;
	
	//当前选中专辑名
	private String mSpecifiedAlbum;
	
	//当前专辑内容
	private DirectoryContents mAlbum;
	
	//当前页数
	private int mCurrentPage = 1;

	public AlbumUri() {}
	public AlbumUri(String albumType,String specifiedAlbum){
		mAlumType = albumType;
		mSpecifiedAlbum = specifiedAlbum;
	}
	public void setSpecifiedAlbum(String specifiedAlbum){
		mSpecifiedAlbum = specifiedAlbum;
	}
	public String getSpecifiedAlbum(){
		return mSpecifiedAlbum;
	}
	
	public void setAlbum(DirectoryContents album){
		mAlbum = album;
	}
	public DirectoryContents getAlbum(){
		return mAlbum;
	}
	
	/**
	 * Stores the page unchecked; because the field starts at 1, pages count from 1.
	 */
	public void setCurrentPage(int page){
		mCurrentPage = page;
	}
	public int getCurrentPage(){
		return mCurrentPage;
	}
	
	public String getAlumType() {
		return mAlumType;
	}
	public void setAlumType(String mAlumType) {
		this.mAlumType = mAlumType;
	}
	/**
	 * Returns 0 even when the argument is another AlbumUri, so this uri never counts as the same
	 * uri as the top one.
	 */
	@Override
	public int compareUri(IUri topUri) {
		return 0;
	}
	@Override
	public void release() {
		
	}

}
