/*
 * Gets the singleton without a file, registers the driver, and sets up pool "one" of one
 * connection before any test runs. Every test shares that single connection, so each must free
 * what it takes or later requests return null. The tests cover waiting on a full pool, running
 * statements, error reporting, quoting and typed reads through getValue.
 */
package com.tortanix.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.hamcrest.CoreMatchers.containsString;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A pool set up in code, of one connection, on the server of etc/dbconfig.xml.
 */
public class DBConnectionManagerTest {

	/**
	 * Package-visible so the file-based tests build their properties from the same driver and
	 * login.
	 */
	static final String DRIVER = "com.mysql.cj.jdbc.Driver";
	static final String URL = "jdbc:mysql://127.0.0.1:3306/";
	static final String USER = "tortanix";
	static final String PASSWORD = "tortanix";

	private static DBConnectionManager dbm;

	@BeforeClass
	public static void setUp() {
		dbm = DBConnectionManager.getInstance();
		dbm.setDBDrivers(DRIVER);
		dbm.setDBParams("one", URL, USER, PASSWORD, 1);
	}

	@Test
	public void poolHandsOutUpToMaxconnAndWaitsForAFreedConnection() throws Exception {
		assertTrue(dbm.hasDriver(DRIVER));
		assertTrue(dbm.hasInitialized("one"));
		final Connection con = dbm.getConnection("one");
		assertNotNull(con);
		// A full pool and an unknown pool both give null at once rather than waiting or throwing.
		assertNull(dbm.getConnection("one"));
		assertNull(dbm.getConnection("no_such_pool"));
		// The timed request gives up after about 200 ms. The 2000 ms bound only proves it did not
		// block much longer.
		long start = System.currentTimeMillis();
		assertNull(dbm.getConnection("one", 200));
		assertTrue(System.currentTimeMillis() - start < 2000);
		// Frees the connection after 300 ms, while the main thread waits up to 5000 ms at 381.
		// That proves a waiting caller gets the freed connection back.
		new Thread() {
			public void run() {
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
				}
				dbm.freeConnection("one", con);
			}
		}.start();
		assertSame(con, dbm.getConnection("one", 5000));
		dbm.freeConnection("one", con);
	}

	@Test
	public void queriesRunOnAConnectionOrAPool() throws SQLException {
		StringBuffer error = new StringBuffer();
		Connection con = dbm.getConnection("one");
		// ExecuteSQL uses the caller's connection and returns the Statement. The test closes it
		// and frees the connection itself.
		Statement st = dbm.ExecuteSQL(con, "select 1", error);
		assertTrue(st.getResultSet().next());
		st.close();
		dbm.freeConnection("one", con);
		// ExecuteSQLEx hands its connection back: the pool of one serves it every time
		assertNotNull(dbm.ExecuteSQLEx("one", "select 1", error));
		assertNotNull(dbm.ExecuteSQLEx("one", "select 1", error));
		// An empty buffer after both calls means neither query reported an error.
		assertEquals("", error.toString());
	}

	@Test
	public void failingQueriesLandInTheErrorBuffer() {
		StringBuffer error = new StringBuffer();
		Connection con = dbm.getConnection("one");
		// The database's message, which names the bad column, is written to the buffer.
		dbm.ExecuteSQL(con, "select no_such_column", error);
		assertThat(error.toString(), containsString("no_such_column"));
		dbm.freeConnection("one", con);
		// The buffer is reused, so it is cleared before each case to check only that case's text.
		error.setLength(0);
		dbm.ExecuteSQLEx("one", "select no_such_field", error);
		assertThat(error.toString(), containsString("no_such_field"));
		error.setLength(0);
		// A null connection and a pool that can give no connection each leave a fixed message
		// instead of a database one.
		dbm.ExecuteSQL(null, "select 1", error);
		assertEquals("Argument Error Connection is null", error.toString());
		error.setLength(0);
		dbm.ExecuteSQLEx("no_such_pool", "select 1", error);
		assertEquals("Can not get a DB connection", error.toString());
	}

	@Test
	public void quoteStringDoublesQuotesAndBackslashes() {
		// Each single quote and each backslash is doubled: O'B\x becomes O''B\\x. Null gives the
		// empty string.
		assertEquals("O''B\\\\x", DBConnectionManager.quoteString("O'B\\x"));
		assertEquals("", DBConnectionManager.quoteString(null));
	}

	private interface RowCheck {
		void check(ResultSet rs) throws SQLException;
	}

	/**
	 * Runs one fixed query on pool "one", passes its first row to the check, then closes
	 * everything and frees the connection.
	 */
	private static void onRow(RowCheck check) throws SQLException {
		Connection con = dbm.getConnection("one");
		Statement st = con.createStatement();
		// Gives one column of each case: text, SQL NULL, the text 'NULL', and numeric text for the
		// int and the double.
		ResultSet rs = st.executeQuery("select 'abc' s, null n, 'NULL' t, '42' i, '2.5' d");
		rs.next();
		check.check(rs);
		rs.close();
		st.close();
		dbm.freeConnection("one", con);
	}

	@Test
	public void getValueReadsEachType() throws SQLException {
		onRow(rs -> {
			assertEquals("abc", DBConnectionManager.getValue(rs, "s", "def"));
			// The overload is chosen by the default's type (String, long, int, double), and each
			// reads the column text as that type.
			assertEquals(42L, DBConnectionManager.getValue(rs, "i", 0L));
			assertEquals(42, DBConnectionManager.getValue(rs, "i", 0));
			assertEquals(2.5, DBConnectionManager.getValue(rs, "d", 0.0), 0);
		});
	}

	@Test
	public void getValueFallsBackToTheDefault() throws SQLException {
		onRow(rs -> {
			assertEquals("def", DBConnectionManager.getValue(rs, "n", "def"));
			// The text 'NULL' counts as missing, the same as SQL NULL, a missing column or a null
			// ResultSet.
			assertEquals("def", DBConnectionManager.getValue(rs, "t", "def"));
			assertEquals("def", DBConnectionManager.getValue(rs, "no_such_column", "def"));
			assertEquals("def", DBConnectionManager.getValue(null, "s", "def"));
			// Text that does not parse as the default's number type gives the default.
			assertEquals(7L, DBConnectionManager.getValue(rs, "s", 7L));
			assertEquals(7, DBConnectionManager.getValue(rs, "n", 7));
			assertEquals(1.5, DBConnectionManager.getValue(rs, "s", 1.5), 0);
		});
	}

}
