package com.pelvera.android.framework.menus;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewParent;
import android.widget.AdapterView;

import com.pelvera.android.framework.data.MenuItemData;
import com.pelvera.android.framework.data.MenuParentItem;
import com.pelvera.android.framework.listeners.OnOneOffItemClickListener;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;

import java.util.ArrayList;

/**
 * Click on a row of a VerticalListView. An entry with child entries moves the wizard to the page
 * of its submenu; any other entry sends its collection name, mode and mask to the main entry
 * handler, the same message (arg1 300) that MenuGridView sends.
 */
public class VerticalListViewOnClickListener extends OnOneOffItemClickListener {

    private final ArrayList<MenuParentItem> lstMenuParentItem;

    public VerticalListViewOnClickListener(final ArrayList<MenuParentItem> lstMenuParentItem) {
        this.lstMenuParentItem = lstMenuParentItem;
    }

    @Override
    public void onOneOffItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (lstMenuParentItem == null || position < 0 || position >= lstMenuParentItem.size()) {
            reset();
            return;
        }

        final MenuParentItem menuParentItem = lstMenuParentItem.get(position);
        final MenuItemData menuItemData = menuParentItem == null ? null : menuParentItem.getParentMenu();
        if (menuItemData == null) {
            reset();
            return;
        }

        // A submenu only changes the page shown, so the next click is let through at once.
        ArrayList<MenuParentItem> lstChildren = menuParentItem.getMenuList();
        if (lstChildren != null && lstChildren.size() > 0) {
            VerticalWizardView wizardView = findWizardView(parent);
            if (wizardView != null)
                wizardView.moveToMenu(menuParentItem);
            reset();
            return;
        }

        Handler handler = xoneApp.get().getMainEntryHandler();
        if (handler == null) {
            reset();
            return;
        }

        Message message = handler.obtainMessage();
        message.arg1 = Utils.ITEM_CLICK;
        Bundle bundle = new Bundle();
        bundle.putString("collname", menuItemData.getCollName());
        bundle.putInt("mode", menuItemData.getMode());
        bundle.putInt("mask", menuItemData.getMask());
        message.setData(bundle);
        handler.sendMessage(message);
    }

    private static VerticalWizardView findWizardView(View view) {
        ViewParent parent = view == null ? null : view.getParent();
        while (parent != null) {
            if (parent instanceof VerticalWizardView)
                return (VerticalWizardView) parent;
            parent = parent.getParent();
        }
        return null;
    }
}
