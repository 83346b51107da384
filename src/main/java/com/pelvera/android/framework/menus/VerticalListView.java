/*
 * Lists the child entries of a menu parent item vertically, using VerticalListViewAdapter for rows
 * and VerticalListViewOnClickListener for taps over the same list. All setup runs from the
 * constructor through init, including an optional background image loaded at the list's laid-out
 * size.
 */
package com.pelvera.android.framework.menus;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.widget.ListView;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.data.MenuItemData;
import com.pelvera.android.framework.data.MenuParentItem;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;

import java.util.ArrayList;

public class VerticalListView extends ListView {
	
	// PRIVATE PROPERTIES
	private final ArrayList<MenuParentItem> lstMenuParentItem;
	/**
	 * Parent menu whose background image path decides the list background.
	 */
	private final MenuItemData menuItemData;
	
	// CONSTRUCTORS
	public VerticalListView(final Context context, final MenuParentItem menuParentItem) {
		super(context);

		lstMenuParentItem = menuParentItem.getMenuList();
		menuItemData = menuParentItem.getParentMenu();

		init();
	}
	
	// PUBLIC METHODS
	public void init(){
		setId(R.id.vertical_list_view);

		final String sBackgroundImage = menuItemData.getImagenBKPath();

		//Sets the cache color hint to transparent in ListView
		setCacheColorHint(Color.TRANSPARENT);
		//Removes the divider drawable between rows
		setDivider(null);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)setOverscrollFooter(null);
		// Row spacing of 4 dp converted to pixels.
		setDividerHeight((int) Utils.toPixels(getContext(), 4));
		setAdapter(new VerticalListViewAdapter(getContext(), lstMenuParentItem));
		setOnItemClickListener(new VerticalListViewOnClickListener(lstMenuParentItem));

		// An empty path clears the background; older APIs use the deprecated setter.
		if (TextUtils.isEmpty(sBackgroundImage)){
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
				setBackground(null);
			}else{
				setBackgroundDrawable(null);
			}
		}else{
			// Posted so width and height are the laid-out size rather than 0, as they would be
			// during construction.
			post(new Runnable() {				
				@Override
				public void run() {
					try{
						int width=getWidth();
						int height=getHeight();

						final Drawable background = xoneApp.get().loadExternalFixedDrawableFile(sBackgroundImage, 0, width, height, false);
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
							setBackground(background);
						}else{
							setBackgroundDrawable(background);
						}
					}catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}
}
