package com.syvorio.wowsearch.adapter;

/**
 * <!-- Description: 大缩略图列表数据对象的接口 -->
 */
public interface ThumbnailListItem {

	/**
	 * <!-- Description: 设置图标 -->
	 */
	public void updateThumbnail();

	/**
	 * <!-- Description: 获取分类名称 -->
	 * 
	 * @return String
	 */
	public String getCategory();

	/**
	 * <!-- Description: 获取ID -->
	 * 
	 * @return String
	 */
	public String getId();
	
	/**
	 * <!-- Description: 获取缩略图尺寸 -->
	 * 
	 * @return String
	 */
	public String getThumbSize();
	
	/**
	 * <!-- Description: 获取缩略图Url -->
	 * 
	 * @return String
	 */
	public String getThumbnailUrl();
}
