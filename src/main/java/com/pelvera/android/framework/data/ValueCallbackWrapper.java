/*
 * Pairs an android.webkit ValueCallback with a Class object for its parameter type. Both are fixed
 * at construction and only read back.
 */
package com.pelvera.android.framework.data;

import android.webkit.ValueCallback;

public class ValueCallbackWrapper {
	private final ValueCallback valueCallback;
	private final Class<?> clsParameterType;
	
	public ValueCallbackWrapper(ValueCallback valueCallback, 
								Class<?> clsParameterType) {
		this.valueCallback = valueCallback;
		this.clsParameterType = clsParameterType;
	}
	
	public ValueCallback getValueCallback() {
		return valueCallback;
	}
	
	public Class<?> getParameterType() {
		return clsParameterType;
	}	
}
