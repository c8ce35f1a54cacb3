/*
 * Row holder contract: exposes the row's item, builds its popup menu items, and shows that popup
 * at an anchor.
 */
package com.calrazo.homedj.ui;

import android.view.View;

public interface IListItemHolder {
	Object Item();
	
	/**
	 * Adds a menu item
	 */
	void AddPopupItem(int itemId, String caption, int iconResId, boolean enabled, int blurRadius);
	
	void AddPopupItemAt(int index, int itemId, String caption, int iconResId, boolean enabled, int blurRadius);
	
	void showPopup(View anchor);
	
	View getActionView();
}
