/*
 * Script object describing one network, built either from a java.net NetworkInterface or from an
 * Android Network with its NetworkCapabilities; each constructor sets one of these sources and
 * leaves the other null. A query whose source is null returns false instead of failing. As with
 * the other runtime objects, members can be reached through Invoke by lower-cased name or through
 * JavaScript properties created for each @ScriptAllowed method.
 */
package com.pelvera.android.script.runtimeobjects;

import android.content.Context;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.pelvera.android.script.RuntimeObjectTools;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;

import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;

@SuppressWarnings("unused")
@ScriptAllowed
public class XOneVpnInfo extends BaseFunction implements IRuntimeObject
{
	/**
	 * Returns a copy built from the same source: the interface constructor is used when an
	 * interface is set, and the network constructor otherwise. The call arguments are ignored.
	 */
	@Override
	public Object call(org.mozilla.javascript.Context cx, Scriptable scope,
			Scriptable thisObj, Object[] args) {
		
		if (networkInterface != null)
			return new XOneVpnInfo(context, app, networkInterface);
		return new XOneVpnInfo(context, app, network, networkCapabilities);
	}
	
	private final static Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList;
	private final static ArrayList<Method> lstScriptAllowedMethods;
	/**
	 * Set only by the interface constructor. When it is null, isUp, isLoopback, isPointToPoint and
	 * isVirtual return false.
	 */
	private final NetworkInterface networkInterface;
	private final Network network;
	/**
	 * Set only by the network constructor. When it is null, isMeteredNetwork and
	 * isRestrictedNetwork return false.
	 */
	private final NetworkCapabilities networkCapabilities;
	private final Context context;
	private final IXoneApp app;

	static {
		lstTypeInfoList = createTypeInfoData();
		lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(XOneVpnInfo.class, ScriptAllowed.class);
	}

	/**
	 * The interface field is left null, so the four interface queries on an instance built here
	 * always return false.
	 */
	public XOneVpnInfo(final Context context, final IXoneApp app, final Network network, final NetworkCapabilities networkCapabilities)
	{
		this.context = context.getApplicationContext();
		this.app = app;
		this.networkInterface = null;
		this.network = network;
		this.networkCapabilities = networkCapabilities;
		addJavascriptFunctions();
	}

	/**
	 * The network and its capabilities are left null, so both capability queries on an instance
	 * built here return false.
	 */
	public XOneVpnInfo(final Context context, final IXoneApp app, final NetworkInterface networkInterface)
	{
		this.context = context.getApplicationContext();
		this.app = app;
		this.networkInterface = networkInterface;
		this.network = null;
		this.networkCapabilities = null;
		addJavascriptFunctions();
	}
	
	/**
	 * Only IsMeteredNetwork, IsRestrictedNetwork and IsUp get type info, so GetTypeInfo returns
	 * null for the other names that Invoke accepts.
	 */
	private static Hashtable<String, IRuntimeTypeInfo> createTypeInfoData()
	{
		final Hashtable<String, IRuntimeTypeInfo> ht = new Hashtable<>();
		IRuntimeTypeInfo ti;
		
		ti =new XoneVBSTypeInfoHolder(
				"IsMeteredNetwork",
				RuntimeTypeInfoType.RTTI_FUNCTION);
		ht.put(ti.getName().toLowerCase(Locale.US), ti);

		ti =new XoneVBSTypeInfoHolder(
				"IsRestrictedNetwork",
				RuntimeTypeInfoType.RTTI_FUNCTION);
		ht.put(ti.getName().toLowerCase(Locale.US), ti);

		ti =new XoneVBSTypeInfoHolder(
				"IsUp",
				RuntimeTypeInfoType.RTTI_FUNCTION);
		ht.put(ti.getName().toLowerCase(Locale.US), ti);

		return ht;
	}
	
	/**
	 * Each wrapper is stored under the Java method name, such as "isUp", and always calls into
	 * this instance whatever thisObj is.
	 */
	private void addJavascriptFunctions() {
		if (lstScriptAllowedMethods.size() <= 0)
			return;

		for (final Method method : lstScriptAllowedMethods) {
			final BaseFunction bf = new BaseFunction() {

				@Override
				public Object call(final org.mozilla.javascript.Context cx,
						final Scriptable scope,
						final Scriptable thisObj,
						final Object[] args) {
					return RuntimeObjectTools.invokeJsMethod(XOneVpnInfo.this, method, args);
				}

			};

			ScriptableObject.putProperty(this, method.getName(), bf);
		}
	}

	@Override
	public Object GetPropertyManager(String name, Object[] args) {
		return null;
	}

	/**
	 * Matches six lower-cased names, so "ISUP" and "isUp" both reach isUp. A SocketException from
	 * the interface queries propagates to the caller, and any other name throws
	 * UnsupportedOperationException.
	 */
	@Override
	public Object Invoke(String name, int flags, Object[] args) throws SocketException {
		
		final String sLowerName = name.toLowerCase(Locale.US);
		if (sLowerName.equals("ismeterednetwork"))
			return isMeteredNetwork();
		else if (sLowerName.equals("isrestrictednetwork"))
			return isRestrictedNetwork();
		else if (sLowerName.equals("isup"))
			return isUp();
		else if (sLowerName.equals("isloopback"))
			return isLoopback();
		else if (sLowerName.equals("ispointtopoint"))
			return isPointToPoint();
		else if (sLowerName.equals("isvirtual"))
			return isVirtual();
		else
			throw new UnsupportedOperationException(getName() + ": Función/método/propiedad " + name + " no implementada.");
	}

	/**
	 * Metered means the capability set lacks NET_CAPABILITY_NOT_METERED; for example, capabilities
	 * without that flag make this return true.
	 */
	@ScriptAllowed
	public boolean isMeteredNetwork()
	{
		if (networkCapabilities == null)
			return false;

		return (!networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED));
	}

	/**
	 * Restricted means the capability set lacks NET_CAPABILITY_NOT_RESTRICTED, which follows the
	 * same inverted test as isMeteredNetwork.
	 */
	@ScriptAllowed
	public boolean isRestrictedNetwork()
	{
		if (networkCapabilities == null)
			return false;

		return (!networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED));
	}

	/**
	 * Delegates to NetworkInterface.isUp, which can throw SocketException on an I/O error.
	 */
	@ScriptAllowed
	public boolean isUp() throws SocketException
	{
		if (networkInterface == null)
			return false;

		return networkInterface.isUp();
	}

	@ScriptAllowed
	public boolean isLoopback() throws SocketException
	{
		if (networkInterface == null)
			return false;

		return networkInterface.isLoopback();
	}


	@ScriptAllowed
	public boolean isPointToPoint() throws SocketException
	{
		if (networkInterface == null)
			return false;

		return networkInterface.isPointToPoint();
	}

	/**
	 * Unlike the other interface queries this declares no SocketException, because
	 * NetworkInterface.isVirtual does not throw one.
	 */
	@ScriptAllowed
	public boolean isVirtual()
	{
		if (networkInterface == null)
			return false;

		return networkInterface.isVirtual();
	}


	/**
	 * Returns null for any name that has no entry in the table, whatever its case.
	 */
	@Override
	public IRuntimeTypeInfo GetTypeInfo(String sItemName)
	{
		String slowerCaseItemName = sItemName.toLowerCase(Locale.US);
		if (!lstTypeInfoList.containsKey(slowerCaseItemName))
			return null;

		return lstTypeInfoList.get(slowerCaseItemName);
	}
	
	@Override
	public String getDefaultMethod() {
		return null;
	}

	@Override
	public IRuntimeScope getScope() {
		return null;
	}

	/**
	 * Used as the prefix of the message for unknown members in Invoke.
	 */
	@Override
	public String getName() {
		return "VpnInfo";
	}
}
