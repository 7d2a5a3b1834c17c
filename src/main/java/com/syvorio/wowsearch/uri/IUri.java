/*
 * Navigation entry that rules how it joins a stack and can be released.
 */
package com.syvorio.wowsearch.uri;

public interface IUri {
	
	public final static int OVERRIDE = -1;
	public final static int IGNORE = 1;
	public final static int JUST_ADD = 0;

	
	public int compareUri(IUri topUri);
	
	public void release();
		
}
