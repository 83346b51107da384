/*
 * Connects to one paired device at a time over an RFCOMM socket held in the socket field.
 * connect() looks the target up among the adapter's bonded devices, closes any earlier socket and
 * stores the new one only after it connects. The read and write methods reach the socket through
 * getSocket, which throws when there is no connection. The device picker,
 * getDeviceName/getDeviceAddress and connect() without an argument all share the Bluetooth
 * preferences, so a device chosen once is reused by later connections.
 */
package com.pelvera.android.script.runtimeobjects;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.pelvera.android.script.RuntimeObjectTools;
import com.pelvera.android.script.activities.BluetoothDeviceSelector;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import xone.utils.StringUtils;

/**
 * Script object "BluetoothSerialPort" / "bluetoothSerial": a classic Bluetooth serial port
 * (RFCOMM, serial port profile) to a paired device. selectDevice() opens the device picker, which
 * keeps the chosen device in the preferences "BluetoothSerialPort"; connect([name or address])
 * connects to the device named, or else to the chosen one; then write, writeLine, readLine, close.
 */
public class BluetoothSerialPort extends BaseRuntimeObject
{
	/**
	 * Service record asked for when the socket is created; connect succeeds only if the device
	 * offers a service under this UUID.
	 */
	private static final UUID SERIAL_PORT_PROFILE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private final IXoneApp appData;

	/**
	 * Null until connect() succeeds and again after close(); an instance holds at most one open
	 * connection.
	 */
	private BluetoothSocket socket;

	public BluetoothSerialPort(Context context, IXoneApp appData)
	{
		super(context, "BluetoothSerialPort");
		this.appData = appData;
	}

	@Override
	protected BaseRuntimeObject newInstance()
	{
		return new BluetoothSerialPort(context, appData);
	}

	/**
	 * selectDevice([forceAuthentication]): an unpaired device is paired first when it is true.
	 */
	@ScriptAllowed
	public BluetoothSerialPort selectDevice(Object... args)
	{
		Utils.CheckIncorrectParamRange("SelectDevice", args, 0, 1);
		Intent intent = new Intent(context, BluetoothDeviceSelector.class);
		// Only a first argument that parses as true sets the flag; no argument, or one that cannot
		// be parsed, gives false.
		intent.putExtra("forceauthentication", args != null && args.length > 0 && StringUtils.ParseBoolValue(args[0], false));
		// Over the screen that runs the script, or in a task of its own without one.
		Activity activity = (Activity) ((IXoneAndroidApp) context).getLastEditView();
		if (activity != null)
			activity.startActivity(intent);
		else
			context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		return this;
	}

	@ScriptAllowed
	public String getDeviceName()
	{
		// Empty text when no device has been chosen yet; getDeviceAddress behaves the same.
		return RuntimeObjectTools.getBluetoothPreferences(context).getString("name", "");
	}

	@ScriptAllowed
	public String getDeviceAddress()
	{
		return RuntimeObjectTools.getBluetoothPreferences(context).getString("address", "");
	}

	@ScriptAllowed
	public BluetoothSerialPort connect(Object... args) throws IOException
	{
		Utils.CheckIncorrectParamRange("Connect", args, 0, 1);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null)
			throw new UnsupportedOperationException("Connect(): Bluetooth is not available on this device");
		if (!adapter.isEnabled())
			throw new IllegalStateException("Connect(): Bluetooth is disabled");

		String sDevice = args != null && args.length > 0 ? StringUtils.SafeToString(args[0]) : null;
		if (TextUtils.isEmpty(sDevice))
		{
			SharedPreferences preferences = RuntimeObjectTools.getBluetoothPreferences(context);
			// With no argument or an empty one, the stored address is preferred, and the stored
			// name is used only when no address was saved.
			sDevice = preferences.getString("address", preferences.getString("name", ""));
		}
		if (TextUtils.isEmpty(sDevice))
			throw new IllegalStateException("Connect(): no device selected");

		BluetoothDevice device = null;
		for (BluetoothDevice bondedDevice : adapter.getBondedDevices())
		{
			// Addresses match whatever their case, names only exactly; the first bonded device
			// that matches wins, so of two paired devices with the same name the first one listed
			// is used.
			if (sDevice.equalsIgnoreCase(bondedDevice.getAddress()) || sDevice.equals(bondedDevice.getName()))
			{
				device = bondedDevice;
				break;
			}
		}
		if (device == null)
			throw new IllegalArgumentException("Connect(): device " + sDevice + " is not paired");

		// Any earlier connection is closed first; if that close throws, connect ends with the
		// IOException and the field keeps the old socket.
		close();
		// Discovery is stopped because an ongoing scan slows the connection attempt.
		adapter.cancelDiscovery();
		BluetoothSocket newSocket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_PROFILE);
		try
		{
			newSocket.connect();
		}
		catch (IOException e)
		{
			// A socket that failed to connect is closed and never stored, so the field stays null
			// after a failed connect.
			Utils.closeSafely(newSocket);
			throw e;
		}
		socket = newSocket;
		return this;
	}

	@ScriptAllowed
	public boolean isConnected()
	{
		return socket != null && socket.isConnected();
	}

	@ScriptAllowed
	public BluetoothSerialPort write(Object... args) throws IOException
	{
		Utils.CheckIncorrectParamCount("Write", args, 1);
		OutputStream out = getSocket("Write").getOutputStream();
		// Text goes out as UTF-8 bytes and is flushed at once, so a script needs no separate
		// flush.
		out.write(StringUtils.SafeToString(args[0]).getBytes(StandardCharsets.UTF_8));
		out.flush();
		return this;
	}

	@ScriptAllowed
	public BluetoothSerialPort writeLine(Object... args) throws IOException
	{
		Utils.CheckIncorrectParamCount("WriteLine", args, 1);
		// CRLF ends the line, e.g. writeLine("AT") sends the bytes of "AT\r\n".
		return write(StringUtils.SafeToString(args[0]) + "\r\n");
	}

	/**
	 * The next line the device sends, without its end; null when the connection ends first.
	 */
	@ScriptAllowed
	public String readLine() throws IOException
	{
		InputStream in = getSocket("ReadLine").getInputStream();
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int nByte;
		// Blocks reading one byte at a time up to LF, dropping CR bytes wherever they appear, so
		// "OK\r\n" gives "OK"; the bytes are decoded together at the end so multibyte UTF-8
		// characters are not split.
		while ((nByte = in.read()) != -1 && nByte != '\n')
		{
			if (nByte != '\r')
				line.write(nByte);
		}
		// A blank line returns "", not null, and bytes received before the stream ends without an
		// LF still come back as a line.
		if (nByte == -1 && line.size() == 0)
			return null;
		return new String(line.toByteArray(), StandardCharsets.UTF_8);
	}

	@ScriptAllowed
	public BluetoothSerialPort close() throws IOException
	{
		if (socket != null)
			socket.close();
		// Cleared even when no socket was open, so close() can be called any number of times.
		socket = null;
		return this;
	}

	private BluetoothSocket getSocket(String sFunctionName)
	{
		if (socket == null)
			throw new IllegalStateException(sFunctionName + "(): not connected");
		return socket;
	}
}
