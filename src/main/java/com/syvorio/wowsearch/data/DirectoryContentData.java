/*
 * Holds a text label, an info string and an icon for one directory entry, and sorts entries by
 * their text.
 */
package com.syvorio.wowsearch.data;

import android.graphics.drawable.Drawable;

public class DirectoryContentData implements Comparable<DirectoryContentData> {

    private Drawable mIcon;
    private String mText = "";
    private String mInfo = "";
    private boolean mSelectable = true;

    public DirectoryContentData(String text, String info, Drawable bullet) {
        mIcon = bullet;
        mText = text;
        mInfo =info;
    }

    public String getText() {
        return mText;
    }
    
    public Drawable getIcon() {
        return mIcon;
    }
    

    /**
     * Uses String.compareTo, which is case-sensitive, so "B" sorts before "a". A null text on this
     * side throws IllegalArgumentException.
     */
    @Override
    public int compareTo(DirectoryContentData other) {
         if(mText != null)
            return mText.compareTo(other.getText()); 
         else 
            throw new IllegalArgumentException();
    }
}
