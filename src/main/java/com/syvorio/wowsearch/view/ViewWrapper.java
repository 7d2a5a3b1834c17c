/*
 * Page view type that adds nothing to SlideView.Flip.
 */
package com.syvorio.wowsearch.view;

import com.syvorio.wowsearch.widget.SlideView;

public interface ViewWrapper extends SlideView.Flip{

}
