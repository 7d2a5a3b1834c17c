/*
 * A singleton that maps a category name to a new, empty item of the matching subclass, which the
 * caller then fills with load.
 */
package com.syvorio.wowsearch.data.letou;

import com.syvorio.wowsearch.data.ItemFactory;

public class LtItemFactory extends ItemFactory {
	private static LtItemFactory sInstance = new LtItemFactory();
	private LtItemFactory() {
	}
	
	public static LtItemFactory getInstance() {
		return sInstance;
	}
	
	/**
	 * type must be non-null. Checks run in order: "game", "soft" and "app" share one class, and
	 * any name ending in "picture" selects the picture item.
	 */
	public LtDataItemBase getItem(String type) {
		if (type.equals("game") || type.equals("soft") || type.equals("app")) {
			return new LtGameOrSoftItem();
		}else if (type.equals("video")) {
			return new LtVideoItem();
			
		}else if (type.endsWith("picture")) {
			return new LtPictureItem();
		}else if (type.equals("novel")) {
			return new LtNovelItem();
		}else {
			// Callers get null for any other type.
			return null;
		}
	}
}
