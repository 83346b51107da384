/*
 * Adapts a list of menu parent items to rows of a vertical list, each showing the parent menu's
 * caption and icon. The context is held weakly, and once it is gone getView returns null. Android
 * may pass a row back as convertView for reuse, so each call re-tags the row and icon before
 * filling them.
 */
package com.pelvera.android.framework.menus;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.data.MenuItemData;
import com.pelvera.android.framework.data.MenuParentItem;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class VerticalListViewAdapter extends BaseAdapter {
	
	// PRIVATE PROPERTIES
	private final WeakReference<Context> weakReferenceContext;
	private final ArrayList<MenuParentItem> lstMenuParentItem;

	// CONSTRUCTORS
	public VerticalListViewAdapter(final Context context, final ArrayList<MenuParentItem> lstMenuParentItem) {
		super();
		// Weak, so the adapter does not keep the context alive.
		this.weakReferenceContext = new WeakReference<Context>(context);
		this.lstMenuParentItem = lstMenuParentItem;
	}

	private Context getContext(){
		return weakReferenceContext.get();
	}

	@Override
	public int getCount() {
		if (this.lstMenuParentItem == null){
			return 0;
		}
		
		return this.lstMenuParentItem.size();
	}

	@Override
	public Object getItem(int position) {
		return this.lstMenuParentItem.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("ViewTag")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Context context = getContext();
		
		if (context == null){
			return null;
		}
		
		// A null list gives an empty placeholder row instead of null.
		if (lstMenuParentItem == null){
			return new RelativeLayout(context);
		}

		final MenuParentItem menuItem = lstMenuParentItem.get(position);
		final MenuItemData menuData = menuItem.getParentMenu();
		
		final RelativeLayout rowView;

		if (convertView == null) {
			// Inflate a new row view
			rowView = (RelativeLayout) View.inflate(context, R.layout.menus_verticalmenuitem, null);
			
			rowView.setTag(menuData.getCollName());
			// New rows take the full width and a fixed height of 64 dp converted to pixels.
			rowView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 
					                                             (int) Utils.toPixels(context.getApplicationContext(), 64)));
		} else {
			rowView = (RelativeLayout) convertView;
			rowView.setTag(menuData.getCollName());
		}

		final TextView textView  = (TextView) rowView.findViewById(R.id.menusitemtext);
		textView.setText(menuData.getCaption());
		
		final ImageView vItemIcon = (ImageView) rowView.findViewById(R.id.menusitemicon);

		final String sIconPath = menuData.getIconPath();
		// The keyed tag records which icon path this view should show, and it is checked again
		// when the posted load runs.
		vItemIcon.setTag(R.id.menusitemicon, sIconPath);
		
		if (TextUtils.isEmpty(sIconPath)){
			vItemIcon.setImageResource(R.drawable.icon);
		}else{
			vItemIcon.post(new Runnable() {				
				@Override
				public void run() {
					try{
						// If the row has been reused for a different entry in the meantime, the
						// load is skipped so the old icon does not replace the new one.
						if (!sIconPath.equals(vItemIcon.getTag(R.id.menusitemicon))){
							return;
						}
						// Read inside the posted runnable so the load uses the icon view's
						// laid-out size.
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
