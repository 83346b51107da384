package com.pelvera.android.script.runtimeobjects;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;

import java.util.List;

import xone.utils.StringUtils;

/**
 * Script object "WifiConfiguration": a Wi-Fi network, either one found by a scan of WifiManager
 * (its fields are those of the scan) or one the script names with setSsid/setPassword.
 * connect() adds it to the device's networks and joins it; forget() removes it.
 */
@SuppressWarnings("deprecation")
public class XOneWifiConfiguration extends BaseRuntimeObject
{
	private final IXoneApp appData;

	private String sSsid;
	private String sBssid;
	private String sCapabilities;
	private String sPassword;
	private int nLevel;
	private int nFrequency;

	public XOneWifiConfiguration(Context context, IXoneApp appData)
	{
		super(context, "WifiConfiguration");
		this.appData = appData;
	}

	public XOneWifiConfiguration(Context context, IXoneApp appData, ScanResult scanResult)
	{
		this(context, appData);
		sSsid = scanResult.SSID;
		sBssid = scanResult.BSSID;
		sCapabilities = scanResult.capabilities;
		nLevel = scanResult.level;
		nFrequency = scanResult.frequency;
	}

	@Override
	protected BaseRuntimeObject newInstance()
	{
		return new XOneWifiConfiguration(context, appData);
	}

	@ScriptAllowed
	public String getSsid()
	{
		return sSsid;
	}

	@ScriptAllowed
	public XOneWifiConfiguration setSsid(Object... args)
	{
		Utils.CheckIncorrectParamCount("SetSsid", args, 1);
		sSsid = StringUtils.SafeToString(args[0]);
		return this;
	}

	@ScriptAllowed
	public XOneWifiConfiguration setPassword(Object... args)
	{
		Utils.CheckIncorrectParamCount("SetPassword", args, 1);
		sPassword = StringUtils.SafeToString(args[0]);
		return this;
	}

	@ScriptAllowed
	public String getBssid()
	{
		return sBssid;
	}

	@ScriptAllowed
	public String getCapabilities()
	{
		return sCapabilities;
	}

	@ScriptAllowed
	public int getLevel()
	{
		return nLevel;
	}

	@ScriptAllowed
	public int getFrequency()
	{
		return nFrequency;
	}

	/**
	 * Adds the network (WPA with the password, open without one) and joins it.
	 */
	@ScriptAllowed
	public XOneWifiConfiguration connect()
	{
		if (TextUtils.isEmpty(sSsid))
			throw new IllegalArgumentException("Connect(): no SSID set");
		WifiConfiguration wifiConfiguration = new WifiConfiguration();
		wifiConfiguration.SSID = quoted(sSsid);
		if (TextUtils.isEmpty(sPassword))
			wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		else
			wifiConfiguration.preSharedKey = quoted(sPassword);

		WifiManager wifiManager = XOneWifiManager.getWifiManager(context);
		int nNetworkId = wifiManager.addNetwork(wifiConfiguration);
		if (nNetworkId == -1)
			throw new IllegalStateException("Connect(): cannot add network " + sSsid);
		wifiManager.disconnect();
		wifiManager.enableNetwork(nNetworkId, true);
		wifiManager.reconnect();
		return this;
	}

	/**
	 * Removes the network from the device's networks; false when the device does not have it.
	 */
	@ScriptAllowed
	public boolean forget()
	{
		WifiManager wifiManager = XOneWifiManager.getWifiManager(context);
		List<WifiConfiguration> lstNetworks = wifiManager.getConfiguredNetworks();
		if (lstNetworks == null)
			return false;
		for (WifiConfiguration network : lstNetworks)
		{
			if (quoted(sSsid).equals(network.SSID))
				return wifiManager.removeNetwork(network.networkId);
		}
		return false;
	}

	private static String quoted(String sValue)
	{
		return "\"" + sValue + "\"";
	}
}
