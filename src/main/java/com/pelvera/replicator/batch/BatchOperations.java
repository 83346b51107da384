package com.pelvera.replicator.batch;

import com.pelvera.replicator.AppDescriptor;

import java.io.IOException;
import java.util.ArrayList;

/**
 * A block of replicated operations as it travels in the "data" parameter of the upload (46) and
 * download (30, 31) commands. Layout, little-endian: version, compression, pre-parsed flag,
 * number of operations, last record id, last historic (DMID) record id, last operation id, last
 * historic operation id; then per operation: record id, operation id, time stamp, SQL type,
 * DMID flag, map priority, DMID priority, mappings (ListBinParam) and the SQL sentence.
 */
public class BatchOperations {
	private final String rowIdField;
	private final LangModule langModule;
	private final BatchHeader header;
	private final ArrayList<SqlData> operations = new ArrayList<SqlData>();
	private int nextOperation;
	private int fillRetry;
	private int lastID, lastDMID;
	private String lastOperID = "", lastOperDMID = "";

	public BatchOperations(int version, String rowIdField, LangModule langModule, AppDescriptor appDescriptor) {
		this.rowIdField = rowIdField;
		this.langModule = langModule;
		this.header = new BatchHeader(version);
	}

	public BatchHeader getHeader() {
		return header;
	}

	public void setPreparsedSqls(boolean preparsedSqls) {
		header.setPreparsedSqls(preparsedSqls);
	}

	public int getFillRetry() {
		return fillRetry;
	}

	public void setFillRetry(int fillRetry) {
		this.fillRetry = fillRetry;
	}

	public void AddOperation(SqlData operation) {
		operations.add(operation);
		header.setNumOpers(operations.size());
		if (operation.getIsDmId()) {
			lastDMID = operation.getRecordId();
			lastOperDMID = operation.getOperId();
		} else {
			lastID = operation.getRecordId();
			lastOperID = operation.getOperId();
		}
	}

	public byte[] Write() {
		LittleEndianDataOutputStream out = new LittleEndianDataOutputStream();
		out.writeInt(header.getVersion());
		out.writeInt(header.getCompression());
		out.writeInt(header.isPreparsedSqls() ? 1 : 0);
		out.writeInt(operations.size());
		out.writeInt(lastID);
		out.writeInt(lastDMID);
		out.writeString(lastOperID);
		out.writeString(lastOperDMID);
		for (SqlData operation : operations) {
			out.writeInt(operation.getRecordId());
			out.writeString(operation.getOperId());
			out.writeString(operation.getTimestamp());
			out.writeInt(operation.getSqlType());
			out.writeInt(operation.getIsDmId() ? 1 : 0);
			out.writeInt(operation.getPriorityMap());
			out.writeInt(operation.getDmIdPr());
			out.writeBytes(ListBinParam.Serialize(operation.getMappings()));
			out.writeBytes(langModule.encode(operation.RegenerateSql()));
		}
		return out.toByteArray();
	}

	public void Read(LittleEndianDataInputStream in) throws IOException {
		operations.clear();
		nextOperation = 0;
		header.setVersion(in.readInt());
		header.setCompression(in.readInt());
		header.setPreparsedSqls(in.readInt() != 0);
		int nOperations = in.readInt();
		lastID = in.readInt();
		lastDMID = in.readInt();
		lastOperID = in.readString();
		lastOperDMID = in.readString();
		for (int i = 0; i < nOperations; i++) {
			SqlData operation = new SqlData(rowIdField);
			operation.setRecordId(in.readInt());
			operation.setOperId(in.readString());
			operation.setTimestamp(in.readString());
			in.readInt(); // the SQL type, which the sentence gives again
			operation.setIsDmId(in.readInt() != 0);
			operation.setPriorityMap(in.readInt());
			operation.setDmIdPr(in.readInt());
			operation.setMappings(ListBinParam.Deserialize(in.readBytes()));
			operation.ParseSqlString(langModule.decode(in.readBytes()));
			operations.add(operation);
		}
		header.setNumOpers(operations.size());
	}

	/** The next operation read, or null after the last one. */
	public SqlData GetNextOperation() {
		return nextOperation < operations.size() ? operations.get(nextOperation++) : null;
	}

	public int getLastID() {
		return lastID;
	}

	public int getLastDMID() {
		return lastDMID;
	}

	public String getLastOperID() {
		return lastOperID;
	}

	public String getLastOperDMID() {
		return lastOperDMID;
	}
}
