/*
 * Wraps a Java object created by reflection so that script code can reach its public fields and
 * methods by name. A constructor resolves the class, picks a public constructor from the runtime
 * classes of the parameters after the first, and stores the instance. Invoke then reads or writes
 * a public field of that name, or else calls the public method whose parameter classes match the
 * arguments. GetTypeInfo and GetPropertyManager describe a member to the script engine as a
 * property or a function. When no instance exists, each lookup method returns null.
 */
package com.pelvera.android.script.runtimeobjects;

import com.pelvera.interfaces.IScriptRuntime;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.interfaces.XoneScriptException;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.scripting.vbscript.XoneVBSPropertyManager;
import xone.utils.StringUtils;

@SuppressWarnings({"unchecked","unused"})
public class XoneCreateObject implements IRuntimeObject{

	private IScriptRuntime oRuntime;
	private Object oObject;
	private String sClassName;
	
	// Returns the runtime classes of the elements after index 0, or null when there are fewer than
	// two; e.g. ("x", "abc", 5) gives [String, Integer]. A null element makes getClass fail, which
	// is rethrown as IllegalArgumentException.
	private static Class [] getClassParametersType(Object ... oParameters){

		Class [] vParametersType = null;
		
		if (oParameters != null && oParameters.length > 1){
			try {
				vParametersType = new Class[oParameters.length - 1 ];
				for (int i=1 ; i < oParameters.length ; i++){
					vParametersType[i-1] = oParameters[i].getClass();
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				throw new IllegalArgumentException(e);
			}
		}
		return vParametersType;
	}
	
	public XoneCreateObject (IScriptRuntime oRuntime, String sClassName, Object ... oParameters){
		this.oRuntime = oRuntime;
		this.sClassName = sClassName;
		
		try {	
			Class<?> clazz = Class.forName(sClassName);
			Class [] vParametersType = getClassParametersType(oParameters);
			// Null types means nothing follows the first element, so the no-argument constructor
			// is used. Otherwise getConstructor needs a public constructor declared with exactly
			// these classes, so an Integer argument will not select a constructor taking int.
			if (vParametersType == null){
				oObject = clazz.newInstance();
			}else {
				Constructor<?> constructor = clazz.getConstructor(vParametersType);
				Object [] aConstructorArgs = new Object[oParameters.length -1 ];
				System.arraycopy(oParameters, 1, aConstructorArgs, 0, aConstructorArgs.length);		
				oObject = constructor.newInstance(aConstructorArgs);
			}
		} catch (InstantiationException ie){
			throw new RuntimeException(ie);
		} catch (InvocationTargetException ite){
			throw new RuntimeException(ite);
		} catch (NoSuchMethodException nsme) {
			throw new RuntimeException(nsme);
		} catch (IllegalAccessException iae){
			throw new RuntimeException(iae);
		} catch (ClassNotFoundException cnfe){
			throw new RuntimeException(cnfe);
		}
	}
	
	public XoneCreateObject (IScriptRuntime oRuntime, Object ... oParameters){
	
		this.oRuntime = oRuntime;
		this.oObject = null;
		
		if (oParameters == null || oParameters.length == 0)
			return;
		
		// The first parameter names the class; e.g. ("java.lang.StringBuilder", "abc") finds the
		// StringBuilder(String) constructor and wraps a builder holding abc.
		this.sClassName = StringUtils.SafeToString(oParameters[0]);
		
		try {
			Class<?> clazz = Class.forName(sClassName);
			Class [] vParametersType = getClassParametersType(oParameters);
			if (vParametersType == null){
				// A class with any public constructor must also have a public no-argument one
				// here, since getConstructor() throws otherwise and the exception is rethrown as
				// RuntimeException.
				if (clazz.getConstructors().length > 0)
					oObject = clazz.getConstructor().newInstance();		
				else
					oObject = clazz.newInstance();
			}else{
				Constructor<?> constructor = clazz.getConstructor(vParametersType);
				Object [] aConstructorArgs = new Object[oParameters.length -1 ];
				System.arraycopy(oParameters, 1, aConstructorArgs, 0, aConstructorArgs.length);		
				oObject = constructor.newInstance(aConstructorArgs);
			}
			
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public String getName() {
		if (oObject == null)
			return null;
		return oObject.getClass().getName();
	}

	@Override
	public String getDefaultMethod() {
		if (oObject == null)
			return null;		
		
		return null;
	}

	@Override
	public IRuntimeScope getScope() {
		if (oObject == null)
			return null;		
		
		return null;
	}

	// Maps each argument to its runtime class for exact method lookup. A null array means no
	// parameters, while a null element throws NullPointerException.
	private static Class [] getArgumentsType(Object [] oArgs){
		if (oArgs == null)
			return null;
		Class [] vTypes = new Class[oArgs.length];
		for (int i=0 ; i < oArgs.length ; i++)
			vTypes[i] = oArgs[i].getClass();
		return vTypes;
	}

	// Returns null instead of throwing when the class has no such public field
	private static Field findField(Class clazz, String sName){
		try {
			return clazz.getField(sName);
		} catch (NoSuchFieldException e) {
			return null;
		}
	}

	// A public field with the given name wins over a method of the same name, and nOption matters
	// only for fields, where 1 writes and 2 reads. Method lookup is case-sensitive and needs exact
	// argument classes; an unmatched name or signature makes getMethod throw NoSuchMethodException
	// to the caller.
	@Override
	public Object Invoke(String sName, int nOption, Object[] oArgs) throws Exception {
		if (oObject == null)
			return null;

		Object oResult = null;
		
		Class clazz = oObject.getClass();
		
		Field field = findField(clazz, sName);
		
		if (field != null)
			oResult = evaluateField(field, oArgs, nOption);
		else{
			Method method = clazz.getMethod(sName, getArgumentsType(oArgs));
			if (method == null){
				throw new XoneScriptException("Function: " + sName + " not found.", -100, oRuntime.getCurrentCodeLine());
			}
			
			oResult = evaluateMethod(method, oArgs);
		}
		
		return oResult;
	}
	
	// Any failure of the call, including an exception thrown by the target method itself, is
	// wrapped in a RuntimeException.
	private Object evaluateMethod(Method oMethod, Object [] oArgs){
	    Object oResult = null;
		try {
			oResult = oMethod.invoke(oObject, oArgs);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}		
		return oResult;
	}
	
	private Object evaluateField(Field oField, Object [] oArgs, int nOption){
		Object oResult = null;
		switch (nOption){
		
		// Write: the first argument becomes the field value, or null when no arguments are given,
		// and the result is null.
		case 1:
			try {
				Object oSetValue = null;
				if (oArgs != null && oArgs.length != 0)				
					oSetValue = oArgs[0];
				oField.set(oObject, oSetValue);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		break;
		
		// Read: access failures are printed and yield null instead of propagating.
		case 2:	
			try {
				oResult = oField.get(oObject);
			} catch (Exception e) {
				e.printStackTrace();
			}	
		break;
		
		default:
		    break;
		}
		
		return oResult;
	}
	
	@Override
	public IRuntimeTypeInfo GetTypeInfo(String sMember) {
		if (oObject == null)
			return null;

		IRuntimeTypeInfo oInfo = null;
		
		try {
			Class clazz = oObject.getClass();
			
			Field field = findField(clazz, sMember);
			
			if (field != null)
				oInfo = createFieldTypeInfo(field);		
			else{
				Method currentMethod = null;
				// Fields are matched case-sensitively above, but methods are matched
				// case-insensitively here. The first match in getMethods order wins, so this code
				// does not fix which of several overloads is chosen.
				for (int i=0 ; i < clazz.getMethods().length ; i++){
					Method candidate = clazz.getMethods()[i];
					if (sMember.equalsIgnoreCase(candidate.getName().toLowerCase())){
						currentMethod = candidate;
						break;
					}
				}	
				
				if (currentMethod != null)
					oInfo = createMethodTypeInfo(currentMethod);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return oInfo;
	}

	// Builds function type info that lists only the String parameters, each named by its position;
	// e.g. a method taking (int, String) gets one parameter, arg1.
	private static IRuntimeTypeInfo createMethodTypeInfo(Method oMethod){
		IRuntimeTypeInfo vtt = null;
		
		try{
			XoneVBSTypeInfoHolder typeHolder = 
					new XoneVBSTypeInfoHolder(oMethod.getName(), RuntimeTypeInfoType.RTTI_FUNCTION);
			Class [] oTypes = oMethod.getParameterTypes();
			
			for (int i=0 ; i < oTypes.length ; i++){
				if (oTypes[i].getName().compareToIgnoreCase(String.class.getName().toLowerCase()) == 0)
					typeHolder.AddParam("arg" + i, 1, false);
			}
			vtt = typeHolder;	
		}catch (Exception e) {
			e.printStackTrace();	
		}
		return vtt;
	}

	private static IRuntimeTypeInfo createFieldTypeInfo(Field oField){
		IRuntimeTypeInfo vtt = null;
		try{
			XoneVBSTypeInfoHolder typeHolder = 
					new XoneVBSTypeInfoHolder(oField.getName(), RuntimeTypeInfoType.RTTI_PROPERTY);
		
			vtt = typeHolder;
		}catch (Exception e) {
			e.printStackTrace();	
		}
			return vtt;
	}
	@Override
	public Object GetPropertyManager(String sMember, Object[] oArgs) throws XoneScriptException {
		
		Object vResult = null;
		
		if (oObject == null)
			return null;		
		
		// The property manager gets this wrapper and the member's type info, which is null when no
		// field or method matches.
		XoneVBSPropertyManager pm = new XoneVBSPropertyManager (sMember, this, oRuntime,GetTypeInfo(sMember));
		pm.setParameters(oArgs);
		
		vResult = pm;
		
		return vResult;
	}

}
