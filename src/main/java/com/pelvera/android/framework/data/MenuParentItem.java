/*
 * Forms one node of a menu tree: a MenuItemData for the entry itself, plus a list of child nodes
 * that are MenuParentItem too. Both are stored by reference, so later changes to the passed list
 * show through getMenuList.
 */
package com.pelvera.android.framework.data;

import android.util.Pair;

import java.util.ArrayList;

public class MenuParentItem {
    private MenuItemData menuItemData;
    private ArrayList<MenuParentItem> lstMenuParentItems;
	private ArrayList<Pair<String, String>> lstUserProperties;
	
    public MenuParentItem(final MenuItemData menuItemData, final ArrayList<MenuParentItem> lstMenuItems) {
        this.menuItemData = menuItemData;
        this.lstMenuParentItems = lstMenuItems;
		// User properties start null and stay null until setUserProps runs, so callers of
		// getUserProps must handle null.
		this.lstUserProperties = null;
    }
	
    public MenuItemData getParentMenu() {
        return menuItemData;
    }
	
    public ArrayList<MenuParentItem> getMenuList() {
        return lstMenuParentItems;
    }
	
	public ArrayList<Pair<String, String>> getUserProps() {
		return lstUserProperties;
	}
	
	public void setUserProps(final ArrayList<Pair<String, String>> lstUserProps ) {
		this.lstUserProperties = lstUserProps;
	}
}
