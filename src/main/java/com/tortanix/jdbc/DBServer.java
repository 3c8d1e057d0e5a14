/*
 * Carries the connection settings of one database server as plain fields that are filled through
 * setters and read back unchanged. No field is checked or converted here. The port is kept as
 * text, and maxConn stays 0 until it is set.
 */
package com.tortanix.jdbc;

/**
 * 一个 &lt;db&gt; 配置：数据库服务器的连接信息
 */
class DBServer {

	private String name;
	private String host;
	private String port;
	private String charset;
	private String user;
	private String password;
	private String dbtype;
	private String database;
	/**
	 * An int field, so it reads 0 when the config never set it; any limit it stands for is applied
	 * by whoever reads it.
	 */
	private int maxConn;

	public String getName() {
		return name;
	}

	public String getHost() {
		return host;
	}

	public String getPort() {
		return port;
	}

	public String getCharset() {
		return charset;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	public String getDbtype() {
		return dbtype;
	}

	public String getDatabase() {
		return database;
	}

	public int getMaxConn() {
		return maxConn;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setDbtype(String dbtype) {
		this.dbtype = dbtype;
	}

	public void setDatabase(String database) {
		this.database = database;
	}

	public void setMaxConn(int maxConn) {
		this.maxConn = maxConn;
	}

	/**
	 * 日志中不输出密码
	 */
	public String toString() {
		// Only these eight fields are printed, so the string can go into logs.
		return "[name=" + name + ", host=" + host + ", port=" + port
				+ ", database=" + database + ", user=" + user + ", dbtype="
				+ dbtype + ", charset=" + charset + ", maxConn=" + maxConn + "]";
	}

}
