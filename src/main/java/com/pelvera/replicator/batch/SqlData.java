/*
 * Holds one replicated operation. Its SQL sentence lives in an SqlParser, which parses the text
 * when the operation is read and regenerates it when it is written. Plain fields carry the ids,
 * time stamp, DMID flag, priorities and foreign key mappings that BatchOperations reads and writes
 * beside the sentence.
 */
package com.pelvera.replicator.batch;

import com.pelvera.android.sqlparser.SqlParser;

import java.util.Hashtable;

/**
 * One replicated operation: its SQL sentence (parsed), the record and operation ids, its time
 * stamp and the mappings of its foreign keys (field -> ROWID of the row it points to), with the
 * result of reading it (0 ok, 202 no more operations, 220 error).
 */
public class SqlData {
	/**
	 * One parser per operation, built with the row id field name given to the constructor.
	 */
	private final SqlParser parser;
	private int cmdResult;
	private String cmdResultDsc = "";
	private int lastId;
	private int recordId;
	private String operId = "";
	private String timestamp = "";
	/**
	 * Never null: it starts empty, and setMappings replaces a null with an empty table, so callers
	 * can iterate it without a check.
	 */
	private Hashtable<String, String> mappings = new Hashtable<String, String>();
	private boolean isDmId;
	private int priorityMap;
	private int dmIdPr;

	public SqlData(String rowIdField) {
		parser = new SqlParser(rowIdField);
	}

	/**
	 * Returns whatever the parser reports for the sentence. getSqlType and RegenerateSql read the
	 * state this call leaves in the parser.
	 */
	public int ParseSqlString(String sql) {
		return parser.ParseSqlString(sql);
	}

	public String RegenerateSql() {
		return parser.RegenerateSql();
	}

	public SqlParser getParser() {
		return parser;
	}

	/**
	 * Not stored here but asked of the parser each time, which is why BatchOperations.Read can
	 * skip the type written on the wire.
	 */
	public int getSqlType() {
		return parser.GetSqlType();
	}

	public int getCmdResult() {
		return cmdResult;
	}

	public void setCmdResult(int cmdResult) {
		this.cmdResult = cmdResult;
	}

	public String getCmdResultDsc() {
		return cmdResultDsc;
	}

	public void setCmdResultDsc(String cmdResultDsc) {
		this.cmdResultDsc = cmdResultDsc;
	}

	public int getLastId() {
		return lastId;
	}

	public void setLastId(int lastId) {
		this.lastId = lastId;
	}

	public int getRecordId() {
		return recordId;
	}

	public void setRecordId(int recordId) {
		this.recordId = recordId;
	}

	public String getOperId() {
		return operId;
	}

	public void setOperId(String operId) {
		this.operId = operId;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public Hashtable<String, String> getMappings() {
		return mappings;
	}

	public void setMappings(Hashtable<String, String> mappings) {
		this.mappings = mappings == null ? new Hashtable<String, String>() : mappings;
	}

	public boolean getIsDmId() {
		return isDmId;
	}

	public void setIsDmId(boolean isDmId) {
		this.isDmId = isDmId;
	}

	public int getPriorityMap() {
		return priorityMap;
	}

	public void setPriorityMap(int priorityMap) {
		this.priorityMap = priorityMap;
	}

	public int getDmIdPr() {
		return dmIdPr;
	}

	public void setDmIdPr(int dmIdPr) {
		this.dmIdPr = dmIdPr;
	}
}
