/*
 * Declares a data object: field reads and writes, variables, its formulas as XoneEvalData, child
 * collections by level or name, definition nodes, saving, and running of script nodes and
 * functions. It adds the definition lookups of IXoneDataCommon and the event binding of IBindable.
 */
package com.pelvera.interfaces;

import com.pelvera.android.events.EventHolder;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.layout.XoneEvalData;

import java.util.Hashtable;

/**
 * One data object (row) of a collection: its fields, variables, formulas, child collections,
 * definition nodes and scripts.
 */
public interface IXoneObject extends IXoneDataCommon, IBindable {
    long getId();

    XoneDataLayout getLayout() throws Exception;

    /**
     * Each XoneEvalData evaluates a formula against the field values of the object it was made
     * with.
     */
    Hashtable<String, XoneEvalData> getFormulas() throws Exception;

    String PropertyGroup(String sPropertyId) throws Exception;

    boolean getDirty() throws Exception;

    void SetFieldPropertyValue(String sFieldName, String sPropertyId, String sValue) throws Exception;

    void putVariables(String key, Object val) throws Exception;

    String GetRawStringField(String sFieldName);

    /**
     * FormulaUtils.evalFormula puts what this returns into the field tokens of a formula;
     * XoneEvalData converts it to a number for N-type fields and replaces null with an empty
     * string for the others.
     */
    Object get(String sFieldName) throws Exception;

    void put(String field, Object val) throws Exception;

    /**
     * A long argument picks this overload over put(String, Object), so the value is not boxed at
     * the call.
     */
    void put(String field, long val) throws Exception;

    IXoneCollection getOwnerCollection();

    boolean FieldExists(String sFieldName) throws Exception;

    void ClearCaches() throws Exception;

    Object getOldItem(String field) throws Exception;

    String GetObjectIdString() throws Exception;

    String PrepareSqlString(String sql) throws Exception;

    boolean Save() throws Exception;

    IXoneCollection Contents(int nFullLevel) throws Exception;

    IXoneCollection Contents(String contentName) throws Exception;

    IXmlNodeList GetNodeList(String nodeName, String fieldName, String fieldValue, boolean bConcat) throws Exception;

    IXmlNode GetNode(String nodeName);

    void SetPropertyValue(String property, Object value) throws Exception;

    Object GetPropertyValue(String property) throws Exception;

    double GetDblVal(String sPropName) throws Exception;

    long GetLong(String sPropName) throws Exception;

    int GetRawNumberField(String sPropName) throws Exception;

    /**
     * The overloads run a definition node by name, by name with parameters, or given as an
     * IXmlNode with parameters.
     */
    boolean ExecuteNode(String sNodeName) throws Exception;

    boolean ExecuteNode(String sNodeName, Object[] paParms) throws Exception;

    boolean ExecuteNode(IXmlNode node, Object[] paParms) throws Exception;

    <T> T DoRunScriptFunction(EventHolder eventHolder, Object[] paParms) throws Exception;

    <T> T DoRunScriptFunction(CharSequence sLanguage, CharSequence sName, CharSequence sScript, Object[] paParms) throws Exception;
}
