/*
 * Pairs a database name and server with an integer index, and sorts routes ascending by that
 * index.
 */
package com.tortanix.jdbc;

/**
 * DBServer、dbName、Index信息的独立维护
 */
class Route implements Comparable<Route> {

	private Integer index;
	private String dbName;
	private DBServer dbServer;

	public Integer getIndex() {
		return index;
	}

	public DBServer getDbServer() {
		return dbServer;
	}

	public String getDbName() {
		return dbName;
	}

	public void setIndex(Integer index) {
		this.index = index;
	}

	public void setDbServer(DBServer dbServer) {
		this.dbServer = dbServer;
	}

	public void setDbName(String dbName) {
		this.dbName = dbName;
	}

	public int compareTo(Route o) {
		// Compares by index difference; a null index throws when unboxed.
		return getIndex().intValue() - o.getIndex().intValue();
	}

	public String toString() {
		return "[dbName=" + dbName + ", index=" + index + ", dbserver="
				+ dbServer + "]";
	}

}
