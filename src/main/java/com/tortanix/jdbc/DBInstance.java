/*
 * Holds the settings of one instance: its kind, the base name of its tables, the table count and
 * the list of routes, each naming a server. A caller fills it through the setters and then reads
 * it back, and getServer picks the server for the single kind.
 */
package com.tortanix.jdbc;

import java.util.List;

/**
 * 一个 &lt;instance&gt; 配置：router 实例把分表分布到多个库，single 实例使用一个库
 */
class DBInstance {

	private String name;
	private String type;
	private String table;
	private int size;
	private List<Route> routes;

	public String getType() {
		return type;
	}

	public String getTable() {
		return table;
	}

	public int getSize() {
		return size;
	}

	public List<Route> getRoutes() {
		return routes;
	}

	/**
	 * 第一个 route 的 db server，single 实例使用的就是它
	 */
	public DBServer getServer() {
		// A null or empty route list gives null instead of an exception, so callers must check the
		// result.
		if (routes == null || routes.isEmpty())
			return null;
		return routes.get(0).getDbServer();
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setTable(String table) {
		this.table = table;
	}

	public void setSize(int size) {
		this.size = size;
	}

	/**
	 * The list is kept by reference, so later changes the caller makes to it show through
	 * getRoutes and getServer.
	 */
	public void setRoutes(List<Route> routes) {
		this.routes = routes;
	}

	public String toString() {
		return "[name=" + name + ", type=" + type + ", table=" + table
				+ ", size=" + size + ", routes=" + routes + "]";
	}

}
