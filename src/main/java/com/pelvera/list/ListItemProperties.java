package com.pelvera.list;

import android.content.Context;
import android.text.TextUtils;

import com.pelvera.android.CSS.XoneCSSBaseObject;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IListItem;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.properties.PropData;

import java.util.LinkedHashMap;
import java.util.List;

import xone.utils.StringUtils;

/**
 * One row of a list screen: the object, and the text of each list property read from it. With
 * bCacheValues the texts are read once here; otherwise each read goes to the object.
 */
public class ListItemProperties implements IListItem {

    private final IXoneObject dataObject;
    private final List<PropData> lstProps;
    private final int nMaxHeight;
    private final int nMaxLevels;
    private final boolean bCacheValues;
    private final LinkedHashMap<String, String> mapValues;
    private final String sId;
    private final int nIndex;
    private boolean bIsSelected;

    public ListItemProperties(int nMaxHeight, IXoneObject dataObject, List<PropData> lstProps, int nMaxLevels, boolean bCacheValues) throws Exception {
        if (dataObject == null)
            throw new NullPointerException("dataObject == null");

        this.nMaxHeight = nMaxHeight;
        this.dataObject = dataObject;
        this.lstProps = lstProps;
        this.nMaxLevels = nMaxLevels;
        this.bCacheValues = bCacheValues;
        this.mapValues = new LinkedHashMap<>();
        this.sId = dataObject.GetObjectIdString();

        // Objects without an id string are found again by their position in the collection.
        final IXoneCollection dataCollection = dataObject.getOwnerCollection();
        if (TextUtils.isEmpty(sId) && dataCollection != null)
            nIndex = dataCollection.ObjectIndex(dataObject);
        else
            nIndex = -1;

        refreshValues();
    }

    /**
     * Reads the texts of the list properties from the object again.
     */
    public void refreshValues() {
        if (!bCacheValues || lstProps == null)
            return;
        for (PropData prop : lstProps) {
            final String sPropName = prop.getPropName();
            mapValues.put(sPropName, readValue(sPropName));
        }
    }

    private String readValue(String sPropName) {
        return StringUtils.SafeToString(dataObject.GetRawStringField(sPropName));
    }

    /**
     * Text of a property of the row, "" when the property is not a list property.
     */
    public String getValue(String sPropName) {
        if (bCacheValues) {
            final String sValue = mapValues.get(sPropName);
            return sValue == null ? "" : sValue;
        }
        return readValue(sPropName);
    }

    public List<PropData> getProps() {
        return lstProps;
    }

    public int getMaxHeight() {
        return nMaxHeight;
    }

    public int getMaxLevels() {
        return nMaxLevels;
    }

    /**
     * The id string when the object has one, otherwise its position in the collection.
     */
    public Object getID() {
        if (!TextUtils.isEmpty(sId))
            return sId;
        return nIndex;
    }

    @Override
    public String getsID() {
        return sId;
    }

    @Override
    public int getIndex() {
        return nIndex;
    }

    @Override
    public IXoneObject getRealDataObject() {
        return dataObject;
    }

    @Override
    public void setIsSelected(boolean bValue) {
        bIsSelected = bValue;
    }

    @Override
    public boolean isSelected() {
        return bIsSelected;
    }

    @Override
    public XoneCSSBaseObject getFrameItem(String sPropertyId) {
        return null;
    }

    @Override
    public String getColorView() {
        return null;
    }

    @Override
    public int getCellHeight() {
        return nMaxHeight;
    }

    @Override
    public int getCellHeight(Context context, int nPatternHeight, int nMaxHeight, int nAvgHeight) {
        return Utils.getDimensionFromString(context, String.valueOf(this.nMaxHeight), nPatternHeight, nMaxHeight, nAvgHeight);
    }

    @Override
    public int getBorderColor() {
        return 0;
    }

    @Override
    public int getSelectedBorderColor() {
        return 0;
    }

    @Override
    public int getBorderWidth() {
        return 0;
    }

    @Override
    public int getSelectedBorderWidth() {
        return 0;
    }

    @Override
    public String getGroupWidth() {
        return null;
    }

    @Override
    public String getGroupHeight() {
        return null;
    }
}
