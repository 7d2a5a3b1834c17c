/*
 * Popup window with a fixed pull-menu background, a given size and focusability; key events on its
 * content view go to the supplied listener.
 */
package com.syvorio.wowsearch.view;

import android.content.Context;
import android.view.View;
import android.widget.PopupWindow;

import com.syvorio.wowsearch.R;

class MorePopWindow extends PopupWindow {
	public MorePopWindow(Context context, View contentView, int width, int height, boolean focusable, View.OnKeyListener menuKeyListener) {
		super(context);

		// With a null content view, no content is set and the key listener is never attached.
		if (contentView != null) {
			contentView.setOnKeyListener(menuKeyListener);
			setContentView(contentView);
		}

		setBackgroundDrawable(context.getResources().getDrawable(R.drawable.img_pull_menu_default_bg));
		setWidth(width);
		setHeight(height);
		setFocusable(focusable);
	}
}
