package com.pelvera.android.framework.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvera.interfaces.IListItem;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.list.ListItemProperties;
import com.pelvera.properties.PropData;

import java.util.List;

/**
 * One row of the list screen: a line of text per list property of the row's object, the first in
 * bold. Each text view carries its property name as tag. Refresh reuses the row for another item.
 */
public class MainListCollItem extends LinearLayout {

    private final IXoneCollection dataCollection;
    private final int nMaxWidth;
    private IListItem itemData;

    public MainListCollItem(Context context, IXoneCollection dataCollection, IListItem itemData, List<PropData> lstProps,
                            int nMaxWidth, int nMaxHeight, int nPercentWidth, int nPercentHeight) throws Exception {
        super(context);
        this.dataCollection = dataCollection;
        // The row may take nPercentWidth % of the screen width.
        this.nMaxWidth = nMaxWidth * nPercentWidth / 100;
        setOrientation(VERTICAL);
        int nPadding = (int) (8 * context.getResources().getDisplayMetrics().density);
        setPadding(nPadding, nPadding, nPadding, nPadding);
        Refresh(itemData, lstProps);
    }

    public IListItem getItemData() {
        return itemData;
    }

    public void Refresh(IListItem itemData, List<PropData> lstProps) throws Exception {
        this.itemData = itemData;
        removeAllViews();
        setBackgroundColor(itemData.isSelected() ? Color.LTGRAY : Color.TRANSPARENT);
        if (lstProps == null)
            return;

        boolean bFirst = true;
        for (PropData prop : lstProps) {
            final String sPropName = prop.getPropName();
            if (!isTextProperty(sPropName))
                continue;

            final TextView vText = new TextView(getContext());
            vText.setTag(sPropName);
            vText.setMaxWidth(nMaxWidth > 0 ? nMaxWidth : Integer.MAX_VALUE);
            vText.setText(getValue(itemData, sPropName));
            if (bFirst) {
                vText.setTypeface(Typeface.DEFAULT_BOLD);
                bFirst = false;
            }
            addView(vText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Buttons, contents and images have no text to show in a row.
     */
    private boolean isTextProperty(String sPropName) throws Exception {
        String sType = dataCollection.PropType(sPropName);
        if (TextUtils.isEmpty(sType))
            return true;
        return !sType.startsWith("B") && !sType.equals("Z") && !sType.startsWith("IMG") && !sType.equals("PH");
    }

    private static String getValue(IListItem itemData, String sPropName) {
        if (itemData instanceof ListItemProperties)
            return ((ListItemProperties) itemData).getValue(sPropName);
        return itemData.getRealDataObject().GetRawStringField(sPropName);
    }
}
