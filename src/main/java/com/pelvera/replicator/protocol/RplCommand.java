package com.pelvera.replicator.protocol;

import com.pelvera.replicator.AppDescriptor;
import com.pelvera.replicator.batch.LittleEndianDataInputStream;
import com.pelvera.replicator.batch.LittleEndianDataOutputStream;
import com.pelvera.replicator.batch.ListBinParam;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One message of the replica protocol, a request to the server or its reply. A request carries
 * its command number, the session id and its parameters; a reply its status (0 ok, 202 nothing
 * more, 233 no such session...), a result text and its parameters. Parameters are texts or
 * binary (blocks, tables). Bytes, little-endian: command, status, result, session id, the number
 * of text parameters and each name and value, the number of binary parameters and each name and
 * bytes (see LittleEndianDataOutputStream). AppDescriptor.transferData frames it on the wire.
 */
public class RplCommand {
	private int command;
	private int retStatus;
	private String stringResult = "";
	private byte[] sid = new byte[0];
	private final LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
	private final LinkedHashMap<String, byte[]> binParams = new LinkedHashMap<String, byte[]>();

	public int getCommand() {
		return command;
	}

	public void setCommand(int command) {
		this.command = command;
	}

	public int getRetStatus() {
		return retStatus;
	}

	public void setRetStatus(int retStatus) {
		this.retStatus = retStatus;
	}

	public String getStringResult() {
		return stringResult;
	}

	public void setStringResult(String stringResult) {
		this.stringResult = stringResult == null ? "" : stringResult;
	}

	public byte[] getSID() {
		return sid;
	}

	public void setSID(byte[] sid) {
		this.sid = sid == null ? new byte[0] : sid.clone();
	}

	public String getParam(String name) {
		return params.get(name);
	}

	public void setParam(String name, String value) {
		params.put(name, value == null ? "" : value);
	}

	public byte[] getBinParam(String name) {
		return binParams.get(name);
	}

	public void setBinParam(String name, byte[] value) {
		binParams.put(name, value);
	}

	public void SerializeBinParam(String name, Hashtable<String, String> values) {
		setBinParam(name, ListBinParam.Serialize(values));
	}

	public Hashtable<String, String> unSerializeBinParam(String name) throws IOException {
		return ListBinParam.Deserialize(getBinParam(name));
	}

	/** The bytes of this message. The wire is not encrypted, so the descriptor adds nothing. */
	public byte[] prepareBuffer(AppDescriptor appDescriptor) {
		LittleEndianDataOutputStream out = new LittleEndianDataOutputStream();
		out.writeInt(command);
		out.writeInt(retStatus);
		out.writeString(stringResult);
		out.writeBytes(sid);
		out.writeInt(params.size());
		for (Map.Entry<String, String> entry : params.entrySet()) {
			out.writeString(entry.getKey());
			out.writeString(entry.getValue());
		}
		out.writeInt(binParams.size());
		for (Map.Entry<String, byte[]> entry : binParams.entrySet()) {
			out.writeString(entry.getKey());
			out.writeBytes(entry.getValue());
		}
		return out.toByteArray();
	}

	/** The message that prepareBuffer wrote into these bytes. */
	public static RplCommand read(byte[] data) throws IOException {
		LittleEndianDataInputStream in = new LittleEndianDataInputStream(new ByteArrayInputStream(data));
		RplCommand cmd = new RplCommand();
		cmd.command = in.readInt();
		cmd.retStatus = in.readInt();
		cmd.setStringResult(in.readString());
		cmd.setSID(in.readBytes());
		int nParams = in.readInt();
		for (int i = 0; i < nParams; i++)
			cmd.setParam(in.readString(), in.readString());
		int nBinParams = in.readInt();
		for (int i = 0; i < nBinParams; i++)
			cmd.setBinParam(in.readString(), in.readBytes());
		return cmd;
	}
}
