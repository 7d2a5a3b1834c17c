package com.syvorio.wowsearch.appwidget;

/**
 * A tab of the home-screen widget: its label and its index among the tabs.
 */
public class Button {
    private String mName;
    /**
     * Position among the widget's tabs, as the caller gives it; it is not checked.
     */
    private int mIndex;

    public Button(String name, int index) {
        mName = name;
        mIndex = index;
    }

    public String getName() {
        return mName;
    }

    public int getIndex() {
        return mIndex;
    }
}
