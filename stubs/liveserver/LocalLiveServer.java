// Stand-in for the live server (a server that manages devices; not rebuilt): one small HTTP server on
// 127.0.0.1 that answers the operations of com.pelvera.live.interfaces.LiveTransport in the three forms
// the transports speak (SOAP 1.2 POST, REST/JSON POST, JSON text frames over a WebSocket), serves the
// one update package it is given in chunks, serves plain files on GET and takes multipart uploads
// (logs, bug reports, databases). Its licence answers always refuse: no database for the device, no
// licence, no new device id; a pending secure provisioning is the one a test sets. Tests start it on
// a free port and point the endpoint settings at it.
package liveserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LocalLiveServer {
	/** Operations asked, in order, by their SOAP name (whatever the form). */
	public final List<String> operations = Collections.synchronizedList(new ArrayList<String>());
	/** Texts of SendReportLog / SendReportError. */
	public final List<String> reports = Collections.synchronizedList(new ArrayList<String>());
	/** Uploaded files by their name in the upload. */
	public final Map<String, byte[]> uploads = Collections.synchronizedMap(new LinkedHashMap<String, byte[]>());
	/** Files served on GET, by path. */
	public final Map<String, byte[]> files = Collections.synchronizedMap(new HashMap<String, byte[]>());

	private ServerSocket serverSocket;
	private String sUpdateVersion;
	private byte[] update;
	private boolean bUpdateConfirmed;
	private long nPendingTask;

	public LocalLiveServer start() throws IOException {
		return start(0);
	}

	/** Listens on 127.0.0.1 at nPort (0: a free port). */
	public LocalLiveServer start(int nPort) throws IOException {
		serverSocket = new ServerSocket(nPort, 50, InetAddress.getByName("127.0.0.1"));
		final Thread t = new Thread(() -> {
			while (!serverSocket.isClosed()) {
				try {
					final Socket s = serverSocket.accept();
					new Thread(() -> serve(s), "LocalLiveServer-connection").start();
				} catch (IOException e) {
					return;
				}
			}
		}, "LocalLiveServer");
		t.setDaemon(true);
		t.start();
		return this;
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	public void stop() throws IOException {
		serverSocket.close();
	}

	/** Offers one update: UpdateVersion answers sVersion ("$Type$$Version") until EndUpdateFile. */
	public synchronized void setUpdate(String sVersion, byte[] content) {
		sUpdateVersion = sVersion;
		update = content;
		bUpdateConfirmed = false;
	}

	/** A secure provisioning pending for the device: its task number (0: none), until it is cancelled. */
	public synchronized void setPendingProvisioning(long nTask) {
		nPendingTask = nTask;
	}

	private void serve(Socket socket) {
		try (Socket s = socket) {
			final InputStream in = s.getInputStream();
			final OutputStream out = s.getOutputStream();
			final String sRequestLine = readLine(in);
			if (sRequestLine == null || sRequestLine.isEmpty())
				return;
			final Map<String, String> headers = new HashMap<>();
			for (String sLine = readLine(in); sLine != null && !sLine.isEmpty(); sLine = readLine(in)) {
				final int n = sLine.indexOf(':');
				if (n > 0)
					headers.put(sLine.substring(0, n).trim().toLowerCase(Locale.US), sLine.substring(n + 1).trim());
			}
			final String[] parts = sRequestLine.split(" ");
			final String sPath = parts[1];
			if ("websocket".equalsIgnoreCase(headers.get("upgrade"))) {
				serveWebSocket(headers.get("sec-websocket-key"), in, out);
				return;
			}
			final int nLength = headers.containsKey("content-length") ? Integer.parseInt(headers.get("content-length")) : 0;
			final byte[] body = readFully(in, nLength);
			final String sType = headers.getOrDefault("content-type", "");
			if ("GET".equals(parts[0])) {
				final byte[] file = files.get(sPath);
				respond(out, file == null ? 404 : 200, "application/octet-stream", file == null ? new byte[0] : file);
			} else if (sType.startsWith("multipart/form-data")) {
				receiveUpload(sType, body);
				respond(out, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
			} else if (sType.startsWith("application/soap+xml")) {
				respond(out, 200, "application/soap+xml; charset=utf-8", answerSoap(new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
			} else {
				final JSONObject reply = answerJson(new JSONObject(new String(body, StandardCharsets.UTF_8)));
				respond(out, 200, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** The one answer of an operation, as SOAP carries it (text). */
	private synchronized String answer(String sOp, Map<String, String> params) {
		operations.add(sOp);
		switch (sOp) {
			case "MultipleCheckLic":
			case "MultipleCheckLic2":
				return "END.";
			case "CheckLic2":
				return "";
			case "NewDeviceId":
			case "NewDeviceAndroidId":
				return "-1";
			case "GenerateInstall":
				return "false";
			case "GetPendingProvisioning":
				return String.valueOf(nPendingTask);
			case "DeviceIsReadyForProvisioningTask":
				return String.valueOf(nPendingTask != 0 && String.valueOf(nPendingTask).equals(params.get("taskid")));
			case "DeviceCancelProvisioningSecureTask": {
				final boolean bPending = nPendingTask != 0 && String.valueOf(nPendingTask).equals(params.get("taskid"));
				if (bPending)
					nPendingTask = 0;
				return String.valueOf(bPending);
			}
			case "SendReportLog":
			case "SendReportError":
				reports.add(params.get("description"));
				return "true";
			case "IsUpdateReady":
				return String.valueOf(update != null && !bUpdateConfirmed);
			case "UpdateVersion":
				return update != null && !bUpdateConfirmed ? sUpdateVersion : "";
			case "FileSize":
				return String.valueOf(update == null ? 0 : update.length);
			case "GetChunkUpdateFile": {
				// the chunk plus one pad byte: the client keeps the decoded length less one
				final int nOffset = (int) Math.min(Long.parseLong(params.get("offset")), update.length);
				final int nEnd = (int) Math.min(nOffset + Long.parseLong(params.get("chunksize")), update.length);
				final byte[] chunk = new byte[nEnd - nOffset + 1];
				System.arraycopy(update, nOffset, chunk, 0, nEnd - nOffset);
				return Base64.getEncoder().encodeToString(chunk);
			}
			case "EndUpdateFile":
				bUpdateConfirmed = true;
				return "true";
			default:
				return "";
		}
	}

	private static final String[][] JSON_COMMANDS = {
			{"multiplecheck", "MultipleCheckLic", "dbs"}, {"multiplecheck2", "MultipleCheckLic2", "dbs"},
			{"checklic", "CheckLic2", "lic"}, {"generateinstall", "GenerateInstall", "response"},
			{"getpendingprovisioning", "GetPendingProvisioning", "taskid"}, {"sendreportlog", "SendReportLog", "response"},
			{"sendreporterror", "SendReportError", "response"}, {"isupdateready", "IsUpdateReady", "response"},
			{"updateversion", "UpdateVersion", "version"}, {"filesize", "FileSize", "size"},
			{"getchunkupdatefile", "GetChunkUpdateFile", "buffer"}, {"endupdatefile", "EndUpdateFile", "response"},
			{"newdeviceid", "NewDeviceId", "response"}, {"newdeviceandroidid", "NewDeviceAndroidId", "response"},
			{"deviceisreadyforprovisioningtask", "DeviceIsReadyForProvisioningTask", "response"},
			{"devicecancelprovisioningsecuretask", "DeviceCancelProvisioningSecureTask", "response"}};

	private JSONObject answerJson(JSONObject request) throws JSONException {
		final JSONObject reply = new JSONObject();
		reply.put("transacid", request.optString("transacid"));
		final String sCmd = request.optString("cmd");
		for (String[] command : JSON_COMMANDS) {
			if (!command[0].equals(sCmd))
				continue;
			final Map<String, String> params = new HashMap<>();
			for (String sKey : new String[]{"description", "offset", "chunksize", "taskid"})
				params.put(sKey, request.optString(sKey));
			final String sAnswer = answer(command[1], params);
			// a refused licence: no database list, no licence
			reply.put("result", !sCmd.startsWith("multiplecheck") && !sCmd.equals("checklic"));
			if (command[2].equals("dbs"))
				reply.put("dbs", new JSONArray());
			else if (sAnswer.equals("true") || sAnswer.equals("false"))
				reply.put(command[2], Boolean.parseBoolean(sAnswer));
			else if (sAnswer.matches("-?[0-9]+") && !command[2].equals("buffer"))
				reply.put(command[2], Long.parseLong(sAnswer));
			else
				reply.put(command[2], sAnswer);
			return reply;
		}
		reply.put("result", false);
		reply.put("error", "Unknown command " + sCmd);
		return reply;
	}

	private String answerSoap(String sRequest) throws Exception {
		final KXmlParser parser = new KXmlParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		parser.setInput(new StringReader(sRequest));
		while (!(parser.next() == XmlPullParser.START_TAG && "Body".equals(parser.getName()))) {
			if (parser.getEventType() == XmlPullParser.END_DOCUMENT)
				throw new IOException("No SOAP body");
		}
		parser.nextTag();
		final String sOp = parser.getName();
		final String sNamespace = parser.getNamespace();
		final Map<String, String> params = new HashMap<>();
		while (parser.nextTag() == XmlPullParser.START_TAG) {
			final String sName = parser.getName().toLowerCase(Locale.US);
			final String sValue = parser.nextText();
			params.put(sName.equals("ndescription") || sName.equals("sdescription") ? "description" : sName.replace("nchunksize", "chunksize").replace("idtask", "taskid"), sValue);
		}
		final String sResult = answer(sOp, params).replace("&", "&amp;").replace("<", "&lt;");
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\"><soap:Body><"
				+ sOp + "Response xmlns=\"" + sNamespace + "\"><" + sOp + "Result>" + sResult + "</" + sOp + "Result></" + sOp
				+ "Response></soap:Body></soap:Envelope>";
	}

	private void receiveUpload(String sContentType, byte[] body) {
		final String sBoundary = "--" + sContentType.substring(sContentType.indexOf("boundary=") + 9);
		final String sBody = new String(body, StandardCharsets.ISO_8859_1);
		for (int nStart = sBody.indexOf(sBoundary); nStart >= 0; ) {
			final int nNext = sBody.indexOf(sBoundary, nStart + sBoundary.length());
			if (nNext < 0)
				break;
			final String sPart = sBody.substring(nStart + sBoundary.length(), nNext);
			final int nHeadersEnd = sPart.indexOf("\r\n\r\n");
			final int nName = sPart.indexOf("filename=\"");
			if (nHeadersEnd > 0 && nName > 0 && nName < nHeadersEnd) {
				final String sName = sPart.substring(nName + 10, sPart.indexOf('"', nName + 10));
				final String sContent = sPart.substring(nHeadersEnd + 4, sPart.length() - 2);
				uploads.put(sName, sContent.getBytes(StandardCharsets.ISO_8859_1));
			}
			nStart = nNext;
		}
	}

	private void serveWebSocket(String sKey, InputStream in, OutputStream out) throws Exception {
		final String sAccept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
				.digest((sKey + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.ISO_8859_1)));
		out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: "
				+ sAccept + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
		while (true) {
			final int b0 = in.read();
			if (b0 < 0)
				return;
			final int b1 = in.read();
			long nLen = b1 & 0x7f;
			if (nLen == 126)
				nLen = (in.read() << 8) | in.read();
			else if (nLen == 127) {
				nLen = 0;
				for (int i = 0; i < 8; i++)
					nLen = (nLen << 8) | in.read();
			}
			final byte[] mask = (b1 & 0x80) != 0 ? readFully(in, 4) : new byte[4];
			final byte[] payload = readFully(in, (int) nLen);
			for (int i = 0; i < payload.length; i++)
				payload[i] ^= mask[i % 4];
			final int nOpcode = b0 & 0x0f;
			if (nOpcode == 8) {
				writeFrame(out, 8, new byte[0]);
				return;
			}
			if (nOpcode == 9)
				writeFrame(out, 10, payload);
			else if (nOpcode == 1)
				writeFrame(out, 1, answerJson(new JSONObject(new String(payload, StandardCharsets.UTF_8))).toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	private static synchronized void writeFrame(OutputStream out, int nOpcode, byte[] payload) throws IOException {
		out.write(0x80 | nOpcode);
		if (payload.length < 126)
			out.write(payload.length);
		else if (payload.length < 65536) {
			out.write(126);
			out.write(payload.length >> 8);
			out.write(payload.length & 0xff);
		} else {
			out.write(127);
			for (int i = 7; i >= 0; i--)
				out.write((int) (((long) payload.length >> (8 * i)) & 0xff));
		}
		out.write(payload);
		out.flush();
	}

	private static void respond(OutputStream out, int nCode, String sType, byte[] body) throws IOException {
		out.write(("HTTP/1.1 " + nCode + (nCode == 200 ? " OK" : " Not Found") + "\r\nContent-Type: " + sType + "\r\nContent-Length: "
				+ body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.write(body);
		out.flush();
	}

	private static String readLine(InputStream in) throws IOException {
		final ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) >= 0 && c != '\n') {
			if (c != '\r')
				line.write(c);
		}
		return c < 0 && line.size() == 0 ? null : line.toString("ISO-8859-1");
	}

	private static byte[] readFully(InputStream in, int nLength) throws IOException {
		final byte[] data = new byte[nLength];
		int nRead = 0;
		while (nRead < nLength) {
			final int n = in.read(data, nRead, nLength - nRead);
			if (n < 0)
				throw new IOException("Connection closed");
			nRead += n;
		}
		return data;
	}
}
