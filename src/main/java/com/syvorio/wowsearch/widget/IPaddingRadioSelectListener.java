package com.syvorio.wowsearch.widget;

/**
 * Told by PaddingRadioControl which item the sliding highlight has settled on.
 */
public interface IPaddingRadioSelectListener {
    void onSelectChanged(int selectedIndex);
}
