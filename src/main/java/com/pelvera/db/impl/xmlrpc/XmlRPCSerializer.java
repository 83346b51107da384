/*
 * Converts a data object's properties into a HashMap keyed by property name, ready to be sent as
 * an XML-RPC struct. Each property's "type", "serialize" and "serialize-as" attributes choose how
 * its value is written, or whether it is skipped. Contents ("Z") and nested objects ("O") recurse
 * back through getValuesFromDataObject or getValuesFromProperty, building nested maps and lists.
 */
package com.pelvera.db.impl.xmlrpc;

import android.text.TextUtils;

import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import java.util.ArrayList;
import java.util.HashMap;

import xone.utils.NumberUtils;
import xone.utils.StringUtils;

public class XmlRPCSerializer 
{
	/**
	 * Walks every property that the owner collection declares, by position, and collects the
	 * values that getValuesFromProperty writes.
	 */
	public static HashMap<String, Object> getValuesFromDataObject(IXoneObject xoneObject) throws Exception
	{
		if (xoneObject == null)
			return null;
		
		HashMap<String, Object> repObject = new HashMap<String, Object>(); 
		for (int i = 0, iCount = xoneObject.getOwnerCollection().getPropertyCount(); i < iCount; i++)
			getValuesFromProperty(repObject, xoneObject, xoneObject.getOwnerCollection().PropertyName(i));
		return repObject;
	}
	
	public static void getValuesFromProperty(HashMap<String, Object> repObject, IXoneObject xoneObject, String propName) throws Exception
	{
		if (xoneObject == null)
			return;
		if (repObject == null)
			repObject = new HashMap<String, Object>();
		
		// A missing type is treated as "T", which takes the default branch and stores the raw
		// value.
		String sType =  xoneObject.FieldPropertyValue(propName, "type"); 
		if (TextUtils.isEmpty(sType)) 
			sType = "T";
		
		boolean bSerialize = StringUtils.ParseBoolValue(xoneObject.FieldPropertyValue(propName, "serialize"), true);
		String sTranslation = StringUtils.SafeToString(xoneObject.FieldPropertyValue(propName, "serialize-as"), "");
		// Properties marked serialize=false, and every type starting with "B", are left out of the
		// map.
		if (!bSerialize || sType.startsWith("B"))
			return;
		
		// "Z" names a contents collection. "struct" stores it as a map keyed "0", "1", …, and any
		// other setting stores it as a list; each item is one object map.
		if ("Z".equals(sType)) {
		   	IXoneCollection collContents = xoneObject.Contents(xoneObject.FieldPropertyValue(propName, "contents"));
	    	switch(sTranslation) {
	    		case "struct":
	    			repObject.put(propName, getContentValuesAsHashMap(collContents));
	    			break;
	    		case "array":
	    		default:
	    			repObject.put(propName, getContentValuesAsArrayList(collContents));
	    			break;
	    	}
		} else if (sType.startsWith("D")) {
			repObject.put(propName, xoneObject.get(propName));
		} else if (sType.startsWith("N")) {
	   		Object objNumber = xoneObject.get(propName);
	   		// "serialize-as" converts numbers to int, long, double, string or boolean; without it
	   		// the value is stored as it is.
	   		switch (sTranslation)
	   		{
	   			case "i4":
	   				repObject.put(propName, NumberUtils.SafeToInt(objNumber));
	   				break;	   			
	   			case "i8":
	   				repObject.put(propName, NumberUtils.SafeToLong(objNumber));
	   				break;
	   			case "double":
	   				repObject.put(propName, NumberUtils.SafeToDouble(objNumber));
	   				break;
	   			case "string":
	   				repObject.put(propName, objNumber == null ? null : objNumber.toString());
	   				break;
	   			case "boolean":
	   				repObject.put(propName, StringUtils.UnsafeParseBoolValue(objNumber));
	   				break;
	   			default:	   				
	   		    	repObject.put(propName, objNumber);
	   		    	break;
	   		}
	    } else if (sType.equals("O")) {
	    	HashMap<String, Object> innerObject = new HashMap<String, Object>();
	    	IXoneObject innerXoneObject = (IXoneObject)xoneObject.get(propName);
	    	switch(sTranslation) {
	    		case "struct":
	    			getDataObjectAsHashMap(innerObject, innerXoneObject);
	    			break;
	    		case "array":
	    		default:
	    			getDataObjectAsArrayList(innerObject, innerXoneObject);
	    			break;
	    	}
	   		repObject.put(propName, innerObject);
	    } else //default
	    	repObject.put(propName, xoneObject.get(propName));
	}
	
	/**
	 * Uses the field list from the inner object's collection rather than the property count, and
	 * writes into the map the caller supplies.
	 */
	private static void getDataObjectAsArrayList(HashMap<String, Object> repObject, IXoneObject xoneObject) throws Exception {
        if (xoneObject == null)
        	return;
        
        IXoneCollection collInnerObject = xoneObject.getOwnerCollection();
        if (collInnerObject == null)
        	return;
        
        ArrayList<String> propList = collInnerObject.GetFields();
        for (String propName: propList)
        	getValuesFromProperty(repObject, xoneObject, propName);
	}
	
	private static void getDataObjectAsHashMap(HashMap<String, Object> repObject, IXoneObject xoneObject) throws Exception {
        if (xoneObject == null)
        	return;
        
        IXoneCollection collInnerObject = xoneObject.getOwnerCollection();
        if (collInnerObject == null)
        	return;
        
        ArrayList<String> propList = collInnerObject.GetFields();
        for (String propName: propList)
        	getValuesFromProperty(repObject, xoneObject, propName);
	}
	
	/**
	 * Keys are the item positions as strings, so two items give {"0": {...}, "1": {...}}.
	 */
	public static HashMap<String, Object> getContentValuesAsHashMap(IXoneCollection xoneCollection) throws Exception
	{
		if (xoneCollection == null)
			return null;
		
		HashMap<String, Object> repObject = new HashMap<String, Object>(); 
		for (int i = 0; i < xoneCollection.getCount(); i++)
			repObject.put(String.valueOf(i), getValuesFromDataObject(xoneCollection.get(i)));
		return repObject;
	}
	
	/**
	 * Keeps the collection's order: item i is at list position i.
	 */
	public static ArrayList<Object> getContentValuesAsArrayList(IXoneCollection xoneCollection) throws Exception
	{
		if (xoneCollection == null)
			return null;
		
		ArrayList<Object> repObject = new ArrayList<Object>(); 
		for (int i = 0; i < xoneCollection.getCount(); i++)
			repObject.add(getValuesFromDataObject(xoneCollection.get(i)));
		return repObject;
	}
}
