/*
 * Shows the child entries of a menu parent item as a three-column grid and reports taps to a
 * Handler. After construction, init must be called to supply the entries and the handler; it sets
 * the layout, the inner adapter and the background image. Each tap sends a message carrying the
 * entry's collection name, mode and mask. Background and icon images are loaded in posted
 * runnables so that the views' laid-out sizes are known.
 */
package com.pelvera.android.framework.menus;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.data.MenuItemData;
import com.pelvera.android.framework.data.MenuParentItem;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;

import java.util.ArrayList;

public class MenuGridView extends GridView implements AdapterView.OnItemClickListener{

	// PRIVATE PROPERTIES
	private ArrayList<MenuParentItem> lstMenuParentItems;
	/**
	 * Null until init runs; onItemClick checks it first, so taps before init are ignored.
	 */
	private Handler handler;
	/**
	 * Path of the parent menu's background image; an empty value means no background.
	 */
	private String sBackgroundImage;

	// CONSTRUCTORS
	public MenuGridView(final Context context) {
		super(context);
	}

	public MenuGridView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public MenuGridView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public MenuGridView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	// PUBLIC METHODS
	public void init(final MenuParentItem menuParentItem, Handler messageHandler){

		lstMenuParentItems = menuParentItem.getMenuList();
		handler = messageHandler;

		sBackgroundImage = menuParentItem.getParentMenu().getImagenBKPath();

		setId(R.id.vertical_list_view);
		// For example, 7 entries fill three rows of 3, 3 and 1 cells.
		setNumColumns(3);
		setStretchMode(STRETCH_COLUMN_WIDTH);
		// Both gaps are 4 dp converted to pixels.
		setVerticalSpacing((int) Utils.toPixels(getContext(), 4));
		setHorizontalSpacing((int) Utils.toPixels(xoneApp.get(), 4));
		setAdapter(new MenuGridListAdapter(getContext(), lstMenuParentItems));
		setOnItemClickListener(this);

		// An empty path clears any background; older APIs use the deprecated setter because
		// setBackground needs Jelly Bean.
		if (TextUtils.isEmpty(sBackgroundImage)){
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
				setBackground(null);
			}else{
				setBackgroundDrawable(null);
			}
		}else{
			// Posted so width and height are read after the grid has been laid out, since they
			// would still be 0 during init; the drawable is then loaded at the grid's size.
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

		// ---------------------------------------------------------------
		// Implementation of OnItemClickListener interface's methods
		// ---------------------------------------------------------------
		@Override
		public void onItemClick(AdapterView<?> parentView, View view, int position,
				long id) {
			if (handler == null){
				return;
			}
			
			Message message = handler.obtainMessage();
			Bundle bundle = new Bundle();
			
			// The position indexes the same list the adapter shows; for example, tapping the
			// fourth cell (position 3) picks the fourth entry.
			final MenuParentItem menuParentItem = lstMenuParentItems.get(position);
			MenuItemData	menuItemData	= null;
			
			if (menuParentItem != null){
				menuItemData = menuParentItem.getParentMenu();
			}
			
			// Entries without a parent menu send no message.
			if (menuItemData == null){
				return;
			}
			
			// arg1 marks the message as an item click, and the bundle carries the entry's
			// collection name, mode and mask.
			message.arg1 = Utils.ITEM_CLICK;
			
			bundle.putString("collname", menuItemData.getCollName());
			bundle.putInt("mode", menuItemData.getMode());
			bundle.putInt("mask", menuItemData.getMask());
			
			message.setData(bundle);
			
			handler.sendMessage(message);
		}
	
	/**
	 * Maps each entry to a cell showing its parent menu's caption and icon, using the list shared
	 * with the grid; a null list counts as zero cells.
	 */
	private static class MenuGridListAdapter extends BaseAdapter{
		
		private final Context context;
		private final ArrayList<MenuParentItem> lstMenuParentItems;

		public MenuGridListAdapter(final Context context, final ArrayList<MenuParentItem> lstMenuParentItems) {
			super();
			this.context = context;
			this.lstMenuParentItems = lstMenuParentItems;
		}

		@Override
		public int getCount() {
			if (this.lstMenuParentItems == null){
				return 0;
			}

			return this.lstMenuParentItems.size();
		}

		@Override			
		public Object getItem(int position) {
			return this.lstMenuParentItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("ViewTag")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (lstMenuParentItems == null){
				return null;
			}

			final MenuParentItem menuParentItem = lstMenuParentItems.get(position);
			final MenuItemData menuItem = menuParentItem.getParentMenu();
			
			final LinearLayout rowView;
			
			if (convertView == null) {
				// Inflate a new row view
				rowView = (LinearLayout) View.inflate(context, R.layout.menus_gridmenuitem, null);

				// The row is tagged with the collection name on both paths, so a recycled row
				// carries its current entry's tag.
				rowView.setTag(menuItem.getCollName());

				final AbsListView.LayoutParams params = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				rowView.setLayoutParams(params);
			} else {
				rowView = (LinearLayout) convertView;
				rowView.setTag(menuItem.getCollName());
			}			

			final TextView textView  = (TextView) rowView.findViewById(R.id.menusitemtext);
			textView.setText(menuItem.getCaption());

			final ImageView vItemIcon = (ImageView) rowView.findViewById(R.id.menusitemicon);

			final String sIconPath = menuItem.getIconPath();
			// The icon path is stored as the tag before posting, so the runnable can tell whether
			// the view still shows this entry.
			vItemIcon.setTag(sIconPath);

			// Without an icon path the default icon is set at once; otherwise the file is loaded
			// later at the icon view's laid-out size.
			if (TextUtils.isEmpty(sIconPath)){
				vItemIcon.setImageResource(R.drawable.icon);
			}else{
				vItemIcon.post(new Runnable() {				
					@Override
					public void run() {
						try{
							// The row may have been reused for another entry since this was posted.
							if (!sIconPath.equals(vItemIcon.getTag())){
								return;
							}
							int width=vItemIcon.getWidth();
							int height=vItemIcon.getHeight();

							final Drawable bkDrawable = xoneApp.get().loadExternalFixedDrawableFile(sIconPath, R.drawable.icon, width, height, false);

							if (bkDrawable == null){
								vItemIcon.setImageDrawable(null);
							}else{
								vItemIcon.setImageDrawable(bkDrawable);
							}
						}catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
			
			return rowView;
		}
	}
}
