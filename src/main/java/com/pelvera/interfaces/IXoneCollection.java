/*
 * Declares the contract of a named data collection: holding IXoneObject items, moving a cursor
 * over them, loading and saving them, and reading the XML definition nodes that describe its
 * fields and properties. Items are reachable by position, by numeric id, by id value or by a field
 * and value pair. Filter, link filter, sort and macros are settable state, and the developed forms
 * of both filters come back through getDevelopedFilter and getDevelopedLinkFilter. Actions run
 * through generic ExecuteAction and ExecuteCollAction calls whose result type the caller chooses.
 */
package com.pelvera.interfaces;

import com.pelvera.layout.XoneViewLayoutV2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.concurrent.CopyOnWriteArraySet;

public interface IXoneCollection extends IXoneDataCommon, IBindable
{
	
	public boolean AddFormula(String formulaName) ;
	
	/**
	 * AddItem, DeleteItem and RemoveItem each report their outcome as a boolean; DeleteItem and
	 * RemoveItem each have an int index overload and a string-keyed one.
	 */
	public boolean AddItem(IXoneObject item) throws Exception;
	
	public boolean Clear();
	
	/**
	 * Returns the collection properties.
	 */
	public String CollPropertyValue(String propId)
		throws Exception ;
	
	public IXoneCollection CreateClone() throws Exception;
	
	public IXoneObject CreateObject() throws Exception;
	
	public boolean DeleteItem(int index) throws Exception;
	
	public boolean DeleteItem(final String fieldName) throws Exception;
	
	public boolean EndBrowse()throws Exception ;
	
	public String EvaluateAllMacros( String value
			                        , boolean expandUserMacros
			                        ) throws Exception;
	
	/**
	 * T is picked by the caller and erased at run time, so a mismatched type shows up as
	 * ClassCastException at the caller's assignment rather than inside the call.
	 */
	public <T> T ExecuteAction( final String xmlAction
                              ) throws Exception ;
	
	/**
	 * The overloads add first a collection name and then a parameter array; the shortest form
	 * takes only the action XML.
	 */
	public <T> T ExecuteCollAction(final String xmlAction)
        throws Exception ;
	
	public <T> T ExecuteCollAction(final String xmlAction, final String a_sCollName)
            throws Exception ;
	
	public <T> T ExecuteCollAction(final String xmlAction, final String a_sCollName, final Object[] a_objParams)
            throws Exception ;
	
	public boolean FieldExists(String field) throws Exception;
	
	public int FieldPropValueCount(String field, String prop)
		throws Exception ;

	public ArrayList<String> GetFields() throws Exception;

	public IXmlNode GetNode(String attrName);
	
	public IXmlNode GetNode(String attrName, String attrOperation, String attrValue);
	
	public IXmlNodeList GetNodeList(String filter);
	
	public IXmlNodeList GetNodeList(String attrName, String attrOperation, String attrValue);
	
	public String Group(int index)  ;

    public String GroupPropertyValue(String field, String prop) throws Exception       ;

    public boolean LoadAll() throws Exception ;
	
	/**
	 * Each cursor move returns a boolean and may throw; MoveTo takes an int position.
	 */
	public boolean MoveFirst() throws Exception;
	
	public boolean MoveLast() throws Exception;
	
	public boolean MoveNext() throws Exception;
	
	
	public boolean MoveTo(int value) throws Exception;
	
	
	public boolean NodeExists(String attrName, String attrOperation);
	
	
	public int ObjectIndex(IXoneObject object) ;
	
	
	public String PropType(final String value)
		throws Exception ;
	
	public String PropVisibility(String value)
		throws Exception ;
	
	public String PropertyName(int propId) throws Exception;
	
	/**
	 * The second overload adds the fillCollection flag; the first takes only the new definition
	 * node.
	 */
	public boolean Reload(IXmlNode nodeDef)
		throws Exception ;
	
	public boolean Reload(IXmlNode nodeDef,boolean fillCollection)
		throws Exception ;

    public boolean RemoveItem(int index)       throws Exception;
    
    public boolean RemoveItem(String idValue);
    
    public boolean SaveAll() throws Exception;
    
    public boolean StartBrowse() throws Exception;
    
	/**
	 * get is overloaded by int and long, by String id value, and by field name with value; only
	 * the two string-keyed forms declare Exception.
	 */
	public IXoneObject get(int id);
	
	public IXoneObject get(long id);
	
	public IXoneObject get(String idValue) throws Exception;
	
	public IXoneObject get(String fieldName, Object value) throws Exception;
	
	public Collection<String> getAttrsEvents(String attrName, String attrEvent);
	
	/**
	 * The count is a long, while positional access through get takes an int or a long.
	 */
	public long getCount();
	
	public IXoneObject getCurrentItem();
	
	public IXmlNode getData();
	
	public String getDevelopedFilter() throws Exception;

	public String getDevelopedLinkFilter() throws Exception;
	
	/**
	 * CopyOnWriteArraySet iterators work on a snapshot, so a caller can iterate while the set
	 * changes without ConcurrentModificationException.
	 */
	public CopyOnWriteArraySet<String> getEvaluatedAttributes() throws Exception;
	
	public String getFilter();
	
	public String getFixedUpdateObjectName();
	
	public Hashtable<String, IFormulaParser> getFormulas();
	
	public boolean getFull();
	
	
	public int getGroupCount();
	
	
	public boolean getHasXlatProperties();
	
	public String getIdFieldName();
	
	public String getLinkFilter();
	
	public String getMacro(int propId);
	
	public String getMacro(String propId);
	
	
	public String getName();
	
	/**
	 * Returns the recordset or collection XML node name.
	 */
	public String getObjectName();
	
	public Collection<String> getOwnAttrsEvents();
	
	public IXoneObject getOwnerObject();
	
	public IXoneCollection getParentCollection() throws Exception;
	
	public IXmlNode getProperties();
	
	
	public int getPropertyCount() throws Exception;
	
	public String getSort();
	
	public XoneViewLayoutV2 getViewLayout();
	
	/**
	 * Plain setters for the filter and link filter; the getDeveloped methods return their
	 * developed forms and may throw.
	 */
	public void setFilter(String value);
	
	public void setLinkFilter(String value);
	
	/**
	 * Macros are addressed by int property id or by string id, matching the two getMacro forms.
	 */
	public void setMacro(int propId, String value);
	
	public void setMacro(String propId, String value);
	
	public void setSort(String value);

	/**
	 * The second overload adds a format string to the value and type.
	 */
	public String variantToString(Object value, int type);
	
	public String variantToString(Object value, int type, String format);
}
