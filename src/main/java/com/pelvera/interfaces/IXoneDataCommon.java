package com.pelvera.interfaces;

/**
 * Members shared by data objects and collections: field properties from the definition, node
 * properties, titles, variables and the owner application.
 */
public interface IXoneDataCommon {
    String FieldPropertyValue(String sFieldName, String sPropName) throws Exception;

    String FieldPropertyValue(String sFieldName, String sPropName, boolean bCalculatePending) throws Exception;

    String NodePropertyValue(String sItemId, String sFieldName, String sPropName) throws Exception;

    String NodePropertyValue(String sItemId, String sFieldName, String sPropName, boolean bCalculatePending) throws Exception;

    String PropertyTitle(String sPropertyId) throws Exception;

    void setVariables(String key, Object val);

    Object getVariables(String key);

    IXoneApp getOwnerApp();
}
