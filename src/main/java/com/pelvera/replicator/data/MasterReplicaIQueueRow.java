/*
 * Carries one row of master_replica_iqueue between the database and the code that applies it. Its
 * setters store values as given, with no checks, so the strings stay null, the numbers 0 and the
 * flag false until they are set.
 */
package com.pelvera.replicator.data;

/**
 * A downloaded operation waiting in master_replica_iqueue to be applied.
 */
public class MasterReplicaIQueueRow {
	private int id;
	private int serverId;
	private String operId;
	private String map;
	private String sql;
	private boolean isDmid;
	private int dmidpr;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getServerId() {
		return serverId;
	}

	public void setServerId(int serverId) {
		this.serverId = serverId;
	}

	public String getOperId() {
		return operId;
	}

	public void setOperId(String operId) {
		this.operId = operId;
	}

	public String getMap() {
		return map;
	}

	public void setMap(String map) {
		this.map = map;
	}

	public String getSql() {
		return sql;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	public boolean getIsDmid() {
		return isDmid;
	}

	public void setIsDmid(boolean isDmid) {
		this.isDmid = isDmid;
	}

	public int getDmidpr() {
		return dmidpr;
	}

	public void setDmidpr(int dmidpr) {
		this.dmidpr = dmidpr;
	}
}
