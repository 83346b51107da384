// Stand-in for ksoap2-android (not served by a registry): an element of a SOAP message, with its
// child elements in order (values are SoapPrimitive or SoapObject).
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {
	final String sNamespace;
	final String sName;
	final List<String> lstNames = new ArrayList<>();
	final List<Object> lstValues = new ArrayList<>();

	public SoapObject(String sNamespace, String sName) {
		this.sNamespace = sNamespace;
		this.sName = sName;
	}

	public SoapObject addProperty(String sPropertyName, Object value) {
		lstNames.add(sPropertyName);
		lstValues.add(value);
		return this;
	}

	public int getPropertyCount() {
		return lstValues.size();
	}

	public Object getProperty(int nIndex) {
		return lstValues.get(nIndex);
	}

	public String getName() {
		return sName;
	}

	public String getNamespace() {
		return sNamespace;
	}

	public String getPropertyName(int nIndex) {
		return lstNames.get(nIndex);
	}
}
