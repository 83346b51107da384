package com.pelvera.replicator.batch;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;

/**
 * A table of names and values as bytes: its count, then each name and value as strings of
 * the replica wire format. Mappings of operations and the table parameters of commands use it.
 */
public class ListBinParam {

	public static byte[] Serialize(Hashtable<String, String> values) {
		LittleEndianDataOutputStream out = new LittleEndianDataOutputStream();
		if (values == null) {
			out.writeInt(0);
			return out.toByteArray();
		}
		out.writeInt(values.size());
		for (Map.Entry<String, String> entry : values.entrySet()) {
			out.writeString(entry.getKey());
			out.writeString(entry.getValue());
		}
		return out.toByteArray();
	}

	public static Hashtable<String, String> Deserialize(byte[] data) throws IOException {
		Hashtable<String, String> values = new Hashtable<String, String>();
		if (data == null || data.length == 0)
			return values;
		LittleEndianDataInputStream in = new LittleEndianDataInputStream(new ByteArrayInputStream(data));
		int nCount = in.readInt();
		for (int i = 0; i < nCount; i++) {
			String sKey = in.readString();
			String sValue = in.readString();
			if (sKey != null && sValue != null)
				values.put(sKey, sValue);
		}
		return values;
	}
}
