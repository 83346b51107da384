/*
 * Linear layout that keeps the menu parent item it was built for and returns it through
 * getMenuList.
 */
package com.pelvera.android.framework.menus;

import android.content.Context;
import android.widget.LinearLayout;

import com.pelvera.android.framework.data.MenuParentItem;

public class MainWizardView extends LinearLayout {
	
	// PRIVATE PROPERTIES
	private final MenuParentItem menuParentItem;
	
	// CONSTRUCTORS
	public MainWizardView(final Context context, final MenuParentItem menuParentItemParam) {
		super(context);
		menuParentItem = menuParentItemParam;
	}

	public MenuParentItem getMenuList(){
		return menuParentItem;
	}
}
