package com.pelvera.replicator;

import android.content.Context;
import android.text.TextUtils;

import com.pelvera.interfaces.IAppDescriptor;
import com.pelvera.replicator.data.ReplicatorFilesPriority;
import com.pelvera.replicator.exceptions.ReplicaDisabledException;
import com.pelvera.replicator.protocol.RplCommand;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import xone.utils.IniFileHandler;
import xone.utils.NumberUtils;

/**
 * The replica settings of one application, read from the license.ini of its folder app_NAME:
 * License (its licence number), HostName, HostName2... (the replica servers, tried in order),
 * ReplicaPort, TimeOut (s), ReplicaFrequency (s between cycles), Batch (operations per block),
 * PacketSize (bytes per file block, 0 = by connection quality), filedownloadurl and the other
 * keys read below; ConnString names the database under the folder. It holds the session of the
 * app with the replica server (logon) and carries the commands to it (transferData): each
 * message goes over TCP to host:port as its length (4 bytes, little-endian) and its bytes
 * (RplCommand), and the reply comes back the same way.
 */
public class AppDescriptor implements IAppDescriptor {
	/** Logon: parameters "lic" and "app"; the reply carries the session in "sid". */
	public static final int CMD_LOGON = 1;
	private static final int SID_LENGTH = 16;
	private static final ConcurrentHashMap<String, AppDescriptor> mapDescriptors = new ConcurrentHashMap<String, AppDescriptor>();

	private final String appName;
	private final File appDir;
	private final long licenseModified;
	private final IniFileHandler ini;
	private final byte[] sessionId = new byte[SID_LENGTH];

	private AppDescriptor(File appDir, IniFileHandler ini) {
		this.appDir = appDir;
		this.appName = getAppName(appDir);
		this.ini = ini;
		this.licenseModified = new File(appDir, "license.ini").lastModified();
	}

	public static AppDescriptor get(Context context, String appName) {
		return appName == null ? null : mapDescriptors.get(appName);
	}

	public static Collection<AppDescriptor> getAll() {
		return new ArrayList<AppDescriptor>(mapDescriptors.values());
	}

	/** The name of the app of a folder app_NAME. */
	public static String getAppName(File dir) {
		return dir.getName().substring("app_".length());
	}

	/** Loads the descriptor of an app folder and holds it; an app without licence number has no replica. */
	public static AppDescriptor loadNewApp(Context context, File dir) throws IOException {
		AppDescriptor ap = read(dir);
		mapDescriptors.put(ap.getAppName(), ap);
		return ap;
	}

	/** The descriptor of an app folder read from its license.ini, not held (for the replica console before a cycle). */
	public static AppDescriptor read(File dir) throws IOException {
		IniFileHandler ini = new IniFileHandler();
		ini.LoadFileUnsafe(new File(dir, "license.ini"));
		if (TextUtils.isEmpty(ini.getValue("License")))
			throw new ReplicaDisabledException("No license number for " + dir.getName());
		return new AppDescriptor(dir, ini);
	}

	public static void delete(Context context, AppDescriptor ap) {
		mapDescriptors.remove(ap.getAppName());
	}

	public static void deleteAll(Context context) {
		mapDescriptors.clear();
		RplService.clearAllInstances();
	}

	/** True when the app's license.ini changed after this descriptor read it. */
	public boolean isNewVersionAvailable(File dir) {
		return new File(dir, "license.ini").lastModified() != licenseModified;
	}

	private String value(String key, String defaultValue) {
		String value = ini.getValue(key);
		return TextUtils.isEmpty(value) ? defaultValue : value.trim();
	}

	private int intValue(String key, int defaultValue) {
		return NumberUtils.SafeToInt(value(key, null), defaultValue);
	}

	private boolean boolValue(String key, boolean defaultValue) {
		return ini.getBooleanValue(key, defaultValue);
	}

	public String getAppName() {
		return appName;
	}

	/** The absolute path of the app's database. */
	public String getConnString() {
		return new File(appDir, value("ConnString", "bd/gestion.db").replace("\\", "/")).getAbsolutePath();
	}

	public File getFiles() {
		return new File(appDir, "files");
	}

	public String getFilesPath() {
		return getFiles().getAbsolutePath() + "/";
	}

	public String getReplicaLicense() {
		return value("License", "");
	}

	/** HostName, HostName2, HostName3... as far as they go; null when there is none. */
	@Override
	public String[] getReplicaAddress() {
		ArrayList<String> hosts = new ArrayList<String>();
		String host = value("HostName", null);
		for (int i = 2; host != null; i++) {
			hosts.add(host);
			host = value("HostName" + i, null);
		}
		return hosts.isEmpty() ? null : hosts.toArray(new String[0]);
	}

	@Override
	public int getReplicaPort() {
		return intValue("ReplicaPort", 0);
	}

	@Override
	public int getTimeOut() {
		return intValue("TimeOut", 60);
	}

	public int getReplicaFrequency() {
		return intValue("ReplicaFrequency", 300) * 1000;
	}

	public int getLogLevel() {
		return intValue("LogLevel", 0);
	}

	public int getBatch() {
		return intValue("Batch", 50);
	}

	public boolean getSupportBatch() {
		return boolValue("SupportBatch", true);
	}

	public int getPacketSize() {
		return intValue("PacketSize", 0);
	}

	public boolean getSendWarning() {
		return boolValue("SendWarning", false);
	}

	public boolean isSaveBattery() {
		return boolValue("SaveBattery", false);
	}

	public boolean isKeepSession() {
		return boolValue("KeepSession", false);
	}

	public boolean isDoSyncReplicaIn() {
		return boolValue("SyncReplicaIn", true);
	}

	public boolean isWebSocketMode() {
		return boolValue("WebSocketMode", false);
	}

	public String getRemoteBrokerParams() {
		return value("RemoteBrokerParams", "");
	}

	public String getFileDownloadUrl() {
		return value("filedownloadurl", "");
	}

	public ReplicatorFilesPriority getReplicatorFilesPriority() {
		return ReplicatorFilesPriority.toEnum(value("ReplicatorFilesPriority", null));
	}

	/** The restrictions that the replica console writes as Restriction<name>=<json>. */
	public Restrictions getRestrictions() {
		return new Restrictions(value("RestrictionReplicaFiles", null));
	}

	public static class Restrictions {
		private final boolean replicaFilesWithMobileDataAllowed;

		Restrictions(String replicaFilesJson) {
			boolean allowed = true;
			try {
				if (replicaFilesJson != null)
					allowed = new JSONObject(replicaFilesJson).optBoolean("mobiledata", true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			replicaFilesWithMobileDataAllowed = allowed;
		}

		public boolean isReplicaFilesWithMobileDataAllowed() {
			return replicaFilesWithMobileDataAllowed;
		}
	}

	/** Operation ids stay in the app's own database (master_replica_queue): nothing to write. */
	public void writeOperIds() {
	}

	/** The session with the replica server; all zero when there is none. */
	public byte[] getSessionId() {
		return sessionId;
	}

	public boolean isValidSid() {
		for (byte b : sessionId)
			if (b != 0)
				return true;
		return false;
	}

	/** The wire is not encrypted, so no session keys are kept. */
	public void cleanCachedKeys() {
	}

	/** Opens a session with the replica server: the licence number and the app name go out. */
	@Override
	public synchronized boolean doLogon() throws Exception {
		RplService.initSid(this);
		RplCommand cmd = new RplCommand();
		cmd.setCommand(CMD_LOGON);
		cmd.setParam("lic", getReplicaLicense());
		cmd.setParam("app", appName);
		cmd.setParam("ts", RplService.getTs());
		String[] hosts = getReplicaAddress();
		if (hosts == null)
			return false;
		RplCommand ret = transferData(hosts, cmd.prepareBuffer(this), getTimeOut());
		if (ret == null || ret.getRetStatus() != 0) {
			RplLogger.LogError(" *** RPL: logon refused" + (ret == null ? "" : ": " + ret.getStringResult()));
			return false;
		}
		byte[] sid = ret.getBinParam("sid");
		if (sid == null || sid.length != SID_LENGTH)
			return false;
		System.arraycopy(sid, 0, sessionId, 0, SID_LENGTH);
		return isValidSid();
	}

	/**
	 * Sends a message to the first replica server of the list that answers and returns its
	 * reply, or null when none does.
	 */
	public RplCommand transferData(String[] urls, byte[] data, int timeOut) {
		if (urls == null)
			return null;
		for (String host : urls) {
			Socket socket = new Socket();
			try {
				socket.connect(new InetSocketAddress(host.trim(), getReplicaPort()), timeOut * 1000);
				socket.setSoTimeout(timeOut * 1000);
				DataOutputStream out = new DataOutputStream(socket.getOutputStream());
				out.writeInt(Integer.reverseBytes(data.length));
				out.write(data);
				out.flush();
				DataInputStream in = new DataInputStream(socket.getInputStream());
				byte[] reply = new byte[Integer.reverseBytes(in.readInt())];
				in.readFully(reply);
				return RplCommand.read(reply);
			} catch (Exception e) {
				RplLogger.LogError(" *** RPL: cannot reach replica server " + host + ": " + e);
			} finally {
				try {
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}
}
