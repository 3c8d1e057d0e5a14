/*
 * Keeps one shared registry of named JDBC connection pools, filled either from a properties file
 * (getInstance(name) runs init, which loads drivers and then builds pools) or by hand through
 * setDBDrivers and setDBParams. Callers borrow a connection with getConnection and must hand it
 * back with freeConnection under the same pool name, which is what lets the pool's checked-out
 * count and timed waits work. Each getInstance call adds one client, and release tears everything
 * down only when the last client releases. Static helpers escape strings and read typed column
 * values with fallbacks.
 */
package com.tortanix.jdbc;

import com.baifendian.util.SimpleCrypto;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;

public class DBConnectionManager {

	public static final Logger LOG = Logger
			.getLogger(DBConnectionManager.class);

	/**
	 * Created by whichever getInstance overload runs first; the no-argument one never calls init,
	 * so it starts with no pools.
	 */
	private static DBConnectionManager m_dbInstance;
	/**
	 * Counts getInstance calls not yet matched by release; every getInstance increments it, even
	 * when the instance already exists.
	 */
	private static int m_ClientNum;

	/**
	 * Driver instances this manager registered, so hasDriver can look them up and release can
	 * deregister them.
	 */
	private Vector drivers = new Vector();
	/**
	 * Pool name to DBConnectionPool; a later pool with the same name replaces the earlier one in
	 * the table.
	 */
	private Hashtable pools = new Hashtable();

	public int nCount;
	public int iConID;

	public static synchronized DBConnectionManager getInstance() {
		if (m_dbInstance == null)
			m_dbInstance = new DBConnectionManager();
		m_ClientNum++;
		return m_dbInstance;
	}

	/**
	 * 取得单实例
	 * 
	 * @param name
	 *            对应 properties 文件名
	 */
	public static synchronized DBConnectionManager getInstance(String name) {
		// Only the first caller's file is loaded; later names are ignored once the instance
		// exists.
		if (m_dbInstance == null) {
			m_dbInstance = new DBConnectionManager();
			m_dbInstance.init(name);
		}
		m_ClientNum++;
		return m_dbInstance;
	}

	public void setDBDrivers(String sDrivers[]) {
		for (int i = 0; i < sDrivers.length; i++) {
			if (!hasDriver(sDrivers[i]))
				loadDrivers(sDrivers[i]);
		}
	}

	public void setDBDrivers(String sDriver) {
		if (!hasDriver(sDriver))
			loadDrivers(sDriver);
	}

	public void setDBParams(String conName, String sURL, String sUser,
			String sPasswd, int maxConn) {
		createPools(conName, sURL, sUser, sPasswd, maxConn);
	}

	public boolean hasInitialized(String conName) {
		return pools.keySet().contains(conName);
	}

	/**
	 * Compares each registered driver's class name with the whole argument string.
	 */
	public boolean hasDriver(String driver) {
		for (int i = 0; i < drivers.size(); i++) {
			if (drivers.get(i).getClass().getName().equals(driver))
				return true;
		}
		return false;
	}

	/**
	 * An unknown name does nothing, and the connection stays open and untracked.
	 */
	public void freeConnection(String name, Connection con) {
		DBConnectionPool pool = (DBConnectionPool) pools.get(name);
		if (pool != null)
			pool.freeConnection(con);
	}

	public Connection getConnection(String name) {
		DBConnectionPool pool = (DBConnectionPool) pools.get(name);
		if (pool != null)
			return pool.getConnection();
		else
			return null;
	}

	public Connection getConnection(String name, long time) {
		DBConnectionPool pool = (DBConnectionPool) pools.get(name);
		if (pool != null)
			return pool.getConnection(time);
		else
			return null;
	}

	/*
	 * 执行查询 参数：con：连接 strSQL：查询语句 sError 错误信息 返回：Statement，连接为空或创建失败时为 null
	 */
	public Statement ExecuteSQL(Connection con, String strSQL,
			StringBuffer sError) {
		Statement Stmt = null;
		if (con == null) {
			sError.append("Argument Error Connection is null");
			System.out.println("Argument Error Connection is null");
			return Stmt;
		}

		try {
			Stmt = con.createStatement();
			// The ResultSet from executeQuery is not kept, so the returned Statement is the
			// caller's only handle on it.
			Stmt.executeQuery(strSQL);
		} catch (SQLException ex) {
			// An SQLException with error code 0 is treated as success and only printed; any other
			// code is appended to sError.
			if (ex.getErrorCode() == 0)
				System.out.println("Sucessful " + ex.getMessage());
			else {
				sError.append(ex.getMessage());
				System.out.println(" #1 :( Query Fail  " + ex.getMessage());
			}
		} catch (Exception ex) {
			System.out.println("[DB:SQL]Unkown Exception: " + ex.getMessage());
		}
		return Stmt;
	}

	public Statement ExecuteSQLEx(String sDSN, String strSQL,
			StringBuffer sError) {
		Statement Stmt = null;
		Connection con = getConnection(sDSN);
		if (con == null) {
			sError.append("Can not get a DB connection");
			System.out.println("Can not get a DB connection");
			return Stmt;
		}
		ResultSet Rset = null;
		try {
			Stmt = con.createStatement();
			// The result set is closed at once, so this runs a query only for its effect and any
			// rows are dropped.
			Rset = Stmt.executeQuery(strSQL);
			Rset.close();
		} catch (SQLException ex) {
			if (ex.getErrorCode() == 0)
				System.out.println("Sucessful " + ex.getMessage());
			else {
				sError.append(ex.getMessage());
				System.out.println(" #1 :( Query Fail  " + ex.getMessage());
			}
		} catch (Exception ex) {
			System.out.println("[DB:SQLEX]Unkown Exception: " + ex.getMessage());
		}
		// The connection goes back to the pool whether or not the query failed, but only after the
		// statement work.
		freeConnection(sDSN, con);
		return Stmt;
	}

	/**
	 * 释放资源
	 */
	public synchronized void release() {
		// 客户数量未到0
		synchronized (DBConnectionManager.class) {
			// Decrement and test happen under the class lock, so only the call that brings the
			// count to zero goes on to close pools and deregister drivers.
			if (--m_ClientNum != 0)
				return;
		}

		Enumeration allPools = pools.elements();
		while (allPools.hasMoreElements()) {
			DBConnectionPool pool = (DBConnectionPool) allPools.nextElement();
			pool.release();
		}
		Enumeration allDrivers = drivers.elements();
		while (allDrivers.hasMoreElements()) {
			Driver driver = (Driver) allDrivers.nextElement();
			try {
				DriverManager.deregisterDriver(driver);
				LOG.info("Unregister JDBC Driver "
						+ driver.getClass().getName());
			} catch (SQLException e) {
				LOG.warn(
						"Can't Unregister JDBC Driver: "
								+ driver.getClass().getName(), e);
			}
		}

		// 执行GC
		System.gc();
	}

	public static String quoteString(String sdata) {
		if (sdata == null)
			return "";

		// Single quotes are doubled and backslashes doubled, e.g. it's\x becomes it''s\\x.
		sdata = sdata.replace("'", "''");
		sdata = sdata.replace("\\", "\\\\");

		return sdata;
	}

	public static String getValue(ResultSet rs, String fldName, String sdefault) {
		try {
			if (rs == null)
				return sdefault;
			String res = rs.getString(fldName);
			// SQL NULL and the literal text null in any case both fall back to the default.
			if (res == null || res.equalsIgnoreCase("null"))
				res = sdefault;
			return res;
		} catch (SQLException e) {
			return sdefault;
		}
	}

	public static long getValue(ResultSet rs, String fldName, long ldefault) {
		try {
			// The default is passed in as text so a missing value parses back to it; unparsable
			// text such as "abc" with default 7 also yields 7.
			String res = getValue(rs, fldName, ("" + ldefault));
			return Long.parseLong(res);
		} catch (Exception e) {
			return ldefault;
		}
	}

	public static int getValue(ResultSet rs, String fldName, int idefault) {
		try {
			String res = getValue(rs, fldName, ("" + idefault));
			return Integer.parseInt(res);
		} catch (Exception e) {
			return idefault;
		}
	}

	public static double getValue(ResultSet rs, String fldName, double ddefault) {
		try {
			String res = getValue(rs, fldName, ("" + ddefault));
			return Double.parseDouble(res);
		} catch (Exception e) {
			return ddefault;
		}
	}

	/** ************************私有接口********************************** */

	private void createPools(String poolName, String url, String user,
			String password, int max) {
		// A max outside 1..256 becomes 5, e.g. 0 or 500 gives a pool of 5.
		if ((max < 1) || (max > 256))
			max = 5;
		DBConnectionPool pool = new DBConnectionPool(poolName, url, user,
				password, max);
		pools.put(poolName, pool);
		LOG.debug("Create Connect pool Success: " + poolName);
	}

	private void loadDrivers(String driverClasses) {
		// Splits on whitespace, so one string can name several driver classes; a class that fails
		// to load or register is skipped without logging.
		StringTokenizer st = new StringTokenizer(driverClasses);
		while (st.hasMoreElements()) {
			String driverClassName = st.nextToken().trim();
			try {
				Driver driver = (Driver) Class.forName(driverClassName).newInstance();
				DriverManager.registerDriver(driver);
				drivers.addElement(driver);
				LOG.info("Register JDBC Driver" + driverClassName + " Success");
			} catch (Exception e) {
			}//不管什么数据库的驱动，都尝试注册，失败的不管
		}
	}

	private void init(String name) {
		// Looks on the classpath first and falls back to a file system path; if neither exists the
		// stream stays null, load fails, and no drivers or pools are set up.
		InputStream is = getClass().getClassLoader().getResourceAsStream(name);
		if (is == null) {
			try {
				File f = new File(name);
				if (f.exists()) {
					is = new FileInputStream(f);
				}
			} catch (SecurityException ex) {
				LOG.error("security manager may forbid access to the local file system");
			} catch (FileNotFoundException e) {
				LOG.warn("Open Config File db.properties Error: " + e.getMessage());
			}
		}
		Properties dbProps = new Properties();
		try (InputStream in = is) {
			dbProps.load(in);
		} catch (Exception e) {
			LOG.error("Can not read file db.properties, please check");
			return;
		}
		// Drivers are registered before pools are built.
		loadDrivers(dbProps);
		createPools(dbProps);
	}

	private void createPools(Properties props) {
		Enumeration propNames = props.propertyNames();
		while (propNames.hasMoreElements()) {
			String name = (String) propNames.nextElement();
			if (name.endsWith(".url")) {
				// The pool name is everything before the last dot, e.g. main.url gives pool main,
				// read with main.user, main.password and main.maxconn.
				String poolName = name.substring(0, name.lastIndexOf("."));
				String url = props.getProperty(poolName + ".url");
				if (url == null) {
					LOG.warn("Not set URL for Conection Pool: " + poolName);
					continue;
				}
				String user = props.getProperty(poolName + ".user");
				String password = props.getProperty(poolName + ".password");
				// A missing maxconn defaults to 0, which then falls outside the range and becomes
				// 5.
				String maxconn = props.getProperty(poolName + ".maxconn", "0");
				int max;
				try {
					max = Integer.parseInt(maxconn);
					if ((max < 1) || (max > 356))
						max = 5;
				} catch (Exception x) {
					max = 5;
				}
				DBConnectionPool pool = new DBConnectionPool(poolName, url,
						user, password, max);
				pools.put(poolName, pool);
				LOG.debug("Create Connect pool Success: " + poolName);
			}
		}
	}

	private void loadDrivers(Properties props) {
		String driverClasses = props.getProperty("drivers", "");
		StringTokenizer st = new StringTokenizer(driverClasses);
		while (st.hasMoreElements()) {
			String driverClassName = st.nextToken().trim();
			try {
				Driver driver = (Driver) Class.forName(driverClassName)
						.newInstance();
				DriverManager.registerDriver(driver);
				drivers.addElement(driver);
				LOG.debug("Register JDBC Driver" + driverClassName + " Success");
			} catch (Exception e) {
				LOG.warn("Can't register JDBC Driver: " + driverClassName
						+ ", Error: " + e);
			}
		}
	}

	/**
	 * 数据库连接池
	 */
	class DBConnectionPool {
		/**
		 * Connections handed out and not yet freed; getConnection checks it against maxConn before
		 * opening a new one.
		 */
		private int checkedOut;
		private Vector freeConnections = new Vector();
		private int maxConn;
		private String name;
		private String password;
		private String URL;
		private String user;

		public DBConnectionPool(String name, String URL, String user,
				String password, int maxConn) {
			this.name = name;
			this.URL = URL;
			this.user = user;
			this.password = password;
			password = SimpleCrypto.decrypt(password);
			this.maxConn = maxConn;
		}

		public synchronized void freeConnection(Connection con) {
			freeConnections.addElement(con);
			checkedOut--;
			// Wakes threads blocked in the timed getConnection so they retry.
			notifyAll();
		}

		public synchronized Connection getConnection() {
			Connection con = null;
			LOG.debug(Thread.currentThread().getName()
					+ " freeConnections.size:" + freeConnections.size()
					+ ",checkedOut=" + checkedOut + ",maxConn=" + maxConn);
			// Reuses the oldest idle connection first; a closed one, or one that fails the
			// validity check, is closed and dropped, and the call repeats.
			if (freeConnections.size() > 0) {
				con = (Connection) freeConnections.firstElement();
				freeConnections.removeElementAt(0);
				try {
					if (con.isClosed() || (!con.isValid(2))) {
						LOG.debug("Delete a connection from Connect Pool: "
								+ name);
						con.close();
						return getConnection();
					}
				} catch (SQLException e) {
					LOG.warn("Delete a connection from Connect Pool: " + name);
					return getConnection();
				}
			} else if ((maxConn == 0) || (checkedOut < maxConn))
				con = newConnection();
			// A failed newConnection leaves checkedOut unchanged.
			if (con != null)
				checkedOut++;
			return con;
		}

		public synchronized Connection getConnection(long timeout) {
			long startTime = System.currentTimeMillis();
			long remaining = timeout;
			do {
				Connection con;
				if ((con = getConnection()) != null)
					return con;
				try {
					// wait gives up the pool's lock so freeConnection can run and notify.
					wait(remaining);
				} catch (InterruptedException e) {
				}
			} while ((remaining = timeout - (System.currentTimeMillis() - startTime)) > 0);
			return null;
		}

		/**
		 * Closes only idle connections; ones still checked out are left open and checkedOut is not
		 * reset.
		 */
		public synchronized void release() {
			Enumeration allConnections = freeConnections.elements();
			while (allConnections.hasMoreElements()) {
				Connection con = (Connection) allConnections.nextElement();
				try {
					con.close();
					LOG.debug("Close one connect of pool: " + name);
				} catch (SQLException e) {
					LOG.warn("Can't Close a connection of Pool: " + name, e);
				}
			}
			freeConnections.removeAllElements();
		}

		private Connection newConnection() {
			Connection con = null;
			try {
				// With no user set, the URL alone is passed to the driver.
				if (user == null)
					con = DriverManager.getConnection(URL);
				else
					con = DriverManager.getConnection(URL, user, password);
				LOG.debug("Create a new connection of pool: " + name);
			} catch (SQLException e) {
				LOG.warn("Can't Create Connection of URL: " + URL, e);
				return null;
			}
			return con;
		}
	}

}
