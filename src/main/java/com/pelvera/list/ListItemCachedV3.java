/*
 * Takes a snapshot of one data object as a list row. The constructor merges the frame and grid
 * style maps, then init copies field values, hidden and disabled flags, evaluated style
 * attributes, colours, border and size settings from the object and its owner collection into
 * local fields. Rendering code reads these cached values rather than the live object.
 * Collection-level queries (field properties, titles, variables, nodes) go to the owner
 * collection, while scripts, bindings and events go to the data object. refreshItemCache reruns
 * most of init against a given object to update the same instance, and put, putVariables and
 * SetFieldPropertyValue do nothing.
 */
package com.pelvera.list;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.widget.Filter;
import android.widget.Filterable;

import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.CSS.XoneCSSBaseObject;
import com.pelvera.android.CSS.XoneCSSTextBox;
import com.pelvera.android.events.EventHolder;
import com.pelvera.android.events.EventHolderList;
import com.pelvera.android.utils.Utils;
import com.pelvera.data.MapEvaluatedAttributes;
import com.pelvera.interfaces.IDynamicLayout;
import com.pelvera.interfaces.IListItem;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXmlNodeList;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCSSBaseObject;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.layout.XoneEvalData;

import java.util.Hashtable;
import java.util.concurrent.CopyOnWriteArraySet;

import xone.interfaces.IUpdatableCssObject;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

@SuppressWarnings("unused")
public class ListItemCachedV3 implements Filterable, IXoneObject, IListItem, IXoneCSSBaseObject, IDynamicLayout {
  /**
   * Live object this row was built from; scripts, bindings and event lookups are forwarded to it.
   */
  private final IXoneObject                      dataObject;
  private final XoneDataLayout                   dataLayout;
  /**
   * Per-frame attribute values computed by fillEvaluatedProps; the shorter FieldPropertyValue and
   * NodePropertyValue overloads check it before asking the collection.
   */
  private final MapEvaluatedAttributes           mapEvaluatedAttributes;
  /**
   * Field names copied into mapValues besides the layout fields; may be null, in which case none
   * are added.
   */
  private final String[]                         extraProps;
  /**
   * Style objects keyed by property id; a grid entry replaces a frame entry with the same key.
   */
  private final Hashtable<String,XoneCSSBaseObject> mapCssObjects;

  private int                                    nBorderWidth;
  private int                                    nBorderColor;
  private int                                    nSelectedBorderWidth;
  private int                                    nSelectedBorderColor;
  /**
   * Position in the owner collection, used as the row's identity when sId is empty; -1 until init
   * finds it.
   */
  private int                                    nIndex;
  private boolean                                bIsHidden;
  private boolean                                bIsSelected;

  private String                                 sCollectionName;
  private IXoneCollection                        dataCollection;
  private String                                 sHeight;
  private String                                 sColorView;
  private String                                 sSelectedColorView;
  private String                                 sGroupHeight;
  private String                                 sGroupWidth;
  private String                                 sId;

  /**
   * Cached field values keyed by property name; a null field value is stored as an empty string.
   */
  private Hashtable<String, Object>               mapValues;
  /**
   * Per-field hidden flags taken from the layout; extra properties are always marked hidden and
   * disabled.
   */
  private Hashtable<String, Boolean>            mapHiddenProperties;
  private Hashtable<String, Boolean>            mapDisabledProperties;

  public ListItemCachedV3(Hashtable<String, XoneCSSBaseObject> mapProperties, Hashtable<String, XoneCSSBaseObject> mapGridProperties, IXoneObject dataObject, XoneDataLayout xoneDataLayout) throws Exception {
    this(mapProperties, mapGridProperties, dataObject, xoneDataLayout, null);
  }

  @SuppressWarnings("unchecked")
  public ListItemCachedV3(Hashtable<String, XoneCSSBaseObject> mapProperties, Hashtable<String, XoneCSSBaseObject> mapGridProperties, IXoneObject dataObject, XoneDataLayout xoneDataLayout, String[] extraProps) throws Exception {
    // Cloning keeps the caller's frame map unchanged while grid entries are added on top.
    mapCssObjects = ((Hashtable<String,XoneCSSBaseObject>) mapProperties.clone());
    
    for(String prop : mapGridProperties.keySet())
      mapCssObjects.put(prop, mapGridProperties.get(prop));

    this.dataObject  = dataObject;
    dataLayout       = xoneDataLayout;
    mapEvaluatedAttributes = new MapEvaluatedAttributes();
    // Captured before init because init and many forwarding methods read it.
    dataCollection   = dataObject.getOwnerCollection();
    this.extraProps  = extraProps;

    // Must run last, since it needs dataObject, dataLayout, dataCollection and extraProps to be
    // set.
    init();
  }

  public String getCollName() {return sCollectionName;}

  /**
   * Gives null for a null or empty id as well as for an id with no style object.
   */
  public XoneCSSBaseObject getItem(String sPropertyId) {
    if (!TextUtils.isEmpty(sPropertyId)) {
      return mapCssObjects.get(sPropertyId);
    }
    else
      return null;
  }

  public XoneCSSBaseObject getFrameItem(String sPropertyId) {
    return getItem(sPropertyId);
  }

  @Override
  public String getsID() {
    return sId;
  }

  public void setColorView(String sValue) {
    sColorView = sValue;
  }

  /**
   * While selected, the selected colour replaces the normal one; getBorderColor and getBorderWidth
   * follow the same rule.
   */
  @Override
  public String getColorView() {
    if (bIsSelected) return sSelectedColorView;

    return sColorView;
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
  public int getCellHeight() {return -1;}

  @Override
  public int getIndex() {return nIndex;}

  @Override
  public int getBorderColor(){
    if (bIsSelected) return nSelectedBorderColor;

    return nBorderColor;
  }

  @Override
  public int getSelectedBorderColor(){return nSelectedBorderColor;}

  @Override
  public int getBorderWidth(){
    if (bIsSelected) return nSelectedBorderWidth;

    return nBorderWidth;
  }

  @Override
  public int getSelectedBorderWidth(){return nSelectedBorderWidth;}

  /**
   * Resolves the cached cell-height string through Utils, passing the given sizes on unchanged.
   */
  @Override
  public int getCellHeight(Context context, int paternHeight, int maxHeight, int avgHeight) {
    return Utils.getDimensionFromString(context, sHeight, paternHeight, maxHeight, avgHeight);
  }

  @Override
  public String getGroupWidth() {return sGroupWidth;}

  @Override
  public String getGroupHeight() {return sGroupHeight;}

  @Override
  public long getId() {
    return 0;
  }

  /**
   * An evaluated attribute overrides the collection's definition; for example, if
   * fillEvaluatedProps stored a value for frame "title" and attribute "bgcolor", that value is
   * returned as a string instead of the collection's.
   */
  @Override
  public String FieldPropertyValue(String sFieldName, String sPropName) throws Exception {
    if(mapEvaluatedAttributes.containsAttribute(sFieldName, sPropName)) return StringUtils.SafeToString(mapEvaluatedAttributes.getAttributeValue(sFieldName, sPropName));

    return dataCollection.FieldPropertyValue(sFieldName, sPropName);
  }

  /**
   * This overload bypasses the evaluated-attribute cache and asks the collection directly.
   */
  @Override
  public String FieldPropertyValue(String sFieldName, String sPropName, boolean bCalculatePending) throws Exception {
    return dataCollection.FieldPropertyValue(sFieldName, sPropName, bCalculatePending);
  }

  @Override
  public String NodePropertyValue(String sItemId, String sFieldName, String sPropName) throws Exception {
    if(mapEvaluatedAttributes.containsAttribute(sFieldName, sPropName)) return StringUtils.SafeToString(mapEvaluatedAttributes.getAttributeValue(sFieldName, sPropName));

    return dataCollection.NodePropertyValue(sItemId, sFieldName, sPropName);
  }

  /**
   * Goes straight to the collection without consulting evaluated attributes.
   */
  @Override
  public String NodePropertyValue(String sItemId, String sFieldName, String sPropName, boolean bCalculatePending) throws Exception {
    return dataCollection.NodePropertyValue(sItemId, sFieldName, sPropName);
  }

  @Override
  public XoneDataLayout getLayout() {
    return dataLayout;
  }

  @Override
  public Hashtable<String, XoneEvalData> getFormulas() {
    return null;
  }

  @Override
  public String PropertyGroup(String sPropertyId) {
    return null;
  }

  @Override
  public boolean getDirty() {
    return false;
  }

  @Override
  public void SetFieldPropertyValue(String sFieldName, String sPropertyId, String sValue) {

  }

  @Override
  public String PropertyTitle(String sPropertyId) throws Exception {
    return dataCollection.PropertyTitle(sPropertyId);
  }

  @Override
  public String getPropFrame() {
    return null;
  }

  @Override
  public String getPropName() {
    return null;
  }

  @Override
  public String getPropType() {
    return null;
  }

  /**
   * Variables live on the owner collection, so a value set here is visible to other rows sharing
   * that collection.
   */
  @Override
  public void setVariables(String key, Object val) {
    dataCollection.setVariables(key, val);
  }

  @Override
  public void putVariables(String key, Object val) {

  }

  @Override
  public Object getVariables(String key) {
    return dataCollection.getVariables(key);
  }

  /**
   * A field absent from the cache yields an empty string rather than the live object's value; the
   * text box lookup is used only while mapValues is null.
   */
  @Override
  public String GetRawStringField(String sFieldName) {
    if(mapValues != null) {
      if(mapValues.containsKey(sFieldName)) {
        return StringUtils.SafeToString(mapValues.get(sFieldName));
      }
    }
    else {
      XoneCSSBaseObject cssObj = getItem(sFieldName);
      if(cssObj instanceof XoneCSSTextBox) {
        return ((XoneCSSTextBox) cssObj).getValue();
      }
    }

    return "";
  }

  /**
   * Same lookup as GetRawStringField, but returns the stored object, or null when the field was
   * not cached.
   */
  @Override
  public Object get(String sFieldName) {
    if(mapValues != null) {
      if(mapValues.containsKey(sFieldName))
        return mapValues.get(sFieldName);
    }
    else {
      XoneCSSBaseObject cssObj = getItem(sFieldName);
      if(cssObj instanceof XoneCSSTextBox) {
        return ((XoneCSSTextBox) cssObj).getOriginalValue();
      }
    }

    return null;
  }

  @Override
  public void put(String field, Object val) {

  }

  @Override
  public void put(String field, long val) {

  }

  /**
   * Returns the collection captured at construction rather than asking the data object again.
   */
  @Override
  public IXoneCollection getOwnerCollection() {
    return dataCollection;
  }

  @Override
  public boolean FieldExists(String sFieldName) throws Exception {
    return dataCollection.FieldExists(sFieldName);
  }

  @Override
  public void ClearCaches() {

  }

  @Override
  public Object getOldItem(String field) {
    return null;
  }

  @Override
  public IXoneApp getOwnerApp() {
    return dataCollection.getOwnerApp();
  }

  /**
   * Same value as getsID: the object's id string taken in init.
   */
  @Override
  public String GetObjectIdString() {
    return sId;
  }

  @Override
  public String PrepareSqlString(String sql) {
    return null;
  }

  @Override
  public boolean Save() {
    return true;
  }

  @Override
  public IXoneCollection Contents(int nFullLevel) {
    return null;
  }

  @Override
  public IXoneCollection Contents(String contentName) {
    return null;
  }

  @Override
  public IXmlNodeList GetNodeList(String nodeName, String fieldName, String fieldValue, boolean bConcat) {
    return null;
  }

  @Override
  public IXmlNode GetNode(String nodeName) {
    return dataCollection.GetNode(nodeName);
  }

  /**
   * Writes only to the local cache; the data object itself is not changed.
   */
  @Override
  public void SetPropertyValue(String property, Object value) {
    try {
      mapValues.put(property, value);
    }
    catch(Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public Object GetPropertyValue(String property) {
    if(mapValues.containsKey(property))
      return mapValues.get(property);

    return null;
  }

  /**
   * These numeric getters read only the cache: a missing key gives 0, and a present value is
   * converted through NumberUtils.
   */
  @Override
  public double GetDblVal(String sPropName) {
    if(mapValues.containsKey(sPropName)) {
      return NumberUtils.SafeToDouble(mapValues.get(sPropName));
    }

    return 0;
  }

  @Override
  public long GetLong(String sPropName) {
    if(mapValues.containsKey(sPropName)) {
      return NumberUtils.SafeToLong(mapValues.get(sPropName));
    }

    return 0;
  }

  @Override
  public int GetRawNumberField(String pValName) {
    if(mapValues.containsKey(pValName)) {
      return NumberUtils.SafeToInt(mapValues.get(pValName));
    }

    return 0;
  }

  @Override
  public Filter getFilter() {
    return null;
  }

  public MapEvaluatedAttributes getEvaluatedAttrs() { return mapEvaluatedAttributes; }

  @Override
  public boolean ExecuteNode(String pFuncName) {
    return true;
  }

  /**
   * Scripts run on the live data object, not on this cached row.
   */
  @Override
  public <T> T DoRunScriptFunction(EventHolder eventHolder, Object[] paParms) throws Exception {
    return dataObject.DoRunScriptFunction(eventHolder, paParms);
  }

  @Override
  public <T> T DoRunScriptFunction(CharSequence sLanguage, CharSequence sName, CharSequence sScript, Object[] paParms) throws Exception {
    return dataObject.DoRunScriptFunction(sLanguage, sName, sScript, paParms);
  }

  @Override
  public boolean ExecuteNode(String pNodeName, Object[] paParms) {
    return false;
  }

  @Override
  public boolean ExecuteNode(IXmlNode node, Object[] paParms) {
    return false;
  }

  @Override
  public boolean isHidden() {
    return bIsHidden;
  }

  /**
   * A missing entry and a null flag both count as visible.
   */
  @Override
  public boolean isHidden(String fieldName) {
    if(mapHiddenProperties != null && mapHiddenProperties.containsKey(fieldName)) {
      Boolean b = mapHiddenProperties.get(fieldName);

      return b == null ? false : b.booleanValue();
    }

    return false;
  }

  /**
   * A missing entry and a null flag both count as enabled.
   */
  @Override
  public boolean isDisabled(String fieldName) {
    if(mapDisabledProperties != null && mapDisabledProperties.containsKey(fieldName)) {
      Boolean b = mapDisabledProperties.get(fieldName);

      return b == null ? false : b.booleanValue();
    }

    return false;
  }

  /**
   * With no data object the call is only logged and ignored.
   */
  @Override
  public void bind(boolean bOnlyDispatchTo, Object... updateInfo) {
    if(dataObject == null) {
      Utils.DebugLog("XoneAndroidFramework", "bind() called on ListItemCachedV3 but no data object found. Ignoring.");
      return;
    }

    dataObject.bind(bOnlyDispatchTo, updateInfo);
  }

  /**
   * Forwards to the data object's bind, passing the packet data, source field name and source
   * field value as update arguments.
   */
  @Override
  public void bindVbscript(boolean bOnlyDispatchTo, String pUpdatePacketData, String pSourceFieldName, String pSourceFieldValue) {
    if(dataObject == null) {
      Utils.DebugLog("XoneAndroidFramework", "bindVbscript() called on ListItemCachedV3 but no data object found. Ignoring.");
      return;
    }

    dataObject.bind(bOnlyDispatchTo, pUpdatePacketData, pSourceFieldName, pSourceFieldValue);
  }

  @Override
  public EventHolderList getEventCallback(String event, String propName) {
    return dataObject.getEventCallback(event, propName);
  }

  @Override
  public EventHolderList getEventCallback(String event) {
    return dataObject.getEventCallback(event);
  }

  @Override
  public IXoneObject getRealDataObject() {
    return dataObject;
  }

  private void init() throws Exception {
    // Start unselected with index -1 and empty maps, so the fill steps below can add to them.
    bIsSelected   = false;
    nIndex        = -1;
    mapValues     = new Hashtable<>();
    mapHiddenProperties = new Hashtable<>();
    mapDisabledProperties = new Hashtable<>();
    sCollectionName = dataCollection.getName();
    // An object whose id string is empty is identified by its position in the collection instead;
    // checkId, getID and setID follow the same choice.
    sId           = dataObject.GetObjectIdString();

    String sIDFieldName = dataCollection.getIdFieldName();
    if(TextUtils.isEmpty(sId)) {
      nIndex      = dataObject.getOwnerCollection().ObjectIndex(dataObject);
    }
    else {
      // When the collection's id field is not named ID, the id is also cached under that field
      // name so reads by it succeed.
      if(!TextUtils.equals(sIDFieldName, "ID")) SetPropertyValue(sIDFieldName, sId);
    }

    // The layout is pointed at this object before its hidden state and field values are read.
    if(dataLayout != null) {
      dataLayout.setHost(dataObject);
      bIsHidden = dataLayout.isHidden();
      fillPropValues(dataObject, dataLayout);
    }

    // Extra properties come after the layout fields, so fillExtraPropValues skips any field
    // already cached.
    if(extraProps != null) fillExtraPropValues(dataObject, extraProps);

    // Relies on mapCssObjects, which the constructor fills before calling init.
    fillEvaluatedProps(dataObject);

    // A prop marked colorview="true" names a field whose value becomes the row colour; if that
    // prop's type is not "T", construction fails with an IllegalArgumentException.
    IXmlNode xNode = dataObject.getOwnerCollection().getProperties().SelectSingleNode("prop", "colorview", "true");
    if(xNode != null) {
      String sFiledName = xNode.getAttrValue("name");
      String fieldType  = xNode.getAttrValue("type");

      if(!TextUtils.isEmpty(fieldType) && fieldType.compareTo("T") == 0)
        setColorView((String) dataObject.get(sFiledName));
      else
        throw new IllegalArgumentException("Colorview property " + sFiledName + " must be a type=\"T\"");
    }

    // Without a colorview value, cell-bgcolor is used only when cell-even-color is empty; a
    // collection that sets cell-even-color leaves the colour as "".
    if(TextUtils.isEmpty(sColorView)) {
      if(TextUtils.isEmpty(dataObject.getOwnerCollection().CollPropertyValue("cell-even-color")))
        sColorView = dataObject.getOwnerCollection().CollPropertyValue("cell-bgcolor");
      else
        sColorView = "";
    }

    // The selected background comes from cell-selected-bgcolor, with the normal colour passed as
    // the fallback argument.
    sSelectedColorView = XoneCSS.getStringValueFromMultiplesValues(dataObject.getOwnerCollection().CollPropertyValue("cell-selected-bgcolor"), sColorView);

    sHeight = dataObject.getOwnerCollection().CollPropertyValue("cell-height");

    String sBorderColor = dataCollection.CollPropertyValue("cell-border-color");
    // The border colour stays 0 when cell-border-color is empty; Color.parseColor throws on a
    // string it cannot parse.
    if(!TextUtils.isEmpty(sBorderColor)) nBorderColor = Color.parseColor(sBorderColor);

    // Border width defaults to 2, and in init the selected width defaults to this border width.
    nBorderWidth = Utils.getIntegerValue(dataCollection.CollPropertyValue("cell-border-width"), 2);

    // Selected border colour is blue unless cell-selected-border-color is set.
    nSelectedBorderColor = Color.BLUE;
    sBorderColor = dataCollection.CollPropertyValue("cell-selected-border-color");
    if(!TextUtils.isEmpty(sBorderColor)) nSelectedBorderColor = Color.parseColor(sBorderColor);

    nSelectedBorderWidth = NumberUtils.SafeToInt(dataCollection.CollPropertyValue("cell-selected-border-width"), nBorderWidth);

    // Group size defaults to 100% width and -2 height when the collection gives none.
    sGroupWidth  = XoneCSS.getStringValueFromMultiplesValues(dataObject.getOwnerCollection().CollPropertyValue("width"), "100%");
    sGroupHeight = XoneCSS.getStringValueFromMultiplesValues(dataObject.getOwnerCollection().CollPropertyValue("height"), "-2");
  }

  /**
   * Re-reads the sources used by init for the given object and updates this row in place, keeping
   * the id and collection name. Cached values and flags are overwritten or added, never cleared.
   * Unlike init, an existing colour is kept, the colorview field's type is not checked, and the
   * selected border width defaults to 2.
   */
  public void refreshItemCache(IXoneObject xoneObject) throws Exception {
    if(TextUtils.isEmpty(sId)) {
      nIndex      = xoneObject.getOwnerCollection().ObjectIndex(xoneObject);
    }

    if(dataLayout != null) {
      dataLayout.setHost(xoneObject);
      bIsHidden = dataLayout.isHidden();
      fillPropValues(xoneObject, dataLayout);
    }

    if(extraProps != null) fillExtraPropValues(xoneObject, extraProps);

    fillEvaluatedProps(xoneObject);

    IXmlNode xNode = xoneObject.getOwnerCollection().getProperties().SelectSingleNode("prop", "colorview", "true");
    if(xNode != null) setColorView((String) xoneObject.get(xNode.getAttrValue("name")));

    if(TextUtils.isEmpty(sColorView)) sColorView = xoneObject.getOwnerCollection().CollPropertyValue("cell-bgcolor");
    sSelectedColorView = XoneCSS.getStringValueFromMultiplesValues(xoneObject.getOwnerCollection().CollPropertyValue("cell-selected-bgcolor"), sColorView);

    sHeight = xoneObject.getOwnerCollection().CollPropertyValue("cell-height");

    String sBorderColor = dataCollection.CollPropertyValue("cell-border-color");
    if(!TextUtils.isEmpty(sBorderColor)) nBorderColor = Color.parseColor(sBorderColor);

    nBorderWidth = Utils.getIntegerValue(dataCollection.CollPropertyValue("cell-border-width"), 2);

    nSelectedBorderColor = Color.BLUE;
    sBorderColor = dataCollection.CollPropertyValue("cell-selected-border-color");
    if(!TextUtils.isEmpty(sBorderColor)) nSelectedBorderColor = Color.parseColor(sBorderColor);

    nSelectedBorderWidth = NumberUtils.SafeToInt(dataCollection.CollPropertyValue("cell-selected-border-width"), 2);

    sGroupWidth  = XoneCSS.getStringValueFromMultiplesValues(xoneObject.getOwnerCollection().CollPropertyValue("width"), "100%");
    sGroupHeight = XoneCSS.getStringValueFromMultiplesValues(xoneObject.getOwnerCollection().CollPropertyValue("height"), "-2");
  }

  /**
   * Each entry must have the form frame:attribute; for "title:bgcolor" the frame is "title" and
   * the attribute is "bgcolor". Entries without a colon, or whose frame has no updatable style
   * object, are skipped.
   */
  private void fillEvaluatedProps(IXoneObject xoneObject) throws Exception {
    CopyOnWriteArraySet<String> setFormulas = xoneObject.getOwnerCollection().getEvaluatedAttributes();
    // A null set leaves earlier evaluated values in place; otherwise they are cleared and rebuilt.
    if(setFormulas == null) return;

    mapEvaluatedAttributes.clear();
    for(String sFullAttr : setFormulas) {
      int nSep = sFullAttr.indexOf(':');

      if(nSep < 0) continue; //Recordar que debe llevar el Frame.Property

      String sFrame = sFullAttr.substring(0, nSep);
      String sAttr  = sFullAttr.substring(nSep + 1);

      XoneCSSBaseObject cssObj = getItem(sFrame);
      if(cssObj instanceof IUpdatableCssObject) {
        ((IUpdatableCssObject)cssObj).updateGridAttribute(mapEvaluatedAttributes, xoneObject, sFrame, sAttr);
      }
    }
  }

  /**
   * Walks the layout tree depth first in key order. Values are cached only for non-container
   * fields whose type does not start with B and is not Z or TL, and an empty type counts as T.
   * Hidden and disabled flags are recorded for every node, containers included.
   */
  private void fillPropValues(IXoneObject xoneObject, XoneDataLayout xoneData) throws Exception {
    for(String sKey : xoneData.getOrderedKeys()) {
      XoneDataLayout child = xoneData.get(sKey);
      String sPropName = child.getPropData().getPropName();
      String sType = xoneObject.FieldPropertyValue(sPropName, "type");
      if(TextUtils.isEmpty(sType)) sType = "T";
      if(!child.isContainer() && !sType.startsWith("B") && !sType.equals("Z") && !sType.equals("TL")) {
        Object oValue = xoneObject.get(sPropName);
        if(oValue == null) mapValues.put(sPropName, "");
        else               mapValues.put(sPropName, oValue);
      }

      mapHiddenProperties.put(sPropName, child.isHidden());
      mapDisabledProperties.put(sPropName, child.isDisabled());

      if(child.isContainer()) fillPropValues(xoneObject, child);
    }
  }

  /**
   * A key already cached from the layout is left untouched, including its hidden and disabled
   * flags.
   */
  private void fillExtraPropValues(IXoneObject xoneObject, String[] extraProps) throws Exception {
    for(String sPropName : extraProps) {
      if(!mapValues.containsKey(sPropName)) {
        Object oValue = xoneObject.get(sPropName);
        if(oValue == null) mapValues.put(sPropName, "");
        else               mapValues.put(sPropName, oValue);
        mapHiddenProperties.put(sPropName, true);
        mapDisabledProperties.put(sPropName, true);
      }
    }
  }

  /**
   * A string matches against sId and never matches when sId is empty; anything else is converted
   * to a long and compared with the index, so Integer 3 matches the row at index 3.
   */
  public boolean checkId(Object objId) {
    if(objId instanceof String) {
      if(TextUtils.isEmpty(sId)) return false;

      return TextUtils.equals((String)objId, sId);
    }
    else return NumberUtils.SafeToLong(objId) == nIndex;
  }

  /**
   * Returns the id string when one is present, otherwise the index boxed as an Integer.
   */
  public Object getID() {
    if(!TextUtils.isEmpty(sId)) return sId;
    else                        return nIndex;
  }

  /**
   * Replaces whichever identity getID reports; for example, setID(7) turns sId into "7" when it
   * was set, otherwise it sets the index to 7.
   */
  public void setID(int newId) {
    if(!TextUtils.isEmpty(sId)) sId = String.valueOf(newId);
    else                        nIndex = newId;
  }

  public void setIndex(int nPos) {
    nIndex = nPos;
  }
}
