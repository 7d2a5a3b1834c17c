/*
 * Pairs an id with a name and an optional type, and two categories count as equal by id alone.
 */
package com.syvorio.wowsearch.data;

public class SecondaryCategory {

	private String mId;
	private String mName;
	private String mType;
	
	public SecondaryCategory(String id, String name) {
		this.mId = id;
		this.mName = name;
	}
	
	public SecondaryCategory(String id, String name, String type) {
		this.mId = id;
		this.mName = name;
		this.mType = type;
	}
	
	public String getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}
	
	@Override
	public  boolean equals(Object obj){
		boolean isEqual = false;
		if(obj == null){
			return false ;
		}
		if(obj == this ){
			return true;
		}
		if(obj instanceof SecondaryCategory){
			String id = ((SecondaryCategory)obj).getId();
			// Names are ignored here, so ("7","Movies") equals ("7","Films"). The == branch
			// matches ids that are the same reference.
			if(mId.equals(id) || mId == id){
				isEqual = true;
			}
		}
		return isEqual ;
	}

	@Override
	public String toString() {
		return "[id = " + mId +
				",name = " + mName +
				"]";
	}
	
}
