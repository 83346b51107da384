package com.pelvera.android.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import dalvik.system.PathClassLoader;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WrapReflection {
	private static final String TAG = "WrapReflection";
	
	/**
	 * Obtiene la referencia a la clase indicada como parámetro
	 * @param className Nombre completo de la clase
	 * @return Una referencia a la clase deseada o {@code null} si no existe
	 */
	public static Class<?> checkIfClassExist(String className)
	{
		// Class.forName also initializes the class, so its static initializers run here. Only
		// Exception is caught, so an ExceptionInInitializerError or other Error from loading still
		// propagates.
		try 
		{
			return Class.forName(className);
		} catch (Exception e) 
		{	
			return null;
		}
	}
	
	/**
	 * Reads a field declared on the immediate superclass of obj's runtime class only. Fields of
	 * obj's own class or of higher ancestors are not searched. Returns null when there is no
	 * superclass, no name matches, or access is refused. obj and fieldName must not be null.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getSuperPrivateField(Object obj, String fieldName)
	{
		T value = null;
		
		// Obtenemos los campos de la superclase
		Class<?> sup = obj.getClass().getSuperclass();	
		
		if(sup == null)
		{	
			return value;
		}
		
		for(Field field : sup.getDeclaredFields())
		{
			if(fieldName.equals(field.getName()))
			{
				try	
				{
					field.setAccessible(true);
					value = (T) field.get(obj);					
				} catch (IllegalAccessException e) 
				{ 
				}
			}
		}
		
		return value;
	}
	
	/**
	 * Searches only methods declared on obj's runtime class, not inherited ones.
	 * getDeclaredMethods has no defined order, so among same-named overloads the first one met is
	 * used. With params null, the first name match is invoked with no arguments. Otherwise only a
	 * match with params.length parameters is invoked. Returns null when nothing matches.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T invokePrivateMethod(Object obj, String methodName, Object[] params)
	{
		T value = null;
		Method[] methods;
		
		methods = obj.getClass().getDeclaredMethods();
		
		if(methods != null)
		{
			if(methods.length > 0)
			{
				for (Method method : methods)
				{
					if(methodName.equals(method.getName()))
					{	
						try
						{
							method.setAccessible(true);
							if(params == null)
							{
								return (T) method.invoke(obj);
							}else
							{
								if(method.getParameterTypes().length == params.length)
								{	
									return (T) method.invoke(obj, params);
								}													
							}
						}catch(Exception e)
						{
							// For an InvocationTargetException the cause is what the target method
							// threw, so that is passed on instead of the reflection wrapper.
							Throwable cause = e.getCause();
							if(cause != null)
							{								
								// The throw in front lets the compiler treat this branch as ending
								// the method.
								throw ExceptionUtils.throwUnchecked(cause);
							}
							throw ExceptionUtils.throwUnchecked(e);
						}
					}
				}
			}
		}
		return value;
	}
		
	/**
	 * Matches a public method, possibly inherited, whose parameter types equal the arguments'
	 * exact runtime classes. A method declared with int or Object parameters is not found for an
	 * Integer or String argument, and getMethod throws NoSuchMethodException. params and its
	 * elements must not be null.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T invoke(Object obj, String methodName, Object[] params) throws Exception
	{
		T result;
		
		Class<?> classObject = obj.getClass();
		Class<?>[] paramsClass = new Class<?>[params.length];
		
		for (int i = 0; i < params.length; i++) 
		{
			paramsClass[i] = params[i].getClass();
		}
		
		Method method = classObject.getMethod(
				methodName, 
				paramsClass);
			
		result =  (T) method.invoke(obj, params);
		
		return result;
	}
	
	/**
	 * Null or empty params leave paramClasses null, which getMethod treats as a no-argument
	 * signature. Parameter types are the exact runtime classes of the arguments, so a null element
	 * throws NullPointerException. Lookup failures give null.
	 */
	public static <T> T SafeStaticInvoke(Class<?> cls, String methodName, Object... params)
	{
		Class<?>[] paramClasses = null;
		
		if(params != null)
		{
			if(params.length > 0)
			{
				paramClasses = new Class<?>[params.length];
				for(int i=0;i<params.length;i++)
				{					
					paramClasses[i] = params[i].getClass();
				}								
			}
		}
		
		return SafeInvoke(
			null,
			SafeGetMethod(cls,
		             	  methodName,
		             	  paramClasses),
	    	params);		
	}
	
	/**
	 * Same as the Class overload, with the class resolved by name through Class.forName. A missing
	 * class yields null.
	 */
	public static <T> T SafeStaticInvoke(String className, String methodName, Object... params)
	{
		Class<?>[] paramClasses = null;
		
		if(params != null)
		{
			if(params.length > 0)
			{
				paramClasses = new Class<?>[params.length];
				for(int i=0;i<params.length;i++)
				{					
					paramClasses[i] = params[i].getClass();
				}								
			}
		}
		
		return SafeInvoke(
			null,
			SafeGetMethod(className,
				 		  methodName,
				 		  paramClasses),
		    params);		
	}	
	
	public static <T> T SafeStaticInvoke(Method method, Object... params)
	{				
		return SafeInvoke(
				null,
				method,
			    params);
	}
	
	/**
	 * Returns null for a null target. With no arguments the no-argument method is looked up.
	 * Otherwise parameter types are the arguments' runtime classes, so overloads declared with
	 * primitive or supertype parameters are not found and null is returned.
	 */
	public static <T> T SafeInvoke(Object obj, String methodName, Object... params)
	{
		if(obj == null)
		{
			return null;
		}
		if(null != params && params.length > 0)
		{
			Class<?>[] argsClass = new Class<?>[params.length];
			for (int i = 0; i < params.length; i++)
			{
				argsClass[i] = params[i].getClass();
			}
			return SafeInvoke(
					obj,
					SafeGetMethod(obj.getClass(), methodName, argsClass), params);
		}
		else
		{
			return SafeInvoke(obj, SafeGetMethod(obj.getClass(), methodName));			
		}				
	}
	
	/**
	 * Unlike SafeInvoke, failures propagate to the caller. For a varargs method the whole params
	 * array is passed as the single variable argument. That requires the varargs array to be the
	 * method's only parameter, with params' runtime type assignable to that array type.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T UnsafeInvoke(Object obj, Method method, Object... params) throws Exception 
	{
		try
		{
			if(method.isVarArgs())
			{
				return (T) method.invoke(obj, new Object[]{ params });
			}
			else
			{
				if(null != params)
				{
					return (T) method.invoke(obj, params);
				}
				else
				{
					return (T) method.invoke(obj);
				}
			}
		}
		catch(InvocationTargetException e)
		{
			// Rethrows the target's own exception. An Error cause stays wrapped in the original
			// InvocationTargetException.
			Throwable throwable = e.getCause();
			if(throwable instanceof RuntimeException)
			{
				throw (RuntimeException) throwable;
			}
			else if(throwable instanceof Exception)
			{
				throw (Exception) throwable;
			}
			else
			{
				throw e;
			}
		}
	}
	
	/**
	 * Returns null when method is null, when access is refused, or when the target throws. A void
	 * method or a null-returning method gives the same null. IllegalArgumentException for a wrong
	 * argument count or type is not caught. Neither is NullPointerException for a null target of
	 * an instance method.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T SafeInvoke(Object obj, Method method, Object... params)
	{
		if(null != method)
		{
			T resultado = null;
			
			try
			{
				if(null != params)
				{				
					if(method.isVarArgs())
					{
						// Same varargs rule as UnsafeInvoke: params becomes the single variable
						// argument.
						resultado = (T) method.invoke(obj,  new Object[]{ params });
					}										
					else
					{
						resultado = (T) method.invoke(obj, params);
					}
				}
				else
				{
					resultado = (T) method.invoke(obj);
				}
				
				return resultado;
				
			} catch (IllegalAccessException e)
			{
				e.printStackTrace();
			} catch (InvocationTargetException e)
			{
				e.printStackTrace();
			}
		}
				
		return null;
	}
	
	/**
	 * Looks the field up on obj's runtime class: public fields including inherited ones first,
	 * then any field declared on that class itself. Private fields of superclasses are not
	 * reached.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T SafeInvokeGetField(Object obj, CharSequence fieldName)
	{
		if(obj == null)
		{
			return null;
		}
		
		if(TextUtils.isEmpty(fieldName))
		{
			return null;
		}
		
		Field field = SafeGetField(obj.getClass(), fieldName.toString());
		
		if(field == null)
		{
			return null;
		}
		
		try 
		{						
			return (T) field.get(obj);
		} catch (IllegalAccessException e)
		{
			e.printStackTrace();
		}
			
		return null;
	}

	/**
	 * field must not be null. It is not made accessible here, so a non-public field only reads if
	 * it came from SafeGetField or had setAccessible called on it.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T SafeInvokeGetField(Object obj, Field field)
	{
		try
		{
			return (T) field.get(obj);
		} catch (IllegalAccessException e)
		{
			e.printStackTrace();
		}
			
		return null;
	}
	
	
	/**
	 * A null receiver only works for static fields. Field.get throws NullPointerException for an
	 * instance field.
	 */
	public static <T> T SafeStaticInvokeGetField(Field field)
	{		
		return SafeInvokeGetField(null, field);
	}	
	
	public static void SafeStaticInvokeSetField(Field field, Object value)
	{		
		SafeInvokeSetField(null, field, value);
	}		
	
	/**
	 * A null field is ignored. A type mismatch throws IllegalArgumentException, which is not
	 * caught.
	 */
	public static void SafeInvokeSetField(Object obj, Field field, Object value)
	{
		if(field == null)
		{			
			return;
		}
		
		try
		{
			field.set(obj, value);
		} catch (IllegalAccessException e)
		{
			e.printStackTrace();
		}
	}	
		
	/**
	 * Método que muestra un listado de los métodos que tiene una clase
	 * @param str Nombre de la clase a listar
	 */
	public static void listClassMethods(String str) 
	{
		try
		{
			Class<?> cls = Class.forName(str);
			listClassMethods(cls);
			
		} catch (ClassNotFoundException e) 
		{
			Log.v(TAG, "Class " + str + " not found");
		}
	}
	
	/**
	 * Método que muestra un listado de los métodos que tiene una clase
	 * @param obj Referencia a la clase a listar
	 */
	public static void listClassMethods(Object obj) 
	{
		// The overload is chosen at compile time. A Class passed with static type Object lands
		// here and lists the methods of java.lang.Class itself.
		if(obj == null)
		{
			Log.v(TAG, "listClassMethods(Object value): Error, value == null");
			return;
		}
		
		Class<?> cls = obj.getClass();
		listClassMethods(cls);
		return;		
	}
	
	/**
	 * Método que muestra un listado de los métodos que tiene una clase
	 * @param cls Referencia a la clase a listar
	 */
	public static void listClassMethods(Class<?> cls) 
	{
		// Lists only methods declared on cls, not inherited ones. Each gets one log line with its
		// annotations, modifiers, return type and parameters.
		Method[] methods;
		Class<?> returnType;
		Class<?>[] parameterTypes;
		int mods;

		if(cls == null)
		{
			Log.v(TAG, "listClassMethods(Class cls): Error, cls == null");
			return;
		}
		
		Log.v(TAG, "Listing of class " + cls.getCanonicalName() + " methods");
		
		// Get list of methods
		methods =  cls.getDeclaredMethods();

		if(methods.length == 0)
		{
			Log.v(TAG, "No methods found on this class.");
			return;
		}
		
		for (Method method : methods) 
		{	
			StringBuilder str = new StringBuilder();
			
			// Print annotations
			Annotation[] annotations = method.getAnnotations();
			for (Annotation ano : annotations)
			{			
				String annotationName = ano.annotationType().getName();
				str.append('@');
				str.append(annotationName);
				str.append('\n');
			}
		
			// Return type of the method
			returnType = method.getReturnType();

			// Get the method's modifiers
			mods = method.getModifiers();
			
			// Print modifiers
			if(Modifier.isPublic(mods))
			{
				str.append("public ");
			}
			if(Modifier.isPrivate(mods))
			{
				str.append("private ");
			}
			if(Modifier.isProtected(mods))
			{
				str.append("protected ");
			}
			if(Modifier.isAbstract(mods))
			{
				str.append("abstract ");
			}
			if(Modifier.isFinal(mods))
			{
				str.append("final ");
			}
			if(Modifier.isNative(mods))
			{
				str.append("native ");
			}
			if(Modifier.isStatic(mods))
			{
				str.append("static ");
			}
			if(Modifier.isStrict(mods))
			{
				str.append("strictfp ");
			}
			if(Modifier.isSynchronized(mods))
			{
				str.append("synchronized ");
			}
			if(Modifier.isInterface(mods))
			{
				str.append("interface ");
			}
			if(method.isSynthetic())
			{
				str.append("synthetic ");
			}
			if(method.isBridge())
			{
				str.append("bridge ");
			}

			// Print return type
			str.append(getNameFromClass(returnType));

			// Print method name
			str.append(' ');
			str.append(method.getName());

			// Print parameter types
			str.append('(');
			parameterTypes = method.getParameterTypes();
			int n = parameterTypes.length;
			for (int i = 0; i < n; i++)
			{
				Class<?> t = parameterTypes[i];
				String toPrint = getNameFromClass(t);

				if(i != (n-1))
				{
					// Parameter i is not the last one, print it separated with a comma
					str.append(toPrint);
					str.append(", ");
				}else if(i == (n-1))
				{
					// The current parameter is the last one, special case
					// If the current parameter is an array and it is an
					// vararg, it is necessary to skip the "[]" and print
					// "...", otherwise, print just the param name
					if(method.isVarArgs() && t.isArray())
					{
						// Example: a String... parameter arrives as "String[]" from
						// getNameFromClass, is cut to "String" and followed by "...".
						int ndx = toPrint.lastIndexOf("[]");
						if(ndx != -1)
						{							
							toPrint = toPrint.substring(0, ndx);
						}
						str.append(toPrint);
						str.append("...");
					}else 
					{
						str.append(toPrint);
					}
				}else
				{
					str.append(toPrint);
				}
			}
			str.append(')');

			// Print logs											
			Log.v(TAG, str.toString());
		}
		 
		Log.v(TAG, "End of methods listing");		
	}
	
	/**
	 * Example: String[] has the name "[Ljava.lang.String;". Dropping ";" and "[L" gives
	 * "java.lang.String[]", and the prefix cut then gives "String[]". Primitive arrays such as
	 * int[] keep the "[I" form.
	 */
	private static String getNameFromClass(Class<?> cls)
	{
		if(cls == null)
		{
			return "";
		}
		
		String ret = cls.getName().trim();
		
		// If the current class is a dalvik class, eliminate the last ";"
		if(ret.endsWith(";"))
		{
			ret = ret.substring(0, ret.length()-1);
		}				
		
		// Check if the current param is an array, if is an array, it added 
		// an "[]" to the type name and the type name starts with an "L" (probably
		// indicating a dalvik class)
		if(ret.startsWith("[L")){
			ret = ret.substring(2) + "[]";
		}
		
		if(ret.startsWith("java.lang."))
		{
			// 10 is the length of "java.lang.", so a subpackage name such as
			// java.lang.reflect.Method prints as "reflect.Method".
			ret = ret.substring(10);
		}		
		
		return ret;
	}
	
	/**
	 * Método que muestra un listado de los campos que tiene una clase
	 * @param str Nombre de la clase a listar
	 */	
	public static boolean listClassFields(String str) 
	{
		try
		{
			Class<?> cls = Class.forName(str);
			return listClassFields(cls);			
		} catch (ClassNotFoundException e)
		{
			Log.v(TAG, "Class " + str + " not found");
		}
		return false;
	}
	
	/**
	 * Método que muestra un listado de los campos que tiene una clase
	 * @param clazz Referencia a la clase a listar
	 */
	public static boolean listClassFields(Class<?> clazz) 
	{
		// Returns false for a class with no declared fields, even though it was inspected. Only
		// static fields show a value, since there is no instance to read instance fields from. Any
		// exception while reading or printing ends the listing and returns false.
		try
		{
			if(clazz == null)
			{
				Log.v(TAG, "listClassFields(): Error, clazz == null");
				return false;
			}
			
			Log.v(TAG, "Listing of class " + clazz.getCanonicalName() + " fields");
			 
			// Get list of fields
			Field[] fields = clazz.getDeclaredFields();

			if(fields.length == 0)
			{
				Log.v(TAG, "No fields found on this class.");
				return false;
			}
			for(int i=0; i<fields.length; i++)
			{		
				StringBuilder str = new StringBuilder();
				str.append("Field: ");
				str.append(fields[i].getName());
				str.append(" Type: ");
				str.append(fields[i].getType().getCanonicalName());
						
				int mods = fields[i].getModifiers();			
				if (Modifier.isStatic(mods))
				{	
					// Needed to read non-public static fields.
					fields[i].setAccessible(true);
					Object value = fields[i].get(null);
					if(value == null)
					{	
						value = "null";
					}
					str.append(" Value: "); 
					str.append(value.toString()); 
				}
				Log.v(TAG, str.toString()); 
			}
			Log.v(TAG, "End of fields listing");
			return true;
			
		} catch (Exception e)
		{
			e.printStackTrace();
		} 
		return false;
	}
	
	/**
	 * Método que muestra un listado de las interfaces que implementa una clase
	 * @param obj Referencia a la clase
	 */	
	public static void listClassInterfaces(Object obj) 
	{
		if(obj == null)
		{
			Log.v(TAG, "listClassInterfaces(): Error, object == null");
			return;
		}
		
		Class<?> cls = obj.getClass();
		listClassInterfaces(cls);		
	}
	
	/**
	 * Método que muestra un listado de las interfaces que implementa una clase
	 * @param cls Referencia a la clase a listar
	 */
	public static void listClassInterfaces(Class<?> cls) 
	{
		if(cls == null)
		{
			Log.v(TAG, "listClassInterfaces(): Error, clazz == null");
			return;
		}
		
		StringBuilder cad = new StringBuilder();
		cad.append("Listing interfaces for class: ");
		cad.append(cls.getName());
		listClassInterfaces(cls, cad);
						
		Log.v(TAG, cad.toString());		
	}
		
	/**
	 * Walks the superclass chain up to Object, logging the interfaces each class implements
	 * directly. Interfaces extended by other interfaces are not expanded.
	 */
	private static void listClassInterfaces(Class<?> cls, StringBuilder cad)
	{
		if(cls == null)
		{
			return;
		}
		Class<?>[] classInterfaces = cls.getInterfaces();
		for(Class<?> classInterface : classInterfaces)
		{
			if(classInterface != null){
				String interfaceName = classInterface.getName();
				cad.append("\nInterface ");
				cad.append(interfaceName);			
			}
		}
		
		Class<?> superClass = cls.getSuperclass();
		if(superClass != null){
			cad.append("\nListing inherited interfaces from superclass: ");
			cad.append(superClass.getName());
			listClassInterfaces(superClass, cad);
		}		
	}
	
	
	/**
	 * Obtiene una referencia a un método declarado en una clase externa
	 * 
	 * @param context Contexto de la aplicación
	 * @param pkg Paquete APK donde se encuentra la clase (como "com.myapp.apk")
	 * @param className Nombre completo de la clase
	 * @param methodName Nombre del método a encontrar
	 * @param parameterTypes Parámetros del método a encontrar, si éste fuera sobrecargado
	 * @return	Una instancia al método a llamar
	 */
	public static Method getReflectedExternalStaticMethod(Context context, String pkg, String className, String methodName, Class<?>... parameterTypes)
	{
		// A new PathClassLoader is made on every call, so classes loaded in different calls are
		// distinct and share no static state. With this app's loader as parent, names that loader
		// can resolve come from this app rather than from the other APK. Any failure, including a
		// package that is not installed, returns null. The returned Method is not made accessible.
		try
		{
			Context ctx = context.getApplicationContext();
			PackageManager manager = ctx.getPackageManager();
			// Obtiene la información del paquete instalado con nombre "pkg"
			PackageInfo info = manager.getPackageInfo(pkg, 0);	
			// Obtiene el path sobre el que se encuentra ubicado
			String sSourceDir = info.applicationInfo.sourceDir;
			// Obtiene el directorio de librerías nativas
			String sNativeLibraryDir = info.applicationInfo.nativeLibraryDir;
			// Cargamos la clase indicada
			ClassLoader loader = new PathClassLoader(sSourceDir, sNativeLibraryDir, ctx.getClassLoader());
			Class<?> cls = loader.loadClass(className);
			
			// Intentamos obtener el método que debe ejecutarse
			return cls.getDeclaredMethod(methodName, parameterTypes);
		}catch(Exception e)
		{
			Log.v(TAG, "Fallo al buscar el método " + methodName);
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Muestra en el log los métodos declarados en una clase de un paquete externo
	 * @param context Contexto de la aplicación
	 * @param sPackageName Paquete APK donde se encuentra la clase
	 * @param className Nombre completo de la clase
	 * @return {@code true} si se pudo inspeccionar la clase
	 */
	public static boolean listMethodsInExternalClass(Context context, String sPackageName, String className)
	{
		try 
		{
			Context ctx = context.getApplicationContext();
			PackageManager manager = ctx.getPackageManager();
			PackageInfo info;
			// Obtiene la información del paquete indicado
			info = manager.getPackageInfo(sPackageName, 0);	
			// Obtiene el path sobre el que se encuentra ubicado
			String sSourceDir = info.applicationInfo.sourceDir;
			// Obtiene el directorio de librerías nativas
			String sNativeLibraryDir = info.applicationInfo.nativeLibraryDir;
			ClassLoader loader = new PathClassLoader(sSourceDir, sNativeLibraryDir, ctx.getClassLoader());
			Class<?> cls = loader.loadClass(className);
			
			Method[] methods = cls.getDeclaredMethods();
			for(Method m : methods)
			{
				Class<?>[] arr = m.getParameterTypes();
				
				// Each parameter is printed as canonical name then simple name, for example
				// "java.lang.String String".
				String s = "Método: " + m.getName();
				StringBuilder sb = new StringBuilder("(");
				
				int i=0;
				for(Class<?> c : arr)
				{	
					sb.append(c.getCanonicalName() + " ");
					sb.append(c.getSimpleName());
					
					if(i != arr.length-1)
					{
						sb.append(", ");
					}
					i++;
				}
				sb.append(")");
				Log.v(TAG, s + sb);
			}
			
			return true;
		} catch (Exception e)
		{
			Log.v(TAG, "Fallo al inspeccionar la clase " + className);
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Only ClassNotFoundException is caught, so linkage or initializer errors propagate. The class
	 * is loaded through this class's own loader.
	 */
	public static Class<?> SafeGetClass(String name)
	{
		try
		{
			return Class.forName(name);
		} catch (ClassNotFoundException e)
		{
			return null;
		} 
	}	
	
	/**
	 * Parameter type names go through Class.forName. Primitives such as "int" therefore cannot be
	 * named and make the lookup return null. Array types need binary names such as
	 * "[Ljava.lang.String;".
	 */
	public static Method SafeGetMethod(String className, String name, String... params)
	{
		if(TextUtils.isEmpty(className))
		{
			return null;
		}
		
		try
		{
			if(params == null || params.length == 0)
			{
				return SafeGetMethod(Class.forName(className), name);				
			}
									
			Class<?>[] classParams = new Class<?>[params.length];
			
			for(int i=0;i<params.length;i++)
			{
				classParams[i] = Class.forName(params[i]);
			}
			
			return SafeGetMethod(Class.forName(className), name, classParams);
		} catch (ClassNotFoundException e)
		{
			return null;
		}		
	}
	
	public static Method SafeGetMethod(String className, String name)
	{
		if(TextUtils.isEmpty(className))
		{
			return null;
		}
		
		try
		{					
			// The cast selects the Class<?>... overload instead of the String... one. A null array
			// means no parameters.
			return SafeGetMethod(Class.forName(className), name, (Class<?>[]) null);
		} catch (ClassNotFoundException e)
		{
			return null;
		}		
	}	
	
	public static Method SafeGetMethod(String className, String name, Class<?>... classParams)
	{
		if(TextUtils.isEmpty(className))
		{
			return null;
		}
		try
		{
			return SafeGetMethod(Class.forName(className), name, classParams);
		} catch (ClassNotFoundException e)
		{
			return null;
		}		
	}		
	
	public static Method SafeGetMethod(Object obj, String name, Class<?>... classParams)
	{
		if(obj == null)
		{
			return null;
		}
		
		return SafeGetMethod(obj.getClass(), name, classParams);
	}
	
	public static Method SafeGetMethod(Class<?> cls, String name)
	{			
		return SafeGetMethod(cls, name, (Class<?>[]) null);
	}
	
	/**
	 * Tries public methods including inherited ones first, then any method declared on cls itself.
	 * Non-public methods of superclasses are not found. A null params means no parameters. The
	 * result is made accessible so non-public methods can be invoked directly.
	 */
	public static Method SafeGetMethod(Class<?> cls, String name, Class<?>... params)
	{	
		if(cls == null)
		{			
			return null;
		}
		
		Method md = null;
		
		try
		{	
			md = cls.getMethod(name, params);
		} catch (NoSuchMethodException e)
		{
			try
			{	
				md = cls.getDeclaredMethod(name, params);	
			} catch (NoSuchMethodException e1)
			{
				return null;
			}
		} 			
		md.setAccessible(true);

		return md;
	}
	
	public static Constructor<?> SafeGetConstructor(String className, Class<?>... params)
	{
		Class<?> cls = SafeGetClass(className);
		if(cls == null)
		{
			return null;
		}
		
		return SafeGetConstructor(cls, params);
	}
	
	public static Constructor<?> SafeGetConstructor(Class<?> cls, Class<?>... params)
	{	
		if(cls == null)
		{	
			return null;
		}
		
		Constructor<?> ctr = null;
		
		try
		{	
			// getConstructor sees only public constructors, and the fallback finds the others.
			ctr = cls.getConstructor(params);
		} catch (NoSuchMethodException e)
		{
			try
			{	
				ctr = cls.getDeclaredConstructor(params);			
			} catch (NoSuchMethodException e1)
			{
				return null;
			}
		} 	
		
		ctr.setAccessible(true);
		
		return ctr;
	}	

	@SuppressWarnings("unchecked")
	public static <T> T SafeNewInstance(Class<?> cls)
	{
		// Requires a no-argument constructor. Any failure, including an exception thrown by the
		// constructor, returns null.
		if(cls == null)
		{
			return null;
		}
		
		try 
		{						
			return (T) cls.newInstance();
		} catch (Exception e)
		{
		}
		return null;
	}
	
	@SuppressWarnings("unchecked")
	public static <T> T SafeNewInstance(Constructor<?> ctr, Object... args)
	{
		if(ctr == null)
		{
			return null;
		}
		
		try 
		{
			return (T) ctr.newInstance(args);
		} catch (Exception e)
		{
		}
		return null;
	}
	
	@SuppressWarnings("unchecked")
	public static <T> T SafeNewInstance(String className, Object... args)
	{
		// The constructor is looked up by the runtime classes of the arguments, so one declared
		// with primitive or supertype parameters is not found and null is returned.
		Class<?>[] paramClasses = null;
		if(args != null)
		{
			paramClasses = new Class<?>[args.length];
			for(int i=0;i<args.length;i++)
			{
				paramClasses[i] = args[i] == null ? null : args[i].getClass();
			}
		}
		Constructor<?> ctr = SafeGetConstructor(className, paramClasses);
		if(ctr == null)
		{	
			return null;
		}
		
		try 
		{						
			return (T) ctr.newInstance(args);
		} catch (Exception e)
		{
		}
			
		return null;
	}
	
	/**
	 * Same lookup order as SafeGetMethod, and the field is made accessible before it is returned;
	 * null when it cannot be.
	 */
	public static Field SafeGetField(Class<?> cls, String fieldName)
	{		
		if(cls == null)
		{			
			return null;
		}
		
		Field f = null;
		
		try
		{	
			f = cls.getField(fieldName);
		} catch (NoSuchFieldException e)
		{
			try
			{	
				f = cls.getDeclaredField(fieldName);
			} catch (NoSuchFieldException e1)
			{
				return null;
			}
		} 			
		// A field the runtime does not open (a private JDK field on a JVM host) is not found.
		try { f.setAccessible(true); } catch (RuntimeException e) { return null; }
		
		return f;
	}
	
	public static List<Field> SafeGetFields(Class<?> cls)
	{
		if(cls == null)
		{
			return new ArrayList<Field>();
		}
		
		// Only public fields, including inherited ones, are listed. Arrays.asList gives a
		// fixed-size list, so adding to the result fails unless cls was null.
		return Arrays.asList(cls.getFields());		
	}	
	
	/**
	 * Covers only methods declared on cls itself. An annotation is seen only if it has runtime
	 * retention.
	 */
	public static ArrayList<Method> SafeGetAnnotatedMethods(Class<?> cls, Class<? extends Annotation> annotation)
	{
		ArrayList<Method> list = new ArrayList<Method>();
		
		if(cls != null && null != annotation)
		{
			for(Method md : cls.getDeclaredMethods())
			{
				if(md.isAnnotationPresent(annotation))
				{
					list.add(md);
				}
			}
		}
		
		return list;
	}
}
