/*
 * Builds a path-like identifier for a script-holding XML node. It starts with the node's own
 * segment, optionally followed by "/script". Each ancestor segment is then prepended until a
 * "coll" ancestor is reached, and that ancestor becomes a "@name|//" prefix.
 */
package com.pelvera.scriphelpers;

import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXmlNodeList;

import xone.utils.StringUtils;

public class ScriptDebuggerUtils {
	
	public static String GenerateFunctionName(IXmlNode fLoadNode) {
		StringBuilder fLoadName = new StringBuilder();
		int currentIndex = 0;
		IXmlNodeList fLoadListSibblings = fLoadNode.getParentNode().SelectNodes(fLoadNode.getName());
		// With several same-named siblings the node is told apart by its 1-based position, so the
		// third one gives "onload[3]"; a lone node uses its name attribute when present.
		if(fLoadListSibblings.count() != 1) {
			fLoadNode.getAttrValue("name");
			fLoadName.append(fLoadNode.getName());
			
			//Calculamos el indice
			for (int i=0; i<fLoadListSibblings.count(); i++) {
				IXmlNode nodeSibblin = fLoadListSibblings.get(i);
				if (nodeSibblin.equals(fLoadNode)) {
					if(fLoadName.length() > 0) {
						fLoadName.append("[");						
					}
					currentIndex = i+1;
					fLoadName.append(currentIndex);
					fLoadName.append("]");
					break;
				}
			}
		} else {
			String sFLoadName = fLoadNode.getAttrValue("name");
			fLoadName.append(fLoadNode.getName());
			if (!StringUtils.IsEmptyString(sFLoadName)) {
				fLoadName.append("[@");
				fLoadName.append("name");
				fLoadName.append("=\'");
				fLoadName.append(sFLoadName);
				fLoadName.append("\']");
			}				
		}
		
		// The "/script" step is added only when a script child exists.
		if (fLoadNode.hasChildNodes() && fLoadNode.getChildren() != null
				&& fLoadNode.getChildren().size() > 0
				&& fLoadNode.SelectSingleNode("script") != null) {
			fLoadName.append("/");
			fLoadName.append("script");
		}
		
		//Para que podamos crear el nombre de la funcion si no hubiera
		if (fLoadName.length() == 0)
			fLoadName.append(fLoadNode.getName());
		
		IXmlNode parentNode = fLoadNode.getParentNode();
		// The direct parent always becomes a segment, and the stop check starts at the
		// grandparent, so the loop relies on a coll ancestor at least two levels up.
		do {
			String coll = parentNode.getName();
			String collName = parentNode.getAttrValue("name");
			if (!StringUtils.IsEmptyString(collName)) {
				coll += "[@";
				coll += "name";
				coll += "=\'";
				coll += collName;
				coll += "\']";
			}
			fLoadName.insert(0, "/");
			fLoadName.insert(0, coll);				
			parentNode = parentNode.getParentNode();
			if (parentNode.getName().equals("coll")) {
				String firstNodeOnThePath = "|//";
				firstNodeOnThePath = parentNode.getAttrValue("name")+firstNodeOnThePath; 
				
				firstNodeOnThePath = "@"+firstNodeOnThePath;				
				fLoadName.insert(0, firstNodeOnThePath);
				break;		
			}
			fLoadName.insert(0, "/");
		}
		while (true);
		return fLoadName.toString();
	}
	
	/**
	 * Joins a collection and a function name with "|", for example "Users" and "onload" give
	 * "Users|onload".
	 */
	public static String GenerateFunctionName(String collName, String fLoadName) {
		return new StringBuilder(collName).append("|").append(fLoadName).toString();
	}
}
